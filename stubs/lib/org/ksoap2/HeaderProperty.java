// Stand-in for ksoap2's org.ksoap2.HeaderProperty: one extra HTTP request header for HttpTransportSE.
package org.ksoap2;

public class HeaderProperty {
	private final String mKey;
	private final String mValue;

	public HeaderProperty(String key, String value) {
		mKey = key;
		mValue = value;
	}

	public String getKey() {
		return mKey;
	}

	public String getValue() {
		return mValue;
	}
}
