/*
 * Lists favorite call log entries, read once in the constructor through
 * CallLogDBHelper.getFavorites and never reloaded. When a row is bound, its remote number is
 * looked up with ContactsDBHelper, and the first matching contact supplies the name and photo.
 * Otherwise the number itself is shown, and a P2P flag toggles a marker view.
 */
package mx.com.elrorel.axphone.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mx.com.elrorel.axphone.R;
import mx.com.elrorel.axphone.data.types.CallLogData;
import mx.com.elrorel.axphone.data.types.ContactData;

public class FavoritesListAdapter extends BaseAdapter {

	private final Context mContext;
	private CallLogData[] mCallLogs;

	public FavoritesListAdapter(Context context)
	{
		mContext = context;

		CallLogDBHelper helper = new CallLogDBHelper(context);
		mCallLogs = helper.getFavorites();
	}

	public Context getContext()
	{
		return mContext;
	}

	@Override
	public int getCount()
	{
		return mCallLogs.length;
	}

	@Override
	public CallLogData getItem(int position)
	{
		return mCallLogs[position];
	}

	@Override
	public long getItemId(int position)
	{
		// Entries carry no row id here, so the entry's hash code serves as the item id.
		return getItem(position).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		CallLogData data = getItem(position);

		// A new helper and a contact lookup run on every bind, on the UI thread.
		ContactsDBHelper helper = new ContactsDBHelper(getContext());
		ContactData contact = null;
		ContactData[] contacts = helper.getContactsByPhoneNumber(data
				.getRemotePhoneNumber());

		// With several contacts sharing a number, the first one returned is used.
		if (contacts.length != 0)
			contact = contacts[0];

		if (convertView == null)
		{
			convertView = View.inflate(getContext(),
					R.layout.control_favorite_list_item, null);
		}

		ImageView pictureImageView = (ImageView) convertView
				.findViewById(R.id_favorite_list_item.pictureImageView);
		TextView contactNameTextView = (TextView) convertView
				.findViewById(R.id_favorite_list_item.contactNameTextView);
		View elrorelView = convertView
				.findViewById(R.id_favorite_list_item.elrorelImageView);

		// A recycled row starts again from the default picture.
		pictureImageView.setImageResource(R.drawable.ic_no_pic_avatar_1);
		if (contact == null)
		{
			contactNameTextView.setText(data.getRemotePhoneNumber());
		}
		else
		{
			Bitmap picture = helper.loadContactPhoto(contact);
			if (picture != null)
				pictureImageView.setImageBitmap(picture);

			contactNameTextView.setText(contact.getDisplayName());
		}
		// The Elrorel indicator appears only for P2P calls.
		if (data.isP2P())
			elrorelView.setVisibility(View.VISIBLE);
		else
			elrorelView.setVisibility(View.GONE);

		return convertView;
	}

}
