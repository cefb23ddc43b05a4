/*
 * Shows one Elrorel line and lets the user edit its description, choose whether it takes incoming
 * calls, or delete it. Each change is made on the line object, saved through a short-lived
 * ElrorelLinesDBHelper that is closed right after use, and passed to AxphoneManager where a
 * connect, disconnect or removal is needed. Deletion goes through a confirmation dialog. When it
 * removes the last stored line, AxphoneService is stopped.
 */
package mx.com.elrorel.axphone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.core.AxphoneService;
import mx.com.elrorel.axphone.data.ElrorelLinesDBHelper;
import mx.com.elrorel.axphone.data.types.ElrorelLineData;
import mx.com.elrorel.axphone.widget.BackButton;
import mx.com.elrorel.axphone.widget.SettingsCheckBox;

/**
 * Shows one Elrorel line, looked up by the "RemotePhoneNumber" extra. The activity finishes at once
 * when no line matches.
 */
public class ElrorelLineDetailActivity extends BaseActivity {

	/**
	 * Line object returned by AxphoneManager; edits are made on this object before it is written
	 * to the database.
	 */
	private ElrorelLineData mElrorelLine;

	private TextView mDescriptionTextView;
	private SettingsCheckBox mDefaultLineCheckbox;
	private SettingsCheckBox mIncomingCallCheckbox;
	private Button mDeleteLineButton;
	private Button mDescriptionButton;
	private BackButton mBackButton;

	private TextView mPhoneNumberTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String phoneNumber = getIntent().getStringExtra("RemotePhoneNumber");
		mElrorelLine = AxphoneManager.getInstance().getElrorelLineByPhoneNumber(phoneNumber);

		if (mElrorelLine == null) {
			finish();
		} else {
			setContentView(R.layout.activity_elrorel_line_detail);

			mDescriptionTextView = findTypedViewById(R.id_elrorel_line_detail.descriptionTextView);
			mDefaultLineCheckbox = findTypedViewById(R.id_elrorel_line_detail.defaultLineCheckBox);
			mIncomingCallCheckbox = findTypedViewById(R.id_elrorel_line_detail.incomingCallCheckBox);
			mDeleteLineButton = findTypedViewById(R.id_elrorel_line_detail.deleteButton);
			mDescriptionButton = findTypedViewById(R.id_elrorel_line_detail.descriptionButton);
			mPhoneNumberTextView = findTypedViewById(R.id_elrorel_line_detail.phoneNumberTextView);
			mBackButton = findTypedViewById(R.id_elrorel_line_detail.backButton);

			mDescriptionTextView.setText(mElrorelLine.getDescription());
			mPhoneNumberTextView.setText(mElrorelLine.getPhoneNumber());

			// The check boxes are set before the incoming call listener is attached, so loading
			// the saved state does not write to the database or connect the line.
			mDefaultLineCheckbox.setChecked(mElrorelLine.isDefault());
			mIncomingCallCheckbox.setChecked(mElrorelLine.isIncomingCall());

			mDeleteLineButton.setOnClickListener(mDeleteButtonClickListener);
			mDescriptionButton.setOnClickListener(mDescriptionClickListener);
			mIncomingCallCheckbox.setOnCheckedChangeListener(mIncomingCallCheckedChangedListener);
			mBackButton.setOnClickListener(mBackButtonClickListener);

			// Default status is only displayed here; the check box cannot be toggled.
			mDefaultLineCheckbox.setEnabled(false);
		}
	}

	private void onDeleteClick() {
		String messageTemplate = getString(R.string.dialog_message_delete_line_confirmation_template);
		// Locale.US keeps the formatting of the template the same whatever the device locale is.
		String message = String.format(Locale.US, messageTemplate, mElrorelLine.getPhoneNumber());

		new AlertDialog.Builder(this)
			.setMessage(message)
			.setNegativeButton(R.string.dialog_button_cancel, null)
			.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					doDeleteElrorelLine();
				}
			}).show();
	}

	private void doDeleteElrorelLine() {
		// The line is removed from the manager first, then from the database. The remaining count
		// is read before the helper is closed and decides whether the service is stopped.
		AxphoneManager.getInstance().removeElrorelLine(mElrorelLine);

		ElrorelLinesDBHelper helper = new ElrorelLinesDBHelper(this);
		helper.deleteSipConfiguration(mElrorelLine);
		int count = helper.getElrorelLinesCount();
		helper.close();

		// AxphoneService is stopped only when no stored line remains; otherwise it keeps running.
		if (count == 0) {
			Intent serviceIntent = new Intent(this, AxphoneService.class);
			stopService(serviceIntent);
		}

		finish();
	}

	/**
	 * Saves the flag first, then connects or disconnects the line, so the stored setting and the
	 * connection state agree.
	 */
	private void onIncomingCallCheckedChanged(boolean isChecked) {
		mElrorelLine.setIncomingCall(isChecked);

		ElrorelLinesDBHelper helper = new ElrorelLinesDBHelper(this);
		helper.updateSipConfiguration(mElrorelLine);
		helper.close();

		if (isChecked) {
			AxphoneManager.getInstance().connectElrorelLine(mElrorelLine);
		} else {
			AxphoneManager.getInstance().disconnectElrorelLine(mElrorelLine);
		}
	}

	private void onDescriptionClick() {
		// The field starts with the current description. Cancelling saves nothing, since the
		// negative button has no listener.
		final EditText input = new EditText(this);
		input.setText(mElrorelLine.getDescription());
		showKeyboard(input);

		new AlertDialog.Builder(this).setTitle("Descripcion").setView(input).setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				String description = input.getText().toString();

				// Object, label and database are updated together, in that order. An empty input
				// is stored as an empty description.
				mElrorelLine.setDescription(description);
				mDescriptionTextView.setText(description);

				ElrorelLinesDBHelper helper = new ElrorelLinesDBHelper(ElrorelLineDetailActivity.this);
				helper.updateSipConfiguration(mElrorelLine);
				helper.close();
			}
		}).setNegativeButton("Cancelar", null).show();
	}

	private void onBackButtonClick() {
		onBackPressed();
	}

	private final View.OnClickListener mDeleteButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onDeleteClick();
		}
	};

	private final View.OnClickListener mDescriptionClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			onDescriptionClick();
		}
	};

	private final CompoundButton.OnCheckedChangeListener mIncomingCallCheckedChangedListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			onIncomingCallCheckedChanged(isChecked);
		}
	};

	private final View.OnClickListener mBackButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			onBackButtonClick();
		}
	};

	private void showKeyboard(final EditText input) {
		// Delayed by 100 ms so the EditText is inside the shown dialog before it takes focus and
		// the soft keyboard is requested. Selecting all lets typing replace the old description.
		input.postDelayed(new Runnable() {
			public void run() {
				input.selectAll();

				input.setFocusableInTouchMode(true);
				input.requestFocus();

				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

				inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 100); // ms
	}
}
