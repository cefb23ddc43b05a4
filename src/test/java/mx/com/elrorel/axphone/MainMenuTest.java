/*
 * Checks the main activity's options menu, including its breadcrumb dialog, exit item and crash
 * item, and the CircularBuffer that holds breadcrumbs. The menu helper builds the menu the way the
 * window does, by passing a RoboMenu to onCreatePanelMenu. The crash test puts its own default
 * exception handler in place, restarts the application, and restores the original handler
 * afterwards.
 */
package mx.com.elrorel.axphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.view.Window;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.FarEnd;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.core.AxphoneService;
import mx.com.elrorel.axphone.util.CircularBuffer;
import standin.AppTestRunner;
import standin.Launcher;

@RunWith(AppTestRunner.class)
public class MainMenuTest {

	private final Launcher launcher = new Launcher();

	@After
	public void closeApp() {
		launcher.close();
	}

	/** The options menu as the window builds it when the menu key is pressed. */
	private static RoboMenu menu(MainActivity main) {
		RoboMenu menu = new RoboMenu(main);
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	@Test
	public void theMenuShowsBreadcrumbsAndExits() {
		MainActivity main = AppRun.startWithLine(launcher);
		RoboMenu menu = menu(main);
		// The menu built this way must have exactly three items.
		assertEquals(3, menu.size());

		menu.findMenuItem("Rastro de eventos").click();
		// The breadcrumb dialog's message must contain each event name in quotes.
		String breadcrumbs = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(breadcrumbs, breadcrumbs.contains("\"LinphoneCoreInitialized\""));
		assertTrue(breadcrumbs, breadcrumbs.contains("\"MainActivity_onResume\""));
		assertTrue(breadcrumbs, breadcrumbs.contains("\"RegistrationStateChanged_Connected\""));

		// Exit must finish the activity, stop the service and leave its state IDLE.
		menu.findMenuItem("Salir").click();
		launcher.follow(300);
		assertTrue(main.isFinishing());
		assertNull(launcher.service(AxphoneService.class));
		assertEquals(AxphoneService.ServiceState.IDLE, AxphoneService.getState());
	}

	/** The breadcrumbs are kept in a CircularBuffer, which holds one less than its capacity. */
	@Test
	public void theBreadcrumbBufferCountsWhatItHolds() {
		// With capacity 3 the buffer holds two items. Adding a and b fills it; c pushes out a, and
		// d pushes out b. That leaves c and d in order of arrival.
		CircularBuffer<String> buffer = new CircularBuffer<String>(3);
		assertEquals(0, buffer.size());
		for (String breadcrumb : new String[] { "a", "b", "c", "d" }) {
			buffer.add(breadcrumb);
		}
		assertEquals(2, buffer.size());
		assertArrayEquals(new Object[] { "c", "d" }, buffer.toArray());
	}

	@Test
	public void aCrashShutsTheManagerDownThenReachesThePreviousHandler() {
		// Saved so the finally block can restore it, keeping later tests from running with this
		// test's handler.
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		final Throwable[] passedOn = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				// Records the exception only if the far end's core is already gone when this
				// handler runs. This shows the app's handler shut the manager down before passing
				// the exception on.
				passedOn[0] = FarEnd.core() == null ? ex : null;
			}
		});
		try {
			// Running the application's onCreate again lets the app set its handler while the test
			// handler is the current default.
			RuntimeEnvironment.getApplication().onCreate();
			MainActivity main = AppRun.startWithLine(launcher);
			try {
				// The crash item must throw a RuntimeException; fail runs only if the click
				// returns normally.
				menu(main).findMenuItem("Provocar falla").click();
				fail("the crash item must throw");
			} catch (RuntimeException e) {
				// The exception was caught here, so it is handed to the default handler by hand,
				// as an uncaught one would be.
				Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				// The same exception object must have reached the test handler after the core had
				// shut down.
				assertSame(e, passedOn[0]);
			}
			// The process ends here on a device; a new manager lets the launcher stop the service.
			AxphoneManager.initialize(RuntimeEnvironment.getApplication());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}
}
