/*
 * Shared setup for the app tests. It writes one line with full SIP data through
 * ElrorelLinesDBHelper, launches the app, and returns MainActivity once the first line is
 * Connected or 10 s have passed.
 */
package mx.com.elrorel.axphone;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.data.ElrorelLinesDBHelper;
import mx.com.elrorel.axphone.data.types.ElrorelLineData;
import mx.com.elrorel.axphone.data.types.ElrorelLineData.RegistrationState;
import standin.Launcher;

/**
 * Starts the app from the launcher with a line already stored, as a returning user does, and waits
 * for the line to register.
 */
final class AppRun {

	static final String LINE = "5512345678";

	private AppRun() {
	}

	static MainActivity startWithLine(Launcher launcher) {
		Context context = RuntimeEnvironment.getApplication();
		ElrorelLinesDBHelper lines = new ElrorelLinesDBHelper(context);
		// The username is u plus the number, the same form AddLineTest expects after activation.
		lines.insertSipConfiguration(new ElrorelLineData(LINE, "Casa", "u" + LINE, "secreto",
				"sip.carrier.example", "", true, true, "", "55"));
		lines.close();

		launcher.launch();
		MainActivity main = launcher.waitFor(MainActivity.class, 10000);
		long end = System.currentTimeMillis() + 10000;
		// There is no assertion on timeout, so a line that never registers fails later, in the
		// caller's own checks.
		while (AxphoneManager.getInstance().getElrorelLines()[0].getRegistrationState() != RegistrationState.Connected
				&& System.currentTimeMillis() < end) {
			launcher.follow(100);
		}
		// Another 300 ms lets the main looper run whatever is still queued after registration.
		launcher.follow(300);
		return main;
	}
}
