/*
 * End-to-end tests of adding a line. They type a number on the add-line keypad, go through the
 * carrier's PIN and description steps, and wait for the new line to register. Other tests check
 * that a stored or unknown number is refused and that a wrong PIN asks again. The carrier server
 * process is started before each test and the launched app is closed after it. type is also used
 * by CallsTest. waitForState lets the launcher run in 200 ms steps until a line reaches a state or
 * the time runs out.
 */
package mx.com.elrorel.axphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.data.ElrorelLinesDBHelper;
import mx.com.elrorel.axphone.data.SipActivationWS;
import mx.com.elrorel.axphone.data.types.ElrorelLineData;
import mx.com.elrorel.axphone.data.types.ElrorelLineData.RegistrationState;
import mx.com.elrorel.axphone.util.AsyncQueueDispatcher;
import mx.com.elrorel.axphone.util.ProgressDialogAsyncTask;
import standin.AppTestRunner;
import standin.Launcher;
import standin.carrier.CarrierServerProcess;

@RunWith(AppTestRunner.class)
public class AddLineTest {

	private final Launcher launcher = new Launcher();

	@Before
	public void startCarrier() throws Exception {
		CarrierServerProcess.start();
	}

	@After
	public void closeApp() {
		launcher.close();
	}

	@Test
	public void aLineIsAddedWithThePinTheCarrierSends() throws Exception {
		launcher.launch();
		AddLineActivity addLine = launcher.waitFor(AddLineActivity.class, 10000);
		// Ten digits are typed key by key; the display groups the two-digit area code in
		// parentheses, so 5512345679 shows as (55) 12345679.
		type(addLine.findViewById(R.id_addline.keypad), "5512345679");
		assertEquals("(55) 12345679", text(addLine, R.id_addline.displayTextView));
		addLine.findViewById(R.id_addline.continueButton).performClick();

		AddLinePinActivity pin = launcher.waitFor(AddLinePinActivity.class, 15000);
		// The mail address comes back masked, with only its first letter and domain readable.
		assertEquals("m**********@correo.example", text(pin, R.id_addline_pin_message.mailTextView));
		pin.findViewById(R.id_addline_pin.phoneButton).performClick();
		// Choosing the phone option switches the message switcher to its second child, index 1.
		assertEquals(1, ((ViewSwitcher) pin.findViewById(R.id_addline_pin.messageSwitcher)).getDisplayedChild());
		// pinFor gives the PIN the carrier process holds for this number.
		type(pin.findViewById(R.id_addline_pin.keypad), CarrierServerProcess.pinFor("5512345679"));
		pin.findViewById(R.id_addline_pin.continueButton).performClick();

		AddLineDescriptionActivity description = launcher.waitFor(AddLineDescriptionActivity.class, 15000);
		((EditText) description.findViewById(R.id_addline_description.descriptionEditText)).setText("Oficina");
		description.findViewById(R.id_addline_description.continueButton).performClick();

		launcher.waitFor(MainActivity.class, 15000);
		// The line is looked up by number in AxphoneManager and polled until it registers.
		ElrorelLineData line = AxphoneManager.getInstance().getElrorelLineByPhoneNumber("5512345679");
		waitForState(line, RegistrationState.Connected, 15000);
		ElrorelLinesDBHelper lines = new ElrorelLinesDBHelper(RuntimeEnvironment.getApplication());
		// Index 0 holds the new line, because no other line was stored earlier in this test.
		ElrorelLineData stored = lines.getElrorelLines()[0];
		lines.close();
		assertEquals("Oficina", stored.getDescription());
		// The stored username is u followed by the phone number.
		assertEquals("u5512345679", stored.getUsername());
	}

	@Test
	public void aStoredOrUnknownNumberIsRefused() throws Exception {
		// A line for AppRun.LINE is stored and registered, then the app is closed, so that
		// AddLineActivity can be launched on its own.
		AppRun.startWithLine(launcher);
		launcher.close();

		launcher.launch(new android.content.Intent(RuntimeEnvironment.getApplication(), AddLineActivity.class));
		AddLineActivity addLine = launcher.waitFor(AddLineActivity.class, 10000);
		type(addLine.findViewById(R.id_addline.keypad), AppRun.LINE);
		addLine.findViewById(R.id_addline.continueButton).performClick();
		// A number that is already stored is refused with the already-exists message, before any
		// PIN step.
		assertEquals(addLine.getString(R.string.dialog_message_phone_number_already_exists), dialogMessage());

		// A long press on backspace clears the whole number before the next number is typed.
		addLine.findViewById(R.id_addline.keypad).findViewById(R.id_keypad.backspaceButton).performLongClick();
		type(addLine.findViewById(R.id_addline.keypad), "5599999999");
		addLine.findViewById(R.id_addline.continueButton).performClick();
		// The carrier gets up to 3 s to answer; the refusal is compared as literal text, not
		// through a string resource.
		launcher.follow(3000);
		assertEquals("El número no está registrado", dialogMessage());
		// After a refusal the user stays on the number screen.
		assertTrue(launcher.current() instanceof AddLineActivity);
	}

	@Test
	public void aWrongPinAsksAgainWithThePinCleared() throws Exception {
		launcher.launch();
		AddLineActivity addLine = launcher.waitFor(AddLineActivity.class, 10000);
		type(addLine.findViewById(R.id_addline.keypad), "5512340002");
		addLine.findViewById(R.id_addline.continueButton).performClick();
		AddLinePinActivity pin = launcher.waitFor(AddLinePinActivity.class, 15000);
		String right = CarrierServerProcess.pinFor("5512340002");
		// Any four digits other than the right PIN: 0000, or 1111 when 0000 happens to be the
		// right PIN.
		type(pin.findViewById(R.id_addline_pin.keypad), right.equals("0000") ? "1111" : "0000");
		pin.findViewById(R.id_addline_pin.continueButton).performClick();
		launcher.follow(3000);

		assertEquals(pin.getString(R.string.dialog_message_enter_pin_again), dialogMessage());
		// The first digit view is empty, so the wrong PIN was cleared from the screen.
		assertEquals("", text(pin, R.id_addline_pin.digit1TextView));
		assertTrue(launcher.current() instanceof AddLinePinActivity);
	}

	@Test
	public void aPendingLineGetsItsSipDataOnceTheCarrierActivatedIt() throws Exception {
		String number = "5512340001";
		ElrorelLinesDBHelper lines = new ElrorelLinesDBHelper(RuntimeEnvironment.getApplication());
		// The line is stored with empty strings for its username, password and server, so its
		// username reads empty until it is activated.
		lines.insertSipConfiguration(new ElrorelLineData(number, "Linea 1", "", "", "", "", true, true, "", "55"));
		lines.close();
		launcher.launch();
		launcher.waitFor(MainActivity.class, 10000);
		// The app runs for 2 s before the check that the line still has no username.
		launcher.follow(2000);
		ElrorelLineData line = AxphoneManager.getInstance().getElrorelLineByPhoneNumber(number);
		assertEquals("", line.getUsername());

		SipActivationWS ws = new SipActivationWS(RuntimeEnvironment.getApplication());
		assertTrue(ws.getPinActivation(number).isValid());
		// Activation goes straight through the web service, outside the app's screens, using the
		// PIN the carrier holds.
		assertTrue(ws.activateSipLine(number, CarrierServerProcess.pinFor(number)));

		// The 45 s limit gives the app time to pick up the activation on its own and register the
		// line.
		waitForState(line, RegistrationState.Connected, 45000);
		assertEquals("u" + number, line.getUsername());
	}

	/** The validation tasks show a progress dialog; a cancelled one closes it too. */
	@Test
	public void aCancelledTaskClosesItsProgressDialog() {
		launcher.launch(new android.content.Intent(RuntimeEnvironment.getApplication(), AddLineActivity.class));
		AddLineActivity addLine = launcher.waitFor(AddLineActivity.class, 10000);
		// doInBackground only sleeps, so the task is still running when cancel is called.
		ProgressDialogAsyncTask<String, String> task = new ProgressDialogAsyncTask<String, String>(addLine, R.string.dialog_message_validating) {
			@Override
			protected String doInBackground(String... params) {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
				}
				return null;
			}
		};
		task.execute();
		// The progress dialog is already showing after execute returns.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Passing true interrupts the sleeping thread; the empty catch takes the interrupt and
		// doInBackground returns null.
		task.cancel(true);
		// Lets the main looper run the cancellation callback, which must dismiss the dialog.
		launcher.follow(500);
		assertFalse(dialog.isShowing());
	}

	/** Pending lines wait in an AsyncQueueDispatcher; a stop and start mid-pass keeps one worker, in order. */
	@Test
	public void aQueueStoppedAndStartedMidPassKeepsOneWorker() throws Exception {
		final CountDownLatch release = new CountDownLatch(1);
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		AsyncQueueDispatcher<String> queue = new AsyncQueueDispatcher<String>(true);
		// After recording an element, the listener blocks on the latch, which holds the worker
		// inside its first dispatch.
		queue.setOnDispatchElementListener(element -> {
			seen.add(element);
			try {
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			seen.add(element + " done");
			return true;
		});
		queue.add("a");
		// Polls for up to 5 s (500 steps of 10 ms) until the worker has started on a.
		for (int i = 0; i < 500 && seen.isEmpty(); i++) {
			Thread.sleep(10);
		}
		// stop and start happen while the worker is still blocked on a; b is added only after the
		// restart.
		queue.stop();
		queue.start();
		queue.add("b");
		// For 300 ms, a second worker, if there were one, could dispatch b while a is still
		// blocked.
		Thread.sleep(300);
		release.countDown();
		for (int i = 0; i < 500 && seen.size() < 4; i++) {
			Thread.sleep(10);
		}
		// The strict order requires b to start only after a done, which shows that a single worker
		// ran both in turn.
		assertEquals(Arrays.asList("a", "a done", "b", "b done"), seen);
	}

	static void type(View keypad, String digits) {
		for (char digit : digits.toCharArray()) {
			// digit - '0' maps '0'..'9' to 0..9; for example '7' is 55 - 48 = 7. Any other
			// character, such as '+', gives an index outside KEYS and throws
			// ArrayIndexOutOfBoundsException.
			keypad.findViewById(KEYS[digit - '0']).performClick();
		}
	}

	private static final int[] KEYS = { R.id_keypad.key_0, R.id_keypad.key_1, R.id_keypad.key_2, R.id_keypad.key_3,
			R.id_keypad.key_4, R.id_keypad.key_5, R.id_keypad.key_6, R.id_keypad.key_7, R.id_keypad.key_8, R.id_keypad.key_9 };

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String dialogMessage() {
		// AlertDialog has no public getter for its message, so the message is read through the
		// Robolectric shadow of the latest dialog.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		return ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(dialog)).getMessage().toString();
	}

	private void waitForState(ElrorelLineData line, RegistrationState state, long millis) {
		long end = System.currentTimeMillis() + millis;
		// Between checks, follow(200) lets the app run; the final assert fails the test if the
		// deadline came first.
		while (line.getRegistrationState() != state && System.currentTimeMillis() < end) {
			launcher.follow(200);
		}
		assertEquals(state, line.getRegistrationState());
	}
}
