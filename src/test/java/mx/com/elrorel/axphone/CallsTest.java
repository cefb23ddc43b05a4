/*
 * Drives calls end to end through the app's screens and AxphoneManager, while FarEnd plays the
 * other side of each call on the linphone core. The tests cover dialing, answering, declining and
 * missed calls, in-call controls, video offers and drops, calls from tel intents and from the call
 * log, and the log entries ended calls leave. Most tests begin with AppRun.startWithLine, so a
 * registered line exists. until lets the launcher run in 20 ms steps for up to 5 s. state reads
 * the app's call state, while call and remote read the engine's current call, so both sides can be
 * checked.
 */
package mx.com.elrorel.axphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.RawContacts;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.FarEnd;
import org.linphone.core.LinphoneCall;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import mx.com.elrorel.axphone.core.AxphoneCall;
import mx.com.elrorel.axphone.core.AxphoneCall.AxphoneCallState;
import mx.com.elrorel.axphone.core.AxphoneCall.OutgoingCallParameters;
import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.data.CallLogDBHelper;
import mx.com.elrorel.axphone.data.types.CallLogData;
import mx.com.elrorel.axphone.util.FileHelper;
import standin.AppTestRunner;
import standin.Launcher;

@RunWith(AppTestRunner.class)
public class CallsTest {

	/**
	 * The number in this caller address is the one the contact tests store, so its name can
	 * replace the number on screen.
	 */
	private static final String CALLER = "sip:5598765432@sip.carrier.example";
	/**
	 * The user part, u plus the number, matches the SYNC4 username that elrorelContact stores.
	 */
	private static final String PEER = "sip:u5560001234@sip.carrier.example";
	/**
	 * User agent of a peer-to-peer call from the app; ordinary calls here use a different agent.
	 */
	private static final String P2P_UA = "ElrorelConmigo/Android";

	private final Launcher launcher = new Launcher();
	private final Context context = RuntimeEnvironment.getApplication();


	@After
	public void closeApp() {
		launcher.close();
	}

	@Test
	public void aDialedNumberIsCalledAnsweredTimedAndLogged() {
		MainActivity main = AppRun.startWithLine(launcher);
		View keypad = main.findViewById(R.id_dialer.keypad);
		View key5 = keypad.findViewById(R.id_keypad.key_5);
		// Pressing a key plays its DTMF tone; both release and cancel must stop it, which reads
		// back as 0.
		key5.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals('5', FarEnd.playingDtmf());
		key5.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(0, FarEnd.playingDtmf());
		key5.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		key5.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		assertEquals(0, FarEnd.playingDtmf());
		AddLineTest.type(keypad, "99");
		// One backspace click removes the last digit; the long press that follows clears the rest.
		main.findViewById(R.id_dialer.backspaceButton).performClick();
		assertEquals("9", text(main, R.id_dialer.dialNumber));
		main.findViewById(R.id_dialer.backspaceButton).performLongClick();
		// A long press on 0 enters +, so the typed digits show as +5215560001234.
		keypad.findViewById(R.id_keypad.key_0).performLongClick();
		AddLineTest.type(keypad, "5215560001234");
		assertEquals("+5215560001234", text(main, R.id_dialer.dialNumber));
		keypad.findViewById(R.id_keypad.dialButton).performClick();

		DuringCallActivity during = launcher.waitFor(DuringCallActivity.class, 3000);
		// The dialed +5215560001234 reaches the engine with +521 replaced by 044 in front of the
		// ten digits 5560001234.
		assertEquals("sip:0445560001234@sip.carrier.example", remote());
		assertEquals("+5215560001234", text(during, R.id_call_display.phoneNumberTextView));
		FarEnd.answer("Asterisk");
		until(() -> state() == AxphoneCallState.CALL_RUNNING);
		// Idling the main looper for 65.5 s moves the call timer to one minute and five seconds,
		// shown as 01:05.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(65500));
		assertEquals("01:05", text(during, R.id_call_display.callTimeTextView));
		during.findViewById(R.id_during_call.hangButton).performClick();

		main = launcher.waitFor(MainActivity.class, 3000);
		// Hanging up from the app leaves the engine with no current call.
		assertNull(FarEnd.core().getCurrentCall());
		showTab(main, 1);
		// In the history tab, index 1, the number shows as it was dialed, plus sign included.
		assertEquals("+5215560001234", text(main, R.id_history.phoneNumber));
	}

	@Test
	public void inCallControlsReachTheEngine() {
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// The proximity sensor, with a range of 5, is installed before the call, so the call
		// screen finds it.
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(proximity).setMaximumRange(5f);
		shadowOf(sensors).addSensor(proximity);
		DuringCallActivity during = callAnswered("5550001234");
		// The ten digits 5550001234 are sent as the eight digits 50001234, without a prefix,
		// unlike 5560001234.
		assertEquals("sip:50001234@sip.carrier.example", remote());
		View screen = ((ViewGroup) during.findViewById(android.R.id.content)).getChildAt(0);
		// A reading of 0 hides the screen content; a reading of 5, the maximum range, shows it
		// again.
		proximity(sensors, proximity, 0f);
		assertEquals(View.INVISIBLE, screen.getVisibility());
		proximity(sensors, proximity, 5f);
		assertEquals(View.VISIBLE, screen.getVisibility());
		during.findViewById(R.id_call_controls.speakerButton).performClick();
		during.findViewById(R.id_call_controls.muteButton).performClick();
		// Both toggles are read back from the engine, not from the buttons.
		assertTrue(FarEnd.core().isSpeakerEnabled());
		assertTrue(FarEnd.core().isMicMuted());

		during.findViewById(R.id_call_controls.keypadButton).performClick();
		View dtmf = during.findViewById(R.id_call_controls.keypad);
		assertEquals(View.VISIBLE, dtmf.getVisibility());
		AddLineTest.type(dtmf, "12");
		dtmf.findViewById(R.id_keypad.hashButton).performClick();
		// The test waits until all three tones, 1, 2 and #, have reached the far end.
		until(() -> FarEnd.sentDtmfs().equals("12#"));
		during.findViewById(R.id_during_call.hideKeypadButton).performClick();
		assertEquals(View.GONE, dtmf.getVisibility());

		during.findViewById(R.id_call_controls.contactsButton).performClick();
		ContactListActivity contacts = launcher.waitFor(ContactListActivity.class, 3000);
		contacts.findViewById(R.id_back_button.button).performClick();
		// Going back from the contact list returns to the call screen while the call is still
		// running.
		launcher.waitFor(DuringCallActivity.class, 3000).findViewById(R.id_during_call.hangButton).performClick();
		launcher.waitFor(MainActivity.class, 3000);
		// The speaker is off again once the call has ended.
		assertFalse(FarEnd.core().isSpeakerEnabled());
	}

	@Test
	public void theInCallContactListShowsTheLineOnlyWhileTheCallLasts() {
		// The contact is stored before the call, so the list has an entry to open after the call.
		ContactsTest.addContact("Zoe", "Zamora", "5598765432");
		callAnswered("5550001234").findViewById(R.id_call_controls.contactsButton).performClick();
		ContactListActivity contacts = launcher.waitFor(ContactListActivity.class, 3000);
		launcher.follow(300);
		// During a call, the list shows the line's number and hides the refresh button.
		assertEquals(AppRun.LINE, text(contacts, R.id_contacts.phoneNumberTextView));
		assertEquals(View.GONE, contacts.findViewById(R.id_contacts.refreshContactsButton).getVisibility());

		FarEnd.hangUp();
		// state() returns null once the app has dropped its current call.
		until(() -> state() == null);
		ListView list = (ListView) contacts.findViewById(R.id_contacts.listView);
		// Opening a contact and coming back makes the list show its layout for outside a call.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		launcher.waitFor(ContactActivity.class, 3000).onBackPressed();
		contacts = launcher.waitFor(ContactListActivity.class, 3000);
		assertEquals(View.GONE, contacts.findViewById(R.id_contacts.phoneNumberWrapper).getVisibility());
		assertEquals(View.VISIBLE, contacts.findViewById(R.id_contacts.refreshContactsButton).getVisibility());
		assertEquals(View.VISIBLE, contacts.findViewById(R.id_contacts.title).getVisibility());
	}

	@Test
	public void incomingCallsAreAnsweredDeclinedOrMissed() {
		ContactsTest.addContact("Zoe", "Zamora", "5598765432");
		MainActivity main = AppRun.startWithLine(launcher);
		FarEnd.ringIn(CALLER, "Asterisk", false);
		IncomingCallActivity incoming = launcher.waitFor(IncomingCallActivity.class, 3000);
		// The caller's number is shown as the stored contact's name.
		assertEquals("Zoe Zamora", text(incoming, R.id_incoming_call.contactNameTextView));
		incoming.findViewById(R.id_incoming_call.answerButton).performClick();
		DuringCallActivity during = launcher.waitFor(DuringCallActivity.class, 3000);
		assertEquals("Zoe Zamora", text(during, R.id_call_display.phoneNumberTextView));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		FarEnd.hangUp();
		launcher.waitFor(MainActivity.class, 3000);

		FarEnd.ringIn(CALLER, "Asterisk", false);
		launcher.waitFor(IncomingCallActivity.class, 3000).findViewById(R.id_incoming_call.hangButton).performClick();
		launcher.waitFor(MainActivity.class, 3000);
		assertNull(FarEnd.core().getCurrentCall());

		// Back closes the last activity, so the next call rings while no activity of the app is
		// showing.
		main.onBackPressed();
		until(() -> launcher.current() == null);
		FarEnd.ringIn(CALLER, "Asterisk", false);
		launcher.waitFor(IncomingCallActivity.class, 3000);
		FarEnd.hangUp();
		until(() -> launcher.current() == null);
		// Notification id 2 carries the missed call; opening its intent shows the history tab and
		// clears the notification.
		Notification missed = notification(2);
		assertEquals("Llamada Perdida", missed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Zoe Zamora", missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		launcher.launch(shadowOf(missed.contentIntent).getSavedIntent());
		main = launcher.waitFor(MainActivity.class, 3000);
		launcher.follow(200);
		assertEquals(1, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertNull(notification(2));
		// One row per call, in the order the calls happened: answered, declined, then missed, each
		// with the status code the log stores.
		assertEquals("[0, 0, 1]", statuses("5598765432"));
	}

	@Test
	public void aP2PCallTakesTheFarEndsVideoAndDropsIt() {
		// Stored before launch, so the peer's number is known with its username.
		elrorelContact();
		AppRun.startWithLine(launcher);
		FarEnd.ringIn(PEER, P2P_UA, false);
		launcher.waitFor(IncomingCallActivity.class, 3000).findViewById(R.id_incoming_call.answerButton).performClick();
		DuringCallActivity during = launcher.waitFor(DuringCallActivity.class, 3000);
		// In a peer-to-peer call, the keypad button reads Video.
		assertEquals("Video", text(during, R.id_call_controls.keypadTextView));

		FarEnd.offerVideo();
		until(() -> state() == AxphoneCallState.INCOMING_VIDEO_REQUEST);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(during.getString(R.string.dialog_message_video_call_petition), shadowOf(offer).getMessage().toString());
		// Accepting the far end's offer opens the video screen, with video enabled in the engine.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		VideoCallActivity video = launcher.waitFor(VideoCallActivity.class, 3000);
		assertTrue(call().getCurrentParamsCopy().getVideoEnabled());
		int camera = FarEnd.videoDevice();
		video.findViewById(R.id_video_call.switchCameraImageButton).performClick();
		// Switching camera flips the device index between 0 and 1, so 1 - camera is the expected
		// index.
		assertEquals(1 - camera, FarEnd.videoDevice());

		video.findViewById(R.id_video_call.removeVideoImageButton).performClick();
		during = launcher.waitFor(DuringCallActivity.class, 3000);
		until(() -> state() == AxphoneCallState.CALL_RUNNING);
		assertFalse(call().getCurrentParamsCopy().getVideoEnabled());
		during.findViewById(R.id_during_call.hangButton).performClick();
		launcher.waitFor(MainActivity.class, 3000);
		assertNull(call());
	}

	@Test
	public void aTelNumberFromThePhonesDialerIsCalled() {
		AppRun.startWithLine(launcher);
		launcher.close();
		// The intent is aimed straight at SplashScreenActivity, with the number as a tel URI.
		launcher.launch(new Intent("android.intent.action.CALL_PRIVILEGED", Uri.parse("tel:5560001234"))
				.setClass(context, SplashScreenActivity.class));
		DuringCallActivity during = launcher.waitFor(DuringCallActivity.class, 5000);
		assertEquals("5560001234", text(during, R.id_call_display.phoneNumberTextView));
		// The ten digits 5560001234 get the 044 prefix, so the call goes to 0445560001234.
		assertEquals("sip:0445560001234@sip.carrier.example", remote());
	}

	@Test
	public void aTelNumberWithAPlusIsCalledDecoded() {
		AppRun.startWithLine(launcher);
		launcher.close();
		// Uri.fromParts encodes the plus sign, so the app has to decode the number to show
		// +5215560001234.
		launcher.launch(new Intent("android.intent.action.CALL_PRIVILEGED", Uri.fromParts("tel", "+5215560001234", null))
				.setClass(context, SplashScreenActivity.class));
		DuringCallActivity during = launcher.waitFor(DuringCallActivity.class, 5000);
		assertEquals("+5215560001234", text(during, R.id_call_display.phoneNumberTextView));
		assertEquals("sip:0445560001234@sip.carrier.example", remote());
	}

	@Test
	public void theCallLogCallsBackAndShowsTheHistory() {
		elrorelContact();
		MainActivity main = AppRun.startWithLine(launcher);
		// An incoming peer call hung up before being answered gives the log its one entry.
		FarEnd.ringIn(PEER, P2P_UA, false);
		launcher.waitFor(IncomingCallActivity.class, 3000);
		FarEnd.hangUp();
		launcher.waitFor(MainActivity.class, 3000);
		showTab(main, 1);
		ListView log = (ListView) main.findViewById(R.id_history_list.historyListView);
		assertEquals(1, log.getCount());
		assertEquals("5560001234", text(main, R.id_history.phoneNumber));

		// Tapping the row calls the number back; the PEER address shows the callback went out
		// peer-to-peer.
		log.performItemClick(log.getChildAt(0), 0, 0);
		declined(PEER);
		log = (ListView) main.findViewById(R.id_history_list.historyListView);
		log.getOnItemLongClickListener().onItemLongClick(log, log.getChildAt(0), 0, 0);
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		// The long-press menu has three options; the first one opens the detail screen.
		assertEquals(3, shadowOf(options).getItems().length);
		shadowOf(options).clickOnItem(0);

		CallLogDetailActivity detail = launcher.waitFor(CallLogDetailActivity.class, 3000);
		assertEquals("5560001234", text(detail, R.id_call_log_detail.phoneTextView));
		// Two entries so far: the unanswered incoming call and the callback.
		assertEquals(2, ((android.view.ViewGroup) detail.findViewById(R.id_call_log_detail.logsLayout)).getChildCount());
		detail.findViewById(R.id_call_log_detail.regularCallButton).performClick();
		declined("sip:0445560001234@sip.carrier.example");
		detail.findViewById(R.id_call_log_detail.p2pCallButton).performClick();
		declined(PEER);
		detail.findViewById(R.id_call_log_detail.videoCallButton).performClick();
		launcher.waitFor(VideoCallActivity.class, 3000);
		declined(PEER);
		// Three more calls from the detail screen, regular, peer-to-peer and video, bring the
		// count to five.
		assertEquals(5, ((android.view.ViewGroup) detail.findViewById(R.id_call_log_detail.logsLayout)).getChildCount());
	}

	/** FileHelper unzips the series data that smart dialing reads, and copies the app's files. */
	@Test
	public void fileHelperCopiesForTheAppAloneAndUnzipsIntoTheFolderGiven() throws Exception {
		File dir = new File(context.getFilesDir(), "filehelper");
		dir.mkdirs();
		File zip = new File(dir, "series.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("data/series.csv"));
		out.write("55,1000,1999,1,1".getBytes());
		out.close();

		File copy = new File(dir, "copy.zip");
		FileHelper.copyFile(zip.getPath(), copy.getPath());
		// The copy must not be writable by other users.
		assertFalse(Files.getPosixFilePermissions(copy.toPath()).contains(PosixFilePermission.OTHERS_WRITE));

		// The entry's folder is created under the target folder, and the returned array gives the
		// path of each file written.
		String[] files = FileHelper.unzip(copy.getPath(), new File(dir, "out").getPath());
		File csv = new File(dir, "out/data/series.csv");
		assertArrayEquals(new String[] { csv.getPath() }, files);
		assertEquals("55,1000,1999,1,1", new String(Files.readAllBytes(csv.toPath())));
	}

	@Test
	public void aCallFromLastWeekIsNotLabelledAsToday() {
		CallLogDBHelper log = new CallLogDBHelper(context);
		// The call is 7 days minus 60 s ago (604,800,000 - 60,000 ms): the same weekday and nearly
		// the same time of day as now, but in the previous week.
		log.insert(1, AppRun.LINE, "5533334444", new Timestamp(System.currentTimeMillis() - 7 * 24 * 3600000L + 60000), 60, 1, "", false);
		log.close();
		MainActivity main = AppRun.startWithLine(launcher);
		showTab(main, 1);
		String shown = text(main, R.id_history.callTime);
		assertFalse(shown, shown.startsWith(main.getString(R.string.call_log_today)));
	}

	@Test
	public void aCellphoneGivenWithTheCountryAndTheCellphonePrefixIsDialedAsACellphone() {
		AppRun.startWithLine(launcher);
		// Spaces, the +52 country code and 044 written together still lead to a single 044 prefix.
		AxphoneManager.getInstance().startCall(new OutgoingCallParameters("+52 044 55 6000 1234"));
		declined("sip:0445560001234@sip.carrier.example");
	}

	@Test
	public void aNumberThatCannotBeCalledLeavesNothingForTheNextCall() {
		MainActivity main = AppRun.startWithLine(launcher);
		// Dialing with an empty number opens no call screen, leaves no call, and startCall also
		// returns false for an empty number.
		main.findViewById(R.id_dialer.keypad).findViewById(R.id_keypad.dialButton).performClick();
		launcher.follow(300);
		assertTrue(launcher.current() instanceof MainActivity);
		assertNull(call());
		assertFalse(AxphoneManager.getInstance().startCall(new OutgoingCallParameters("")));

		FarEnd.ringIn(CALLER, "Asterisk", false);
		IncomingCallActivity incoming = launcher.waitFor(IncomingCallActivity.class, 3000);
		// With no stored contact for the caller, the number itself is shown.
		assertEquals("5598765432", text(incoming, R.id_incoming_call.contactNameTextView));
		assertEquals(AxphoneCallState.INCOMING_CALL, AxphoneManager.getInstance().getCurrentCall().getState());
	}

	@Test
	public void everyEndedCallIsLoggedOnceWhoeverEndsIt() {
		callAnswered("5550001234");
		FarEnd.hangUp();
		launcher.waitFor(MainActivity.class, 3000);
		// startCall returns true once the call has been placed.
		assertTrue(AxphoneManager.getInstance().startCall(new OutgoingCallParameters("5550001234")));
		declined("sip:50001234@sip.carrier.example");
		AxphoneManager.getInstance().startCall(new OutgoingCallParameters("5550001234"));
		launcher.waitFor(DuringCallActivity.class, 3000).findViewById(R.id_during_call.hangButton).performClick();
		until(() -> state() == null);
		assertTrue(launcher.current() instanceof MainActivity);
		// Three rows, one per call, whether the far end hung up, the far end declined, or the app
		// hung up.
		assertEquals("[1, 1, 1]", statuses("5550001234"));
		// Notification 1 still carries ic_online after the calls.
		assertEquals(R.drawable.ic_online, notification(1).icon);
	}

	@Test
	public void videoRunsOnlyWhileBothSidesHaveIt() {
		elrorelContact();
		AppRun.startWithLine(launcher);
		// Video offered by an ordinary caller is answered as an audio call, in CALL_RUNNING.
		FarEnd.ringIn(CALLER, "Asterisk", true);
		launcher.waitFor(IncomingCallActivity.class, 3000).findViewById(R.id_incoming_call.answerButton).performClick();
		launcher.waitFor(DuringCallActivity.class, 3000);
		assertEquals(AxphoneCallState.CALL_RUNNING, state());
		FarEnd.offerVideo();
		until(() -> state() == AxphoneCallState.INCOMING_VIDEO_REQUEST);
		// Declining the offer keeps the call on audio.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		until(() -> state() == AxphoneCallState.CALL_RUNNING);
		assertFalse(call().getCurrentParamsCopy().getVideoEnabled());
		FarEnd.hangUp();
		launcher.waitFor(MainActivity.class, 3000);

		FarEnd.ringIn(PEER, P2P_UA, true);
		launcher.waitFor(IncomingCallActivity.class, 3000).findViewById(R.id_incoming_call.answerButton).performClick();
		// A peer's call with video opens the video screen directly, in VIDEO_CALL_RUNNING.
		launcher.waitFor(VideoCallActivity.class, 3000);
		assertEquals(AxphoneCallState.VIDEO_CALL_RUNNING, state());
		FarEnd.dropVideo();
		until(() -> state() == AxphoneCallState.CALL_RUNNING);
		FarEnd.hangUp();
		until(() -> state() == null);

		// Outgoing video call to the peer; the answer carries no video, so the call falls back to
		// CALL_RUNNING.
		AxphoneManager.getInstance().startCall(new OutgoingCallParameters("5560001234", "u5560001234", true));
		launcher.waitFor(VideoCallActivity.class, 3000);
		assertEquals(AxphoneCallState.OUTGOING_VIDEO_CALL, state());
		FarEnd.answer(P2P_UA, false);
		until(() -> state() == AxphoneCallState.CALL_RUNNING);
		// The keypad button asks for video again; the peer adds none, so the state returns to
		// CALL_RUNNING with video off.
		launcher.waitFor(DuringCallActivity.class, 3000).findViewById(R.id_call_controls.keypadButton).performClick();
		launcher.waitFor(VideoCallActivity.class, 3000);
		until(() -> state() == AxphoneCallState.CALL_RUNNING);
		assertFalse(call().getCurrentParamsCopy().getVideoEnabled());
	}

	/**
	 * Dials from the main keypad, has the far end answer, lets 2 s pass, and returns the call
	 * screen.
	 */
	private DuringCallActivity callAnswered(String number) {
		MainActivity main = AppRun.startWithLine(launcher);
		View keypad = main.findViewById(R.id_dialer.keypad);
		AddLineTest.type(keypad, number);
		keypad.findViewById(R.id_keypad.dialButton).performClick();
		launcher.waitFor(DuringCallActivity.class, 3000);
		FarEnd.answer("Asterisk");
		until(() -> state() == AxphoneCallState.CALL_RUNNING);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return launcher.waitFor(DuringCallActivity.class, 3000);
	}

	private static void proximity(SensorManager sensors, Sensor sensor, float distance) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { distance })
				.setTimestamp(1).build());
	}

	private void declined(String address) {
		// Waits until the engine's call is ringing out, checks its address, has the far end
		// decline, then waits until the app drops the call.
		until(() -> call().getState() == LinphoneCall.State.OutgoingRinging);
		assertEquals(address, remote());
		FarEnd.decline();
		until(() -> state() == null);
	}

	private void until(BooleanSupplier done) {
		// A 5 s deadline in 20 ms steps; the closing assert fails the test if the condition never
		// held.
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			launcher.follow(20);
		}
		assertTrue(done.getAsBoolean());
	}

	private void showTab(MainActivity main, int tab) {
		// Lets queued work run before the tab changes, and again afterwards so the new tab can
		// fill.
		launcher.follow(300);
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
		launcher.follow(300);
	}

	private static LinphoneCall call() {
		return FarEnd.core().getCurrentCall();
	}

	private static String remote() {
		// The URI only, with no display name, so it compares to strings of the form sip:user@host.
		return call().getRemoteAddress().asStringUriOnly();
	}

	private static AxphoneCallState state() {
		AxphoneCall call = AxphoneManager.getInstance().getCurrentCall();
		// null when the app holds no call, which the tests use to wait for a call to end.
		return call == null ? null : call.getState();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private Notification notification(int id) {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private String statuses(String remote) {
		CallLogDBHelper log = new CallLogDBHelper(context);
		StringBuilder statuses = new StringBuilder();
		for (CallLogData row : log.getCallLogDetail(AppRun.LINE, remote)) {
			// Builds a string such as [0, 0, 1], with a comma before every status except the
			// first.
			statuses.append(statuses.length() == 0 ? "[" : ", ").append(row.getStatus());
		}
		log.close();
		return statuses.append(']').toString();
	}

	/** The Elrorel line of a contact, as the contacts sync stores it. */
	private void elrorelContact() {
		ContentValues v = new ContentValues();
		// The number goes into SYNC3 and the username, u plus the number, into SYNC4; PEER uses
		// that same username.
		v.put(RawContacts.ACCOUNT_TYPE, context.getString(R.string.account_type));
		v.put(RawContacts.SYNC3, "5560001234");
		v.put(RawContacts.SYNC4, "u5560001234");
		context.getContentResolver().insert(RawContacts.CONTENT_URI, v);
	}
}
