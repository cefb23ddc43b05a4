package mx.com.elrorel.axphone;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import java.util.List;

import mx.com.elrorel.axphone.core.AxphoneCall;
import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.data.ContactsDBHelper;
import mx.com.elrorel.axphone.data.types.ElrorelContactData;
import mx.com.elrorel.axphone.data.types.ContactData;
import mx.com.elrorel.axphone.data.types.ContactPhoneData;
import mx.com.elrorel.axphone.data.types.SmartPhoneData;
import mx.com.elrorel.axphone.widget.BackButton;

/**
 * Shows a device contact, listing only those of its phone numbers that match one of its Elrorel
 * contacts.
 */
public class ElrorelContactActivity extends BaseActivity {

	private ImageView mContactPhotoImageView;
	private TextView mContactNameTextView;
	private TextView mOrganizationTextView;
	private LinearLayout mPhonesLayout;
	private ContactData mContactData;
	private ContactsDBHelper mContactsDbHelper;
	private BackButton mBackButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContactsDbHelper = new ContactsDBHelper(this);

		// A missing extra reads as 0 and is treated like an unknown id: the activity finishes
		// without setting a layout.
		long contactId = getIntent().getLongExtra("ContactId", 0);
		if (contactId != 0) {
			mContactData = mContactsDbHelper.getContactById(contactId);
		}

		if (mContactData == null) {
			finish();
		} else {
			setContentView(R.layout.activity_contact);

			AxphoneManager.getInstance().isInCall();

			mContactPhotoImageView = (ImageView) findViewById(R.id_contact.contactPhotoImageView);
			mContactNameTextView = (TextView) findViewById(R.id_contact.contactNameTextView);
			mOrganizationTextView = (TextView) findViewById(R.id_contact.organizationTextView);
			mPhonesLayout = (LinearLayout) findViewById(R.id_contact.phonesList);
			mBackButton = findTypedViewById(R.id_contact.backButton);

			mContactNameTextView.setText(mContactData.getDisplayName());
			mBackButton.setOnClickListener(mBackButtonClickListener);

			Bitmap picture = mContactsDbHelper.loadContactPhoto(mContactData);
			if (picture != null) {
				mContactPhotoImageView.setImageBitmap(picture);
			}
			// The organization is looked up by the id taken from the intent, not from
			// mContactData.
			String organization = mContactsDbHelper.getContactOrganization(contactId);
			mOrganizationTextView.setText(organization);

			fillContactPhones();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Respond to the action bar's Up/Home button
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void fillContactPhones() {
		// The list is cleared first so that calling this again does not duplicate rows.
		mPhonesLayout.removeAllViews();

		ContactPhoneData contactPhones[] = mContactsDbHelper.getContactPhones(mContactData.getContactId());
		List<ElrorelContactData> elrorelContacts = mContactsDbHelper.getElrorelContacts(mContactData.getContactId());

		// Both numbers are normalized before comparing, so differences in formatting do not
		// prevent a match. Each matching pair adds one row, so a phone that matches two Elrorel
		// entries is listed twice.
		for (ContactPhoneData contactPhone : contactPhones) {
			String contactPhoneNumber = SmartPhoneData.getNormalizedPhoneNumber(contactPhone.getPhoneNumber());

			for (ElrorelContactData elrorelContact : elrorelContacts) {
				String elrorelPhoneNumber = SmartPhoneData.getNormalizedPhoneNumber(elrorelContact.getPhoneNumber());

				if (contactPhoneNumber.equals(elrorelPhoneNumber)) {
					View child = View.inflate(this, R.layout.control_elrorel_contact_phone_list_item, null);

					TextView phoneType = (TextView) child.findViewById(R.id_elrorel_contact_phone.phone_type);
					TextView phoneNumber = (TextView) child.findViewById(R.id_elrorel_contact_phone.phone_number);
					ImageButton voiceButton = (ImageButton) child.findViewById(R.id_elrorel_contact_phone.voiceButton);
					ImageButton videoButton = (ImageButton) child.findViewById(R.id_elrorel_contact_phone.videoButton);

					phoneType.setText(contactPhone.getLabel());
					phoneNumber.setText(contactPhone.getPhoneNumber());
					mPhonesLayout.addView(child);

					// The tag is set on whichever view carries the listener, because the listeners
					// read the ElrorelContactData from v.getTag(). Without video, the voice button
					// is made non-clickable so a tap anywhere on the row starts a voice call.
					if (AxphoneManager.getInstance().isVideoCapable()) {
						voiceButton.setOnClickListener(voiceButtonClickListener);
						voiceButton.setTag(elrorelContact);

						videoButton.setOnClickListener(videoButtonClickListener);
						videoButton.setTag(elrorelContact);
					} else {
						voiceButton.setClickable(false);
						child.setOnClickListener(voiceButtonClickListener);
						child.setTag(elrorelContact);

						videoButton.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * This does nothing while a call is active. The number and username come from the Elrorel entry
	 * rather than from the device phone.
	 */
	private void onPhoneNumberClick(ElrorelContactData elrorelContactData, boolean addVideo) {
		if (!AxphoneManager.getInstance().isInCall()) {
			AxphoneCall.OutgoingCallParameters parameters = new AxphoneCall.OutgoingCallParameters(elrorelContactData.getPhoneNumber(), elrorelContactData.getUsername(),
					addVideo);

			AxphoneManager.getInstance().startCall(parameters);
		}
	}

	private final View.OnClickListener voiceButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onPhoneNumberClick((ElrorelContactData) v.getTag(), false);
		}
	};

	private final View.OnClickListener videoButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onPhoneNumberClick((ElrorelContactData) v.getTag(), true);
		}
	};

	private void onBackButtonClick() {
		onBackPressed();
	}

	private final View.OnClickListener mBackButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			onBackButtonClick();
		}
	};
}
