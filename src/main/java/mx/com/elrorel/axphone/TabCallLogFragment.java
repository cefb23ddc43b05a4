/*
 * Shows the call log as a list and turns taps into calls. Each resume builds a fresh
 * CallLogListAdapter on the UI thread and sets it on the list, so the log is reloaded whenever the
 * tab comes back. A tap redials the entry, and the adapter's details callback opens
 * CallLogDetailActivity. A long press offers a choice of details, call and, for P2P entries on a
 * video-capable device, video call. Creating the activity's views also clears the missed-call
 * notification.
 */
package mx.com.elrorel.axphone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.List;

import mx.com.elrorel.axphone.core.AxphoneCall;
import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.core.AxphoneService;
import mx.com.elrorel.axphone.data.CallLogListAdapter;
import mx.com.elrorel.axphone.data.types.CallLogData;

public final class TabCallLogFragment extends SherlockFragment {
	/**
	 * Replaced on every refresh and null until the first resume, which is why the click listeners
	 * check it.
	 */
	private CallLogListAdapter mAdapter;
	
	/**
	 * Kept so the dialog's own item handler can dismiss it.
	 */
	private AlertDialog mAlertDialog;
	private ListView mListView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_tab_call_log, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Needs getView(), so it can only run after onCreateView has returned the inflated layout.
		mListView = (ListView) getView().findViewById(R.id_history_list.historyListView);
		mListView.setOnItemClickListener(itemClickListener);
		mListView.setOnItemLongClickListener(itemLongClickListener);
		
		AxphoneService.dismissMissingCallNotification();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Refreshing here rather than once at creation reloads the log each time the tab returns
		// to the foreground.
		refreshCallLog();
	}
	
	private void refreshCallLog() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// The adapter receives the details listener; that listener resolves the row
				// through mAdapter.getItem.
				mAdapter = new CallLogListAdapter(getActivity(), itemDetailsClickListener);
			
				mListView.setAdapter(mAdapter);
			}
		});
	}
	
	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			if (mAdapter != null)
				TabCallLogFragment.this.onItemClick(mAdapter.getItem(pos));
		}
	};
	
	private final AdapterView.OnItemClickListener itemDetailsClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			if (mAdapter != null)
				onItemDetailsClick(mAdapter.getItem(pos));
		}
	};
	
	private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
			// Returning true consumes the long press, so the same touch does not also fire the
			// plain click and start a call.
			TabCallLogFragment.this.onItemLongClick((CallLogData) parent.getAdapter().getItem(pos));
			
			return true;
		}
	};
	
	private void onItemClick(CallLogData data) {
		String phone = data.getRemotePhoneNumber();
		String usuario = data.getRemoteElrorelUsername();
		AxphoneCall.OutgoingCallParameters parametros;
		
		// P2P entries are called back with the remote username as well as the number.
		if (data.isP2P())
			parametros = new AxphoneCall.OutgoingCallParameters(phone, usuario);
		else
			parametros = new AxphoneCall.OutgoingCallParameters(phone);
			
		AxphoneManager.getInstance().startCall(parametros);
	}
	
	private void onItemDetailsClick(CallLogData data) {
		Intent intent = new Intent(getActivity(), CallLogDetailActivity.class)
				.putExtra("LocalPhoneNumber", data.getLocalPhoneNumber())
				.putExtra("RemotePhoneNumber", data.getRemotePhoneNumber())
				.putExtra("ElrorelUsername", data.getRemoteElrorelUsername())
				.putExtra("IsP2P", data.isP2P());
		
		startActivity(intent);
	}
	
	private void onItemLongClick(CallLogData data) {
		// Capacity 3 covers the most options the dialog can hold.
		List<String> itemsList = new ArrayList<String>(3);
		
		itemsList.add(getString(R.string.dialog_option_details));
		itemsList.add(getString(R.string.dialog_option_call));
		
		if (data.isP2P() && AxphoneManager.getInstance().isVideoCapable()) {
			itemsList.add(getString(R.string.dialog_option_video_call));
		}
		
		String[] items = new String[itemsList.size()];
		items = itemsList.toArray(items);
		
		mAlertDialog = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.dialog_title_what_to_do)
			.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String phone;
					String usuario;
					AxphoneCall.OutgoingCallParameters parametros;
					
					// Options map by index: 0 is details, 1 is call, and 2 is video call, which
					// exists only for P2P entries. For example, on a video-capable device, picking
					// the third option of a P2P entry gives which == 2, so the video flag is true.
					// A non-P2P entry has only index 1 besides details, so it gets a plain call.
					if (which == 0) {
						onItemDetailsClick(data);
					} else if (data.isP2P()) {
						phone = data.getRemotePhoneNumber();
						usuario = data.getRemoteElrorelUsername();
						parametros = new AxphoneCall.OutgoingCallParameters(phone, usuario, which == 2);
						
						AxphoneManager.getInstance().startCall(parametros);
					} else {
						phone = data.getRemotePhoneNumber();
						parametros = new AxphoneCall.OutgoingCallParameters(phone);
						
						AxphoneManager.getInstance().startCall(parametros);
					}
					
					// Dropping the reference keeps the fragment from holding a closed dialog.
					mAlertDialog.dismiss();
					mAlertDialog = null;
				}
			}).show();
	}
}
