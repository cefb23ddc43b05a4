// Stand-in for the Linphone SIP/media engine API (not served): a plain working replacement of the members the app calls.
package org.linphone.core;

public class LinphoneAuthInfo {
	final String username;
	final String password;
	final String realm;
	final String domain;

	LinphoneAuthInfo(String username, String password, String realm, String domain) {
		this.username = username;
		this.password = password;
		this.realm = realm;
		this.domain = domain;
	}

	// True when these credentials can authenticate the given identity.
	boolean matches(LinphoneAddress identity) {
		return identity != null && username != null && username.equals(identity.user)
				&& (domain == null || domain.isEmpty() || domain.equalsIgnoreCase(identity.host))
				&& password != null && !password.isEmpty();
	}
}
