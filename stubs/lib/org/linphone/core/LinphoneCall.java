// Stand-in for the Linphone SIP/media engine API (not served): a plain working replacement of the members the app calls.
package org.linphone.core;

import android.os.SystemClock;

// A call's data; the engine (LinphoneCoreImpl) drives it and changes state only from iterate().
public class LinphoneCall {
	public enum State {
		Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia,
		Connected, StreamsRunning, Pausing, Paused, Resuming, Refered, Error, CallEnd, PausedByRemote,
		CallUpdatedByRemote, CallIncomingEarlyMedia, CallUpdating, CallReleased
	}

	final LinphoneCallLog log;
	final LinphoneAddress remote;
	final LinphoneCallParams current;
	LinphoneCallParams remoteParams;
	State state;
	String userAgent;
	boolean camera = true;
	boolean echoCancellation;
	boolean echoLimiter;
	boolean answered; // the far end or the user took the call (set when asked, before delivery)
	boolean ended; // terminated by either side; no longer counted
	boolean updatePending; // a remote update (re-INVITE) waits for an answer
	boolean deferred; // the app deferred that answer; acceptCallUpdate gives it
	boolean farVideo = true; // the far end accepts video in answers and updates
	long connectedAt = -1;
	long endedAt = -1;
	volatile float quality;
	final StringBuilder dtmfs = new StringBuilder();

	LinphoneCall(CallDirection dir, LinphoneAddress local, LinphoneAddress remote, State state, boolean video) {
		this.remote = remote;
		this.state = state;
		this.current = new LinphoneCallParams(video);
		log = dir == CallDirection.Incoming ? new LinphoneCallLog(dir, remote, local) : new LinphoneCallLog(dir, local, remote);
	}

	public LinphoneAddress getRemoteAddress() { return remote; }
	public State getState() { return state; }
	public LinphoneCallParams getCurrentParamsCopy() { return current.copy(); }
	public LinphoneCallParams getRemoteParams() { return remoteParams == null ? null : remoteParams.copy(); }
	public void enableCamera(boolean enabled) { camera = enabled; }
	public boolean cameraEnabled() { return camera; }
	public void enableEchoCancellation(boolean enabled) { echoCancellation = enabled; }
	public void enableEchoLimiter(boolean enabled) { echoLimiter = enabled; }
	public LinphoneCallLog getCallLog() { return log; }
	public String getRemoteUserAgent() { return userAgent; }
	public float getCurrentQuality() { return quality; }

	public int getDuration() {
		if (connectedAt < 0) {
			return 0;
		}
		long end = endedAt < 0 ? SystemClock.elapsedRealtime() : endedAt;
		return (int) (Math.max(0, end - connectedAt) / 1000);
	}

	@Override
	public String toString() {
		return "LinphoneCall[" + log.getDirection() + " " + remote.asStringUriOnly() + " " + state + "]";
	}
}
