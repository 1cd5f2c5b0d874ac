// Stand-in for the ksoap2 SOAP client: writes the request body and reads the result of the reply.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/**
	 * dotNet and implicitTypes are never read: toXml always writes the .NET form without type
	 * attributes, whereas in ksoap2 they choose the form.
	 */
	public boolean dotNet;
	public boolean implicitTypes;
	private boolean addAdornments = true;
	private Object response;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/**
	 * Stored but never read here; ksoap2 adds its id and root attributes when this is true.
	 */
	public void setAddAdornments(boolean addAdornments) {
		this.addAdornments = addAdornments;
	}

	public void setOutputSoapObject(SoapObject soapObject) {
		bodyOut = soapObject;
	}

	public Object getResponse() {
		return response;
	}

	/** The request as SOAP 1.1 text, .NET style: the parameters take the operation's namespace, no type attributes. */
	public String toXml() {
		SoapObject op = (SoapObject) bodyOut;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Header /><v:Body>");
		xml.append('<').append(op.name).append(" xmlns=\"").append(op.namespace).append("\">");
		for (int i = 0; i < op.getPropertyCount(); i++) {
			String name = op.names.get(i);
			xml.append('<').append(name).append('>').append(escape(String.valueOf(op.getProperty(i)))).append("</").append(name).append('>');
		}
		xml.append("</").append(op.name).append("></v:Body></v:Envelope>");
		return xml.toString();
	}

	/** Reads the reply's Body: a Fault throws, else the result is the response element's first child. */
	public void parseBody(Element body) throws IOException {
		Element first = firstElement(body);
		if (first == null) throw new IOException("Empty SOAP body");
		// A Fault throws a plain IOException here; ksoap2 keeps the fault and getResponse throws
		// it as a SoapFault.
		if ("Fault".equals(first.getLocalName())) throw new IOException("SOAP fault: " + first.getTextContent().trim());
		Element result = firstElement(first);
		response = result == null ? null : (firstElement(result) == null && result.getTextContent().length() > 0 ? new SoapPrimitive(result.getTextContent()) : toSoapObject(result));
	}

	private static SoapObject toSoapObject(Element element) {
		SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE) continue;
			Element child = (Element) n;
			object.addProperty(child.getLocalName(), firstElement(child) == null ? new SoapPrimitive(child.getTextContent()) : toSoapObject(child));
		}
		return object;
	}

	private static Element firstElement(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) return (Element) n;
		}
		return null;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
