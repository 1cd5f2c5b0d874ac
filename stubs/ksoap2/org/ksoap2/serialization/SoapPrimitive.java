// Stand-in for the ksoap2 SOAP client: a value that an element holds as text.
package org.ksoap2.serialization;

public class SoapPrimitive {
	private final String value;

	/**
	 * Takes only the text; ksoap2's constructor also takes a namespace and a name.
	 */
	public SoapPrimitive(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
