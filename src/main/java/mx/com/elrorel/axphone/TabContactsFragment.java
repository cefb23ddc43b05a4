/*
 * Shows a contacts list with a search box and a refresh button, and opens ContactActivity for a
 * tapped row. The SearchView is built in code and placed in a layout container, and every change
 * to the query text is passed to the adapter's filter. A static adapter is reused while the
 * fragment's views are rebuilt within the same activity. On resume, the header switches between an
 * in-call phone-number bar and the refresh button with the title.
 */
package mx.com.elrorel.axphone;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.widget.SearchView;

import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.data.ContactsListAdapter;

public final class TabContactsFragment extends SherlockFragment {
	/**
	 * Static, so it is shared by all instances and kept across view re-creation. It is built again
	 * for each new activity, whose context it keeps.
	 */
	private static ContactsListAdapter sListAdapter = null;
	
	private ListView mListView;
	private SearchView mSearchView;
	private ViewGroup mSearchViewLayout;
	private ImageButton mRefreshContactsButton;
	private TextView mPhoneNumberTextView;
	private View mPhoneNumberWrapper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_tab_contacts, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View view = getView();
		
		mRefreshContactsButton = (ImageButton) view.findViewById(R.id_contacts.refreshContactsButton);
		mSearchViewLayout = (ViewGroup) view.findViewById(R.id_contacts.searchViewLayout);
		// Built with the action bar's themed context, so it is styled like the action bar rather
		// than the fragment's layout.
		mSearchView = new SearchView(getSherlockActivity().getSupportActionBar().getThemedContext());
		mPhoneNumberWrapper = view.findViewById(R.id_contacts.phoneNumberWrapper);
		mPhoneNumberTextView = (TextView) view.findViewById(R.id_contacts.phoneNumberTextView);
		
		mSearchView.setMaxWidth(4000);
		
		// Clearing the container first leaves the new search view as its only child.
		mSearchViewLayout.removeAllViews();
		mSearchViewLayout.addView(mSearchView);
		
		mSearchView.setOnQueryTextListener(mOnQueryTextListener);
		mRefreshContactsButton.setOnClickListener(mOnRefreshButtonClickListener);
		
		mListView = (ListView) getView().findViewById(R.id_contacts.listView);
		mListView.setOnItemClickListener(mOnContactsItemClickListener);
		
		// The adapter is rebuilt when it is missing or when it was made for another activity
		// instance. Otherwise the existing one, with whatever it has already loaded, is set on the
		// new list.
		if (sListAdapter == null || sListAdapter.getContext() != getActivity()) {
			sListAdapter = new ContactsListAdapter(getActivity());
		}
		
		mListView.setAdapter(sListAdapter);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		boolean isInCall = AxphoneManager.getInstance().isInCall();
		String phoneNumber;
		
		// During a call, the local number of the current call is shown, and the refresh button and
		// title are hidden. Otherwise the phone-number bar is hidden and the other two shown.
		if (isInCall) {
			// Relies on getCurrentCall returning a call whenever isInCall is true.
			phoneNumber = AxphoneManager.getInstance().getCurrentCall().getLocalPhone();
			
			mPhoneNumberTextView.setText(phoneNumber);
			mPhoneNumberWrapper.setVisibility(View.VISIBLE);
			mRefreshContactsButton.setVisibility(View.GONE);
			// The title view is not kept in a field, so it is looked up on each resume.
			getView().findViewById(R.id_contacts.title).setVisibility(View.GONE);
		} else {
			mPhoneNumberWrapper.setVisibility(View.GONE);
			mRefreshContactsButton.setVisibility(View.VISIBLE);
			getView().findViewById(R.id_contacts.title).setVisibility(View.VISIBLE);
		}
	}
	
	private final AdapterView.OnItemClickListener mOnContactsItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row id, not the list position, is what ContactActivity receives as ContactId.
			onContactClick(id);
		}
	};
	
	private final View.OnClickListener mOnRefreshButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View item) {
			onRefreshClick();
		}
	};
	
	private final SearchView.OnQueryTextListener mOnQueryTextListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextSubmit(String query) {
			// Returning false leaves the submit to SearchView's default handling; filtering
			// already happens on each change.
			return false;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			onQueryTextChanged(newText);
			
			return true;
		}
	};
	
	private void onContactClick(long id) {
		Intent intent = new Intent(getActivity(), ContactActivity.class).setAction(Intent.ACTION_VIEW)
				.putExtra("ContactId", id);
		
		startActivity(intent);
	}
	
	private void onRefreshClick() {
		((ContactsListAdapter) mListView.getAdapter()).refresh();
	}
	
	private void onQueryTextChanged(String text) {
		((ContactsListAdapter) mListView.getAdapter()).filter(text);
	}
	
	/**
	 * Keeps the fast scroll thumb of the list always visible.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showFastScroll() {
		mListView.setFastScrollAlwaysVisible(true);
	}
}
