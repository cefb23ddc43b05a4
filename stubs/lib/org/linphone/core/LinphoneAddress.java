// Stand-in for the Linphone SIP/media engine API (not served): a plain working replacement of the members the app calls.
package org.linphone.core;

public class LinphoneAddress {
	final String display;
	final String user;
	final String host;

	private LinphoneAddress(String display, String user, String host) {
		this.display = display;
		this.user = user;
		this.host = host;
	}

	// Parses "sip:user@host", "user@host", "sip:host" or "\"Name\" <sip:user@host;params>"; null when not an address.
	static LinphoneAddress parse(String text) {
		if (text == null) {
			return null;
		}
		String s = text.trim();
		String display = null;
		int lt = s.indexOf('<');
		if (lt >= 0) {
			int gt = s.indexOf('>', lt);
			if (gt < 0) {
				return null;
			}
			display = s.substring(0, lt).trim().replace("\"", "");
			s = s.substring(lt + 1, gt).trim();
		}
		if (s.regionMatches(true, 0, "sip:", 0, 4)) {
			s = s.substring(4);
		} else if (s.regionMatches(true, 0, "sips:", 0, 5)) {
			s = s.substring(5);
		}
		// URI parameters such as ;transport=tcp are dropped here and never appear in asString or
		// asStringUriOnly, unlike Linphone, which keeps them in the address.
		int semi = s.indexOf(';');
		if (semi >= 0) {
			s = s.substring(0, semi);
		}
		int at = s.indexOf('@');
		String user = at < 0 ? null : s.substring(0, at);
		String host = s.substring(at + 1);
		if (host.isEmpty() || (user != null && user.isEmpty()) || host.contains(" ") || host.contains(":/")) {
			return null;
		}
		return new LinphoneAddress(display == null || display.isEmpty() ? null : display, user, host);
	}

	public String asString() {
		return display == null ? asStringUriOnly() : "\"" + display + "\" <" + asStringUriOnly() + ">";
	}

	public String asStringUriOnly() {
		return "sip:" + (user == null ? "" : user + "@") + host;
	}

	@Override
	public String toString() {
		return asString();
	}
}
