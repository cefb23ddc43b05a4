// Stand-in for the Linphone SIP/media engine API (not served): a plain working replacement of the members the app calls.
package org.linphone.core;

public class LinphoneCallParams {
	private boolean mVideo;

	LinphoneCallParams(boolean video) {
		mVideo = video;
	}

	public void setVideoEnabled(boolean enabled) {
		mVideo = enabled;
	}

	public boolean getVideoEnabled() {
		return mVideo;
	}

	LinphoneCallParams copy() {
		return new LinphoneCallParams(mVideo);
	}
}
