/*
 * Drives the app's contacts screens through their views and checks what they list, how a search
 * narrows the list, and what number a tap dials. Before each test the carrier server process is
 * started and three contacts are written to the device's contacts provider through addContact.
 * After each test the launcher closes the app. Each test starts the main activity with a line,
 * switches tab with showTab and taps a row by name with clickRow. It then reads the far end's
 * current call, the activity that opened, or the raw contacts a sync wrote. activate requests and
 * confirms a PIN with the carrier for tests that need an Elrorel number.
 */
package mx.com.elrorel.axphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.FarEnd;
import org.robolectric.RuntimeEnvironment;

import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.data.SipActivationWS;
import standin.AppTestRunner;
import standin.Launcher;
import standin.carrier.CarrierServerProcess;

@RunWith(AppTestRunner.class)
public class ContactsTest {

	/** An Elrorel line of the carrier, activated in the tests that need it. */
	private static final String ELROREL = "5512340003";

	/**
	 * Shared by every helper, so that closeApp can close whatever activities and services a test
	 * started.
	 */
	private final Launcher launcher = new Launcher();

	@Before
	public void storeContacts() throws Exception {
		// Started before the contacts are stored and before any test runs, so activate can obtain
		// a PIN from it through CarrierServerProcess.pinFor.
		CarrierServerProcess.start();
		addContact("Ana", "Ruiz", "55 5000 1111");
		addContact("Beto", "Salas", "55 6000 1234");
		// Carla's number has the same ten digits as ELROREL, only spaced and bracketed; the
		// Elrorel-tab test expects her, and neither of the other two, once ELROREL is activated.
		addContact("Carla", "Vega", "(55) 1234 0003");
	}

	@After
	public void closeApp() {
		launcher.close();
	}

	@Test
	public void theContactsTabListsFiltersAndCalls() {
		MainActivity main = AppRun.startWithLine(launcher);
		// Tab 3 is the device contacts list; showTab returns R.id_contacts.listView for every tab
		// except 0.
		ListView list = showTab(main, 3);
		String shown = Launcher.describe(main);
		assertTrue(shown, shown.contains("Ana Ruiz") && shown.contains("Beto Salas") && shown.contains("Carla Vega"));

		((SearchView) ((ViewGroup) main.findViewById(R.id_contacts.searchViewLayout)).getChildAt(0)).setQuery("Beto", false);
		// Gives the search filter time to apply before the screen description is read again.
		launcher.follow(500);
		shown = Launcher.describe(main);
		assertTrue(shown, shown.contains("Beto Salas") && !shown.contains("Ana Ruiz"));
		// The adapter's section index must match the filtered rows: section 0 starts at position
		// 0, and position 1 still maps to section 0.
		SectionIndexer sections = (SectionIndexer) list.getAdapter();
		assertEquals(0, sections.getPositionForSection(0));
		assertEquals(0, sections.getSectionForPosition(1));

		clickRow(list, "Beto Salas");
		ContactActivity contact = launcher.waitFor(ContactActivity.class, 5000);
		((ViewGroup) contact.findViewById(R.id_contact.phonesList)).getChildAt(0).performClick();
		launcher.follow(300);
		// The stored number "55 6000 1234" must reach the call as the digits 5560001234, with its
		// spaces gone.
		assertTrue(FarEnd.core().getCurrentCall().getRemoteAddress().asStringUriOnly().contains("5560001234"));
	}

	@Test
	public void aRowTappedWhileARefreshLoadsOpensTheContactItShows() throws Exception {
		MainActivity main = AppRun.startWithLine(launcher);
		ListView list = showTab(main, 3);
		// The count before the new contact lets the loop below see when the adapter has picked up
		// the reload.
		int count = list.getCount();
		// A fourth contact makes the reload change the adapter's rows, so positions can shift
		// under the row views still on screen.
		addContact("Abel", "Alba", "55 7000 1111");
		main.findViewById(R.id_contacts.refreshContactsButton).performClick();
		// The reload runs in the background, and the row is tapped before the list hears of it.
		for (long end = System.currentTimeMillis() + 3000; list.getAdapter().getCount() == count
				&& System.currentTimeMillis() < end;) {
			// Polls in 20 ms steps for at most 3000 ms; if the count never changes, the loop ends
			// and the tap still runs.
			Thread.sleep(20);
		}
		// No follow here, so clickRow reads row views that may still reflect the old adapter
		// contents while the adapter already has the new ones.
		clickRow(list, "Beto Salas");
		String shown = Launcher.describe(launcher.waitFor(ContactActivity.class, 5000));
		assertTrue(shown, shown.contains("Beto Salas"));
	}

	@Test
	public void refreshListsTheElrorelContactsAndTheirScreenCallsP2P() throws Exception {
		MainActivity main = AppRun.startWithLine(launcher);
		ListView list = showTab(main, 0);
		// Before activation the Elrorel tab must not list Carla, whose number matches ELROREL.
		assertFalse(Launcher.describe(main).contains("Carla Vega"));

		// Activation must come before the refresh, or the refresh has no Elrorel number to find.
		activate(ELROREL);
		main.findViewById(R.id_elrorel_contacts.refreshContactsButton).performClick();
		launcher.follow(3000);
		String shown = Launcher.describe(main);
		assertTrue(shown, shown.contains("Carla Vega") && !shown.contains("Ana Ruiz") && !shown.contains("Beto Salas"));

		clickRow(list, "Carla Vega");
		ElrorelContactActivity contact = launcher.waitFor(ElrorelContactActivity.class, 5000);
		((ViewGroup) contact.findViewById(R.id_contact.phonesList)).getChildAt(0)
				.findViewById(R.id_elrorel_contact_phone.videoButton).performClick();
		launcher.follow(300);
		// A P2P video call addresses the line's SIP user, so for ELROREL the URI starts with
		// "sip:u5512340003@".
		assertTrue(FarEnd.core().getCurrentCall().getRemoteAddress().asStringUriOnly().startsWith("sip:u" + ELROREL + "@"));
	}

	@Test
	public void aChangeInTheContactsSyncsThroughTheSyncAdapter() throws Exception {
		activate("5512340004");
		AppRun.startWithLine(launcher);
		// The observer requests at most one sync every 30 seconds, and did so at the start.
		launcher.follow(31000);
		// Olga's number "55 1234 0004" has the same digits as the line activated at the start, so
		// the sync should write one raw contact for it.
		addContact("Olga", "Ortiz", "55 1234 0004");
		launcher.follow(3000);
		// Exactly one raw contact means the change triggered one sync and wrote no duplicate.
		assertEquals(1, elrorelRawContacts("5512340004"));
	}

	@Test
	public void anUnknownP2PCallerIsNamedThroughTheDirectory() throws Exception {
		activate("5512340004");
		AppRun.startWithLine(launcher);
		// The caller's SIP user is "u" followed by the activated number, and the call comes in
		// with the given agent string.
		FarEnd.ringIn("sip:u5512340004@sip.carrier.example", "ElrorelConmigo/Android", false);
		IncomingCallActivity incoming = launcher.waitFor(IncomingCallActivity.class, 5000);
		// Gives the lookup time to finish before the call's phone and the on-screen name are read.
		launcher.follow(2000);
		assertEquals("5512340004", AxphoneManager.getInstance().getCurrentCall().getRemotePhone());
		assertEquals("5512340004", ((TextView) incoming.findViewById(R.id_incoming_call.contactNameTextView)).getText().toString());
	}

	/** The raw contacts that a sync wrote in the app's account for an Elrorel number. */
	private static int elrorelRawContacts(String number) {
		// Selects rows whose account type is the app's account and whose SYNC3 column holds the
		// number. The cursor is closed in the finally block, even when getCount throws.
		Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(RawContacts.CONTENT_URI, null,
				RawContacts.ACCOUNT_TYPE + " = ? AND " + RawContacts.SYNC3 + " = ?",
				new String[] { "mx.com.elrorel.axphone.account", number }, null);
		try {
			return rows.getCount();
		} finally {
			rows.close();
		}
	}

	/**
	 * Requests a PIN for the number, then activates with the PIN the carrier process issued for
	 * it. The order matters, since pinFor can only answer after the request. The test fails if
	 * activation returns false.
	 */
	private static void activate(String number) throws Exception {
		SipActivationWS ws = new SipActivationWS(RuntimeEnvironment.getApplication());
		ws.getPinActivation(number);
		assertTrue(ws.activateSipLine(number, CarrierServerProcess.pinFor(number)));
	}

	/**
	 * Switches tab, waits one second for the tab to load, then returns the Elrorel list for tab 0
	 * and the device contacts list for any other tab.
	 */
	private ListView showTab(MainActivity main, int tab) {
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
		launcher.follow(1000);
		return (ListView) main.findViewById(tab == 0 ? R.id_elrorel_contacts.listView : R.id_contacts.listView);
	}

	/**
	 * Only the row views currently attached are scanned. Rows without a name view are skipped, and
	 * the name must match exactly. The adapter position is the first visible position plus the
	 * child index; for example, child 2 with first visible position 5 gives position 7. The item
	 * id is passed along, so the click listener sees the same values as for a real tap. An
	 * AssertionError is thrown when no attached row matches.
	 */
	private void clickRow(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView text = (TextView) row.findViewById(R.id_contact.name);
			if (text != null && text.getText().toString().equals(name)) {
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	/**
	 * Inserts an empty raw contact first, because the name and home-phone data rows both need its
	 * id. Returns that id so other tests, such as the favorites photo test, can attach more data
	 * to the contact.
	 */
	static long addContact(String given, String family, String number) {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		long raw = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues name = new ContentValues();
		name.put(Data.RAW_CONTACT_ID, raw);
		name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		name.put(StructuredName.GIVEN_NAME, given);
		name.put(StructuredName.FAMILY_NAME, family);
		resolver.insert(Data.CONTENT_URI, name);
		ContentValues phone = new ContentValues();
		phone.put(Data.RAW_CONTACT_ID, raw);
		phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		phone.put(Phone.NUMBER, number);
		phone.put(Phone.TYPE, Phone.TYPE_HOME);
		resolver.insert(Data.CONTENT_URI, phone);
		return raw;
	}
}
