/*
 * Checks what a BOOT_COMPLETED broadcast does, depending on the auto start setting. The test turns
 * the setting on through the settings checkbox or leaves it off, closes the app, and sends the
 * broadcast. With auto start on, AxphoneService must exist, be READY, and the stored line must be
 * Connected. With it off, there must be no service and the state must be IDLE.
 */
package mx.com.elrorel.axphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.widget.TabHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.core.AxphoneService;
import mx.com.elrorel.axphone.core.ConfigurationManager;
import mx.com.elrorel.axphone.data.types.ElrorelLineData.RegistrationState;
import mx.com.elrorel.axphone.widget.SettingsCheckBox;
import standin.AppTestRunner;
import standin.Launcher;

@RunWith(AppTestRunner.class)
public class BootTest {

	private final Launcher launcher = new Launcher();

	@After
	public void closeApp() {
		launcher.close();
		// boot asserts that the checkbox starts unchecked, so the setting is turned back off after
		// every test.
		ConfigurationManager.setAutoStartEnabled(false);
	}

	@Test
	public void withAutoStartOnTheBootStartsTheServiceAndTheLineRegisters() {
		boot(true);
		assertNotNull(launcher.service(AxphoneService.class));
		assertEquals(AxphoneService.ServiceState.READY, AxphoneService.getState());
		assertEquals(RegistrationState.Connected, AxphoneManager.getInstance().getElrorelLines()[0].getRegistrationState());
	}

	@Test
	public void withAutoStartOffNothingStarts() {
		boot(false);
		assertNull(launcher.service(AxphoneService.class));
		assertEquals(AxphoneService.ServiceState.IDLE, AxphoneService.getState());
	}

	/** The user leaves auto start as asked in settings, then the phone restarts. */
	private void boot(boolean autoStart) {
		MainActivity main = AppRun.startWithLine(launcher);
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(4);
		launcher.follow(200);
		SettingsCheckBox box = (SettingsCheckBox) main.findViewById(R.id_settings.autoStartCheckBox);
		assertFalse(box.isChecked());
		if (autoStart) {
			// The click goes to the row's main layout, the way a user taps the setting.
			box.findViewById(R.id_settings_checkbox.mainLayout).performClick();
		}
		// The app is closed before the broadcast, so that only the boot can start things again.
		launcher.close();

		Application application = RuntimeEnvironment.getApplication();
		// Installed in the phone's memory, as BootManager expects for BOOT_COMPLETED.
		application.getApplicationInfo().sourceDir = "/data/app/mx.com.elrorel.axphone-1.apk";
		// The broadcast goes to the app's receivers, and follow(500) then lets them run.
		application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		launcher.follow(500);
	}
}
