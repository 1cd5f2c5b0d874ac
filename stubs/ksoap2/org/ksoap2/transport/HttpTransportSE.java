// Stand-in for the ksoap2 SOAP client: POSTs the envelope over HTTP and hands the reply to it.
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

public class HttpTransportSE {
	/**
	 * Never read here; in ksoap2 it makes call keep requestDump and responseDump.
	 */
	public boolean debug;
	private final String url;
	private final int timeout;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		SoapSerializationEnvelope soap = (SoapSerializationEnvelope) envelope;
		byte[] request = soap.toXml().getBytes(StandardCharsets.UTF_8);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", soapAction);
			connection.setFixedLengthStreamingMode(request.length);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request);
			}
			int status = connection.getResponseCode();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in == null) throw new IOException("HTTP " + status);
			Document reply;
			try (InputStream body = in) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				reply = factory.newDocumentBuilder().parse(body);
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException("HTTP " + status + ": " + e.getMessage(), e);
			}
			Element body = (Element) reply.getElementsByTagNameNS(SoapEnvelope.ENV, "Body").item(0);
			if (body == null) throw new IOException("HTTP " + status + ": no SOAP body");
			soap.parseBody(body);
			if (status >= 400) throw new IOException("HTTP " + status);
		} finally {
			connection.disconnect();
		}
	}
}
