/*
 * Base screen for the app's activities. On resume it can send the user to the splash screen when
 * the service is not ready, and it subscribes to registration and call-state events, turning a few
 * known server messages into toasts. It unsubscribes on pause and pairs lifecycle breadcrumbs with
 * an analytics session from start to stop. It also shares one static proximity listener among all
 * activities that asked for it: the first start registers it, the last stop unregisters it, and
 * each reading blanks or restores every such activity's content. Subclasses can block the back
 * button.
 */
package mx.com.elrorel.axphone;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.flurry.android.FlurryAgent;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import mx.com.elrorel.axphone.core.AxphoneCall;
import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.core.AxphoneManagerListener;
import mx.com.elrorel.axphone.core.AxphoneService;
import mx.com.elrorel.axphone.data.types.ElrorelLineData;
import mx.com.elrorel.axphone.util.CrittercismHelper;

public abstract class BaseActivity extends SherlockFragmentActivity {

	public static final String EXTRA_ELROREL_USERNAME = "ElrorelUsername";
	public static final String EXTRA_CONTACT_ID = "ContactId";
	public static final String EXTRA_DESCRIPTION = "Description";
	public static final String EXTRA_EMAIL = "Email";
	public static final String EXTRA_IS_P2P = "IsP2P";
	public static final String EXTRA_LOCAL_PHONE_NUMBER = "LocalPhoneNumber";
	public static final String EXTRA_REMOTE_PHONE_NUMBER = "RemotePhoneNumber";

	/**
	 * Last proximity result, kept so an activity that joins later can be darkened at once; reset
	 * to false when the last activity stops.
	 */
	private static boolean sLastProximitySensorValueNearby;
	/**
	 * Activities that follow proximity readings; the sensor listener stays registered only while
	 * this set is non-empty.
	 */
	private static Set<BaseActivity> sProximityDependentActivities = new HashSet<BaseActivity>();
	private static SensorEventListener sProximitySensorListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			// Readings with a zero timestamp are dropped and leave the last nearby state
			// unchanged.
			if (event.timestamp == 0)
				return;
			sLastProximitySensorValueNearby = isProximitySensorNearby(event);
			proximityNearbyChanged();
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// ignore
		}

	};

	/**
	 * Applies the latest reading to every registered activity in turn.
	 */
	private static void proximityNearbyChanged() {
		boolean nearby = sLastProximitySensorValueNearby;
		for (BaseActivity activity : sProximityDependentActivities)
			simulateProximitySensorNearby(activity, nearby);
	}

	/**
	 * The background must be saved before it is painted black, so "not nearby" can restore it. A
	 * second near reading finds the screen already darkened and keeps the saved background. If
	 * this activity was never darkened, the saved background is null and the background is
	 * cleared.
	 */
	private static void simulateProximitySensorNearby(BaseActivity activity, boolean nearby) {
		final Window window = activity.getWindow();
		final WindowManager.LayoutParams lAttrs = activity.getWindow().getAttributes();
		ViewGroup content = (ViewGroup) window.getDecorView().findViewById(android.R.id.content);
		// The first child of the content frame is the layout passed to setContentView; it is
		// hidden rather than removed so "not nearby" can show it again.
		final View view = content.getChildAt(0);
		if (nearby) {
			if (view.getVisibility() == View.VISIBLE)
				activity.mLastBackground = content.getBackground();
			content.setBackgroundResource(android.R.color.black);
			// Fullscreen hides the status bar while the screen is darkened.
			lAttrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			view.setVisibility(View.INVISIBLE);
		} else {
			lAttrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			content.setBackgroundDrawable(activity.mLastBackground);
			view.setVisibility(View.VISIBLE);
		}
		// Changes to the attributes object take effect only once they are set back on the window.
		window.setAttributes(lAttrs);
	}

	/**
	 * Near means closer than 4.001 cm, or closer than the sensor's maximum when that maximum is
	 * smaller. With a max range of 1, a reading of 0 is near and 1 is far; with a max of 8, 4.0 is
	 * near and 5.0 is far.
	 */
	private static Boolean isProximitySensorNearby(final SensorEvent event) {
		final float threshold = 4.001f; // <= 4 cm is near
		final float distanceInCm = event.values[0];
		final float maxDistance = event.sensor.getMaximumRange();

		if (maxDistance <= threshold) {
			return distanceInCm < maxDistance;
		} else {
			return distanceInCm < threshold;
		}
	}

	/**
	 * Set through the constructor; the no-argument constructor passes true, so only subclasses
	 * that pass false can stay open before the service is ready.
	 */
	private final boolean mCloseIfServiceNotReady;
	private Drawable mLastBackground;

	protected BaseActivity(boolean closeIfServiceNotReady) {
		mCloseIfServiceNotReady = closeIfServiceNotReady;
	}

	public BaseActivity() {
		this(true);
	}


	/**
	 * Each constant is the hash of a lowercase message; incoming messages are lowercased and
	 * hashed, so matching ignores case but needs the exact text. "User is busy." matches, while
	 * "user is busy" without the period does not.
	 */
	private final int ERROR_TOO_MANY_CONTACTS = "too many contacts".hashCode();
	private final int ERROR_SERVER_UNREACHABLE = "sip server unreachable".hashCode();
	private final int ERROR_TIMEOUT = "no response timeout".hashCode();
	private final int ERROR_USER_BUSY = "user is busy.".hashCode();
	private final int ERROR_USER_NOT_FOUND = "user not found.".hashCode();

	/**
	 * Forwards to the private handler; it is added in onResume and removed in onPause, so only the
	 * resumed activity reacts.
	 */
	private final AxphoneManagerListener.OnRegistrationStateChangedListener mRegistrationStateChangedListener = new AxphoneManagerListener.OnRegistrationStateChangedListener() {
		@Override
		public void onRegistrationStateChanged(ElrorelLineData elrorelLine, ElrorelLineData.RegistrationState registrationState, String message) {
			BaseActivity.this.onRegistrationStateChanged(elrorelLine, registrationState, message);
		}
	};

	/**
	 * Forwards the new state and message and drops the old state.
	 */
	private final AxphoneManagerListener.OnCallStateChangedListener mCallStateChanged = new AxphoneManagerListener.OnCallStateChangedListener() {
		@Override
		public void onCallStateChanged(AxphoneCall call, AxphoneCall.AxphoneCallState newState, AxphoneCall.AxphoneCallState oldState, String message) {
			BaseActivity.this.onCallStateChanged(call, newState, message);
		}
	};

	private boolean mIsBackButtonBlocked = false;

	protected boolean isBackButtonBlocked() {
		return mIsBackButtonBlocked;
	}

	protected void setBackButtonBlocked(boolean isBackButtonBlocked) {
		mIsBackButtonBlocked = isBackButtonBlocked;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		CrittercismHelper.leaveBreadcrumb("%s_onResume", getClass().getSimpleName());

		// finish() does not end this method, so the listeners below are still added; onPause
		// removes them again.
		if (mCloseIfServiceNotReady) {
			if (AxphoneService.getState() != AxphoneService.ServiceState.READY) {
				startActivity(new Intent(this, SplashScreenActivity.class));
				finish();
			}
		}

		AxphoneManager.getInstance().addOnRegistrationStateChangedListener(mRegistrationStateChangedListener);
		AxphoneManager.getInstance().addOnCallStateChangedListener(mCallStateChanged);
	}

	@Override
	protected void onPause() {
		super.onPause();

		CrittercismHelper.leaveBreadcrumb("%s_onPause", getClass().getSimpleName());

		AxphoneManager.getInstance().removeOnRegistrationStateChangedListener(mRegistrationStateChangedListener);
		AxphoneManager.getInstance().removeOnCallStateChangedListener(mCallStateChanged);
	}

	@Override
	protected void onStart() {
		super.onStart();

		CrittercismHelper.leaveBreadcrumb("%s_onStart", getClass().getSimpleName());
		
		// Paired with onEndSession in onStop, so a session spans the visible period.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();

		CrittercismHelper.leaveBreadcrumb("%s_onStop", getClass().getSimpleName());

		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onBackPressed() {
		// While blocked, the back press is swallowed entirely.
		if (!isBackButtonBlocked())
			super.onBackPressed();
	}

	/**
	 * Unchecked cast whose type comes from the assignment target; a wrong target type fails with
	 * ClassCastException at the caller.
	 */
	public final <TView extends View> TView findTypedViewById(int id) {
		return (TView)findViewById(id);
	}

	/**
	 * Repeated calls from the same activity do nothing. The first activity registers the listener,
	 * if the device has a proximity sensor. A later one is darkened at once when the last reading
	 * was near, since no new event may arrive. The activity joins the set even when no sensor
	 * exists.
	 */
	public synchronized void startProximitySensor() {
		if (!sProximityDependentActivities.contains(this)) {
			if (sProximityDependentActivities.isEmpty()) {
				SensorManager sm = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
				Sensor s = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
				if (s != null)
					sm.registerListener(sProximitySensorListener, s, SensorManager.SENSOR_DELAY_UI);
			} else {
				if (sLastProximitySensorValueNearby)
					simulateProximitySensorNearby(this, true);
			}
			sProximityDependentActivities.add(this);
		}
	}

	/**
	 * Always restores this activity's view, even if it never joined. When the set empties, the
	 * listener is removed and the state is reset to far, so the next start begins undarkened.
	 */
	public synchronized void stopProximitySensor() {
		sProximityDependentActivities.remove(this);
		simulateProximitySensorNearby(this, false);
		if (sProximityDependentActivities.isEmpty()) {
			SensorManager sm = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
			sm.unregisterListener(sProximitySensorListener);
			sLastProximitySensorValueNearby = false;
		}
	}

	/**
	 * Connected shows the success template filled with the line's number. Other states map known
	 * messages to text, and an unknown message shows nothing.
	 */
	private void onRegistrationStateChanged(ElrorelLineData elrorelLine, ElrorelLineData.RegistrationState registrationState, String message) {
		String userMessage = null;
		if (registrationState == ElrorelLineData.RegistrationState.Connected) {
			String template = getString(R.string.message_connection_successful_template);
			userMessage = String.format(Locale.US, template, elrorelLine.getPhoneNumber());
		} else {
			int code = message.toLowerCase(Locale.ENGLISH).hashCode();
			if (code == ERROR_TOO_MANY_CONTACTS) {
				userMessage = getString(R.string.message_too_many_contacts);
			} else if ((code == ERROR_SERVER_UNREACHABLE) || (code == ERROR_TIMEOUT)){
				userMessage = getString(R.string.message_server_unavailable);
			}
		}
		if (userMessage != null) {
			showToast(userMessage);
		}
	}

	/**
	 * Only the end of a call is examined; busy and not-found messages get a toast.
	 */
	private void onCallStateChanged(AxphoneCall call, AxphoneCall.AxphoneCallState state, String message) {
		if (state == AxphoneCall.AxphoneCallState.CALL_END) {
			int code = message.toLowerCase(Locale.US).hashCode();
			String userMessage = null;
			if (code == ERROR_USER_BUSY) {
				userMessage = getString(R.string.message_user_busy);
			} else if (code == ERROR_USER_NOT_FOUND) {
				userMessage = getString(R.string.message_user_not_found);
			}
			if (userMessage != null) {
				showToast(userMessage);
			}
		}
	}

	/**
	 * Posted with runOnUiThread because manager callbacks may arrive off the UI thread; on the UI
	 * thread it runs at once.
	 */
	public void showToast(String printUserMessage) {
		final String printUserMessageFinal = printUserMessage;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BaseActivity.this, printUserMessageFinal, Toast.LENGTH_LONG).show();
			}
		});
	}
	/**
	 * Android requires window features before content, so this must be called before
	 * setContentView. The bar is requested and then hidden, with title and home icon off.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void initActionBar() {
		setTheme(R.style.AppTheme);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
		}
	}
}
