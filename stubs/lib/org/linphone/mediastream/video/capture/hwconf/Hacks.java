// Stand-in for the Linphone SIP/media engine API (not served): a plain working replacement of the members the app calls.
package org.linphone.mediastream.video.capture.hwconf;

// The stand-in device needs no device specific workaround.
public final class Hacks {
	public static boolean hasBuiltInEchoCanceller() {
		return false;
	}

	public static boolean needGalaxySAudioHack() {
		return false;
	}
}
