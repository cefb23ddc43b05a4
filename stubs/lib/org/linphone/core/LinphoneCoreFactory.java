// Stand-in for the Linphone SIP/media engine API (not served): a plain working replacement of the members the app calls.
package org.linphone.core;

public class LinphoneCoreFactory {
	private static final LinphoneCoreFactory sInstance = new LinphoneCoreFactory();
	static volatile String sDebugTag; // non-null: engine events are logged under this tag

	public static LinphoneCoreFactory instance() {
		return sInstance;
	}

	public void setDebugMode(boolean enable, String tag) {
		sDebugTag = enable ? (tag == null ? "Linphone" : tag) : null;
	}

	public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, String userConfig, String factoryConfig,
			Object userdata, Object context) throws LinphoneCoreException {
		if (!(listener instanceof LinphoneCoreListener.LinphoneListener)) {
			throw new LinphoneCoreException("A LinphoneListener is required");
		}
		return new LinphoneCoreImpl((LinphoneCoreListener.LinphoneListener) listener, userConfig, factoryConfig, context);
	}

	public LinphoneAuthInfo createAuthInfo(String username, String password, String realm, String domain) {
		return new LinphoneAuthInfo(username, password, realm, domain);
	}
}
