/*
 * Exercises line management. It covers choosing the output line from the settings tab, renaming a
 * line, toggling its incoming calls, deleting lines until none remain, and the warnings for a line
 * that is not fully registered. Lines are written and read back through ElrorelLinesDBHelper by
 * store and stored, each of which opens and closes its own helper. Stored values are therefore
 * checked apart from the manager's copy in memory. row finds a line by its description in the
 * settings layout, and delete removes a line through its detail screen. AppRun's own line has the
 * description "Casa".
 */
package mx.com.elrorel.axphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.core.AxphoneService;
import mx.com.elrorel.axphone.data.ElrorelLinesDBHelper;
import mx.com.elrorel.axphone.data.types.ElrorelLineData;
import mx.com.elrorel.axphone.data.types.ElrorelLineData.RegistrationState;
import standin.AppTestRunner;
import standin.Launcher;

@RunWith(AppTestRunner.class)
public class LinesTest {

	private static final String WORK = "5512345670";

	private final Launcher launcher = new Launcher();

	@After
	public void closeApp() {
		launcher.close();
	}

	@Test
	public void aLineIsSetAsOutputRenamedSwitchedAndDeletedFromSettings() {
		// Stored before the app starts, so the settings list shows this line next to AppRun's
		// line.
		store(new ElrorelLineData(WORK, "Trabajo", "u" + WORK, "secreto", "sip.carrier.example", "", false, true, "", "55"));
		MainActivity main = AppRun.startWithLine(launcher);
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(4);
		launcher.follow(200);

		// Tapping a row must make it the output line both in the manager and in the database, and
		// must clear the default flag from the line that had it.
		row(main, "Trabajo").performClick();
		assertEquals(WORK, AxphoneManager.getInstance().getOutputElrorelLine().getPhoneNumber());
		assertTrue(stored(WORK).isDefault());
		assertFalse(stored(AppRun.LINE).isDefault());
		assertEquals(View.VISIBLE, row(main, "Trabajo").findViewById(R.id_elrorel_line_list_item.defaultIndicatorView).getVisibility());

		row(main, "Casa").findViewById(R.id_elrorel_line_list_item.detailsImageButton).performClick();
		ElrorelLineDetailActivity detail = launcher.waitFor(ElrorelLineDetailActivity.class, 5000);
		detail.findViewById(R.id_elrorel_line_detail.descriptionButton).performClick();
		// The rename dialog is the latest one; its EditText gets "Oficina", and the positive
		// button confirms it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Oficina");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Fetched once from the manager, so each toggle below shows up in this same object's
		// registration state.
		ElrorelLineData casa = AxphoneManager.getInstance().getElrorelLineByPhoneNumber(AppRun.LINE);
		View incoming = detail.findViewById(R.id_elrorel_line_detail.incomingCallCheckBox).findViewById(R.id_settings_checkbox.mainLayout);
		// The first tap turns incoming calls off, which must leave the line registered for
		// outgoing calls only. The second tap turns them back on.
		incoming.performClick();
		launcher.follow(300);
		assertEquals(RegistrationState.OutgoingOnly, casa.getRegistrationState());
		assertFalse(stored(AppRun.LINE).isIncomingCall());
		incoming.performClick();
		launcher.follow(300);
		assertEquals(RegistrationState.Connected, casa.getRegistrationState());
		assertTrue(stored(AppRun.LINE).isIncomingCall());
		// A third tap leaves incoming calls off, so the row back on the main screen must show the
		// outgoing status view.
		incoming.performClick();
		launcher.follow(300);
		assertEquals("Oficina", stored(AppRun.LINE).getDescription());
		detail.findViewById(R.id_elrorel_line_detail.backButton).findViewById(R.id_back_button.button).performClick();
		launcher.waitFor(MainActivity.class, 5000);
		assertEquals(View.VISIBLE, row(main, "Oficina").findViewById(R.id_elrorel_line_list_item.outgoingStatusTextView).getVisibility());

		// Deleting one of two lines leaves one row and keeps the service READY.
		delete(main, "Oficina");
		assertNull(stored(AppRun.LINE));
		assertEquals(1, ((ViewGroup) main.findViewById(R.id_settings.myLinesLayout)).getChildCount());
		assertEquals(AxphoneService.ServiceState.READY, AxphoneService.getState());
		// Deleting the last line must stop the service and lead to the add-line screen.
		delete(main, "Trabajo");
		assertNull(launcher.service(AxphoneService.class));
		launcher.waitFor(AddLineActivity.class, 5000);
	}

	@Test
	public void theMainScreenTellsOfLinesInProcessWhichCannotBeTheOutput() {
		// Empty user, password and server make this a line still being set up; it should trigger
		// the startup popup and not be selectable.
		store(new ElrorelLineData(WORK, "Nueva", "", "", "", "", false, true, "", "55"));
		MainActivity main = AppRun.startWithLine(launcher);
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(popup.isShowing());
		TextView message = (TextView) popup.findViewById(R.id_line_in_progress.message);
		// The popup's message must name the unfinished line's number.
		assertTrue(message.getText().toString(), message.getText().toString().contains(WORK));
		popup.findViewById(R.id_line_in_progress.button).performClick();
		assertFalse(popup.isShowing());

		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(4);
		launcher.follow(200);
		// Tapping the unfinished line only shows a toast; the output line stays AppRun's.
		row(main, "Nueva").performClick();
		assertEquals("No se puede seleccionar la l\u00ednea, a\u00fan no se ha dado de alta completamente", ShadowToast.getTextOfLatestToast());
		assertEquals(AppRun.LINE, AxphoneManager.getInstance().getOutputElrorelLine().getPhoneNumber());
	}

	@Test
	public void theLinesScreenListsTheLinesAndOpensTheirDetail() {
		AppRun.startWithLine(launcher);
		// Launched directly by intent, not through the main screen's tabs; its list must hold only
		// AppRun's line.
		ElrorelLinesActivity lines = (ElrorelLinesActivity) launcher.launch(
				new Intent(RuntimeEnvironment.getApplication(), ElrorelLinesActivity.class));
		ListView list = (ListView) lines.findViewById(R.id_elrorel_lines.listView);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ElrorelLineDetailActivity detail = launcher.waitFor(ElrorelLineDetailActivity.class, 5000);
		assertEquals(AppRun.LINE, ((TextView) detail.findViewById(R.id_elrorel_line_detail.phoneNumberTextView)).getText().toString());
		assertEquals("Casa", ((TextView) detail.findViewById(R.id_elrorel_line_detail.descriptionTextView)).getText().toString());
	}

	/**
	 * Opens the line's detail, presses delete, and confirms on the latest dialog, which must be
	 * the delete confirmation. It then waits for the removal to take effect.
	 */
	private void delete(MainActivity main, String description) {
		row(main, description).findViewById(R.id_elrorel_line_list_item.detailsImageButton).performClick();
		launcher.waitFor(ElrorelLineDetailActivity.class, 5000).findViewById(R.id_elrorel_line_detail.deleteButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		launcher.follow(300);
	}

	/**
	 * Scans the settings layout's children and matches the description text exactly; throws an
	 * AssertionError when no row matches.
	 */
	private static View row(MainActivity main, String description) {
		ViewGroup list = (ViewGroup) main.findViewById(R.id_settings.myLinesLayout);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView text = (TextView) row.findViewById(R.id_elrorel_line_list_item.descriptionTextView);
			if (description.equals(text.getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("No line " + description + " in the list");
	}

	private static void store(ElrorelLineData line) {
		ElrorelLinesDBHelper lines = new ElrorelLinesDBHelper(RuntimeEnvironment.getApplication());
		lines.insertSipConfiguration(line);
		lines.close();
	}

	/**
	 * Reads every line back from the database on each call and returns null when the number is
	 * absent. The tests rely on that null after a delete. The helper is closed in finally on both
	 * paths.
	 */
	private static ElrorelLineData stored(String number) {
		ElrorelLinesDBHelper lines = new ElrorelLinesDBHelper(RuntimeEnvironment.getApplication());
		try {
			for (ElrorelLineData line : lines.getElrorelLines()) {
				if (line.getPhoneNumber().equals(number)) {
					return line;
				}
			}
			return null;
		} finally {
			lines.close();
		}
	}
}
