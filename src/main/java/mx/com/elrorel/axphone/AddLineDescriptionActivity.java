/*
 * Final step of adding a line: the user sets a description and chooses whether incoming calls are
 * enabled. The line is then updated in the manager and the database, connected or disconnected to
 * match, and the app returns to SplashScreenActivity.
 */
package mx.com.elrorel.axphone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.data.ElrorelLinesDBHelper;
import mx.com.elrorel.axphone.data.types.ElrorelLineData;

public class AddLineDescriptionActivity extends BaseActivity {

	private EditText mDescriptionTextView;
	private CheckBox mIncomingCallCheckBox;
	private Button mContinueButton;
	
	/**
	 * Default description received from the previous step; it is used when the user leaves the
	 * field blank.
	 */
	private String mDescription;
	private String mPhoneNumber;

	public AddLineDescriptionActivity() {
		super(false);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_addline_description);

        // Get views
        mDescriptionTextView = findTypedViewById(R.id_addline_description.descriptionEditText);
        mContinueButton = findTypedViewById(R.id_addline_description.continueButton);
        mIncomingCallCheckBox = findTypedViewById(R.id_addline_description.incomingCallCheckBox);

        // Get parameters
        mPhoneNumber = getIntent().getStringExtra("RemotePhoneNumber");
        mDescription = getIntent().getStringExtra("Description");

        // Setup the button
        mContinueButton.setOnClickListener(mContinueClickListener);
    }
    
    private void onContinueClick() {
    	    		
    	// Get parameters
    	String description = mDescriptionTextView.getText().toString().trim();
    	// A blank or whitespace-only entry falls back to the default description.
    	if (description.isEmpty()) {
    		description = mDescription;
    	}
    	boolean isIncomingCallEnabled = mIncomingCallCheckBox.isChecked();

    	// Update in the DB
        ElrorelLineData elrorelLine = AxphoneManager.getInstance().getElrorelLineByPhoneNumber(mPhoneNumber);
        elrorelLine.setDescription(description);
        elrorelLine.setIncomingCall(isIncomingCallEnabled);
        ElrorelLinesDBHelper dbHelper = new ElrorelLinesDBHelper(this);
        dbHelper.updateSipConfiguration(elrorelLine);
        dbHelper.close();
    	
    	// Connect the line if necessary
    	if (isIncomingCallEnabled) {
        	AxphoneManager.getInstance().connectElrorelLine(elrorelLine);
    	}
    	else {
    		AxphoneManager.getInstance().disconnectElrorelLine(elrorelLine);
    	}

    	// Return to the splash screen and finish this Activity
    	Intent intent = new Intent(this, SplashScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

	private final View.OnClickListener mContinueClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			onContinueClick();
		}
	};

}
