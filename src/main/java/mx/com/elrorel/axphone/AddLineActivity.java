/*
 * Lets the user key in a ten-digit phone number for a new line and checks it before activation.
 * onCreate wires the keypad and buttons and loads the stored lines once. Each key edit goes
 * through updateDisplayText, which formats the number and enables Continue only at ten digits.
 * Continue rejects a number already stored; otherwise it runs ValidateElrorelLineAsyncTask, whose
 * result reaches onValidationComplete. That method either opens AddLinePinActivity or shows an
 * error and re-enables the buttons.
 */
package mx.com.elrorel.axphone;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import mx.com.elrorel.axphone.data.ElrorelLinesDBHelper;
import mx.com.elrorel.axphone.data.SipActivationWS;
import mx.com.elrorel.axphone.data.types.ElrorelLineData;
import mx.com.elrorel.axphone.data.types.SipActivationData;
import mx.com.elrorel.axphone.util.Log;
import mx.com.elrorel.axphone.util.ProgressDialogAsyncTask;
import mx.com.elrorel.axphone.widget.Keypad;

public class AddLineActivity extends BaseActivity {

	private static final int MAX_PHONE_DIGITS = 10;
	/**
	 * Digits typed so far; onKeyClick stops appending once the length reaches MAX_PHONE_DIGITS.
	 */
	private String mPhone = "";
	/**
	 * Snapshot of the stored lines taken in onCreate; lines added after that are not seen by the
	 * duplicate check.
	 */
	private ElrorelLineData[] mExistingElrorelLines;

	// Views
	private Keypad mKeypad;
	private TextView mDisplayTextView;
	private Button mCancelButton;
	private Button mContinueButton;

	public AddLineActivity() {
		super(false);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_addline);

        // Find views
        mKeypad = (Keypad)findViewById(R.id_addline.keypad);
        mDisplayTextView = (TextView)findViewById(R.id_addline.displayTextView);
        mCancelButton = (Button)findViewById(R.id_addline.cancelButton);
        mContinueButton = (Button)findViewById(R.id_addline.continueButton);

        // Set the button listener
        mKeypad.setOnKeyClickListener(mKeyClickListener);
        mKeypad.setOnActionButtonClickListener(mActionButtonClickListener);
        mCancelButton.setOnClickListener(mCancelClickListener);
        mContinueButton.setOnClickListener(mContinueClickListener);

        // Initialize the text view
        mDisplayTextView.setText(R.string.empty);
        // Continue stays disabled until updateDisplayText sees exactly ten digits.
        mContinueButton.setEnabled(false);

        // Get existing lines
        ElrorelLinesDBHelper dbHelper = new ElrorelLinesDBHelper(this);
        mExistingElrorelLines = dbHelper.getElrorelLines();
        dbHelper.close();
    }

	private void onKeyClick(String text) {
		if (mPhone.length() != MAX_PHONE_DIGITS) {
			mPhone += text;
			updateDisplayText();
		}
	}

	private void onBackspaceClick() {
		if (!mPhone.isEmpty()) {
			mPhone = mPhone.substring(0, mPhone.length() - 1);
			updateDisplayText();
		}
	}

	private void onBackspaceLongClick() {
		mPhone = "";
		updateDisplayText();
	}

	/** Validates the inserted phone number. */
	private void onContinueClick() {
        // Verify that the number does not already exist
        boolean phoneNumberAlreadyExists = false;
        // Linear scan that stops at the first stored line whose number equals mPhone exactly.
        for (int i = 0; i < mExistingElrorelLines.length; i++) {
            ElrorelLineData elrorelLine = mExistingElrorelLines[i];
            if (elrorelLine.getPhoneNumber().equals(mPhone)) {
                phoneNumberAlreadyExists = true;
                break;
            }
        }

        if (phoneNumberAlreadyExists) {
            // Show error
            try {
                // Any exception while building or showing the dialog is logged as a warning and
                // otherwise ignored.
                new AlertDialog.Builder(this)
                    .setMessage(R.string.dialog_message_phone_number_already_exists)
                    .setNeutralButton(R.string.dialog_button_ok, null)
                    .create()
                    .show();
            } catch (Exception e) {
                Log.w("AddLineActivity", null, e);
            }
        }
        else {
            // Disable the buttons
            mContinueButton.setEnabled(false);
            mCancelButton.setEnabled(false);

            // Create the async task to validate the new line
            ValidateElrorelLineAsyncTask task = new ValidateElrorelLineAsyncTask();
            task.execute(mPhone);
        }
	}

	/** Updates the displayed text for the inserted phone number. */
	private void updateDisplayText() {
		// Every edit recomputes button state: Continue is on only at exactly ten digits, and
		// Cancel is always on.
		mContinueButton.setEnabled(mPhone.length() == MAX_PHONE_DIGITS);
		mCancelButton.setEnabled(true);
		String format = "(%s) %s";
		String displayText = "";
		int length = mPhone.length();
		if (length == 0) {
			displayText = "";
		} else {
			String prefix;
			// With one or two digits the whole input is the prefix and the suffix is empty, so "5"
			// shows as "(5) ".
			if (length > 0 && length <= 2) {
				prefix = mPhone;
			} else if (mPhone.startsWith("81") || mPhone.startsWith("33") || mPhone.startsWith("55")) {
				prefix = mPhone.substring(0, 2);
			} else {
				prefix = mPhone.substring(0, 3);
			}
			String suffix = mPhone.substring(prefix.length());
			displayText = String.format(format, prefix, suffix);
		}
		mDisplayTextView.setText(displayText);
	}
	
	private SipActivationData validatePhoneNumber(String phone) {
		SipActivationWS ws = new SipActivationWS(this);
		return ws.getPinActivation(phone);
	}
	
	private void onValidationComplete(SipActivationData result) {
		// A null result is treated as a communication failure; a non-null but invalid result shows
		// the status description it carries.
		if (result != null && result.isValid()) {
	        // The number sent on is the one returned in the result, not mPhone; finishing this
	        // activity keeps it out of the back stack.
	        Intent intent = new Intent(this, AddLinePinActivity.class)
			        .putExtra("RemotePhoneNumber", result.getPhoneNumber())
			        .putExtra("Email", result.getMail());
	        startActivity(intent);
	        finish();
		} else {
			String message;
			if (result != null) {
				message = result.getStatusDescription();
			} else {
				message = getString(R.string.dialog_message_communication_error);
			}
            try {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_title_validation_error)
                        .setMessage(message)
                        .setNeutralButton(R.string.dialog_button_ok, null)
                        .create()
                        .show();
            } catch (Exception e) {
                Log.w("AddLineActivity", null, e);
            }
			// Restores the button states that onContinueClick disabled and keeps the typed number
			// for another try.
			updateDisplayText();
		}
	}
	
	/**
	 * Runs validatePhoneNumber in doInBackground with the number as its only parameter, then
	 * passes the result to onValidationComplete after the superclass's onPostExecute.
	 */
	private class ValidateElrorelLineAsyncTask extends ProgressDialogAsyncTask<String, SipActivationData> {

		public ValidateElrorelLineAsyncTask() {
			super(AddLineActivity.this, R.string.empty, R.string.dialog_message_validating);
		}

		@Override
		protected SipActivationData doInBackground(String... params) {
			return validatePhoneNumber(params[0]);
		}

		@Override
		protected void onPostExecute(SipActivationData result) {
			super.onPostExecute(result);
			onValidationComplete(result);
		}
		
	}

	private final Keypad.OnKeyClickListener mKeyClickListener = new Keypad.OnKeyClickListener() {

		@Override
		public void onClick(String text) {
			onKeyClick(text);
		}

	};

	private final Keypad.OnActionButtonClickListener mActionButtonClickListener = new Keypad.OnActionButtonClickListener() {

		@Override
		public void onClick(Keypad.KeypadAction action) {
			// Only the two backspace actions are handled; any other keypad action is ignored.
			switch (action) {
			case BACKSPACE:
				onBackspaceClick();
				break;
			case LONG_BACKSPACE:
				onBackspaceLongClick(); 
				break;
			default:
				break;
			}
		}
		
	};

	private final View.OnClickListener mCancelClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
    
	private final View.OnClickListener mContinueClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			onContinueClick();
		}
	};
}
