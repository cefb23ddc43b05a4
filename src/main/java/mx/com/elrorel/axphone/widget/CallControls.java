package mx.com.elrorel.axphone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import mx.com.elrorel.axphone.R;
import mx.com.elrorel.axphone.core.AxphoneCall;
import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.core.AxphoneManagerListener;
import mx.com.elrorel.axphone.util.ViewHelper;

/**
 * Defines a control to display the calling status (speaker, mute, etc) and
 * contains the DTMF Keypad.
 * 
 * @see BaseControl
 */
public class CallControls extends BaseControl {

	// Controls
	private ToggleButton mSpeakerButton;
	private ToggleButton mMuteButton;
	private Button mContactsButton;
	private Button mKeypadButton;
	private TextView mKeypadTextView;
	private Keypad mKeypad;

	// Values
	private OnClickListener mKeypadButtonExternalClickListener;
	/**
	 * The listeners are kept in fields so the exact instance registered with AxphoneManager can be
	 * removed on detach.
	 */
	private final OnClickListener mSpeakerButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			onSpeakerButtonClick();
		}
	};
	private final OnClickListener mMuteButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			onMuteButtonClick();
		}
	};
	private final OnClickListener mKeypadButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			onKeypadButtonClick(v);
		}
	};
	private final AxphoneManagerListener.OnCallStateChangedListener mCallStateChangedListener = new AxphoneManagerListener.OnCallStateChangedListener() {

		@Override
		public void onCallStateChanged(AxphoneCall call,
				AxphoneCall.AxphoneCallState state,
				AxphoneCall.AxphoneCallState previousState, String message) {
			// updateButtonsStatus does its view work through runOnUiThread, so the calling thread
			// does not matter here.
			updateButtonsStatus();
		}
	};
	private boolean mIsP2P = false;

	/**
	 * Constructs a new CallControls
	 * 
	 * @param context
	 *            the related context
	 */
	public CallControls(Context context) {
		super(context);
	}

	/**
	 * Constructs a new CallControls
	 * 
	 * @param context
	 *            the related context
	 * @param attrs
	 *            the xml attributes
	 */
	public CallControls(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Constructs a new CallControls
	 * 
	 * @param context
	 *            the related context
	 * @param attrs
	 *            the xml attributes
	 * @param defStyle
	 *            the related style
	 */
	public CallControls(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Gets the layout id of the control @return the layout id
	 */
	@Override
	protected int getControlLayoutId() {
		return R.layout.control_call_controls;
	}

	/**
	 * Initializes the control
	 * 
	 * @see BaseControl#initializeControl(android.content.Context)
	 */
	@Override
	protected void initializeControl(Context context) {

		// Link controls
		mSpeakerButton = findTypedViewById(R.id_call_controls.speakerButton);
		mMuteButton = findTypedViewById(R.id_call_controls.muteButton);
		mContactsButton = findTypedViewById(R.id_call_controls.contactsButton);
		mKeypadButton = findTypedViewById(R.id_call_controls.keypadButton);
		mKeypadTextView = findTypedViewById(R.id_call_controls.keypadTextView);
		mKeypad = findTypedViewById(R.id_call_controls.keypad);

		// Do settings
		if (!isInEditMode()) {
			// Set events
			mSpeakerButton.setOnClickListener(mSpeakerButtonClickListener);
			mMuteButton.setOnClickListener(mMuteButtonClickListener);
			mKeypadButton.setOnClickListener(mKeypadButtonClickListener);

			// Contacts button starts disabled
			mContactsButton.setEnabled(false);

			// Fix button sizes
			ViewHelper.fixRoundButtonSize(mSpeakerButton);
			ViewHelper.fixRoundButtonSize(mMuteButton);
			ViewHelper.fixRoundButtonSize(mContactsButton);
			ViewHelper.fixRoundButtonSize(mKeypadButton);

			// Update button status
			updateButtonsStatus();

			// Add axphone manager events
			AxphoneManager
					.getInstance()
					.addOnCallStateChangedListener(mCallStateChangedListener);
		}
	}

	/**
	 * On detached from window.
	 * 
	 * @see android.view.View#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow() {
		// Pairs with the registration in initializeControl.
		super.onDetachedFromWindow();

		// Remove axphone manager events
		AxphoneManager.getInstance().removeOnCallStateChangedListener(
				mCallStateChangedListener);
	}

	/**
	 * Sets the listener to be executed when the Contacts button is clicked
	 * 
	 * @param listener
	 *            the listener
	 */
	public void setOnContactsButtonClickListener(View.OnClickListener listener) {
		mContactsButton.setOnClickListener(listener);
	}

	/**
	 * Sets the listener to be executed when a DTMF key on the keypad is
	 * clicked.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void setOnDTMFKeyClickListener(Keypad.OnKeyClickListener listener) {
		mKeypad.setOnKeyClickListener(listener);
	}

	/**
	 * Sets the listener to be executed when the Keypad button is clicked
	 * 
	 * @param listener
	 *            the listener
	 */
	public void setOnKeypadButtonClickListener(View.OnClickListener listener) {
		mKeypadButtonExternalClickListener = listener;
	}

	/**
	 * Sets the P2P call mode. On P2P, the keypad button becomes a video
	 * button if the account allows video calls.
	 * 
	 * @param isP2P
	 *            whether the call is P2P
	 */
	public void setP2P(boolean isP2P) {

		mIsP2P = isP2P;
		// This only switches the button to the video look. Passing false later leaves whatever
		// look the button already has.
		if (mIsP2P && AxphoneManager.getInstance().isVideoCapable()) {
			// Enable video button
			mKeypadButton
					.setBackgroundResource(R.drawable.background_callcontrols_video_selector);
			mKeypadTextView.setText("Video");

		}
	}

	/**
	 * Gets a value indicating whether the call is P2P
	 * 
	 * @return true, if is p2p
	 */
	public boolean isP2P() {
		return mIsP2P;
	}

	/**
	 * Shows or hides the dtmf keypad
	 * 
	 * @param show
	 *            whether to show the keypad
	 */
	public void showDTMFKeypad(boolean show) {
		if (show) {

			mKeypad.setVisibility(View.VISIBLE);
		} else {

			mKeypad.setVisibility(View.GONE);
		}
	}

	/**
	 * Indicates whether the phone is displaying the DTMF keypad
	 * 
	 * @return true, if the DTMF keypad is visible
	 */
	public boolean isDTMFKeypad() {
		return mKeypad.getVisibility() == View.VISIBLE;
	}

	// Called when the speaker button is pressed
	private void onSpeakerButtonClick() {
		// Toggles from the manager's state rather than the ToggleButton's, which has already
		// flipped itself. updateButtonsStatus then syncs the check mark to the manager.
		boolean enabled = AxphoneManager.getInstance().isSpeakerEnabled();

		AxphoneManager.getInstance().setSpeakerEnabled(!enabled);
		updateButtonsStatus();
	}

	// Called when the mute button is pressed
	private void onMuteButtonClick() {
		boolean muted = AxphoneManager.getInstance().isMicMuted();

		AxphoneManager.getInstance().setMicMuted(!muted);
		updateButtonsStatus();
	}

	// Called when the keypad button is pressed
	private void onKeypadButtonClick(View view) {

		// Same test as in setP2P, so the action matches the button's look unless video capability
		// changed in between.
		if (mIsP2P && AxphoneManager.getInstance().isVideoCapable()) {
			// Add video
			onVideoButtonClick();
		} else {
			showDTMFKeypad(true);
		}

		// The external listener runs after the internal action, in either mode.
		if (mKeypadButtonExternalClickListener != null) {
			mKeypadButtonExternalClickListener.onClick(view);
		}
	}

	// Handles the video button click
	private void onVideoButtonClick() {

		AxphoneManager.getInstance().addVideo();
	}

	/**
	 * Updates the buttons status according to the current values
	 */
	private void updateButtonsStatus() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AxphoneManager manager = AxphoneManager.getInstance();
				AxphoneCall call = manager.getCurrentCall();
				AxphoneCall.AxphoneCallState callState=null;
				if(call!=null){
				callState=call.getState();				
				}
				// False when there is no current call or when its state is anything other than
				// CALL_RUNNING.
				boolean isCallRunning = !(callState==null) && callState == AxphoneCall.AxphoneCallState.CALL_RUNNING;
				boolean speakerEnabled = manager.isSpeakerEnabled();
				boolean muted = manager.isMicMuted();

				mSpeakerButton.setChecked(speakerEnabled);
				mMuteButton.setChecked(muted);

				mContactsButton.setEnabled(isCallRunning);

				// Outside P2P mode the keypad's enabled state is left unchanged.
				if (isP2P()) {
					mKeypad.setEnabled(isCallRunning);
				}
			}
		});
	}

	/**
	 * Resets all the values of the control.
	 */
	public void resetAll() {
		// Hide the keypad
		showDTMFKeypad(false);

		// Reset manager props
		AxphoneManager.getInstance().setSpeakerEnabled(false);
		// These change the manager's speaker and microphone settings, not just the buttons.
		AxphoneManager.getInstance().setMicMuted(false);

		// Refresh
		updateButtonsStatus();
	}
}
