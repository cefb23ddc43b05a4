/*
 * Runs the in-call screen for the current call. onCreate finishes at once if AxphoneManager has no
 * current call; otherwise it wires the buttons, sets the call volume and wakes the screen.
 * onResume and onPause register and remove the call-state listener, so state changes only arrive
 * while the activity is in the foreground. A CALL_END state closes the screen, and an incoming
 * video request is either declined or answered through a dialog. Keypad presses are shown on the
 * display and queued, one character each, on a dispatcher that sends the DTMF tones one after
 * another.
 */
package mx.com.elrorel.axphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import java.util.Locale;

import mx.com.elrorel.axphone.core.AxphoneCall;
import mx.com.elrorel.axphone.core.AxphoneCall.AxphoneCallState;
import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.core.AxphoneManagerListener.OnCallStateChangedListener;
import mx.com.elrorel.axphone.core.AxphoneService;
import mx.com.elrorel.axphone.util.AsyncQueueDispatcher;
import mx.com.elrorel.axphone.util.AsyncQueueDispatcher.OnElementDispatchedListener;
import mx.com.elrorel.axphone.util.ViewHelper;
import mx.com.elrorel.axphone.widget.CallControls;
import mx.com.elrorel.axphone.widget.CallDisplay;
import mx.com.elrorel.axphone.widget.Keypad.OnKeyClickListener;

public class DuringCallActivity extends BaseActivity {

    private CallControls mCallControls;
    private ImageButton mHangButton;
    private CallDisplay mDisplay;
    private Button mHideKeypadButton;
    private AxphoneCall mCurrentCall;
    /**
     * Holds the DTMF characters waiting to be sent; mDTMFDispatchedListener, attached in onCreate,
     * consumes them one at a time.
     */
    private final AsyncQueueDispatcher<Character> mDtmfDispatcher = new AsyncQueueDispatcher<Character>(true);

    /**
     * Passes only the call, new state and message on; previousState is dropped.
     */
    private final OnCallStateChangedListener mCallStateChangedListener = new OnCallStateChangedListener() {
        @Override
        public void onCallStateChanged(AxphoneCall aCall,
                                       AxphoneCallState state, AxphoneCallState previousState,
                                       String message) {
            DuringCallActivity.this.onCallStateChanged(aCall, state, message);
        }
    };
    private final OnClickListener mContactsButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            onContactsButtonClick();
        }
    };
    private final OnKeyClickListener mDTMFKeyClickListener = new OnKeyClickListener() {
        @Override
        public void onClick(String mainText) {
            onDTMFKeypadKeyClick(mainText);
        }
    };
    private final OnClickListener mHangButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            onHangButtonClick();
        }
    };
    /**
     * Sends one queued character as a DTMF tone, then blocks for 150 ms so the next tone is not
     * sent right behind it.
     */
    private final OnElementDispatchedListener<Character> mDTMFDispatchedListener = new OnElementDispatchedListener<Character>() {

        // Used only for the timed wait below and never notified, so each wait lasts the full 150
        // ms unless the thread is interrupted.
        private final Object mWaitMutex = new Object();

        @Override
        public boolean onElementDispatched(Character element) {
            AxphoneManager.getInstance().sendDTMF(element);

            // Pause between consecutive tones
            synchronized (mWaitMutex) {
                try {
                    // An interrupt cuts the pause short and is ignored, so the next tone can
                    // follow with a shorter gap.
                    mWaitMutex.wait(150);
                } catch (InterruptedException e) {
                    // do nothing
                }
            }

            return true;
        }
    };
    private final OnClickListener mOnHideKeypadButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            onHideKeypadButtonClick();
        }
    };
    private final OnClickListener mOnKeypadButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            onKeypadButtonClick();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_during_call);

        // The back key never leaves this screen; onBackPressed below only hides the DTMF keypad.
        setBackButtonBlocked(true);

        // Setup views

        mCallControls = findTypedViewById(R.id_during_call.callControls);
        mHangButton = findTypedViewById(R.id_during_call.hangButton);
        mDisplay = findTypedViewById(R.id_during_call.display);
        mHideKeypadButton = findTypedViewById(R.id_during_call.hideKeypadButton);

        // Initialize the dispatcher

        mDtmfDispatcher.setOnDispatchElementListener(mDTMFDispatchedListener);

        // Setup the audio manager to handle correctly the volume buttons (force STREAM_VOICE_CALL)

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Sets call volume to half of the maximum, rounded down by integer division: a maximum of
        // 7 gives 3. setVolumeControlStream then makes the hardware volume keys adjust this
        // voice-call stream.
        int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        int stream = AudioManager.STREAM_VOICE_CALL;

        am.setStreamVolume(stream, maxVol / 2, 0);
        setVolumeControlStream(stream);

        // Setup buttons click listeners

        mCallControls.setOnContactsButtonClickListener(mContactsButtonClickListener);
        mCallControls.setOnKeypadButtonClickListener(mOnKeypadButtonClickListener);
        mHangButton.setOnClickListener(mHangButtonClickListener);
        mHideKeypadButton.setOnClickListener(mOnHideKeypadButtonClickListener);

        // Setup window flags

        int flags = 0;

        // Wakes the screen, shows the activity over the lock screen and keeps the screen on for as
        // long as it is visible.
        flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

        getWindow().addFlags(flags);

        // Load the current call

        mCurrentCall = null;

        // Any exception is logged and leaves mCurrentCall null, which takes the finish path below.
        try {
            mCurrentCall = AxphoneManager.getInstance().getCurrentCall();
        } catch (Exception e) {
            final String msg = "An error occurred while creating the activity, couldn't get current call.";

            Log.e("DuringCallActivity", msg, e);
        }

        if (mCurrentCall == null) {
            // With no call to show, starts AxphoneService and closes the activity.
            startService(new Intent(this, AxphoneService.class));

            finish();
        } else {
            // Set the current call
            mCallControls.setP2P(mCurrentCall.isP2P());

            // Fix the size of the round button in some devices
            ViewHelper.fixRoundButtonSize(mHangButton);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A null call counts as IDLE, so it ends up in the finish branch.
        AxphoneCallState state = (mCurrentCall == null) ? AxphoneCallState.IDLE : mCurrentCall.getState();

        // Registration is paired with the removal in onPause, so the listener is never added
        // twice.
        if (state != AxphoneCallState.IDLE && state != AxphoneCallState.CALL_END) {
            startProximitySensor();
            AxphoneManager.getInstance().addOnCallStateChangedListener(mCallStateChangedListener);

            mCallControls.setOnDTMFKeyClickListener(mDTMFKeyClickListener);
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        stopProximitySensor();
        AxphoneManager.getInstance().removeOnCallStateChangedListener(mCallStateChangedListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // onDestroy also runs after finish() is called from onCreate; mCallControls is already set
        // by then.
        mCallControls.resetAll();
    }

    @Override
    public void onBackPressed() {
        // Does nothing when the keypad is hidden, and super is never called, so back cannot close
        // the activity.
        if (mCallControls.isDTMFKeypad()) {
            mCallControls.showDTMFKeypad(false);

            mHideKeypadButton.setVisibility(View.INVISIBLE);
            mDisplay.setDTMFMode(false);
        }
    }

    private void onCallStateChanged(AxphoneCall aCall, AxphoneCallState state, String message) {
        if (state == AxphoneCallState.CALL_RUNNING) {
            // Posted to the UI thread because it changes a view.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDisplay.setElapsedTimeVisible(true);
                }
            });
        }

        if (state == AxphoneCallState.CALL_END) {
            // Lower-casing with Locale.US makes the match case-insensitive, so a message such as
            // "User Not Found" also counts. For P2P calls, it shows a toast that the user is
            // unavailable before closing.
            if (aCall.isP2P() && message != null && message.toLowerCase(Locale.US).contains("not found")) {
                showToast("El usuario no se encuentra disponible");
            }

            finish();
        } else if (state == AxphoneCallState.INCOMING_VIDEO_REQUEST) {
            // Devices without video support decline the request at once and never see the dialog.
            if (!AxphoneManager.getInstance().isVideoCapable()) {
                onCancelVideoClick();

                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If the dialog cannot be shown, the failure is logged as a warning instead of
                    // crashing the app.
                    try {
                        Dialog dialog = createDialog();

                        dialog.show();
                    } catch (Exception e) {
                        Log.w("DuringCallActivity", null, e);
                    }
                }
            });
        }
    }

    /**
     * Builds the video request dialog. Cancel declines and OK accepts through
     * answerIncomingVideoPetition.
     */
    private Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.dialog_title_video_petition)
                .setMessage(R.string.dialog_message_video_call_petition)
                .setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCancelVideoClick();
                    }
                })
                .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onAcceptVideoClick();
                    }
                });

        return builder.create();
    }

    private void onContactsButtonClick() {
        startActivity(new Intent(this, ContactListActivity.class));
    }

    /**
     * The whole key text goes to the display, but only its first character is queued for DTMF, so
     * mainText must not be empty.
     */
    private void onDTMFKeypadKeyClick(String mainText) {
        if (mDisplay != null) {
            mDisplay.addDTMFDigits(mainText);
            mDtmfDispatcher.add(mainText.charAt(0));
        }
    }

    private void onHangButtonClick() {
        // Closes the screen right after asking to end the call, without waiting for the CALL_END
        // callback.
        AxphoneManager.getInstance().endCurrentCall();

        finish();
    }

    private void onAcceptVideoClick() {
        AxphoneManager.getInstance().answerIncomingVideoPetition(true);
    }

    private void onCancelVideoClick() {
        AxphoneManager.getInstance().answerIncomingVideoPetition(false);
    }

    /**
     * Uses the back-key path to hide the keypad and leave DTMF mode.
     */
    private void onHideKeypadButtonClick() {
        onBackPressed();
    }

    /**
     * Only non-P2P calls show the hide button and switch the display to DTMF mode. mCurrentCall is
     * not null here, because without a call the activity finishes in onCreate.
     */
    private void onKeypadButtonClick() {
        if (!mCurrentCall.isP2P()) {
            mHideKeypadButton.setVisibility(View.VISIBLE);
            mDisplay.setDTMFMode(true);
        }
    }
}
