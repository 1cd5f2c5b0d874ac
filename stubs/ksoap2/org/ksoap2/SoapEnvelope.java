// Stand-in for the ksoap2 SOAP client (no registry here serves it): SOAP 1.1 only, the members the app calls.
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public Object bodyOut;

	/**
	 * The version is ignored here; ksoap2 stores it and picks the matching envelope namespaces.
	 */
	public SoapEnvelope(int version) {
	}
}
