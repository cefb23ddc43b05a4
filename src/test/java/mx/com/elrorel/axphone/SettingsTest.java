/*
 * Exercises the settings tab, the advanced and proxy configuration screens and the settings row
 * widgets. It checks that changes are kept across tab switches and reopened screens, and that they
 * reach the key tones and the gains of the next call. Tests open the main screen with a line
 * through AppRun, switch tabs on the TabHost, and follow the Launcher between steps so the main
 * looper runs the app's handlers. After every test, closeApp restores sounds on, auto-start off,
 * speaker gain 3 and mic gain 0.
 */
package mx.com.elrorel.axphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.FarEnd;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import mx.com.elrorel.axphone.core.AxphoneService;
import mx.com.elrorel.axphone.core.ConfigurationManager;
import mx.com.elrorel.axphone.widget.SettingsButton;
import mx.com.elrorel.axphone.widget.SettingsCheckBox;
import standin.AppTestRunner;
import standin.Launcher;

@RunWith(AppTestRunner.class)
public class SettingsTest {

	/**
	 * JUnit builds a new instance for each test, so each test gets its own Launcher.
	 */
	private final Launcher launcher = new Launcher();

	@After
	public void closeApp() {
		launcher.close();
		// ConfigurationManager keeps its preferences for the whole run: the defaults go back.
		ConfigurationManager.setSoundsPreferenceEnabled(true);
		ConfigurationManager.setAutoStartEnabled(false);
		ConfigurationManager.setSpeakerGain(3);
		ConfigurationManager.setMicGain(0);
	}

	@Test
	public void settingsAreKeptAndReachKeyTonesAndTheNextCall() {
		MainActivity main = AppRun.startWithLine(launcher);
		// With sounds on, holding key 5 plays the DTMF tone '5'.
		assertEquals('5', tone(main));
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		// The settings views are read from tab 4; following for 200 ms lets the tab content show
		// before it is looked up.
		tabs.setCurrentTab(4);
		launcher.follow(200);
		assertEquals(View.GONE, main.findViewById(R.id_settings.secureCallConfigGroup).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id_settings.proxyConfigGroup).getVisibility());
		// tap clicks the row's main layout, as a finger on the row does; each tap flips the stored
		// preference.
		tap(main.findViewById(R.id_settings.soundsCheckBox));
		tap(main.findViewById(R.id_settings.autoStartCheckBox));
		((SeekBar) main.findViewById(R.id_settings.speakerVolume)).setProgress(6);
		((SeekBar) main.findViewById(R.id_settings.micVolume)).setProgress(2);

		// Leaving the tab and coming back checks that the values survive the switch.
		tabs.setCurrentTab(2);
		launcher.follow(200);
		tabs.setCurrentTab(4);
		launcher.follow(200);
		assertFalse(((SettingsCheckBox) main.findViewById(R.id_settings.soundsCheckBox)).isChecked());
		assertTrue(((SettingsCheckBox) main.findViewById(R.id_settings.autoStartCheckBox)).isChecked());
		// The bars step 3 units from -12 at progress 0: speaker progress 6 gives (6 - 4) × 3 = +6,
		// and mic progress 2 gives (2 - 4) × 3 = -6.
		assertEquals("+6", text(main, R.id_settings.speakerVolumeTextView));
		assertEquals("-6", text(main, R.id_settings.micVolumeTextView));

		tabs.setCurrentTab(2);
		launcher.follow(200);
		// Sounds are off now, so holding key 5 plays no tone and playingDtmf returns the char 0.
		assertEquals(0, tone(main));
		AddLineTest.type(main.findViewById(R.id_dialer.keypad), "5598765432");
		main.findViewById(R.id_dialer.keypad).findViewById(R.id_keypad.dialButton).performClick();
		// Waits up to 5 seconds for the in-call screen; the gains set above must be applied when
		// the call starts.
		launcher.waitFor(DuringCallActivity.class, 5000);
		assertEquals(6f, FarEnd.playbackGain(), 0f);
		assertEquals(-6f, FarEnd.microphoneGain(), 0f);
		// Hangs up and follows 300 ms so the call screen can end before closeApp runs.
		FarEnd.hangUp();
		launcher.follow(300);
	}

	@Test
	public void aboutShowsTheLicenceAndExitStopsTheService() {
		MainActivity main = AppRun.startWithLine(launcher);
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(4);
		launcher.follow(200);
		main.findViewById(R.id_settings.aboutButton).performClick();
		// The licence button in the about dialog opens a second dialog, which becomes the latest
		// one read below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.licenseButton).performClick();
		ViewGroup licence = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertTrue(((TextView) licence.getChildAt(0)).getText().toString().startsWith("Apache License\nVersion 2.0"));

		// Exit finishes the main screen and stops the service; following lets the Launcher destroy
		// both, so service() returns null.
		main.findViewById(R.id_settings.exitButton).performClick();
		launcher.follow(300);
		assertTrue(main.isFinishing());
		assertNull(launcher.service(AxphoneService.class));
	}

	@Test
	public void advancedSettingsAreKeptAndGainsOffTheStepsSnapTowardZero() {
		AppRun.startWithLine(launcher);
		// Gains of 5 and -7 fall between the 3-unit steps; opening the advanced screen snaps each
		// one toward zero, to 3 and -6, and stores the snapped value.
		ConfigurationManager.setSpeakerGain(5);
		ConfigurationManager.setMicGain(-7);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdvancedConfigurationActivity.class);
		Activity advanced = launcher.launch(intent);
		assertEquals("+3", text(advanced, R.id_advanced_configuration.speakerVolumeTextView));
		assertEquals("-6", text(advanced, R.id_advanced_configuration.micVolumeTextView));
		assertEquals(3, ConfigurationManager.getSpeakerGain());
		assertEquals(-6, ConfigurationManager.getMicGain());
		((SeekBar) advanced.findViewById(R.id_advanced_configuration.speakerVolume)).setProgress(8);
		((SeekBar) advanced.findViewById(R.id_advanced_configuration.micVolume)).setProgress(1);
		tap(advanced.findViewById(R.id_advanced_configuration.autoStartCheckBox));
		// Finishing and then following lets the Launcher pause, stop and destroy the screen before
		// it is opened again.
		advanced.finish();
		launcher.follow(100);

		advanced = launcher.launch(intent);
		// Progress 8 gives (8 - 4) × 3 = +12, and progress 1 gives (1 - 4) × 3 = -9.
		assertEquals("+12", text(advanced, R.id_advanced_configuration.speakerVolumeTextView));
		assertEquals("-9", text(advanced, R.id_advanced_configuration.micVolumeTextView));
		assertTrue(((SettingsCheckBox) advanced.findViewById(R.id_advanced_configuration.autoStartCheckBox)).isChecked());
		// Auto-start was toggled here but the proxy was not, so the proxy box must stay unchecked.
		assertFalse(((SettingsCheckBox) advanced.findViewById(R.id_advanced_configuration.proxyCheckBox)).isChecked());
	}

	@Test
	public void rowsShowTheTextOfAStringResource() throws Exception {
		// The text attribute is a reference to a string resource, not literal text, so each row
		// must resolve it.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "@string/tab_label_settings").build();
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("Ajustes", rowText(new SettingsButton(context, attrs), R.id_settings_button.textView));
		assertEquals("Ajustes", rowText(new SettingsCheckBox(context, attrs), R.id_settings_checkbox.textView));
	}

	@Test
	public void theProxyIsSavedOrCancelledAndABadPortIsRefused() {
		AppRun.startWithLine(launcher);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProxyConfigurationActivity.class);
		Activity proxy = launcher.launch(intent);
		edit(proxy, R.id_proxy_configuration.hostnameEditText, "proxy.example");
		edit(proxy, R.id_proxy_configuration.portEditText, "8080");
		edit(proxy, R.id_proxy_configuration.usernameEditText, "ana");
		edit(proxy, R.id_proxy_configuration.passwordEditText, "clave");
		// With a valid port, Save stores the proxy and finishes the screen.
		assertTrue(action(proxy, R.id.save).isFinishing());

		proxy = launcher.launch(intent);
		assertEquals("8080", text(proxy, R.id_proxy_configuration.portEditText));
		edit(proxy, R.id_proxy_configuration.hostnameEditText, "otro.example");
		// Cancel finishes the screen without saving, so the stored hostname is still the first
		// one.
		assertTrue(action(proxy, R.id.cancel).isFinishing());
		assertEquals("proxy.example", ConfigurationManager.getHttpProxyHostname());

		proxy = launcher.launch(intent);
		assertEquals("proxy.example", text(proxy, R.id_proxy_configuration.hostnameEditText));
		edit(proxy, R.id_proxy_configuration.portEditText, "");
		// An empty port is refused: the screen stays open, shows the invalid-port toast and keeps
		// the stored port at 8080.
		assertFalse(action(proxy, R.id.save).isFinishing());
		assertEquals(proxy.getString(R.string.message_invalid_port), ShadowToast.getTextOfLatestToast());
		assertEquals(8080, ConfigurationManager.getHttpProxyPort());
	}

	private Activity action(Activity activity, int itemId) {
		// Runs the options-menu item with the given id as if it were chosen from the menu, then
		// follows 100 ms so effects such as finishing show.
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, itemId, 0);
		launcher.follow(100);
		return activity;
	}

	/** The tone playing while key 5 of the dialer is held down. */
	private static char tone(MainActivity main) {
		View key = main.findViewById(R.id_dialer.keypad).findViewById(R.id_keypad.key_5);
		key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Read between touch-down and touch-up, while the key is held and its tone, if any, plays.
		char tone = FarEnd.playingDtmf();
		key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		return tone;
	}

	/** The row's text once its inflation has finished, as LayoutInflater finishes it. */
	private static String rowText(View row, int textViewId) throws Exception {
		// onFinishInflate is protected and no inflater calls it on a row built in code, so
		// reflection runs it to make the row set its text.
		Method finishInflate = View.class.getDeclaredMethod("onFinishInflate");
		finishInflate.setAccessible(true);
		finishInflate.invoke(row);
		return ((TextView) row.findViewById(textViewId)).getText().toString();
	}

	private static void tap(View settingsCheckBox) {
		// Clicks the row's layout rather than the checkbox view inside it.
		settingsCheckBox.findViewById(R.id_settings_checkbox.mainLayout).performClick();
	}

	private static void edit(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
