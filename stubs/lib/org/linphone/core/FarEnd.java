// Stand-in for the Linphone SIP/media engine API (not served): a plain working replacement of the members the app calls.
package org.linphone.core;

/**
 * Test hook: plays the other side of the network for the last LinphoneCore created.
 * Everything it triggers is reported to the app from the core's iterate(), like real network traffic.
 */
public final class FarEnd {

	private FarEnd() {
	}

	// The live core, or null before creation / after destroy().
	public static LinphoneCore core() {
		return LinphoneCoreImpl.sLast;
	}

	private static LinphoneCoreImpl engine() {
		LinphoneCoreImpl core = LinphoneCoreImpl.sLast;
		if (core == null) {
			throw new IllegalStateException("No LinphoneCore is running");
		}
		return core;
	}

	// A call from fromUri ("sip:user@host") arrives on the first registered line; a userAgent starting
	// with "ElrorelConmigo" marks a P2P peer; video says whether the offer has video. Null when busy.
	public static LinphoneCall ringIn(String fromUri, String userAgent, boolean video) {
		return engine().farRingIn(fromUri, userAgent, video);
	}

	// The callee answers the current outgoing call, accepting the offered video.
	public static void answer(String userAgent) {
		engine().farAnswer(userAgent, true);
	}

	// The callee answers; video false refuses video now and in later updates.
	public static void answer(String userAgent, boolean video) {
		engine().farAnswer(userAgent, video);
	}

	// The callee rejects the current outgoing call: Error then CallReleased, log status Declined.
	public static void decline() {
		engine().farDecline();
	}

	// The other side ends the current call: Success if it was answered, Missed if an incoming call was
	// still ringing, Declined for an unanswered outgoing call.
	public static void hangUp() {
		engine().farHangUp();
	}

	// The other side re-INVITEs the running call with video (CallUpdatedByRemote).
	public static void offerVideo() {
		engine().farUpdate(true);
	}

	// The other side re-INVITEs the running call without video.
	public static void dropVideo() {
		engine().farUpdate(false);
	}

	// Measured quality (0..5) of running calls; 4.5 unless set.
	public static void setQuality(float quality) {
		engine().setQuality(quality);
	}

	// Digits sent with sendDtmf on the current call (or the last one once it ended).
	public static String sentDtmfs() {
		return engine().sentDtmfs();
	}

	// Local media state the app set on the core.
	public static char playingDtmf() { return engine().playingDtmf; }
	public static int videoDevice() { return engine().videoDevice; }
	public static Object videoWindow() { return engine().videoWindow; }
	public static Object previewWindow() { return engine().previewWindow; }
	public static float playbackGain() { return engine().playbackGain; }
	public static float microphoneGain() { return engine().microphoneGain; }
}
