// Stand-in for the Linphone SIP/media engine API (not served): a plain working replacement of the members the app calls.
package org.linphone.core;

public class LinphoneCallLog {
	public enum CallStatus {
		Success, Aborted, Missed, Declined
	}

	private final CallDirection mDirection;
	private final LinphoneAddress mFrom;
	private final LinphoneAddress mTo;
	CallStatus status;

	LinphoneCallLog(CallDirection direction, LinphoneAddress from, LinphoneAddress to) {
		mDirection = direction;
		mFrom = from;
		mTo = to;
		// Provisional: what the status would be if the call ended now, without being answered.
		status = direction == CallDirection.Incoming ? CallStatus.Missed : CallStatus.Aborted;
	}

	public CallStatus getStatus() { return status; }
	public CallDirection getDirection() { return mDirection; }
	public LinphoneAddress getFrom() { return mFrom; }
	public LinphoneAddress getTo() { return mTo; }

	@Override
	public String toString() {
		return mDirection + " " + mFrom + " -> " + mTo + " [" + status + "]";
	}
}
