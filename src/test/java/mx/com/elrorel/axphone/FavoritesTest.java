/*
 * Seeds the app's call log with timed calls and opens the favorites tab, tab 5. It then checks
 * which numbers are listed, that a tap calls the listed number, and that a reused row view drops
 * the previous contact's photo. The log rows are written through call, and the helper is closed
 * before the app starts. Both tests build row views straight from the list's adapter instead of
 * reading attached children.
 */
package mx.com.elrorel.axphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.ContentValues;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.FarEnd;
import org.robolectric.RuntimeEnvironment;

import java.sql.Timestamp;

import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.data.CallLogDBHelper;
import standin.AppTestRunner;
import standin.Launcher;

@RunWith(AppTestRunner.class)
public class FavoritesTest {

	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;
	/** A 1x1 PNG, a contact's photo. */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

	private final Launcher launcher = new Launcher();

	@After
	public void closeApp() {
		launcher.close();
	}

	@Test
	public void numbersCalledFiveTimesInTwoMonthsFromTheOutputLineAreListedAndCalledOnATap() {
		CallLogDBHelper log = new CallLogDBHelper(RuntimeEnvironment.getApplication());
		long now = System.currentTimeMillis();
		// Only 5598765432 should qualify: five calls with direction 1 from AppRun.LINE, 1 to 5
		// days old. 5533334444 has five such calls, but they are 71 to 75 days old. 5555556666 is
		// called from another line. 5577778888 has direction 0. 5511112222 has only four calls.
		for (int i = 1; i <= 5; i++) {
			call(log, 1, AppRun.LINE, "5598765432", now - i * DAY);
			call(log, 1, AppRun.LINE, "5533334444", now - (70 + i) * DAY);
			call(log, 1, "5500000000", "5555556666", now - i * DAY - 1);
			call(log, 0, AppRun.LINE, "5577778888", now - i * DAY - 2);
			if (i < 5) {
				call(log, 1, AppRun.LINE, "5511112222", now - i * DAY - 3);
			}
		}
		log.close();

		MainActivity main = AppRun.startWithLine(launcher);
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(5);
		launcher.follow(200);
		ListView list = (ListView) main.findViewById(R.id_favorites.listView);
		// Exactly one row, for the single number that meets every condition.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("5598765432", ((TextView) row.findViewById(R.id_favorite_list_item.contactNameTextView)).getText().toString());

		// Position 0 and id 0 are passed as the adapter's only row.
		list.performItemClick(row, 0, 0);
		launcher.waitFor(DuringCallActivity.class, 5000);
		assertEquals("5598765432", AxphoneManager.getInstance().getCurrentCall().getRemotePhone());
		// Hangs up and waits, so the call has ended before the launcher closes the app.
		FarEnd.hangUp();
		launcher.follow(300);
	}

	@Test
	public void aRecycledRowDropsThePhotoOfTheContactItShowedBefore() {
		CallLogDBHelper log = new CallLogDBHelper(RuntimeEnvironment.getApplication());
		long now = System.currentTimeMillis();
		// Both numbers qualify: 5598765432 with six calls and 5533334444 with five. The assertions
		// below expect the six-call number at row 0 and the five-call number at row 1.
		for (int i = 1; i <= 6; i++) {
			call(log, 1, AppRun.LINE, "5598765432", now - i * DAY);
			if (i < 6) {
				call(log, 1, AppRun.LINE, "5533334444", now - i * DAY - 1);
			}
		}
		log.close();
		ContentValues photo = new ContentValues();
		// Only the contact for 5598765432 has a photo, so only row 0 should show one.
		photo.put(Data.RAW_CONTACT_ID, ContactsTest.addContact("Zoe", "Zamora", "5598765432"));
		photo.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		photo.put(Photo.PHOTO, Base64.decode(PNG, Base64.DEFAULT));
		RuntimeEnvironment.getApplication().getContentResolver().insert(Data.CONTENT_URI, photo);

		MainActivity main = AppRun.startWithLine(launcher);
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(5);
		launcher.follow(200);
		ListView list = (ListView) main.findViewById(R.id_favorites.listView);
		// Built without a convertView, so it shows Zoe's photo from scratch.
		View row = list.getAdapter().getView(0, null, list);
		ImageView picture = (ImageView) row.findViewById(R.id_favorite_list_item.pictureImageView);
		Drawable zoe = picture.getDrawable();
		// Passing the same row as convertView makes the adapter reuse it for 5533334444, which has
		// no contact photo.
		assertEquals("5533334444", ((TextView) list.getAdapter().getView(1, row, list)
				.findViewById(R.id_favorite_list_item.contactNameTextView)).getText().toString());
		// The reused image view must no longer hold the drawable it showed for Zoe.
		assertNotSame(zoe, picture.getDrawable());
	}

	private static void call(CallLogDBHelper log, int direction, String line, String number, long start) {
		log.insert(direction, line, number, new Timestamp(start), 60, 1, "", false);
	}
}
