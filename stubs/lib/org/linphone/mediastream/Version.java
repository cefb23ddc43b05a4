// Stand-in for the Linphone SIP/media engine API (not served): a plain working replacement of the members the app calls.
package org.linphone.mediastream;

// The stand-in device: video capable, not an ARMv7 CPU.
public class Version {
	public static boolean isVideoCapable() {
		return true;
	}

	public static boolean isArmv7() {
		return false;
	}
}
