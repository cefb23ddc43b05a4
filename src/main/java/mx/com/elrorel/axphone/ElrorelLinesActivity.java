/*
 * Lists the user's lines through ElrorelLinesListAdapter, rebuilt on each resume. Tapping a line
 * opens its detail screen with the line's number, and the add button opens AddLineActivity. While
 * resumed, a registration listener redraws the list; it is added next to the base class's
 * listener, which shows toasts.
 */
package mx.com.elrorel.axphone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.core.AxphoneManagerListener;
import mx.com.elrorel.axphone.data.ElrorelLinesListAdapter;
import mx.com.elrorel.axphone.data.types.ElrorelLineData;

public class ElrorelLinesActivity extends BaseActivity {

	private ListView mListView;
	private ElrorelLinesListAdapter mAdapter;
	private Button mAddLineButton;

	private final AdapterView.OnItemClickListener mElrorelLinesClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The clicked line comes from the adapter at the tapped position.
			onElrorelLineClick((ElrorelLineData)parent.getAdapter().getItem(position));
		}
	};

	private final View.OnClickListener mAddLineClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onAddLineClick();
		}
	};

	private final AxphoneManagerListener.OnRegistrationStateChangedListener mRegistrationStateChangedListener = new AxphoneManagerListener.OnRegistrationStateChangedListener() {
		@Override
		public void onRegistrationStateChanged(ElrorelLineData elrorelLine, ElrorelLineData.RegistrationState registrationState, String message) {
			// The callback may arrive off the UI thread, so the refresh is posted there;
			// notifyDataSetChanged makes the list re-read its rows with the new state.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();
					mListView.invalidate();
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_elrorel_lines);
		mListView = findTypedViewById(R.id_elrorel_lines.listView);
		mAddLineButton = findTypedViewById(R.id_elrorel_lines.addLineButton);
		mListView.setOnItemClickListener(mElrorelLinesClickListener);
		mAddLineButton.setOnClickListener(mAddLineClickListener);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// A new adapter on every resume makes lines changed while another screen was in front
		// appear.
		mAdapter = new ElrorelLinesListAdapter(this);
		mListView.setAdapter(mAdapter);
		AxphoneManager.getInstance().addOnRegistrationStateChangedListener(mRegistrationStateChangedListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AxphoneManager.getInstance().removeOnRegistrationStateChangedListener(mRegistrationStateChangedListener);
	}

	private void onElrorelLineClick(ElrorelLineData data) {
		Intent intent = new Intent(this, ElrorelLineDetailActivity.class)
		.putExtra(EXTRA_REMOTE_PHONE_NUMBER, data.getPhoneNumber());
		startActivity(intent);
	}

	private void onAddLineClick() {
		Intent intent = new Intent(this, AddLineActivity.class);
		startActivity(intent);
	}

}
