// Stand-in for the Linphone SIP/media engine API (not served): a plain working replacement of the members the app calls.
package org.linphone.core;

public class PayloadType {
	private final String mMime;
	private final int mRate;
	boolean enabled = true;

	PayloadType(String mime, int rate) {
		mMime = mime;
		mRate = rate;
	}

	public String getMime() { return mMime; }
	public int getRate() { return mRate; }

	@Override
	public String toString() {
		return mMime + "/" + mRate + (enabled ? "" : " (disabled)");
	}
}
