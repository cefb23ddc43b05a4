/*
 * Shows the call history between the local and remote numbers passed in the intent, headed by the
 * remote contact's name and photo looked up by phone number. Buttons start a regular, P2P or video
 * call to that number. Log rows come from CallLogListAdapter, are rebuilt into a plain
 * LinearLayout on every resume and are tagged with their position, so one shared click listener
 * can redial the tapped entry.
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
import mx.com.elrorel.axphone.data.CallLogListAdapter;
import mx.com.elrorel.axphone.data.ContactsDBHelper;
import mx.com.elrorel.axphone.data.types.CallLogData;
import mx.com.elrorel.axphone.data.types.ContactData;
import mx.com.elrorel.axphone.widget.BackButton;

public class CallLogDetailActivity extends BaseActivity {

	private LinearLayout mLogsLayout;

	private ImageView mContactPhotoImageView;

	private TextView mContactNameTextView;

	private TextView mPhoneTextView;

	private String mLocalPhoneNumber;

	private String mRemotePhoneNumber;

	private String mRemoteElrorelUsername;

	private BackButton mBackButton;

	private CallLogListAdapter mAdapter;

	private final View.OnClickListener mOnRegularCallClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onRegularCallClick();
		}
	};

	private final View.OnClickListener mOnP2PCallClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onP2PCallClick();
		}
	};

	private final View.OnClickListener mOnVideoCallClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onVideoCallClick();
		}
	};

	private final View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mAdapter != null) {
				// The tag is the row position set in onResume.
				int position = (Integer)v.getTag();
				onItemClick(mAdapter.getItem(position));
			}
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
		setContentView(R.layout.activity_call_log_detail);
		mLogsLayout = findTypedViewById(R.id_call_log_detail.logsLayout);
		mContactPhotoImageView = findTypedViewById(R.id_call_log_detail.contactPhotoImageView);
		mContactNameTextView = findTypedViewById(R.id_call_log_detail.contactNameTextView);
		mPhoneTextView = findTypedViewById(R.id_call_log_detail.phoneTextView);
		mBackButton = findTypedViewById(R.id_call_log_detail.backButton);


		mLocalPhoneNumber = getIntent().getStringExtra(EXTRA_LOCAL_PHONE_NUMBER);
		mRemotePhoneNumber = getIntent().getStringExtra(EXTRA_REMOTE_PHONE_NUMBER);
		mRemoteElrorelUsername = getIntent().getStringExtra(EXTRA_ELROREL_USERNAME);

		// Null remote number and username become empty strings before the contact lookup and call
		// parameters; the local number is not normalized.
		if (mRemotePhoneNumber == null)
			mRemotePhoneNumber = "";

		if (mRemoteElrorelUsername == null)
			mRemoteElrorelUsername = "";

		mBackButton.setOnClickListener(mBackButtonClickListener);
		findViewById(R.id_call_log_detail.regularCallButton).setOnClickListener(mOnRegularCallClickListener);
		findViewById(R.id_call_log_detail.p2pCallButton).setOnClickListener(mOnP2PCallClickListener);
		findViewById(R.id_call_log_detail.videoCallButton).setOnClickListener(mOnVideoCallClickListener);


		ContactsDBHelper dbHelper = new ContactsDBHelper(this);
		ContactData[] contacts = dbHelper.getContactsByPhoneNumber(mRemotePhoneNumber);
		ContactData contact = null;
		// Only the first contact matching the number is used. With no match, the name shows as
		// unknown and no photo is loaded.
		if (contacts.length != 0) {
			contact = contacts[0];
		}
		Bitmap contactPhoto = null;
		
		if (contact == null)
			mContactNameTextView.setText(R.string.unknown_contact_display_name);
		else {
			mContactNameTextView.setText(contact.getDisplayName());
			contactPhoto = dbHelper.loadContactPhoto(contact);
		}
		
		if (contactPhoto != null)
			mContactPhotoImageView.setImageBitmap(contactPhoto);
		

		if (mRemotePhoneNumber == null || mRemotePhoneNumber.isEmpty())
			mPhoneTextView.setText(R.string.unknown_phone_number);
		else 
			mPhoneTextView.setText(mRemotePhoneNumber);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing first keeps rows from being duplicated on each resume; a fresh adapter picks up
		// newly logged calls.
		mLogsLayout.removeAllViews();
		mAdapter = new CallLogListAdapter(this, mLocalPhoneNumber, mRemotePhoneNumber);
		int count = mAdapter.getCount();
		View adapterView;
		for (int i = 0; i < count; ++i) {
			// Rows are inflated fresh because a LinearLayout does no view recycling.
			adapterView = mAdapter.getView(i, null, mLogsLayout);
			mLogsLayout.addView(adapterView);
			adapterView.setTag(Integer.valueOf(i));
			adapterView.setOnClickListener(mOnItemClickListener);
		}
	}

	private void onRegularCallClick() {
		// The number-only constructor gives a regular call; the P2P variant adds the username, and
		// the video variant adds true.
		AxphoneCall.OutgoingCallParameters params = new AxphoneCall.OutgoingCallParameters(mRemotePhoneNumber);
		AxphoneManager.getInstance().startCall(params);
	}

	private void onP2PCallClick() {
		AxphoneCall.OutgoingCallParameters params = new AxphoneCall.OutgoingCallParameters(mRemotePhoneNumber, mRemoteElrorelUsername);
		AxphoneManager.getInstance().startCall(params);
	}

	private void onVideoCallClick() {
		AxphoneCall.OutgoingCallParameters params = new AxphoneCall.OutgoingCallParameters(mRemotePhoneNumber, mRemoteElrorelUsername, true);
		AxphoneManager.getInstance().startCall(params);
	}

	private void onItemClick(CallLogData data) {
		String remotePhoneNumber = data.getRemotePhoneNumber();
		String remoteElrorelUsername = data.getRemoteElrorelUsername();
		// Redials the entry's own number, as P2P with its username when the entry was P2P and as a
		// regular call otherwise.
		AxphoneCall.OutgoingCallParameters parameters = data.isP2P() 
				? new AxphoneCall.OutgoingCallParameters(remotePhoneNumber, remoteElrorelUsername)
				: new AxphoneCall.OutgoingCallParameters(remotePhoneNumber);
		AxphoneManager.getInstance().startCall(parameters);
	}

	private void onBackButtonClick() {
		this.onBackPressed();
	}

}
