package mx.com.elrorel.axphone;

import static org.junit.Assert.assertEquals;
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
import mx.com.elrorel.axphone.data.types.ElrorelLineData;
import mx.com.elrorel.axphone.data.types.ElrorelLineData.RegistrationState;
import standin.AppTestRunner;
import standin.Launcher;

@RunWith(AppTestRunner.class)
public class RegistrationTest {

	private final Launcher launcher = new Launcher();

	@After
	public void closeApp() {
		launcher.close();
	}

	@Test
	public void theLineRegistersAndFollowsTheNetwork() {
		AppRun.startWithLine(launcher);
		ElrorelLineData line = AxphoneManager.getInstance().getElrorelLines()[0];
		assertEquals(RegistrationState.Connected, line.getRegistrationState());
		for (long end = System.currentTimeMillis() + 5000; ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end;) {
			launcher.follow(100);
		}
		assertEquals("Línea " + AppRun.LINE + " conectada", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_online, statusNotification().icon);

		network(NetworkInfo.State.DISCONNECTED);
		assertEquals(RegistrationState.Disconnected, line.getRegistrationState());
		assertEquals(R.drawable.ic_offline, statusNotification().icon);

		network(NetworkInfo.State.CONNECTED);
		assertEquals(RegistrationState.Connected, line.getRegistrationState());
		assertEquals(R.drawable.ic_online, statusNotification().icon);
	}

	private Notification statusNotification() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(1);
	}

	private void network(NetworkInfo.State state) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
				? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, state);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
		launcher.follow(300);
	}
}
