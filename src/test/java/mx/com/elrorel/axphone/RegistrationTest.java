/*
 * Checks under Robolectric that a saved line registers when the app starts and then follows
 * connectivity broadcasts, and that a line with a refused password ends up connected after the
 * network comes back a few times. Each test drives the app through a Launcher, which runs the main
 * looper and the services and activities the app starts. The network helper sends a
 * CONNECTIVITY_ACTION broadcast carrying a Wi-Fi NetworkInfo, then follows the app for 300 ms so
 * its receivers run before the next assertion. Registration state is read from the first line
 * AxphoneManager holds, and the status icon from the notification with id 1.
 */
package mx.com.elrorel.axphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.core.NetworkManager;
import mx.com.elrorel.axphone.data.ElrorelLinesDBHelper;
import mx.com.elrorel.axphone.data.SipActivationWS;
import mx.com.elrorel.axphone.data.types.ElrorelLineData;
import mx.com.elrorel.axphone.data.types.ElrorelLineData.RegistrationState;
import standin.AppTestRunner;
import standin.Launcher;
import standin.carrier.CarrierServerProcess;

@RunWith(AppTestRunner.class)
public class RegistrationTest {

	/**
	 * JUnit builds a new test instance for each test, so each test starts with an empty activity
	 * and service stack.
	 */
	private final Launcher launcher = new Launcher();
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void closeApp() {
		// Ends the activities and services this test started, so the next test does not inherit
		// them.
		launcher.close();
	}

	@Test
	public void theLineRegistersAndFollowsTheNetwork() {
		AppRun.startWithLine(launcher);
		ElrorelLineData line = AxphoneManager.getInstance().getElrorelLines()[0];
		assertEquals(RegistrationState.Connected, line.getRegistrationState());
		// The connected toast appears only after registration, so this polls for up to 5 seconds,
		// 100 ms at a time, and stops at the first toast.
		for (long end = System.currentTimeMillis() + 5000; ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end;) {
			launcher.follow(100);
		}
		assertEquals("Línea " + AppRun.LINE + " conectada", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_online, statusNotification().icon);

		// network() already follows the app for 300 ms, so the new state and icon can be asserted
		// right away.
		network(NetworkInfo.State.DISCONNECTED);
		assertEquals(RegistrationState.Disconnected, line.getRegistrationState());
		assertEquals(R.drawable.ic_offline, statusNotification().icon);

		network(NetworkInfo.State.CONNECTED);
		assertEquals(RegistrationState.Connected, line.getRegistrationState());
		assertEquals(R.drawable.ic_online, statusNotification().icon);

		// Android changes the active network before it broadcasts the change; a check in between
		// leaves the change to the broadcast.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(info(NetworkInfo.State.DISCONNECTED));
		// The shadow now reports no active network, so reachability is false before any broadcast;
		// the broadcast that follows must still mark the line disconnected.
		assertFalse(NetworkManager.isNetworkReachable(context));
		network(NetworkInfo.State.DISCONNECTED);
		assertEquals(RegistrationState.Disconnected, line.getRegistrationState());
	}

	@Test
	public void aRefusedLineRegistersWithTheCarriersFreshCredentials() throws Exception {
		CarrierServerProcess.start();
		SipActivationWS ws = new SipActivationWS(context);
		// The PIN must be requested first so the carrier has one to check; activation then lets
		// the app fetch fresh credentials later.
		ws.getPinActivation(AppRun.LINE);
		assertTrue(ws.activateSipLine(AppRun.LINE, CarrierServerProcess.pinFor(AppRun.LINE)));
		// A password the registrar refuses: the engine stand-in refuses an empty one.
		ElrorelLinesDBHelper lines = new ElrorelLinesDBHelper(context);
		// Saves the line directly in the database with an empty password, so the app loads it on
		// launch.
		lines.insertSipConfiguration(new ElrorelLineData(AppRun.LINE, "Casa", "u" + AppRun.LINE, "",
				"sip.carrier.example", "", true, true, "", "55"));
		lines.close();
		launcher.launch();
		// Waits up to 10 seconds for the main screen, the sign that the app has loaded the saved
		// line.
		launcher.waitFor(MainActivity.class, 10000);
		ElrorelLineData line = AxphoneManager.getInstance().getElrorelLines()[0];
		// Each return of the network registers again; the third refusal fetches fresh credentials.
		for (int i = 0; i < 5 && line.getRegistrationState() != RegistrationState.Connected; i++) {
			network(NetworkInfo.State.DISCONNECTED);
			network(NetworkInfo.State.CONNECTED);
		}
		assertEquals(RegistrationState.Connected, line.getRegistrationState());
	}

	private Notification statusNotification() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns the notification posted under id 1, or null if none was posted with that id.
		return shadowOf(manager).getNotification(1);
	}

	private static NetworkInfo info(NetworkInfo.State state) {
		// CONNECTED maps to DetailedState.CONNECTED and every other state to DISCONNECTED; the
		// network is always Wi-Fi, subtype 0 and available.
		return ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
				? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, state);
	}

	private void network(NetworkInfo.State state) {
		// The NetworkInfo goes in the broadcast extra, so the receiver sees the new state even
		// when the shadow's active network is unchanged.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info(state)));
		launcher.follow(300);
	}
}
