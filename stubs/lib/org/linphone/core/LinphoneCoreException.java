// Stand-in for the Linphone SIP/media engine API (not served): a plain working replacement of the members the app calls.
package org.linphone.core;

public class LinphoneCoreException extends Exception {
	private static final long serialVersionUID = 1L;

	public LinphoneCoreException() {
	}

	public LinphoneCoreException(String message) {
		super(message);
	}

	public LinphoneCoreException(String message, Throwable cause) {
		super(message, cause);
	}

	public LinphoneCoreException(Throwable cause) {
		super(cause);
	}
}
