// Stand-in for the Linphone SIP/media engine API (not served): a plain working replacement of the members the app calls.
package org.linphone.mediastream.video.capture.hwconf;

// The stand-in device's cameras: id 0 at the back, id 1 at the front. The same objects are returned every time.
public class AndroidCameraConfiguration {

	public static class AndroidCamera {
		public final int id;
		public final boolean frontFacing;
		public final int orientation;

		public AndroidCamera(int id, boolean frontFacing, int orientation) {
			this.id = id;
			this.frontFacing = frontFacing;
			this.orientation = orientation;
		}

		@Override
		public String toString() {
			return "Camera " + id + (frontFacing ? " (front)" : " (back)");
		}
	}

	private static final AndroidCamera[] sCameras = { new AndroidCamera(0, false, 90), new AndroidCamera(1, true, 270) };

	public static AndroidCamera[] retrieveCameras() {
		return sCameras.clone();
	}
}
