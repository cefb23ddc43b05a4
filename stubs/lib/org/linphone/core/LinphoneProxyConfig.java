// Stand-in for the Linphone SIP/media engine API (not served): a plain working replacement of the members the app calls.
package org.linphone.core;

public class LinphoneProxyConfig {
	private final LinphoneCoreImpl mCore;
	private final String mIdentity;
	private final String mProxy;
	final String route;
	final LinphoneAddress identity;
	boolean register;
	boolean added;
	boolean active; // a registration was started and not yet undone
	LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;
	int gen; // bumped by every new (un)registration; stale queued results are dropped

	LinphoneProxyConfig(LinphoneCoreImpl core, String identity, String proxy, String route, boolean register) {
		mCore = core;
		mIdentity = identity == null ? "" : identity;
		mProxy = proxy == null ? "" : proxy;
		this.route = route;
		this.identity = LinphoneAddress.parse(mIdentity);
		this.register = register;
	}

	public String getIdentity() { return mIdentity; }
	public String getProxy() { return mProxy; }

	public void edit() {
	}

	public void enableRegister(boolean enabled) {
		register = enabled;
	}

	// Applies the edit: registers, re-registers or unregisters through the owning core.
	public void done() {
		mCore.proxyChanged(this);
	}

	@Override
	public String toString() {
		return mIdentity + " via " + mProxy + " [" + state + "]";
	}
}
