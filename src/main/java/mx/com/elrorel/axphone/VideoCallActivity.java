/*
 * Shows an ongoing video call full screen by handing a remote GL surface and a local preview
 * surface to a linphone AndroidVideoWindowImpl, whose listener passes each surface to
 * AxphoneManager once it is ready. onCreate finishes at once when the manager reports no current
 * call; otherwise it builds the video window, hides the call controls and registers the click
 * handlers. onResume and onPause attach and detach the video window, the call-state listener and
 * the speaker, which is forced on while the screen is shown. A call-state change to CALL_END
 * closes the screen, and a change back to CALL_RUNNING navigates up.
 */
package mx.com.elrorel.axphone;

import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import mx.com.elrorel.axphone.core.AxphoneCall;
import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.core.AxphoneManagerListener;
import mx.com.elrorel.axphone.widget.CallDisplay;

import org.linphone.mediastream.video.AndroidVideoWindowImpl;

public class VideoCallActivity extends BaseActivity {

	private SurfaceView mLocalVideoSurface;
	private GLSurfaceView mRemoteVideoSurface;
	private ImageButton mHangButton;
	private CallDisplay mDisplay;
	private ImageButton mSwitchCameraImageButton;
	private ImageButton mRemoveVideoButton;
	/**
	 * Speaker state read in onResume before the speaker is forced on, so that onPause switches it
	 * back off only when it had been off.
	 */
	private boolean mSpeakerWasEnabled = false;
	/**
	 * Set by the video window listener once the preview surface is ready.
	 */
	private SurfaceView mReadyLocalVideoSurface;
	/**
	 * Stays null until the window reports the rendering surface ready, which is why onPause and
	 * onResume check it before pausing or resuming GL rendering.
	 */
	private GLSurfaceView mReadyRemoteVideoSurface;
	private AxphoneCall mCurrentCall;
	/**
	 * Built once in onCreate and handed back to the manager in each onResume.
	 */
	private AndroidVideoWindowImpl mVideoWindow;
	
	private final AxphoneManagerListener.OnCallStateChangedListener mCallStateChangedListener 
		= new AxphoneManagerListener.OnCallStateChangedListener() {
			@Override
		    public void onCallStateChanged(AxphoneCall call,
					AxphoneCall.AxphoneCallState newState,
					AxphoneCall.AxphoneCallState oldState,
					String message) {

				// Only the call and the new state are forwarded; the old state and the message are
				// dropped.
				VideoCallActivity.this.onCallStateChanged(call, newState);
		    }
		};
				
	private final AndroidVideoWindowImpl.VideoWindowListener mVideoWindowListener 
		= new AndroidVideoWindowImpl.VideoWindowListener() {
			@Override
			public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
				// The manager gets the video window only once its rendering surface exists, and
				// the reference is cleared again when that surface is destroyed.
				AxphoneManager.getInstance().setVideoWindow(vw);
				mReadyRemoteVideoSurface = (GLSurfaceView) surface;
			}

			@Override
			public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw) {
				AxphoneManager.getInstance().setVideoWindow(null);
			}

			@Override
			public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
				mReadyLocalVideoSurface = surface;
				AxphoneManager.getInstance().setPreviewWindow(mReadyLocalVideoSurface);
			}

			@Override
			public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw) {
				AxphoneManager.getInstance().setPreviewWindow(null);
			}
		};

	private final View.OnClickListener mHangButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	onHangButtonClick();
        }
    };

	private final View.OnClickListener mContentClickListener = new View.OnClickListener() {
		@Override public void onClick(View v) { onContentClick(v); }
	};

	private final View.OnClickListener mSwitchCameraClickListener = new View.OnClickListener() {
		@Override public void onClick(View v) { onSwitchCameraClick(); }
	};

	private final View.OnClickListener mRemoveVideoClickListener = new View.OnClickListener() {
		@Override public void onClick(View v) { onRemoveVideoClick(); }
	};

	// #region Activity lifecycle events and methods
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // No title bar on the video screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // The layout must be set before the findTypedViewById calls below, or they would find
        // nothing.
        setContentView(R.layout.activity_video_call);
        
        // Get the controls
        mLocalVideoSurface = findTypedViewById(R.id_video_call.localVideoSurface);
        mRemoteVideoSurface = findTypedViewById(R.id_video_call.remoteVideoSurface);
        mHangButton = findTypedViewById(R.id_video_call.hangButton);
        mDisplay = findTypedViewById(R.id_video_call.display);
        mSwitchCameraImageButton = findTypedViewById(R.id_video_call.switchCameraImageButton);
        mRemoveVideoButton = findTypedViewById(R.id_video_call.removeVideoImageButton);
        
        // Sets surface stacking before either surface is handed to the video window.
        fixZOrder();
        
        mCurrentCall = AxphoneManager.getInstance().getCurrentCall();
        // With no active call the screen closes, and the rest of the setup below is skipped.
        if(mCurrentCall == null) {
        	finish();
        	
        } else {
        	// Create the video window with the remote and local video surfaces.
        	mVideoWindow = new AndroidVideoWindowImpl(mRemoteVideoSurface, mLocalVideoSurface);
        	mVideoWindow.setListener(mVideoWindowListener);
        	// The listener is set before init so that surface callbacks raised from here on reach
        	// it.
        	mVideoWindow.init();
        	
        	// The controls start hidden.
        	mDisplay.setVisibility(View.GONE);
        	mDisplay.setClickable(true);
        	mDisplay.setElapsedTimeVisible(true);
        	
        	// Hide the SwitchCameraButton if more than 1 camera is not available
        	if(AxphoneManager.getInstance().getCameraCount() <= 1)
        		mSwitchCameraImageButton.setVisibility(View.GONE);
        	
        	// Register event handlers
        	mHangButton.setOnClickListener(mHangButtonClickListener);
        	// A tap anywhere on the content view shows or hides the controls through
        	// onContentClick.
        	findViewById(android.R.id.content).setOnClickListener(mContentClickListener);
        	mSwitchCameraImageButton.setOnClickListener(mSwitchCameraClickListener);
        	mRemoveVideoButton.setOnClickListener(mRemoveVideoClickListener);
        	
        	mDisplay.enableVideoCallMode();
        	
        	// Volume keys adjust the voice call stream while this screen is in front.
        	setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        	
        	// Turn the screen on, show over the lock screen and keep the screen on.
        	int flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
        				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
        				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        	
        	getWindow().addFlags(flags);
        }
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	// The listener is removed first, so no state callback reaches the activity while it is
    	// paused.
    	AxphoneManager.getInstance().removeOnCallStateChangedListener(mCallStateChangedListener);
    	
    	if(mReadyRemoteVideoSurface != null) {
    		mReadyRemoteVideoSurface.onPause();
    	}
    	
    	AxphoneManager.getInstance().setVideoWindow(null);
    	
    	// Leaving the screen mid-video drops the video: this happens while video is running or
    	// while this side's video request is pending, and any other state is left alone.
    	AxphoneCall.AxphoneCallState state = mCurrentCall.getState();
    	if(state == AxphoneCall.AxphoneCallState.VIDEO_CALL_RUNNING
    		|| state == AxphoneCall.AxphoneCallState.OUTGOING_VIDEO_REQUEST)
    		AxphoneManager.getInstance().removeVideo();
    	
    	// The speaker is turned off only if it was off before onResume forced it on, so the user's
    	// earlier choice is restored.
    	if(!mSpeakerWasEnabled)
    		AxphoneManager.getInstance().setSpeakerEnabled(false);
    }

    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	if(mReadyRemoteVideoSurface != null) {
    		mReadyRemoteVideoSurface.onResume();
    	}
    	
    	AxphoneManager.getInstance().setVideoWindow(mVideoWindow);
    	
    	// Saved before the speaker is forced on, so onPause can restore it.
    	mSpeakerWasEnabled = AxphoneManager.getInstance().isSpeakerEnabled();
    	
    	if(!mSpeakerWasEnabled)
    		AxphoneManager.getInstance().setSpeakerEnabled(true);
    	
    	// Registered last, after the window and speaker are set up.
    	AxphoneManager.getInstance().addOnCallStateChangedListener(mCallStateChangedListener);
    }

	// #endregion
    
    // #region Events
    
    /**
     * Handles the callStateChanged event
     * @param call The call that has changed its state
     * @param newState The new state of the call
     */
    private void onCallStateChanged(AxphoneCall call, AxphoneCall.AxphoneCallState newState) {
    	// CALL_END closes the screen, and CALL_RUNNING means the call has gone back to audio only;
    	// any other state is ignored.
    	if(newState == AxphoneCall.AxphoneCallState.CALL_END) {
    		finish();
    	} else if(newState == AxphoneCall.AxphoneCallState.CALL_RUNNING) {
    		// The call is audio only again, so navigate up.
    		NavUtils.navigateUpFromSameTask(this);
    	}
    }


    /**
     * Ends the call through the manager and then closes the screen.
     */
    private void onHangButtonClick() {
    	AxphoneManager.getInstance().endCurrentCall();
    	finish();
    }

	private void onContentClick(View view) {
		// Clicks that come from the control display or the hang button do not toggle the controls.
		if (view != mDisplay && view != mHangButton)
			toggleControlsVisibility();
	}

	private void onSwitchCameraClick() {
		AxphoneManager.getInstance().toggleCamera();
	}

	/**
	 * Public, unlike the other handlers; it drops video but keeps the call, then closes the
	 * screen.
	 */
	public void onRemoveVideoClick() {
		AxphoneManager.getInstance().removeVideo();
		finish();
	}



	@Override
	public void onBackPressed() {
		// When the controls are hidden (or were never found), back drops video and closes the
		// screen. When they are shown, the first back press only hides them.
		if(mDisplay == null || mDisplay.getVisibility() != View.VISIBLE) {
			AxphoneManager.getInstance().removeVideo();
			finish();
		} else {
			toggleControlsVisibility();
		}
	}
	
	/**
	 * Switches between VISIBLE and GONE; INVISIBLE counts as not visible, so it becomes VISIBLE.
	 */
	private void toggleControlsVisibility() {
		int visibility = View.VISIBLE;
		if(mDisplay.getVisibility() == View.VISIBLE) {
			visibility = View.GONE;
		}
		
		mDisplay.setVisibility(visibility);
	}

	// #endregion
	
	private void fixZOrder() {
		// The remote video stays beneath, and the local preview is drawn on top of it as a media
		// overlay.
		mRemoteVideoSurface.setZOrderMediaOverlay(false);
		mLocalVideoSurface.setZOrderMediaOverlay(true);
	}
}
