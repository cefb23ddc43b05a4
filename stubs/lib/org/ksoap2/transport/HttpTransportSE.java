// Stand-in for ksoap2's org.ksoap2.transport.HttpTransportSE: POSTs the envelope's SoapObject as a
// SOAP 1.1 request over HttpURLConnection (https uses the process defaults) and parses the reply's
// first Body element into envelope.bodyIn as nested SoapObject / SoapPrimitive.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HttpTransportSE {
	private static final int TIMEOUT = 20000;

	private final String mUrl;

	public HttpTransportSE(String url) {
		mUrl = url;
	}

	public void call(String soapAction, SoapEnvelope envelope, List headers)
			throws IOException, XmlPullParserException {
		byte[] request = buildRequest(envelope).getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("User-Agent", "ksoap2-standin");
			conn.setRequestProperty("SOAPAction", soapAction == null ? "" : soapAction);
			conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			conn.setRequestProperty("Connection", "close");
			if (headers != null) {
				for (Object o : headers) {
					HeaderProperty hp = (HeaderProperty) o;
					// A null value (e.g. an app version not known yet) is left out.
					if (hp.getKey() != null && hp.getValue() != null) {
						conn.setRequestProperty(hp.getKey(), hp.getValue());
					}
				}
			}
			conn.setFixedLengthStreamingMode(request.length);
			OutputStream out = conn.getOutputStream();
			out.write(request);
			out.close();

			int code = conn.getResponseCode();
			// Any status outside 2xx throws an IOException before the reply is read, so a SOAP
			// fault sent with an error status never gets parsed here.
			if (code / 100 != 2) {
				throw new IOException("HTTP request failed, HTTP status: " + code);
			}
			InputStream in = conn.getInputStream();
			try {
				envelope.bodyIn = parseResponse(in);
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	private static String buildRequest(SoapEnvelope envelope) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<v:Envelope xmlns:v=\"").append(SoapEnvelope.ENV)
				.append("\" xmlns:i=\"").append(SoapEnvelope.XSI)
				.append("\" xmlns:d=\"").append(SoapEnvelope.XSD).append("\"><v:Header/><v:Body>");
		if (envelope.bodyOut instanceof SoapObject) {
			SoapObject body = (SoapObject) envelope.bodyOut;
			sb.append("<n0:").append(body.getName()).append(" xmlns:n0=\"")
					.append(escape(body.getNamespace())).append("\">");
			writeProperties(sb, body);
			sb.append("</n0:").append(body.getName()).append('>');
		}
		return sb.append("</v:Body></v:Envelope>").toString();
	}

	private static void writeProperties(StringBuilder sb, SoapObject obj) {
		for (int i = 0; i < obj.getPropertyCount(); i++) {
			String name = obj.getPropertyName(i);
			Object value = obj.getProperty(i);
			if (value == null) {
				sb.append('<').append(name).append(" i:nil=\"true\"/>");
			} else if (value instanceof SoapObject) {
				sb.append('<').append(name).append('>');
				writeProperties(sb, (SoapObject) value);
				sb.append("</").append(name).append('>');
			} else {
				// Only String values get an i:type attribute and all other values go out untyped,
				// whereas ksoap2 by default also types ints, booleans and the like.
				String type = value instanceof String ? " i:type=\"d:string\"" : "";
				sb.append('<').append(name).append(type).append('>')
						.append(escape(value.toString())).append("</").append(name).append('>');
			}
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Object parseResponse(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser p = factory.newPullParser();
		p.setInput(in, null);
		p.nextTag();
		p.require(XmlPullParser.START_TAG, SoapEnvelope.ENV, "Envelope");
		while (p.nextTag() == XmlPullParser.START_TAG) {
			if (SoapEnvelope.ENV.equals(p.getNamespace()) && "Body".equals(p.getName())) {
				if (p.nextTag() != XmlPullParser.START_TAG) {
					throw new XmlPullParserException("Empty SOAP Body");
				}
				// Whatever element opens the Body, a Fault included, comes back as a plain
				// SoapObject or SoapPrimitive, whereas ksoap2 puts a SoapFault in bodyIn for a
				// fault.
				return readElement(p);
			}
			skip(p);
		}
		throw new XmlPullParserException("No SOAP Body in the response");
	}

	/** Reads the element the parser is on: with child elements a SoapObject, else a SoapPrimitive. */
	private static Object readElement(XmlPullParser p) throws IOException, XmlPullParserException {
		String ns = p.getNamespace();
		String name = p.getName();
		SoapObject obj = null;
		StringBuilder text = new StringBuilder();
		for (int ev = p.next(); ev != XmlPullParser.END_TAG; ev = p.next()) {
			if (ev == XmlPullParser.START_TAG) {
				if (obj == null) {
					obj = new SoapObject(ns, name);
				}
				String child = p.getName();
				obj.addProperty(child, readElement(p));
			} else if (ev == XmlPullParser.TEXT) {
				text.append(p.getText());
			} else if (ev == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("Unexpected end of document");
			}
		}
		// Attributes are ignored, so an element marked i:nil gives an empty SoapPrimitive here,
		// whereas ksoap2 reads it as null.
		return obj != null ? obj : new SoapPrimitive(ns, name, text.toString());
	}

	private static void skip(XmlPullParser p) throws IOException, XmlPullParserException {
		for (int depth = 1; depth > 0;) {
			int ev = p.next();
			if (ev == XmlPullParser.START_TAG) {
				depth++;
			} else if (ev == XmlPullParser.END_TAG) {
				depth--;
			} else if (ev == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("Unexpected end of document");
			}
		}
	}
}
