/*
 * Builds the grouped, letter-sectioned contact list behind a ListView with fast scroll. A
 * background load reads contacts through ContactsDBHelper, turns consecutive contacts that share a
 * first letter into a separator row plus contact rows, and publishes the full lists under
 * mFilterMutex. A handler post on the adapter's thread then swaps in the rows for the current
 * filter. filter() computes a FilterResult off the UI thread and applies it in onPostExecute, and
 * the SectionIndexer methods map letters to the rows currently shown. Photos are stored on each
 * ItemHolder: the first ten rows are filled during the load and the rest by a second task.
 */
package mx.com.elrorel.axphone.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mx.com.elrorel.axphone.R;
import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.data.types.ContactData;
import mx.com.elrorel.axphone.util.Log;
import mx.com.elrorel.axphone.util.ProgressDialogAsyncTask;

public class ContactsListAdapter extends BaseAdapter implements SectionIndexer {

	private static final int TYPE_CONTACT = 0;
	private static final int TYPE_SEPARATOR = 1;
	/**
	 * Rows shown, with separators and contacts interleaved. It starts empty, so getCount is 0
	 * until the first load publishes.
	 */
	private List<ItemHolder> mCurrentItems = new ArrayList<ItemHolder>(0);
	private List<SectionHolder> mCurrentSections = new ArrayList<SectionHolder>(
			0);
	/**
	 * Full list built by loadContacts. It is null until the first load finishes, and every filter
	 * is computed from it.
	 */
	private List<ItemHolder> mActualItems;
	private List<SectionHolder> mActualSections;

	/**
	 * Last applied constraint, stored lowercased once it is non-empty. A new search that extends
	 * it narrows the rows already shown.
	 */
	private String mFilter = "";

	/**
	 * Guards the swaps of the list pairs between worker threads and the UI thread.
	 */
	private final Object mFilterMutex = new Object();

	/**
	 * Bound to the thread that constructs the adapter, which is where every posted notification
	 * runs.
	 */
	private final Handler mHandler = new Handler();

	protected final Context mContext;

	protected ContactsDBHelper mDBHelper;

	public ContactsListAdapter(Context context)
	{
		mContext = context;

		if (mDBHelper == null)
			mDBHelper = new ContactsDBHelper(context);

		if (mActualItems == null)
		{
			// The initial load passes no argument, so it only reads the local database.
			LoadContactsAsyncTask task = new LoadContactsAsyncTask();
			task.execute();
		}
		else
		{
			applyFilter();
		}
	}

	public void filter(String constraint) {
		FilterContactsAsyncTask task = new FilterContactsAsyncTask();
		task.execute(constraint);
	}

	public void refresh() {
		LoadContactsAsyncTask task = new LoadContactsAsyncTask();
		task.execute(true);
	}

	private void loadContacts()
	{
		ContactData[] contacts = queryContactsFromDB();

		List<ItemHolder> items = new ArrayList<ItemHolder>(
				contacts.length + 30);
		List<SectionHolder> sections = new ArrayList<SectionHolder>(30);
		List<ItemHolder> elrorelItems = new ArrayList<ItemHolder>(30);
		List<SectionHolder> elrorelSections = new ArrayList<SectionHolder>(30);

		// getSectionLetter never returns '\0', so the first contact always opens a new section.
		char lastChar = ('\0');
		char lastCharF = '\0';
		int sectionPosition = 0;
		SectionHolder currentSection = null;
		ItemHolder currentItemSection = null;

		// Only consecutive contacts are merged, so the grouping follows the query's order. For
		// example, Ana, Beto, Bruno gives the rows sepA(0), Ana(1), sepB(2), Beto(3), Bruno(4) and
		// the sections A(itemPosition 0) and B(itemPosition 2).
		for (ContactData contact : contacts) {
			String displayName = contact.getDisplayName();
			char currentChar = getSectionLetter(displayName);
			boolean isElrorel = contact.containsElrorelContacts();

			if (currentChar != lastChar) {
				sectionPosition = sections.size();
				int itemPosition = items.size();
				currentSection = new SectionHolder(currentChar, itemPosition);
				currentItemSection = new ItemHolder(currentChar, null,
						TYPE_SEPARATOR, sectionPosition);

				sections.add(currentSection);
				items.add(currentItemSection);
				lastChar = currentChar;
			}

			ItemHolder currentItem = new ItemHolder(contact, null, TYPE_CONTACT,
					sectionPosition);

			items.add(currentItem);


			if (isElrorel) {
				if (currentChar != lastCharF) {
					elrorelSections.add(currentSection);
					elrorelItems.add(currentItemSection);
					lastCharF = currentChar;
				}
				elrorelItems.add(currentItem);
			}
		}

		synchronized (mFilterMutex)
		{
			mActualItems = items;
			mActualSections = sections;
		}

		// Only the first 10 photos are loaded before the list is shown. The rest fill in from a
		// second task, and getPicture shows the default until that task ends and redraws the rows.
		int firstContacts = Math.min(mActualItems.size(), 10);
		for (int i = 0; i < firstContacts; ++i) {
			loadPicture(i);
		}

		if (10 < mActualItems.size())
		{
			AsyncTask<Object, Object, Object> loadPicturesTask = new AsyncTask<Object, Object, Object>() {

				@Override
				protected Object doInBackground(Object... params) {
					for (int i = 10; i < mActualItems.size(); ++i) {
						loadPicture(i);
					}

					return null;
				}

				@Override
				protected void onPostExecute(Object result)
				{
					// This override posts to mHandler, so the rows redraw with their photos on the
					// UI thread.
					notifyDataSetChanged();
				}
			};

			loadPicturesTask.execute();
		}

		// The rows shown change on the UI thread, together with their notice. The active filter is
		// applied to the new full list, so a reload keeps the user's search.
		mHandler.post(new Runnable() {

			@Override
			public void run()
			{
				synchronized (mFilterMutex)
				{
					mCurrentItems = mActualItems;
					applyFilter();
				}
				// Calls the base method directly because this runnable already runs on the
				// handler's thread.
				ContactsListAdapter.super.notifyDataSetChanged();
			}
		});
	}

	protected ContactData[] queryContactsFromDB()
	{
		return mDBHelper.getContacts();
	}

	private void applyFilter() {
		FilterResult result = getFilteredContacts(mFilter);
		applyFilterResult(result);
	}

	private void applyFilterResult(FilterResult result) {
		synchronized (mFilterMutex) {
			mCurrentItems = result.items;
			mCurrentSections = result.sections;
			mFilter = result.constraint;
		}
	}

	/**
	 * A null or empty constraint returns the full lists. Otherwise, if the new text extends
	 * mFilter, for example "an" followed by "ana", only the rows shown are searched, since
	 * anything that contains "ana" also contains "an". A separator is emitted only before the
	 * first match of its section, so sections with no matches disappear.
	 */
	private FilterResult getFilteredContacts(String constraint)
	{
		FilterResult result;

		if (constraint == null || constraint.isEmpty())
		{
			result = new FilterResult(constraint, mActualItems,
					mActualSections);
		}
		else
		{
			List<ItemHolder> itemsToFilter;

			if (constraint.startsWith(mFilter))
				itemsToFilter = mCurrentItems;
			else
				itemsToFilter = mActualItems;

			// Both the constraint and the names are lowercased with the same locale, so the match
			// ignores case.
			constraint = constraint.toLowerCase(Locale.US);

			List<ItemHolder> items = new ArrayList<ItemHolder>(50);
			List<SectionHolder> sections = new ArrayList<SectionHolder>(10);

			SectionHolder lastSection = null;
			ItemHolder currentItemSection = null;

			for (ItemHolder currentItem : itemsToFilter)
			{
				if (currentItem.type == TYPE_SEPARATOR)
				{
					currentItemSection = currentItem;
				}
				else
				{
					ContactData contact = (ContactData) currentItem.item;
					String displayName = contact.getDisplayName().toLowerCase(
							Locale.US);

					if (displayName.contains(constraint))
					{
						// The section is resolved through mActualSections, because sectionPosition
						// indexes the full list and not the filtered one.
						SectionHolder section = mActualSections
								.get(currentItem.sectionPosition);
						if (section != lastSection)
						{
							items.add(currentItemSection);
							sections.add(section);
							lastSection = section;
						}

						items.add(currentItem);
					}
				}
			}

			// The stored constraint is the lowercased form, which the next call's startsWith check
			// compares against.
			result = new FilterResult(constraint, items, sections);
		}

		return result;
	}

	public Context getContext()
	{
		return mContext;
	}

	@Override
	public int getCount()
	{
		synchronized (mFilterMutex)
		{
			return mCurrentItems.size();
		}
	}

	@Override
	public ItemHolder getItem(int position)
	{
		// Never throws on a bad position. An empty list yields a placeholder separator, and a
		// position past the end yields the last row; with 5 rows, position 7 returns row 4.
		return mCurrentItems.size() == 0 ? new ItemHolder('\0', null,
				TYPE_SEPARATOR, 0)
				: position >= mCurrentItems.size() ? mCurrentItems
						.get(mCurrentItems.size() - 1) : mCurrentItems
						.get(position);

	}

	@Override
	public long getItemId(int position)
	{
		long contactId;
		ItemHolder data = getItem(position);

		if (data.type == TYPE_CONTACT)
		{
			ContactData contact = (ContactData) data.item;
			contactId = contact.getContactId();
		}
		else
		{
			// Separators have no contact id, so the holder's hash code stands in for one.
			contactId = data.hashCode();
		}

		return contactId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ItemHolder data = getItem(position);
		boolean isContact = data.type == TYPE_CONTACT;
		boolean repaint = false;

		if (convertView != null)
		{
			// The tag holds the row type set at inflation, and a view is reused only for a row of
			// the same type.
			int convertViewType = (Integer) convertView.getTag();

			if (convertViewType != data.type)
				repaint = true;
			else
				repaint = false;
		}

		if (convertView == null || repaint)
		{
			if (isContact)
				convertView = View.inflate(parent.getContext(),
						R.layout.control_contact_list_item, null);
			else
				convertView = View.inflate(parent.getContext(),
						R.layout.control_contact_list_separator, null);

			convertView.setTag(data.type);
		}

		if (isContact)
		{
			ContactData contact = (ContactData) data.item;
			TextView name = (TextView) convertView
					.findViewById(R.id_contact.name);
			name.setText(contact.getDisplayName());
			convertView.findViewById(R.id_contact.isElrorelTextView)
					.setVisibility(View.GONE);

			View pictureHolder = convertView
					.findViewById(R.id_contact.pictureHolder);
			// The photo is bound only when the layout has a visible picture holder.
			if (pictureHolder != null
					&& pictureHolder.getVisibility() != View.GONE)
			{
				ImageView pictureView = (ImageView) convertView
						.findViewById(R.id_contact.picture);

				Bitmap picture = getPicture(position);
				pictureView.setImageBitmap(picture);
			}
		}
		else
		{
			// A separator's item is its letter, shown as text.
			String text = String.valueOf(data.item);
			TextView separatorView = (TextView) convertView
					.findViewById(R.id_contact_separator.textView);
			separatorView.setText(text);
		}

		return convertView;
	}

	/**
	 * Uses the default picture until loadPicture has filled this holder.
	 */
	private Bitmap getPicture(int position)
	{
		Bitmap picture = getItem(position).picture;
		if (picture == null) {
			picture = mDBHelper.getDefaultPicture();
		}
		return picture;
	}

	/**
	 * Indexes the full list, not the rows shown, and skips separators. The first-ten pass
	 * therefore counts separator rows too.
	 */
	private void loadPicture(int position)
	{
		if (position < mActualItems.size())
		{
			ItemHolder data = mActualItems.get(position);
			if (data.type == TYPE_CONTACT)
			{
				ContactData contact = (ContactData) data.item;
				data.picture = mDBHelper.loadContactPhoto(contact);
			}
		}
	}

	@Override
	public int getViewTypeCount()
	{
		// Matches TYPE_CONTACT (0) and TYPE_SEPARATOR (1), which getItemViewType returns and which
		// must lie below this count.
		return 2;
	}

	@Override
	public int getItemViewType(int position)
	{
		return getItem(position).type;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		// Separator rows cannot be clicked.
		return getItem(position).type == TYPE_CONTACT;
	}

	@Override
	public void notifyDataSetChanged()
	{
		// Posting lets background tasks call this method safely, since the base notification
		// always runs on the handler's thread.
		mHandler.post(new Runnable() {

			@Override
			public void run()
			{
				ContactsListAdapter.super.notifyDataSetChanged();
			}
		});
	}

	@Override
	public Object[] getSections()
	{
		// Each element is a SectionHolder, whose toString gives its letter.
		return mCurrentSections.toArray();
	}

	@Override
	public int getPositionForSection(int section)
	{
		// itemPosition counts the rows of the full list. The rows shown hold one separator for each
		// section shown, in the same order, so the section starts at its own separator among them.
		int wanted = mCurrentSections.indexOf(getSection(section));
		// For example, with sections A and C shown and rows [sepA, Ana, sepC, Carla], section 1
		// gives wanted = 1, which is matched at position 2. A placeholder section from an empty
		// list is not in the list, so the loop ends and 0 is returned.
		for (int position = 0, separators = 0; position < mCurrentItems.size(); position++)
		{
			if (mCurrentItems.get(position).type == TYPE_SEPARATOR && separators++ == wanted)
				return position;
		}
		return 0;
	}

	@Override
	public int getSectionForPosition(int position)
	{
		// sectionPosition counts the sections of the full list. Among the rows shown, a row's
		// section is the one of the last separator up to it.
		int section = -1;
		// With the same rows, position 3 passes the separators at 0 and 2, so the result is 1.
		for (int i = 0; i <= position && i < mCurrentItems.size(); i++)
		{
			if (mCurrentItems.get(i).type == TYPE_SEPARATOR)
				section++;
		}
		return Math.max(section, 0);
	}

	private SectionHolder getSection(int section)
	{
		// Clamps like getItem: an empty list gives a placeholder, and an index past the end gives
		// the last section.
		return mCurrentSections.size() == 0 ? new SectionHolder('\0', 0)
				: section >= mCurrentSections.size() ? mCurrentSections
						.get(mCurrentSections.size() - 1) : mCurrentSections
						.get(section);
	}

	/**
	 * "ana" gives 'A'. An empty name, a digit or a non-ASCII letter such as 'Ñ' falls outside A–Z
	 * and gives '#'.
	 */
	private char getSectionLetter(String displayName)
	{
		char currentChar = '\0';

		if (displayName.length() > 0)
		{
			currentChar = Character.toUpperCase(displayName.charAt(0));
		}

		if (currentChar < 'A' || currentChar > 'Z')
			currentChar = '#';

		return currentChar;
	}

	private final class FilterContactsAsyncTask extends
			AsyncTask<String, Object, FilterResult> {

		@Override
		protected FilterResult doInBackground(String... params)
		{
			String constraint;
			if (params == null || params.length == 0)
				constraint = null;
			else
				constraint = params[0];

			FilterResult result;
			synchronized (mFilterMutex)
			{
				// Filtering holds the lock, so a reload cannot swap the full lists in the middle
				// of a search.
				result = getFilteredContacts(constraint);
			}

			return result;
		}

		@Override
		protected void onPostExecute(FilterResult result) {
			super.onPostExecute(result);

			applyFilterResult(result);
			notifyDataSetChanged();
		}
	}

	private final class FilterResult
	{
		public final String constraint;
		public final List<ItemHolder> items;
		public final List<SectionHolder> sections;

		public FilterResult(String constraint, List<ItemHolder> items,
				List<SectionHolder> sections) {
			this.constraint = constraint;
			this.items = items;
			this.sections = sections;
		}
	}

	/**
	 * hashCode comes from the letter, but equals is not overridden, so the indexOf in
	 * getPositionForSection matches only this same object. itemPosition is the index of its
	 * separator in the full list.
	 */
	private final class SectionHolder
	{
		public final String section;
		public final int itemPosition;

		public SectionHolder(char section, int itemPosition) {
			this.section = String.valueOf(section);
			this.itemPosition = itemPosition;
		}

		@Override
		public String toString() {
			return section;
		}

		@Override
		public int hashCode() {
			return section.hashCode();
		}
	}

	/**
	 * item is a ContactData for a contact row and the letter for a separator. sectionPosition
	 * indexes mActualSections, and picture stays mutable so it can be filled after construction.
	 */
	private final class ItemHolder
	{
		public final Object item;
		public final int type;
		public final int sectionPosition;
		public Bitmap picture;

		public ItemHolder(Object item, Bitmap picture, int type,
				int sectionPosition) {
			this.item = item;
			this.picture = picture;
			this.type = type;
			this.sectionPosition = sectionPosition;
		}
	}

	private class LoadContactsAsyncTask extends
			ProgressDialogAsyncTask<Boolean, Object>
	{

		public LoadContactsAsyncTask()
		{
			super(getContext(), R.string.dialog_title_loading_contacts);
		}

		@Override
		protected Object doInBackground(Boolean... params)
		{
			boolean refreshElrorelContacts;

			// Passing true synchronizes Elrorel contacts before reloading. The constructor passes
			// nothing and only reads the local database.
			if (params != null && params.length > 0 && params[0])
				refreshElrorelContacts = true;
			else
				refreshElrorelContacts = false;

			// Any failure during sync or load is logged and swallowed, which leaves the previously
			// shown list in place.
			try
			{
				if (refreshElrorelContacts)
					AxphoneManager.getInstance().synchronizeElrorelContacts();

				loadContacts();
			}
			catch (Throwable tr)
			{
				Log.e("ElrorelContacts", "RefreshAdapter", tr,
						"An error occurred while trying to refresh the contact list.");
			}

			return refreshElrorelContacts;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			super.onPostExecute(result);
			// Redraws even after a failure. On success, loadContacts has already posted its own
			// update.
			notifyDataSetChanged();
		}
	}

}
