/*
 * Second step of adding a line: the user enters a four-digit activation PIN for the phone number
 * passed in the intent. The screen shows either a masked email or an alternative message, toggled
 * by the phone button. Continue sends the number and PIN to the web service in
 * ValidateElrorelLinePinAsyncTask. On success, onValidationComplete stores a new line with a
 * unique default description, registers it with the manager and opens AddLineDescriptionActivity.
 * Otherwise it shows a dialog and clears the PIN.
 */
package mx.com.elrorel.axphone;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.Locale;

import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.core.ConfigurationManager;
import mx.com.elrorel.axphone.data.ElrorelLinesDBHelper;
import mx.com.elrorel.axphone.data.SipActivationWS;
import mx.com.elrorel.axphone.data.types.ElrorelLineData;
import mx.com.elrorel.axphone.util.Log;
import mx.com.elrorel.axphone.util.ProgressDialogAsyncTask;
import mx.com.elrorel.axphone.widget.BackButton;
import mx.com.elrorel.axphone.widget.Keypad;

public class AddLinePinActivity extends BaseActivity {

	private static final int PIN_DIGITS = 4;
	/**
	 * PIN digits typed so far, capped at PIN_DIGITS by onKeyClick and cleared after a rejected
	 * PIN.
	 */
	private String mPin = "";
	private String mPhoneNumber;
	private String mEmail;

	// Views
	private ViewSwitcher mMessageSwitcher;
	private TextView mEmailTextView;
	private Button mPhoneButton;
	private BackButton mCancelButton;
	private Button mContinueButton;
	private Keypad mKeypad;
	private TextView mDigit1TextView;
	private TextView mDigit2TextView;
	private TextView mDigit3TextView;
	private TextView mDigit4TextView;

	public AddLinePinActivity() {
		super(false);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_addline_pin);
        
        // Find views
        mKeypad = (Keypad)findViewById(R.id_addline_pin.keypad);
        mDigit1TextView = (TextView)findViewById(R.id_addline_pin.digit1TextView);
        mDigit2TextView = (TextView)findViewById(R.id_addline_pin.digit2TextView);
        mDigit3TextView = (TextView)findViewById(R.id_addline_pin.digit3TextView);
        mDigit4TextView = (TextView)findViewById(R.id_addline_pin.digit4TextView);
        mMessageSwitcher = findTypedViewById(R.id_addline_pin.messageSwitcher);
        mEmailTextView = findTypedViewById(R.id_addline_pin_message.mailTextView);
        mPhoneButton = findTypedViewById(R.id_addline_pin.phoneButton);
        mCancelButton = (BackButton)findViewById(R.id_addline_pin.cancelButton);
        mContinueButton = (Button)findViewById(R.id_addline_pin.continueButton);

        // Set the button listener
        mKeypad.setOnKeyClickListener(mKeyClickListener);
        mKeypad.setOnActionButtonClickListener(mActionButtonClickListener);
        mCancelButton.setOnClickListener(mCancelClickListener);
        mContinueButton.setOnClickListener(mContinueClickListener);
        
        // Get parameters
        mPhoneNumber = getIntent().getStringExtra("RemotePhoneNumber");
        mEmail = getIntent().getStringExtra("Email");
        // With an email present, its masked form is shown and the phone button toggles the
        // message; without one, the switcher moves straight to its second child.
        if (setEmail()) {
        	mPhoneButton.setOnClickListener(mPhoneButtonClickListener);
        } else {
        	// No email available: show the next message
        	mMessageSwitcher.showNext();
        }
        
        // Initialize state
        updatePin();
    }
    
    private void onCancelClick() {
    	// Cancel behaves exactly like the system back action.
    	onBackPressed();
    }
    
    private void onContinueClick() {
    	ValidateElrorelLinePinAsyncTask task = new ValidateElrorelLinePinAsyncTask();
    	// The number and PIN become params[0] and params[1] of doInBackground.
    	task.execute(mPhoneNumber, mPin);
    }
    
    protected void onKeyClick(String mainText) {
    	if (mPin.length() < PIN_DIGITS) {
    		mPin += mainText;
    		updatePin();
    	}
    }
    
    protected void onBackspaceClick() {
    	int length = mPin.length();
    	if (length != 0) {
    		mPin = mPin.substring(0, length - 1);
    		updatePin();
    	}
    }
    
    protected void onBackspaceLongClick() {
    	mPin = "";
    	updatePin();
    }

    protected void onPhoneButtonClick() {
    	mMessageSwitcher.showNext();
    	// A ViewSwitcher holds two children, so showNext alternates between them; the button text
    	// then offers the other choice.
    	boolean isPhoneDisplayed = mMessageSwitcher.getDisplayedChild() == 1;
    	mPhoneButton.setText(isPhoneDisplayed ? R.string.message_get_pin_by_email : R.string.message_get_pin_by_phone);
    }
    
    protected void onEmailButtonClick() {
    	mMessageSwitcher.showPrevious();
    }

    
	private void updatePin() {
		int length = mPin.length();
		// Each entered digit shows as an asterisk in its box: with two digits the first two show
		// "*" and the last two are empty. Continue is enabled only at four.
		mContinueButton.setEnabled(length == PIN_DIGITS);
		mDigit1TextView.setText(length >= 1 ? "*" : "");
		mDigit2TextView.setText(length >= 2 ? "*" : "");
		mDigit3TextView.setText(length >= 3 ? "*" : "");
		mDigit4TextView.setText(length >= 4 ? "*" : "");
	}
	
	private boolean validatePin(String phone, String pin) {
		SipActivationWS ws = new SipActivationWS(this);
		return ws.activateSipLine(phone, pin);
	}
	
	private void onValidationComplete(Boolean result) {
		// A null result counts as failure, the same as false.
		if (result != null && result) {
			
			// Initialize the configuration
			ConfigurationManager.initialize(this);
			
        	// Get existing lines
        	ElrorelLinesDBHelper dbHelper = new ElrorelLinesDBHelper(this);
        	// The description is chosen from the lines stored before the insert, so it differs
        	// from every existing one.
        	ElrorelLineData[] existingElrorelLines = dbHelper.getElrorelLines();
        	
        	// Create the default description
        	String description = getDescription(existingElrorelLines);
        	ElrorelLineData elrorelLine = new ElrorelLineData(mPhoneNumber, description);
        	
        	// Add it to the DB
        	dbHelper.insertSipConfiguration(elrorelLine);
        	dbHelper.close();
        	
        	// Add line to the global object
        	AxphoneManager.getInstance().addElrorelLine(elrorelLine);
        	// The first line added while no output line is set becomes the output line.
        	if (AxphoneManager.getInstance().getOutputElrorelLine() == null) {
        		AxphoneManager.getInstance().setOutputElrorelLine(elrorelLine);
        	}

			// The activation email is saved as the contact email only when none is stored and the
			// email from the intent is not blank.
			String contactEmail = ConfigurationManager.getContactEmail();
			if ((contactEmail == null || contactEmail.trim().isEmpty())
					&& (mEmail != null && !mEmail.trim().isEmpty())) {
				ConfigurationManager.setContactEmail(mEmail);
			}
        	
        	// Advance to next activity
        	Intent intent = new Intent(this, AddLineDescriptionActivity.class)
			        .putExtra("RemotePhoneNumber", mPhoneNumber)
        			.putExtra("Description", description);
	        // The chosen description travels on so the next screen can fall back to it.
	        startActivity(intent);
	        finish();
		} else {
			try {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_title_invalid_pin)
                        .setMessage(R.string.dialog_message_enter_pin_again)
                        .setNeutralButton(R.string.dialog_button_ok, null)
                        .create()
                        .show();
            } catch (Exception e) {
                Log.w("AddLinePinActivity", null, e);
            }
			// A rejected PIN is cleared entirely, which disables Continue until four digits are
			// typed again.
			mPin = "";
			updatePin();
		}
	}

	/**
	 * Tries the format resource with 1, 2, 3 and so on until the result matches no stored
	 * description; Locale.US fixes the number formatting regardless of device locale. If the
	 * descriptions for 1 and 2 exist it returns the one for 3; with no lines it returns the one
	 * for 1.
	 */
	private String getDescription(ElrorelLineData[] existingElrorelLines) {
		String descriptionFormat = getString(R.string.line_default_description_format);
		String description = "";
		boolean found = true;
		for (int i = 1; found; i++) {
			description = String.format(Locale.US, descriptionFormat, i);
			found = false;

			for (int j = 0; j < existingElrorelLines.length; j++) {
				ElrorelLineData line = existingElrorelLines[j];
				if (line.getDescription().equals(description)) {
					found = true;
					break;
				}
			}
		}
		return description;
	}

	/**
	 * Masks the email as its first character, one asterisk for each remaining character before
	 * '@', then the domain. It returns false and leaves the view unchanged when the email is null
	 * or has no '@'.
	 */
	private boolean setEmail() {
        boolean hasEmail = true;
        String email = mEmail;
        if (email != null && email.contains("@")) {
            // Spaces are stripped first, so the later replace turns only the padding into
            // asterisks.
            email = email.replace(" ", "");
            int domainPosition = email.indexOf('@');
            String domainName = email.substring(domainPosition);
            char initialCharacter = email.charAt(0);
            String asterisksEmail = String.format(String.format("%%-%ss%s", domainPosition, domainName), initialCharacter).replace(' ', '*');
        	mEmailTextView.setText(asterisksEmail);
        } else {
        	hasEmail = false;
        }
        return hasEmail;

	}

	/**
	 * Calls validatePin with the number and PIN in doInBackground and hands the result to
	 * onValidationComplete after the superclass's onPostExecute.
	 */
	private class ValidateElrorelLinePinAsyncTask extends ProgressDialogAsyncTask<String, Boolean> {

		public ValidateElrorelLinePinAsyncTask() {
			super(AddLinePinActivity.this, R.string.empty, R.string.dialog_message_validating);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return validatePin(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			onValidationComplete(result);
		}
		
	}

	private final Keypad.OnKeyClickListener mKeyClickListener = new Keypad.OnKeyClickListener() {

		@Override
		public void onClick(String mainText) {
			onKeyClick(mainText);
		}

	};

	private final Keypad.OnActionButtonClickListener mActionButtonClickListener = new Keypad.OnActionButtonClickListener() {

		@Override
		public void onClick(Keypad.KeypadAction action) {
			// Only the two backspace actions change the PIN; other keypad actions are ignored.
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
			onCancelClick();
		}
	};

	private final View.OnClickListener mContinueClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			onContinueClick();
		}
	};

	private final View.OnClickListener mPhoneButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			onPhoneButtonClick();
		}
	};
}
