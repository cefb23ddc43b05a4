/*
 * Shows the favorites list in a tab and turns taps on its entries into outgoing calls through the
 * AxphoneManager singleton. The list view is wired up in onActivityCreated. Each resume builds a
 * fresh FavoritesListAdapter and subscribes to output-line changes, which rebuild the adapter
 * again, and onPause unsubscribes, so these updates only arrive while the fragment is resumed. A
 * tap calls the entry at once, while a long press offers a dialog whose choice picks voice or
 * video. Both paths read each entry as CallLogData and use isP2P to choose between the number-only
 * and number-plus-username call parameters.
 */
package mx.com.elrorel.axphone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;

import mx.com.elrorel.axphone.core.AxphoneCall.OutgoingCallParameters;
import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.core.AxphoneManagerListener.OnOutputElrorelLineChangedListener;
import mx.com.elrorel.axphone.data.FavoritesListAdapter;
import mx.com.elrorel.axphone.data.types.ElrorelLineData;
import mx.com.elrorel.axphone.data.types.CallLogData;

public final class TabFavoritesFragment extends SherlockFragment {

    private ListView mListView;
    private AlertDialog mAlertDialog;

    private final OnItemClickListener mItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
            // The cast relies on the list only ever holding a FavoritesListAdapter, which
            // refreshFavorites ensures.
            final FavoritesListAdapter adapter = (FavoritesListAdapter) parent.getAdapter();
            TabFavoritesFragment.this.onItemClick(adapter.getItem(position));
        }
    };

    private final OnItemLongClickListener mItemLongClickListener = new OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, final View v, final int position, final long id) {
            final FavoritesListAdapter adapter = (FavoritesListAdapter) parent.getAdapter();
            TabFavoritesFragment.this.onItemLongClick(adapter.getItem(position));
            // Returning true consumes the long press, so the plain click listener does not also
            // start a call.
            return true;
        }
    };

    private final OnOutputElrorelLineChangedListener mOutputElrorelLineChangedListener = new OnOutputElrorelLineChangedListener() {
        @Override
        public void onOutputElrorelLineChanged(final ElrorelLineData oldLine, final ElrorelLineData newLine) {
            // Only the new line is passed on, because the refresh rebuilds the whole list whatever
            // the old line was.
            TabFavoritesFragment.this.onOutputElrorelLineChanged(newLine);
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_tab_favorites, null);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The lookup is done here because getView() only returns the inflated layout after
        // onCreateView has returned.
        mListView = (ListView) getView().findViewById(R.id_favorites.listView);
        mListView.setOnItemClickListener(mItemClickListener);
        mListView.setOnItemLongClickListener(mItemLongClickListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here keeps the manager from calling back into a paused fragment.
        AxphoneManager.getInstance().removeOnOutputElrorelLineChangedListener(mOutputElrorelLineChangedListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshFavorites();
        AxphoneManager.getInstance().addOnOutputElrorelLineChangedListener(mOutputElrorelLineChangedListener);
    }

    private void refreshFavorites() {
        // Posting to the UI thread lets the line-change callback rebuild the list whatever thread
        // the manager calls it on.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each refresh replaces the adapter with a new one instead of updating the old
                // one.
                final FavoritesListAdapter adapter = new FavoritesListAdapter(getActivity());
                mListView.setAdapter(adapter);
            }
        });
    }

    private void onItemClick(final CallLogData data) {
        final OutgoingCallParameters params;
        // P2P entries are called with their username as well as their number, and the rest are
        // dialed by number only.
        if (data.isP2P()) {
            params = new OutgoingCallParameters(data.getRemotePhoneNumber(), data.getRemoteElrorelUsername());
        } else {
            params = new OutgoingCallParameters(data.getRemotePhoneNumber());
        }
        AxphoneManager.getInstance().startCall(params);
    }

    private void onItemLongClick(final CallLogData data) {
        final ArrayList<String> itemsList = new ArrayList<String>(3);
        itemsList.add(getString(R.string.dialog_option_call));
        // The video option is added only for P2P entries on video-capable devices, so the dialog
        // shows one or two items.
        if (data.isP2P() && AxphoneManager.getInstance().isVideoCapable()) {
            itemsList.add(getString(R.string.dialog_option_video_call));
        }

        final String[] items = new String[itemsList.size()];
        final String[] itemArray = itemsList.toArray(items);

        mAlertDialog = new AlertDialog.Builder(getActivity())
        .setTitle(R.string.dialog_title_what_to_do)
        .setItems(itemArray, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (data.isP2P()) {
                    final String phoneNumber = data.getRemotePhoneNumber();
                    final String username = data.getRemoteElrorelUsername();
                    // the second option, when shown, is the video call
                    final boolean isVideo = (which == 1) ? true : false;
                    final OutgoingCallParameters params = new OutgoingCallParameters(phoneNumber, username, isVideo);
                    AxphoneManager.getInstance().startCall(params);
                } else {
                    final OutgoingCallParameters params = new OutgoingCallParameters(data.getRemotePhoneNumber());
                    AxphoneManager.getInstance().startCall(params);
                }

                // Clearing the field drops the reference to the finished dialog.
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
        })
        .show();
    }

    /**
     * Any change of output line reloads the favorites list.
     */
    protected void onOutputElrorelLineChanged(final ElrorelLineData newLine) {
        refreshFavorites();
    }
}
