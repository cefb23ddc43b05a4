// Stand-in for the Linphone SIP/media engine API (not served): a plain working replacement of the members the app calls.
package org.linphone.mediastream.video;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

// Binds a rendering and a preview surface; reports to its listener when each becomes usable or goes away.
public class AndroidVideoWindowImpl {

	public interface VideoWindowListener {
		void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);
		void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw);
		void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);
		void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw);
	}

	private final SurfaceView mRendering;
	private final SurfaceView mPreview;
	private VideoWindowListener mListener;

	public AndroidVideoWindowImpl(SurfaceView renderingSurface, SurfaceView previewSurface) {
		mRendering = renderingSurface;
		mPreview = previewSurface;
	}

	public void setListener(VideoWindowListener listener) {
		mListener = listener;
	}

	public void init() {
		mRendering.getHolder().addCallback(new SurfaceCallback(mRendering, false));
		if (mPreview != null) {
			mPreview.getHolder().addCallback(new SurfaceCallback(mPreview, true));
		}
	}

	private class SurfaceCallback implements SurfaceHolder.Callback {
		private final SurfaceView mView;
		private final boolean mIsPreview;
		private boolean mReady;

		SurfaceCallback(SurfaceView view, boolean isPreview) {
			mView = view;
			mIsPreview = isPreview;
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			ready();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			ready();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			mReady = false;
			if (mListener == null) {
				return;
			} else if (mIsPreview) {
				mListener.onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl.this);
			} else {
				mListener.onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl.this);
			}
		}

		/**
		 * Reports each surface as ready only once until it is destroyed, since both surfaceCreated
		 * and surfaceChanged call here. This stub only signals readiness and draws nothing,
		 * whereas Linphone's class renders video onto the surface.
		 */
		private void ready() {
			if (mReady || mListener == null) {
				return;
			}
			mReady = true;
			if (mIsPreview) {
				mListener.onVideoPreviewSurfaceReady(AndroidVideoWindowImpl.this, mView);
			} else {
				mListener.onVideoRenderingSurfaceReady(AndroidVideoWindowImpl.this, mView);
			}
		}
	}
}
