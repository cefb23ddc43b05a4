/*
 * Supplies a list view with call log rows that are read from CallLogDBHelper when the adapter is
 * built, in one of two modes. Summary mode covers every configured local line and gives each row a
 * details button; detail mode lists the individual calls between one local and one remote number,
 * with durations. getView picks the row builder by mode, and each builder reuses recycled rows
 * through a holder object stored as the view's tag. Contact names, date labels and time strings
 * are cached in per-adapter maps, so each lookup or format runs at most once per key for the
 * adapter's lifetime.
 */
package mx.com.elrorel.axphone.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import mx.com.elrorel.axphone.R;
import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.data.types.ElrorelLineData;
import mx.com.elrorel.axphone.data.types.CallLogData;
import mx.com.elrorel.axphone.data.types.ContactData;

public class CallLogListAdapter extends BaseAdapter {

	private final Context mContext;
	/**
	 * Fixed at construction; getCount and getItem index straight into this array.
	 */
	private final CallLogData[] mCallLogs;
	private final boolean mIsLogDetail;
	private final AdapterView.OnItemClickListener mDetailsItemClickListener;
	/**
	 * Keyed by remote phone number; only found names are stored, so an unknown number queries the
	 * contacts database again on every bind.
	 */
	private final HashMap<String, String> mContactNamesCache =
			new HashMap<>();
	/**
	 * Keyed by call start timestamp, so two calls starting at the same instant share one formatted
	 * string.
	 */
	private final HashMap<Timestamp, String> mCallTimeCache =
			new HashMap<>();
	private final HashMap<Timestamp, String> mCallDateCache =
			new HashMap<>();
	/**
	 * True only when more than one local line is configured, evaluated once, so the line label is
	 * either shown on every summary row or hidden on all of them.
	 */
	private final boolean mShowOutputLine;

	/**
	 * The details button's tag is the row's ViewHolder, so a click resolves the row's current
	 * position and view and forwards them as an item click with a null parent.
	 */
	private final View.OnClickListener mDetailsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (CallLogListAdapter.this.mDetailsItemClickListener != null) {
				ViewHolder v = (ViewHolder)view.getTag();
				view = v.inflatedView;
				int pos = v.position;
				long id = CallLogListAdapter.this.getItemId(pos);
				CallLogListAdapter.this.mDetailsItemClickListener.onItemClick(null, view, pos, id);
			}
		}
	};

	/**
	 * Construct a call log adapter.
	 * @param context The application context.
	 * @param detailsItemClickListener Listener for the details button of each item.
	 */
	public CallLogListAdapter(Context context, AdapterView.OnItemClickListener detailsItemClickListener)
	{
		// Passing null numbers leaves mIsLogDetail false, which selects summary mode.
		this(context, detailsItemClickListener, null, null);
	}

	/**
	 * Construct a call log adapter for a log detail.
	 * @param context The application context.
	 * @param elrorelLinePhoneNumber The local phone number.
	 * @param contactPhoneNumber The remote phone number.
     */
	public CallLogListAdapter(Context context,
							  String elrorelLinePhoneNumber,
							  String contactPhoneNumber)
	{
		// Detail mode has no details listener, and its rows have no details button.
		this(context, null, elrorelLinePhoneNumber, contactPhoneNumber);
	}

	private CallLogListAdapter(Context context,
							   AdapterView.OnItemClickListener detailsItemClickListener,
							   String elrorelLinePhoneNumber,
							   String contactPhoneNumber)
	{
		this.mContext = context;
		// Both numbers must be non-null for detail mode; if only one is given, the adapter lists
		// every line in summary mode instead.
		this.mIsLogDetail = (elrorelLinePhoneNumber != null && contactPhoneNumber != null);
		this.mDetailsItemClickListener = detailsItemClickListener;
		this.mShowOutputLine = AxphoneManager.getInstance().getElrorelLines().length > 1;
		CallLogDBHelper dbHelper = new CallLogDBHelper(context);
		if (this.mIsLogDetail) {
			this.mCallLogs = dbHelper.getCallLogDetail(elrorelLinePhoneNumber, contactPhoneNumber);
		} else {
			// The summary query is filtered by the phone number of each configured line.
			ElrorelLineData[] lines = AxphoneManager.getInstance().getElrorelLines();
			ArrayList<String> linesArray = new ArrayList<>(lines.length);
			for (int i = 0; i < lines.length; i++) {
				linesArray.add(lines[i].getPhoneNumber());
			}
			this.mCallLogs = dbHelper.getCallLog(linesArray);
		}
		// The helper is closed once the query returns, so the rows are a snapshot; later database
		// changes appear only in a newly built adapter.
		dbHelper.close();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mIsLogDetail ? getCallLogDetailView(position, convertView)
							: getCallLogView(position, convertView);
	}

	private View getCallLogView(int position, View convertView)
	{
		ViewHolder holder;
		CallLogData data = getItem(position);
		String localPhoneNumber = data.getLocalPhoneNumber();
		String remotePhoneNumber = data.getRemotePhoneNumber();
		String contactName;

		// A new row looks up its child views once and tags both the row and its details button
		// with the same holder, which lets mDetailsClickListener find the row.
		if (convertView == null)
		{
			convertView = View.inflate(mContext, R.layout.control_call_log_list_item, null);
			holder = new ViewHolder();
			holder.statusIcon = (ImageView)convertView.findViewById(R.id_history.statusIcon);
			holder.contactName = (TextView)convertView.findViewById(R.id_history.contactName);
			holder.phoneNumber = (TextView)convertView.findViewById(R.id_history.phoneNumber);
			holder.callTimeTextView = (TextView)convertView.findViewById(R.id_history.callTime);
			holder.detailsImageButton = (ImageButton)convertView.findViewById(R.id_history.detailsImageButton);
			holder.outputLineDescriptionTextView = (TextView)convertView.findViewById(R.id_history.outputLineDescription);
			holder.p2pCallIndicator = convertView.findViewById(R.id_history.p2pCallIndicator);
			convertView.setTag(holder);
			holder.detailsImageButton.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}

		// Rewritten on every bind, because a recycled view may now show a different position, and
		// the click listener reads these fields.
		holder.position = position;
		holder.inflatedView = convertView;
		holder.data = data;

		holder.detailsImageButton.setOnClickListener(mDetailsClickListener);
		holder.detailsImageButton.setFocusable(false);

		contactName = mContactNamesCache.get(data.getRemotePhoneNumber());
		if (contactName == null)
		{
			ContactsDBHelper contactsDBHelper = new ContactsDBHelper(mContext);
			ContactData contactData = contactsDBHelper.getFirstContactsByPhoneNumber(
					data.getRemotePhoneNumber());
			if (contactData != null)
			{
				contactName = contactData.getDisplayName();
				mContactNamesCache.put(data.getRemotePhoneNumber(), contactName);
			}
		}

		if (contactName != null) {
			holder.contactName.setText(contactName);
		} else {
			holder.contactName.setText(R.string.unknown_contact_display_name);
		}

		// Example: a local number that matches a configured line shows "@" plus that line's
		// description; an unmatched number shows "@" plus the raw number.
		if (mShowOutputLine) {
			ElrorelLineData elrorelLineData = AxphoneManager.getInstance()
					.getElrorelLineByPhoneNumber(localPhoneNumber);
			String outputLineDescription = String.format(
					"@%s",
					elrorelLineData != null ? elrorelLineData.getDescription() : localPhoneNumber);
			holder.outputLineDescriptionTextView.setText(outputLineDescription);
		} else {
			// INVISIBLE keeps the label's layout space; visibility is never restored, which is
			// consistent because mShowOutputLine does not change.
			holder.outputLineDescriptionTextView.setVisibility(View.INVISIBLE);
		}

		// The remote number must be non-null here; an empty one shows the unknown-number
		// placeholder.
		if (remotePhoneNumber.isEmpty())
		{
			holder.phoneNumber.setText(R.string.unknown_phone_number);
		}
		else
		{
			holder.phoneNumber.setText(data.getRemotePhoneNumber());
		}

		// Direction 1 is outgoing; status 1 is an answered incoming call
		if (data.getDirection() == 1)
		{
			holder.statusIcon.setImageResource(R.drawable.icon_call_outgoing);
		}
		else if (data.getStatus() == 1)
		{
			holder.statusIcon.setImageResource(R.drawable.icon_call_incoming);
		}
		else
		{
			// Any call that is neither outgoing nor answered incoming is shown as missed.
			holder.statusIcon.setImageResource(R.drawable.icon_call_missed);
		}

		// The date label comes first, then the time, e.g. "Lunes 09:05 AM".
		String callTime = String.format("%s %s", getCallDate(data), getCallTime(data));

		holder.callTimeTextView.setText(callTime);
		holder.p2pCallIndicator.setVisibility(
				data.isP2P() ? View.VISIBLE : View.INVISIBLE);

		return convertView;
	}

	private View getCallLogDetailView(int position, View convertView)
	{
		DetailViewHolder holder;
		CallLogData data = getItem(position);

		if (convertView == null)
		{
			// Detail rows have no details button, so only the row itself gets the holder tag.
			convertView = View.inflate(mContext, R.layout.control_call_log_detail_list_item, null);
			holder = new DetailViewHolder();
			holder.statusIcon = (ImageView)convertView.findViewById(R.id_history_detail.statusIcon);
			holder.callStartDate = (TextView)convertView.findViewById(R.id_history_detail.callStartDate);
			holder.callStartTime = (TextView)convertView.findViewById(R.id_history_detail.callStartTime);
			holder.callDuration = (TextView)convertView.findViewById(R.id_history_detail.callDuration);
			holder.p2pCallIndicator = convertView.findViewById(R.id_history_detail.p2pCallIndicator);
			convertView.setTag(holder);
		}
		else
		{
			holder = (DetailViewHolder)convertView.getTag();
		}

		holder.position = position;
		holder.data = data;

		// Same icon mapping as summary rows.
		if (data.getDirection() == 1)
		{
			holder.statusIcon.setImageResource(R.drawable.icon_call_outgoing);
		}
		else if (data.getStatus() == 1)
		{
			holder.statusIcon.setImageResource(R.drawable.icon_call_incoming);
		}
		else
		{
			holder.statusIcon.setImageResource(R.drawable.icon_call_missed);
		}

		holder.callStartDate.setText(getCallDate(data));
		holder.callStartTime.setText(getCallTime(data));
		holder.callDuration.setText(getCallDuration(data));
		holder.p2pCallIndicator.setVisibility(
				data.isP2P() ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	private String getCallDate(CallLogData data)
	{
		String callDateString;
		Timestamp timestamp = data.getStartDate();
		if (mCallDateCache.containsKey(timestamp))
		{
			callDateString = mCallDateCache.get(timestamp);
		}
		else
		{
			Calendar today = Calendar.getInstance();
            today.setTimeInMillis(System.currentTimeMillis());

            Calendar callCal = Calendar.getInstance();
            callCal.setTime(timestamp);

			// Days are whole elapsed days, truncated: a call 30 hours ago gives 108,000,000 /
			// 86,400,000 = 1, which is not today but falls in the seven-day branch. A call at
			// 23:00 seen at 01:00 gives 0 days, but its weekday differs, so it is also labelled by
			// weekday.
			int days = (int) ((System.currentTimeMillis() -
					data.getStartDate().getTime()) / (24 * 60 * 60 * 1000L));
			boolean lastSevenDays = days < 7;
			// A call on the same weekday as now, less than a day ago, is labelled as today.
			boolean isToday = days == 0 && callCal.get(Calendar.DAY_OF_WEEK) == today.get(Calendar.DAY_OF_WEEK);

			if (isToday)
			{
				callDateString = mContext.getString(R.string.call_log_today);
            }
            else if (lastSevenDays)
            {
				// Full Spanish weekday name with its first letter upper-cased, e.g. "lunes"
				// becomes "Lunes".
				Locale spanish = new Locale("es");
				SimpleDateFormat format = new SimpleDateFormat("EEEE", spanish);
				callDateString = format.format(callCal.getTime());
                String dayString = callDateString.substring(0,1).toUpperCase(spanish);
                callDateString = String.format("%s%s",
						dayString,
						callDateString.substring(1));
            }
            else
			{				
				// Calls seven or more whole days old show a numeric day/month/year.
				SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
				callDateString = format.format(callCal.getTime());
			}

			mCallDateCache.put(timestamp, callDateString);
		}

		return callDateString;
	}
	
	private String getCallTime(CallLogData data)
	{
		String callTimeString;
		Timestamp timestamp = data.getStartDate();
		if (mCallTimeCache.containsKey(timestamp))
		{
			callTimeString = mCallTimeCache.get(timestamp);
		}
		else
		{
            Calendar callCal = Calendar.getInstance();
            callCal.setTime(timestamp);
            // 12-hour clock with a US AM/PM marker, e.g. 15:05 becomes "03:05 PM".
            SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Locale.US);
			callTimeString = format.format(callCal.getTime());
			mCallTimeCache.put(timestamp, callTimeString);
		}

		return callTimeString;
	}

    private String getCallDuration(CallLogData data)
    {
        // Example: 3725 seconds gives 1 hour, (3725 % 3600) / 60 = 2 minutes and 5 seconds, shown
        // as "01:02:05". Hours do not wrap, so 360000 seconds shows as "100:00:00".
        int durationSeconds = data.getDuration();
        int hours = durationSeconds / 3600;
        int minutes = (durationSeconds % 3600) / 60;
        int seconds = durationSeconds % 60;
		return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

	@Override
	public int getCount() {
		return mCallLogs.length;
	}

	@Override
	public CallLogData getItem(int position) {
		return mCallLogs[position];
	}

	@Override
	public long getItemId(int position) {
		// The id is the entry's hashCode; mDetailsClickListener passes this value to the listener.
		return getItem(position).hashCode();
	}

	@Override
	public boolean areAllItemsEnabled() {
		// In detail mode no row can be clicked or selected; in summary mode every row can.
		return !mIsLogDetail;
	}

	@Override
	public boolean isEnabled(int position) {
		return !mIsLogDetail;
	}

	/**
	 * Holds a summary row's child views together with the position and data it last showed, which
	 * the details button uses to report the row.
	 */
	private class ViewHolder {
		public View p2pCallIndicator;
		public TextView outputLineDescriptionTextView;
		public CallLogData data;
		public TextView callTimeTextView;
		public ImageButton detailsImageButton;
		public TextView contactName;
		public TextView phoneNumber;
		public ImageView statusIcon;
		public View inflatedView;
		public int position;
	}

	/**
	 * Detail rows forward no clicks, so this holder has no button or inflated-view field.
	 */
	private class DetailViewHolder {
		public TextView callDuration;
		public TextView callStartTime;
		public TextView callStartDate;
		public View p2pCallIndicator;
		public CallLogData data;
		public ImageView statusIcon;
		public int position;
	}
}
