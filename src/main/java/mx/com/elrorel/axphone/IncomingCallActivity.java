/*
 * Shows the ringing screen for an incoming call. It lets the user answer or dismiss the call and
 * shows the caller's name, picture and company, looked up by phone number in ContactsDBHelper.
 * onResume fills in the caller details and registers a listener for call data and one for call
 * state, and onPause removes both. A data change reloads the caller details on the UI thread, and
 * a state change to ended or running closes the screen. Without a current call, or when the call
 * is idle or already ended, it starts AxphoneService or finishes.
 */
package mx.com.elrorel.axphone;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import mx.com.elrorel.axphone.core.AxphoneCall;
import mx.com.elrorel.axphone.core.AxphoneCall.AxphoneCallState;
import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.core.AxphoneManagerListener.OnCallDataChangedListener;
import mx.com.elrorel.axphone.core.AxphoneManagerListener.OnCallStateChangedListener;
import mx.com.elrorel.axphone.core.AxphoneService;
import mx.com.elrorel.axphone.data.ContactsDBHelper;
import mx.com.elrorel.axphone.data.types.ContactData;

public class IncomingCallActivity extends BaseActivity {

    private TextView mContactNameTextView;
    private ImageView mContactPictureImageView;
    private TextView mContactCompanyTextView;
    private ImageButton mHangButton;
    private ImageButton mAnswerButton;

    /**
     * Set once in onCreate. It stays null only on the path that calls finish().
     */
    private AxphoneCall mCurrentCall;

    private final OnClickListener mOnHangButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            onHangButtonClick();
        }
    };
    private final OnClickListener mOnAnswerButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            onAnswerButtonClick();
        }
    };
    private final OnCallStateChangedListener mCallStateChangedListener = new OnCallStateChangedListener() {
        @Override
        public void onCallStateChanged(AxphoneCall aCall,
                                       AxphoneCallState state, AxphoneCallState previousState,
                                       String message) {
            IncomingCallActivity.this.onCallStateChanged(aCall, state);
        }
    };
    /**
     * Posted to the UI thread because updateContactInformation sets views.
     */
    private final OnCallDataChangedListener mCallDataChanged = new OnCallDataChangedListener() {
        @Override
        public void onCallDataChanged(AxphoneCall aCall) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateContactInformation();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_incoming_call);

        // Block the back button
        setBackButtonBlocked(true);

        // Get the views from id's

        mContactNameTextView = findTypedViewById(R.id_incoming_call.contactNameTextView);
        mContactCompanyTextView = findTypedViewById(R.id_incoming_call.contactCompanyTextView);
        mHangButton = findTypedViewById(R.id_incoming_call.hangButton);
        mAnswerButton = findTypedViewById(R.id_incoming_call.answerButton);
        mContactPictureImageView = findTypedViewById(R.id_incoming_call.contactPictureImageView);

        // Register listeners

        mHangButton.setOnClickListener(mOnHangButtonClickListener);
        mAnswerButton.setOnClickListener(mOnAnswerButtonClickListener);

        // Get the current call

        mCurrentCall = AxphoneManager.getInstance().getCurrentCall();

        if (mCurrentCall == null) {
            startService(new Intent(this, AxphoneService.class));

            finish();
        } else {
            // Volume keys adjust the ringer while this screen is shown.
            setVolumeControlStream(AudioManager.STREAM_RING);

            int flags = 0;

            // Wakes the screen and shows over the lock screen so the call can be answered without
            // unlocking.
            flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
            flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
            flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

            getWindow().addFlags(flags);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A null call counts as IDLE, so the screen closes.
        AxphoneCallState state = (mCurrentCall == null) ? AxphoneCallState.IDLE : mCurrentCall.getState();

        if (state != AxphoneCallState.IDLE && state != AxphoneCallState.CALL_END) {
            // Refreshed on every resume, so caller details that changed while the screen was
            // paused are picked up.
            updateContactInformation();

            AxphoneManager.getInstance().addOnCallDataChangedListener(mCallDataChanged);
            AxphoneManager.getInstance().addOnCallStateChangedListener(mCallStateChangedListener);
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        AxphoneManager.getInstance().removeOnCallDataChangedListener(mCallDataChanged);
        AxphoneManager.getInstance().removeOnCallStateChangedListener(mCallStateChangedListener);
    }

    /**
     * Ending the call and answering it (CALL_RUNNING) both close this screen. Other states are
     * ignored.
     */
    private void onCallStateChanged(AxphoneCall aCall, AxphoneCallState state) {
        if (state == AxphoneCallState.CALL_END) {
            finish();
        } else if (state == AxphoneCallState.CALL_RUNNING) {
            finish();
        }
    }

    private void onHangButtonClick() {
        // Finishes right away instead of waiting for the CALL_END callback.
        AxphoneManager.getInstance().dismissIncomingCall();

        finish();
    }

    /**
     * Does not finish here. The screen closes when the CALL_RUNNING state arrives through
     * onCallStateChanged.
     */
    private void onAnswerButtonClick() {
        AxphoneManager.getInstance().acceptIncomingCall();
    }

    /**
     * Looks the caller up by phone number and, with no match, falls back to the raw number or to
     * the unknown-contact label. isEmpty is called on the remote number, so it must not be null.
     */
    private void updateContactInformation() {
        String remotePhoneNumber = mCurrentCall.getRemotePhone();

        // A new helper is created on every call: on each resume and each call-data change.
        ContactsDBHelper dbHelper = new ContactsDBHelper(this);
        ContactData[] contacts = dbHelper.getContactsByPhoneNumber(remotePhoneNumber);

        if (contacts == null || contacts.length == 0) {
            // In both fallback branches the company line is cleared, and the picture is left as it
            // was.
            if (!remotePhoneNumber.isEmpty()) {
                mContactNameTextView.setText(remotePhoneNumber);
                mContactCompanyTextView.setText("");
            } else {
                mContactNameTextView.setText(R.string.unknown_contact_display_name);
                mContactCompanyTextView.setText("");
            }
        } else {
            // If several contacts share the number, the first one returned is shown.
            ContactData contact = contacts[0];
            Bitmap picture = dbHelper.loadContactPhoto(contact);

            mContactPictureImageView.setImageBitmap(picture);
            mContactNameTextView.setText(contact.getDisplayName());
            mContactCompanyTextView.setText(dbHelper.getContactOrganization(contact.getContactId()));
        }
    }
}
