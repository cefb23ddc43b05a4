package mx.com.elrorel.axphone.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mx.com.elrorel.axphone.R;
import mx.com.elrorel.axphone.core.AxphoneCall;
import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.core.AxphoneManagerListener;
import mx.com.elrorel.axphone.core.ConfigurationManager;
import mx.com.elrorel.axphone.data.ContactsDBHelper;
import mx.com.elrorel.axphone.data.types.ContactData;
import mx.com.elrorel.axphone.util.DataHelper;

/**
 * Defines a control that displays basic call information, like the call timer,
 * the contact picture and other indicators.
 * 
 * @see BaseControl
 */
public class CallDisplay extends BaseControl {

	// Constants
	private static final int REFRESH_RATE_CALL_TIME = 500;

	// Controls
	private ImageView mContactPictureImageView;
	private TextView mPhoneNumberTextView;
	private TextView mCallTimeTextView;
	private TextView mSecureCallTimeTextView;
	private View mP2PCallIndicatorView;
	private View mSecureCallIndicatorView;
	private View mCallQualityIndicatorView;

	// Values
	private boolean mIsElapsedTimeVisible;
	private AxphoneCall mCurrentCall;
	private boolean mIsActive;
	private boolean mIsDTMFMode;

	private final Runnable updateCallTimeRunnable = new Runnable() {

		@Override
		public void run() {
			// Reschedules itself every 500 ms while active, so a seconds counter lags real time by
			// at most about half a second. Clearing mIsActive ends the loop at the next tick.
			if (CallDisplay.this.mIsActive) {
				updateCallTime();
				CallDisplay.this.runOnUiThread(updateCallTimeRunnable,
						REFRESH_RATE_CALL_TIME);
			}
		}
	};

	private final Runnable updateDisplayInformationRunnable = new Runnable() {

		@Override
		public void run() {
			// Skipped in DTMF mode so that typed digits are not replaced by contact data.
			if (CallDisplay.this.mIsActive && !mIsDTMFMode) {
				updateDisplayInformation();
			}
		}
	};

	private final AxphoneManagerListener.OnCallDataChangedListener mOnCallDataChangedListener = new AxphoneManagerListener.OnCallDataChangedListener() {

		@Override
		public void onCallDataChanged(AxphoneCall call) {
			// Compared by reference against the call captured at the last update; changes to any
			// other call are ignored.
			if (call == mCurrentCall && CallDisplay.this.mIsActive) {
				runOnUiThread(updateDisplayInformationRunnable);
			}
		}
	};
	private boolean mIsWaitingForPhoneNumber = false;

	/**
	 * Constructs a new CallDisplay
	 * 
	 * @param context
	 *            the related context
	 */
	public CallDisplay(Context context) {
		super(context);
	}

	/**
	 * Constructs a new CallDisplay
	 * 
	 * @param context
	 *            the related context
	 * @param attrs
	 *            the xml attributes
	 */
	public CallDisplay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Constructs a new CallDisplay
	 * 
	 * @param context
	 *            the related context
	 * @param attrs
	 *            the xml attributes
	 * @param defStyle
	 *            the related style
	 */
	public CallDisplay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Gets the layout id of the control
	 * 
	 * @return the layout id
	 */
	@Override
	protected int getControlLayoutId() {
		return R.layout.control_call_display;
	}

	@Override
	protected void initializeControl(Context context) {

		// Link controls
		mSecureCallIndicatorView = findTypedViewById(R.id_call_display.secureCallIndicatorView);
		mP2PCallIndicatorView = findTypedViewById(R.id_call_display.p2pCallIndicatorImageView);
		mCallQualityIndicatorView = findTypedViewById(R.id_call_display.callQualityIndicatorView);

		mPhoneNumberTextView = findTypedViewById(R.id_call_display.phoneNumberTextView);
		mCallTimeTextView = findTypedViewById(R.id_call_display.callTimeTextView);
		mSecureCallTimeTextView = findTypedViewById(R.id_call_display.secureCallTimeTextView);
		mContactPictureImageView = findTypedViewById(R.id_call_display.contactPictureImageView);

		// Hook events
		AxphoneManager.getInstance().addOnCallDataChangedListener(
				mOnCallDataChangedListener);

		// Update info
		if (!isInEditMode()) {
			mCurrentCall = null;
			// A failing lookup leaves mCurrentCall null and the display inactive, with no timer
			// and no info updates.
			try {
				mCurrentCall = AxphoneManager.getInstance().getCurrentCall();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// mIsActive is set true only here, so a display created with no current call never
			// refreshes itself. The first timer tick comes 500 ms after initialization.
			if (mCurrentCall != null) {
				mIsActive = true;
				updateCallTimeTextVisibility();
				// Update call time running
				runOnUiThread(updateCallTimeRunnable, REFRESH_RATE_CALL_TIME);
				// Update display information
				runOnUiThread(updateDisplayInformationRunnable);
			}
		}
	}

	/**
	 * Enables the call display to show a video call
	 */
	public void enableVideoCallMode() {
		// INVISIBLE keeps the picture's space in the layout.
		findViewById(R.id_call_display.contactPictureWrapperLayout)
				.setVisibility(View.INVISIBLE);
		mPhoneNumberTextView.setTextColor(Color.WHITE);
		mCallTimeTextView.setTextColor(Color.WHITE);
	}

	/**
	 * Sets a value indicating whether the call timer should be visible
	 * 
	 * @param isVisible
	 *            whether to show the counter
	 */
	public void setElapsedTimeVisible(boolean isVisible) {
		mIsElapsedTimeVisible = isVisible;
		updateCallTimeTextVisibility();
	}

	/**
	 * Sets a value indicating whether the call quality indicator should be
	 * visible.
	 * 
	 * @param isVisible
	 *            whether to show the indicator
	 */
	public void setCallQualityIndicatorVisible(boolean isVisible) {
		mCallQualityIndicatorView.setVisibility(isVisible ? View.VISIBLE
				: View.INVISIBLE);
	}

	/**
	 * Value indicating whether the call timer visible
	 */
	public boolean isElapsedTimeVisible() {
		return (mCallTimeTextView.getVisibility() == View.VISIBLE)
				|| (mSecureCallTimeTextView.getVisibility() == View.VISIBLE);
	}

	/**
	 * Value indicating whether the call quality indicator is visible.
	 */
	public boolean isCallQualityIndicatorVisible() {
		return mCallQualityIndicatorView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Adds to the display some DTMF digits
	 * 
	 * @param digits
	 *            the digits to add
	 */
	public void addDTMFDigits(String digits) {
		// Appends to whatever is shown. Enter DTMF mode first so the digits start from an empty
		// line instead of a name or number.
		String tmpStr = mPhoneNumberTextView.getText().toString();
		tmpStr = tmpStr.concat(digits);
		mPhoneNumberTextView.setText(tmpStr);
	}

	/**
	 * Sets the DTMF mode of the display. If the display is in DTMF mode, no
	 * contact information is displayed.
	 * 
	 * @param isDTMFMode
	 *            whether the display is in DTMF mode
	 */
	public void setDTMFMode(boolean isDTMFMode) {

		// Acts only on a change. Entering DTMF mode clears the text, and leaving it reloads the
		// text from the current call.
		if (mIsDTMFMode != isDTMFMode) {
			mIsDTMFMode = isDTMFMode;

			if (mIsDTMFMode) {
				// Clear
				mPhoneNumberTextView.setText(R.string.empty);
			} else {
				// Update information display
				updateDisplayInformation();
			}
		}
	}

	// Updates the display information according to the call
	private void updateDisplayInformation() {

		// Refreshes mCurrentCall, so later data-change events are matched against the newest call.
		mCurrentCall = AxphoneManager.getInstance().getCurrentCall();
		if (mCurrentCall != null) {
			boolean isP2P = mCurrentCall.isP2P();

			ContactsDBHelper tmpContactDB = new ContactsDBHelper(getContext());
			String phoneNumber = mCurrentCall.getRemotePhone();
			ContactData[] contacts = tmpContactDB
					.getContactsByPhoneNumber(phoneNumber);

			if (contacts != null && contacts.length != 0) {
				// Show the first matching contact
				ContactData contact = contacts[0];
				mPhoneNumberTextView.setText(contact.getDisplayName());
				
				ContactsDBHelper dbHelper = new ContactsDBHelper(getContext());
				Bitmap picture=dbHelper.loadContactPhoto(contact);
				
				// The picture is replaced only when a contact matches; otherwise the previous one
				// stays.
				mContactPictureImageView.setImageBitmap(picture);

			} else {
				// Assumes getRemotePhone is non-null. An empty number shows the unknown-contact
				// name instead.
				if (!phoneNumber.isEmpty()) {
					mPhoneNumberTextView.setText(phoneNumber);
				} else {
					mPhoneNumberTextView
							.setText(R.string.unknown_contact_display_name);
					// Check if we have to ask the name at P2P
					if (isP2P && !mIsWaitingForPhoneNumber) {

						mIsWaitingForPhoneNumber = true;
					}
				}
			}

			mP2PCallIndicatorView.setVisibility(isP2P ? View.VISIBLE
					: View.INVISIBLE);
		}
	}

	// Updates which call timer is visible by the status of the security settings
	private void updateCallTimeTextVisibility() {
		boolean tunnelEnabled = ConfigurationManager.isTunnelEnabled();
		int callTimerVisibility = mIsElapsedTimeVisible ? View.VISIBLE
				: View.INVISIBLE;

		// Only one of the two is ever shown. The inactive one is GONE, while a hidden timer is
		// INVISIBLE and keeps its space.
		if (tunnelEnabled) {
			// Show secure call layout
			mCallTimeTextView.setVisibility(View.GONE);
			mSecureCallIndicatorView.setVisibility(callTimerVisibility);
		} else {
			// Show counter layout
			mCallTimeTextView.setVisibility(callTimerVisibility);
			mSecureCallIndicatorView.setVisibility(View.GONE);
		}
	}

	// Updates the call elapsed time text box and the call quality indicator
	private void updateCallTime() {

		// Get call information
		String callTime = DataHelper.getCallElapsedTime(mCurrentCall);
		int callQualityDrawable = DataHelper
				.getCallQualityDrawableResource(mCurrentCall);

		// Update display elements
		mCallTimeTextView.setText(callTime);
		// Both texts are kept current regardless of which one is visible.
		mSecureCallTimeTextView.setText(callTime);
		mCallQualityIndicatorView.setBackgroundResource(callQualityDrawable);
	}

	/**
	 * On detached from window.
	 * 
	 * @see android.view.View#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		AxphoneManager.getInstance().removeOnCallDataChangedListener(
				mOnCallDataChangedListener);
		// Stops the timer loop and turns any already queued info update into a no-op.
		mIsActive = false;
	}
}
