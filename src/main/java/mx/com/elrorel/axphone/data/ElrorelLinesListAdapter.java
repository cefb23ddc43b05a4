package mx.com.elrorel.axphone.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import mx.com.elrorel.axphone.R;
import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.data.types.ElrorelLineData;

/**
 * Implements the Elrorel lines list adapter.
 */
public class ElrorelLinesListAdapter extends BaseAdapter {

	/** Application context. */
	private final Context mContext;

	/** List of Elrorel lines. */
	private final ElrorelLineData[] mElrorelLines;

	/**
	 * Initializes a new instance of the ElrorelLinesListAdapter class.
	 * 
	 * @param context
	 *            Context used to inflate the line list item views.
	 */
	public ElrorelLinesListAdapter(Context context) {
		// The lines are read once here, so later changes appear only in a new adapter.
		mContext = context;
		mElrorelLines = AxphoneManager.getInstance().getElrorelLines();
	}

	/**
	 * Returns the number of items in the list.
	 * 
	 * @see android.widget.ListAdapter#getCount()
	 * @return The number of items in the list
	 */
	@Override
	public int getCount() {
		return mElrorelLines.length;
	}

	/**
	 * Returns the line item at the position in the list.
	 * 
	 * @param position
	 *            Position in the list
	 * 
	 * @see android.widget.ListAdapter#getItem(int)
	 * @return The line item at the position in the list
	 */
	@Override
	public ElrorelLineData getItem(int position) {
		return mElrorelLines[position];
	}

	/**
	 * Get the row id associated with the line item at the position in the list.
	 * 
	 * @param position
	 *            Position in the list
	 * 
	 * @see android.widget.ListAdapter#getItemId(int)
	 * @return The row id associated with the line item
	 */
	@Override
	public long getItemId(int position) {
		ElrorelLineData item = getItem(position);
		// The row id is the line's hashCode, or 0 for a null entry. Different lines may share an
		// id.
		return item == null ? 0 : item.hashCode();
	}

	/**
	 * Get a view for a line item in the list.
	 * 
	 * @param position
	 *            Position in the list
	 * @param convertView
	 *            Can be used as a recycled view
	 * @param parent
	 *            The parent that this view will eventually be attached to
	 * 
	 * @return A View corresponding to the data at the specified position
	 * 
	 * @see android.widget.ListAdapter#getView(int, View, ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getFullView(position, convertView);
	}

	/**
	 * Whether all the items in the list are enabled.
	 * 
	 * @see android.widget.ListAdapter#areAllItemsEnabled()
	 * @return true if all items are enabled otherwise false
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	/**
	 * Get full view.
	 * 
	 * @param position
	 *            Position in the list
	 * @param convertView
	 *            Can be used as a recycled view
	 * 
	 * @return View Full view for the item in the list
	 */
	private View getFullView(final int position, View convertView) {
		View view;
		ElrorelLineData elrorelLine = getItem(position);

		// Only views tagged 1 came from this adapter's layout. Any other view is replaced by a
		// fresh inflation, which gets the same tag.
		if (convertView != null && (Integer) convertView.getTag() == 1) {
			view = convertView;
		} else {
			view = View.inflate(mContext, R.layout.control_elrorel_line_list_item, null);
			view.setTag(1);
		}

		TextView descriptionTextView = (TextView) view
				.findViewById(R.id_elrorel_line_list_item.descriptionTextView);
		TextView phoneNumberTextView = (TextView) view
				.findViewById(R.id_elrorel_line_list_item.phoneNumberTextView);
		TextView statusTextView = (TextView) view
				.findViewById(R.id_elrorel_line_list_item.statusTextView);
		TextView outgoingStatusTextView = (TextView) view
				.findViewById(R.id_elrorel_line_list_item.outgoingStatusTextView);
		View defaultIndicatorView = view
				.findViewById(R.id_elrorel_line_list_item.defaultIndicatorView);

		// Update views
		descriptionTextView.setText(elrorelLine.getDescription());
		phoneNumberTextView.setText(elrorelLine.getPhoneNumber());

		ElrorelLineData.RegistrationState registrationState = elrorelLine.getRegistrationState();
		// The outgoing-only label is shown just for the OutgoingOnly state.
		boolean outgoingOnlyVisible = (registrationState == ElrorelLineData.RegistrationState.OutgoingOnly);

		statusTextView.setText(registrationState.textResId);
		statusTextView.setTextColor(registrationState.color);
		// INVISIBLE rather than GONE keeps the row layout the same size for every state.
		outgoingStatusTextView.setVisibility(outgoingOnlyVisible ? View.VISIBLE : View.INVISIBLE);

		defaultIndicatorView.setVisibility(elrorelLine.isDefault() ? View.VISIBLE : View.INVISIBLE);

		return view;
	}
}
