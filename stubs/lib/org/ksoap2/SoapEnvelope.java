// Stand-in for ksoap2's org.ksoap2.SoapEnvelope: the SOAP 1.1 envelope namespaces, the outgoing body
// and the parsed incoming body (bodyIn) that HttpTransportSE fills.
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";

	public final int version;
	/** First element inside the reply's Body: a SoapObject, or a SoapPrimitive when text only. */
	public Object bodyIn;
	/** The request object that goes inside the Body. */
	public Object bodyOut;

	public SoapEnvelope(int version) {
		if (version != VER11) {
			throw new IllegalArgumentException("Only SOAP 1.1 is supported: " + version);
		}
		this.version = version;
	}
}
