/*
 * Checks the first launch of the app. With no saved line, the launcher leads to the add-line
 * screen, whose display formats typed digits. With a line, the service reaches READY, the main
 * screen opens on the dialer tab, the line is registered and a notification is posted.
 */
package mx.com.elrorel.axphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.core.AxphoneService;
import mx.com.elrorel.axphone.data.types.ElrorelLineData;
import standin.AppTestRunner;
import standin.Launcher;

@RunWith(AppTestRunner.class)
public class StartTest {

	private final Launcher launcher = new Launcher();

	@After
	public void closeApp() {
		launcher.close();
	}

	@Test
	public void withNoLineTheLauncherLeadsToAddLine() {
		launcher.launch();

		// Waits up to 10 seconds for the add-line screen.
		AddLineActivity addLine = launcher.waitFor(AddLineActivity.class, 10000);
		addLine.findViewById(R.id_addline.keypad).findViewById(R.id_keypad.key_5).performClick();
		// A single digit shows as "(5) ".
		assertEquals("(5) ", ((TextView) addLine.findViewById(R.id_addline.displayTextView)).getText().toString());
	}

	@Test
	public void withALineTheServiceComesUpAndMainOpensOnTheDialer() {
		MainActivity main = AppRun.startWithLine(launcher);

		assertEquals(AxphoneService.ServiceState.READY, AxphoneService.getState());
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		// The main screen has six tabs and opens on index 2.
		assertEquals(6, tabs.getTabWidget().getTabCount());
		assertEquals(2, tabs.getCurrentTab());
		ElrorelLineData line = AxphoneManager.getInstance().getElrorelLines()[0];
		assertEquals(ElrorelLineData.RegistrationState.Connected, line.getRegistrationState());
		Context context = RuntimeEnvironment.getApplication();
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(notifications).size() > 0);
	}
}
