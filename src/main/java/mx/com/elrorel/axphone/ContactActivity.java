/*
 * Shows one contact chosen by the intent's contact id: name, photo, organization and one row per
 * phone number. Tapping a row places a regular call unless a call is already in progress. When the
 * id is missing or no contact is found, the screen closes before any layout is set.
 */
package mx.com.elrorel.axphone;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mx.com.elrorel.axphone.core.AxphoneCall;
import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.data.ContactsDBHelper;
import mx.com.elrorel.axphone.data.types.ContactData;
import mx.com.elrorel.axphone.data.types.ContactPhoneData;
import mx.com.elrorel.axphone.widget.BackButton;

public class ContactActivity extends BaseActivity {

	private ContactsDBHelper mContactsDbHelper;
	private ContactData mContactData;
	private ImageView mContactPhotoImageView;
	private TextView mContactNameTextView;
	private TextView mOrganizationTextView;
	private LinearLayout mPhonesLayout;
	private BackButton mBackButton;

	private final View.OnClickListener phoneNumberClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onPhoneNumberClick((ContactPhoneData)v.getTag());
		}
	};

	private final View.OnClickListener mBackButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackButtonClick();
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContactsDbHelper = new ContactsDBHelper(this);
		// The default 0 counts as missing: the lookup is skipped, the contact stays null and the
		// activity finishes.
		long contactId = getIntent().getLongExtra(BaseActivity.EXTRA_CONTACT_ID, 0);
		if (contactId != 0)
			mContactData = mContactsDbHelper.getContactById(contactId);
		if (mContactData == null) {
			finish();
			// Returns before setContentView, so no views are bound on this path.
			return;
		}

		setContentView(R.layout.activity_contact);
		AxphoneManager.getInstance().isInCall();
		mContactPhotoImageView = findTypedViewById(R.id_contact.contactPhotoImageView);
		mContactNameTextView = findTypedViewById(R.id_contact.contactNameTextView);
		mOrganizationTextView = findTypedViewById(R.id_contact.organizationTextView);
		mPhonesLayout = findTypedViewById(R.id_contact.phonesList);

		mBackButton = findTypedViewById(R.id_contact.backButton);
		mBackButton.setOnClickListener(mBackButtonClickListener);

		mContactNameTextView.setText(mContactData.getDisplayName());
		Bitmap picture = mContactsDbHelper.loadContactPhoto(mContactData);
		if (picture != null)
			mContactPhotoImageView.setImageBitmap(picture);

		String organization = mContactsDbHelper.getContactOrganization(contactId);
		mOrganizationTextView.setText(organization);

		fillContactPhones();
	}

	private void fillContactPhones() {
		mPhonesLayout.removeAllViews();
		// Phones are looked up by the contact's id; each row's tag carries its phone record for
		// the shared click listener.
		ContactPhoneData contactPhones[] = mContactsDbHelper.getContactPhones(mContactData.getContactId());
		for (ContactPhoneData contactPhone : contactPhones) {
			View child = View.inflate(this, R.layout.control_contact_phone_list_item, null);
			TextView phoneType = (TextView) child.findViewById(R.id_contact_phone.phone_type);
			TextView phoneNumber = (TextView) child.findViewById(R.id_contact_phone.phone_number);

			phoneType.setText(contactPhone.getLabel());
			phoneNumber.setText(contactPhone.getPhoneNumber());
			child.setTag(contactPhone);
			mPhonesLayout.addView(child);
			child.setOnClickListener(phoneNumberClickListener);
		}
	}

	private void onPhoneNumberClick(ContactPhoneData phoneData) {
		// Taps while a call is active are ignored.
		if (!AxphoneManager.getInstance().isInCall()) {
			AxphoneCall.OutgoingCallParameters params = new AxphoneCall.OutgoingCallParameters(phoneData.getPhoneNumber());
			AxphoneManager.getInstance().startCall(params);
		}
	}

	private void onBackButtonClick() {
		this.onBackPressed();
	}

}
