/*
 * Shows the Elrorel contacts list with a search box and a refresh button, and opens
 * ElrorelContactActivity for a tapped row, passing its id as ContactId. The search view and
 * refresh button are locals wired once when the activity is created. Only the list is kept in a
 * field, and its adapter lives in a static field shared by every instance. Query changes go to the
 * adapter's filter, and the button triggers its refresh.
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

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.widget.SearchView;

import mx.com.elrorel.axphone.data.ElrorelContactsListAdapter;

public final class TabElrorelContactsFragment extends SherlockFragment {
	/**
	 * Static, so every instance of this fragment shares one adapter. It survives view re-creation,
	 * and it is built again for each new activity, whose context it keeps.
	 */
	private static ElrorelContactsListAdapter sListAdapter = null;
	
	private ListView mListView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_tab_elrorel_contacts, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		View view = getView();
		
		ViewGroup mSearchViewLayout = (ViewGroup) view.findViewById(R.id_elrorel_contacts.searchViewLayout);
		ImageButton refreshContactsButton = (ImageButton) view.findViewById(R.id_elrorel_contacts.refreshContactsButton);
		// Built with the action bar's themed context, so the search view matches the action bar's
		// styling.
		SearchView searchView = new SearchView(getSherlockActivity().getSupportActionBar().getThemedContext());
		
		// Removing any existing children leaves the new search view as the container's only child.
		mSearchViewLayout.removeAllViews();
		mSearchViewLayout.addView(searchView);
		
		searchView.setOnQueryTextListener(mOnQueryTextListener);
		refreshContactsButton.setOnClickListener(mOnRefreshButtonClickListener);
		
		mListView = (ListView) view.findViewById(R.id_elrorel_contacts.listView);
		mListView.setOnItemClickListener(mItemClickListener);
		
		// The adapter is rebuilt on first use or when the stored one was made for another activity
		// instance. Otherwise the existing one is reused with the contents it has already loaded.
		if (sListAdapter == null || sListAdapter.getContext() != getActivity()) {
			sListAdapter = new ElrorelContactsListAdapter(getActivity());
		}
		
		mListView.setAdapter(sListAdapter);
	}

	private final AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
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
			// Returning false leaves the submit to SearchView's default handling, since filtering
			// already follows every change.
			return false;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			onQueryTextChanged(newText);
			
			return true;
		}
	};
	
	private void onContactClick(long id) {
		Intent intent = new Intent(getActivity(), ElrorelContactActivity.class).setAction(Intent.ACTION_VIEW)
				.putExtra("ContactId", id);
		
		startActivity(intent);
	}
	
	/**
	 * The cast holds because onActivityCreated sets the shared ElrorelContactsListAdapter on this
	 * list.
	 */
	private void onRefreshClick() {
		((ElrorelContactsListAdapter) mListView.getAdapter()).refresh();
	}
	
	/**
	 * Runs on every change to the query, so clearing the box passes an empty string to the filter.
	 */
	private void onQueryTextChanged(String text) {
		((ElrorelContactsListAdapter) mListView.getAdapter()).filter(text);
	}
	
	/**
	 * Keeps the fast scroll thumb of the list always visible.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showFastScroll() {
		mListView.setFastScrollAlwaysVisible(true);
	}
}
