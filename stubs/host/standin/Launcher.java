/*
 * Stand-in for the device's launcher, activity manager and sync manager under Robolectric, which
 * only records what the app starts: it launches an activity as the launcher does, then follows
 * the activities and services that the app starts, stops and finishes, on the app's main looper,
 * and runs the contacts syncs that the app requests through its sync adapter, as Android does.
 */
package standin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.contacts.ContactsProviderStandIn;

import static org.robolectric.Shadows.shadowOf;

public final class Launcher {

	private final Application mApplication = RuntimeEnvironment.getApplication();
	private final ShadowApplication mShadowApplication = shadowOf(mApplication);
	private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<Class<?>, ServiceController<? extends Service>> mServices = new HashMap<Class<?>, ServiceController<? extends Service>>();
	private int mStartId;
	private final Map<Account, Integer> mSyncRequests = new HashMap<Account, Integer>();

	/** The device, with its contacts provider. */
	public Launcher() {
		ContactsProviderStandIn.register();
	}

	/** Opens the launcher activity of the app, as a tap on its icon does. */
	public Activity launch() {
		Intent intent = mApplication.getPackageManager().getLaunchIntentForPackage(mApplication.getPackageName());
		return launch(intent);
	}

	public Activity launch(Intent intent) {
		startActivity(intent);
		return follow(200);
	}

	/** Follows what the app starts for about the given time, and gives the screen on top. */
	public Activity follow(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			step();
		} while (System.currentTimeMillis() < end);
		step();
		return current();
	}

	/** Follows what the app starts until the screen on top is of the given class. */
	public <T extends Activity> T waitFor(Class<T> activityClass, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			step();
			Activity activity = current();
			if (activityClass.isInstance(activity)) {
				return activityClass.cast(activity);
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Expected " + activityClass.getSimpleName() + " on top, not " + describe(activity));
			}
		}
	}

	public Activity current() {
		return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1).get();
	}

	/** The running service of the given class, or null. */
	public <T extends Service> T service(Class<T> serviceClass) {
		ServiceController<? extends Service> controller = mServices.get(serviceClass);
		return controller == null ? null : serviceClass.cast(controller.get());
	}

	/** Ends what is still running, as the system does when the app's process goes. */
	public void close() {
		for (int i = mActivities.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = mActivities.remove(i);
			if (i == mActivities.size()) {
				controller.pause().stop();
			}
			controller.destroy();
		}
		for (Class<?> serviceClass : new ArrayList<Class<?>>(mServices.keySet())) {
			stopService(serviceClass.getName());
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The app's exception handler goes with its process; what its threads still throw is only
		// printed. The work they still do ends here, not in the next run.
		Thread.setDefaultUncaughtExceptionHandler(null);
		long end = System.currentTimeMillis() + 10000;
		while (appThreadWorking() && System.currentTimeMillis() < end) {
			sleep(20);
		}
	}

	private static boolean appThreadWorking() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			Thread.State state = thread.getKey().getState();
			if (thread.getKey() != Thread.currentThread() && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)) {
				for (StackTraceElement frame : thread.getValue()) {
					if (frame.getClassName().startsWith("mx.com.elrorel.axphone.")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void step() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = mShadowApplication.getNextStartedService()) != null) {
			startService(intent);
		}
		while ((intent = mShadowApplication.getNextStoppedService()) != null) {
			stopService(intent.getComponent().getClassName());
		}
		for (ServiceController<? extends Service> controller : new ArrayList<ServiceController<? extends Service>>(mServices.values())) {
			if (shadowOf(controller.get()).isStoppedBySelf()) {
				stopService(controller.get().getClass().getName());
			}
		}
		for (Account account : AccountManager.get(mApplication).getAccounts()) {
			runRequestedSync(account);
		}
		while ((intent = mShadowApplication.getNextStartedActivity()) != null) {
			startActivity(intent);
		}
		for (int i = mActivities.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = mActivities.get(i);
			if (controller.get().isFinishing()) {
				mActivities.remove(i);
				boolean wasOnTop = i == mActivities.size();
				if (wasOnTop) {
					controller.pause();
				}
				controller.stop().destroy();
				if (wasOnTop && !mActivities.isEmpty()) {
					mActivities.get(mActivities.size() - 1).restart().resume();
				}
			}
		}
		sleep(5);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs a new sync request of the contacts authority as Android's sync manager does: only a
	 * manual one while automatic sync is off, through the sync adapter that the app declares.
	 */
	private void runRequestedSync(Account account) {
		ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY, true);
		Integer handled = mSyncRequests.put(account, status.syncRequests);
		Bundle extras = status.syncExtras;
		if (status.syncRequests == (handled == null ? 0 : handled) || extras == null
				|| !(extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL)
						|| ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY))) {
			return;
		}
		Intent intent = new Intent("android.content.SyncAdapter").setPackage(mApplication.getPackageName());
		ResolveInfo adapter = mApplication.getPackageManager().queryIntentServices(intent, 0).get(0);
		intent.setClassName(mApplication, adapter.serviceInfo.name);
		// The adapter starts a sync only for the system, whose sync manager calls it.
		int callingUid = Binder.getCallingUid();
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		try {
			ISyncAdapter.Stub.asInterface(createdService(intent).get().onBind(intent)).startSync(new ISyncContext.Stub() {
				@Override
				public void sendHeartbeat() {
				}

				@Override
				public void onFinished(SyncResult result) {
				}
			}, ContactsContract.AUTHORITY, account, extras);
		} catch (RemoteException e) {
			throw new IllegalStateException(e);
		} finally {
			ShadowBinder.setCallingUid(callingUid);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> Class<? extends T> componentClass(Intent intent) {
		try {
			return (Class<? extends T>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void startService(Intent intent) {
		createdService(intent).withIntent(intent).startCommand(0, ++mStartId);
	}

	/** The service that the intent names, created first when it is not running. */
	private ServiceController<? extends Service> createdService(Intent intent) {
		Class<? extends Service> serviceClass = componentClass(intent);
		ServiceController<? extends Service> controller = mServices.get(serviceClass);
		if (controller == null) {
			controller = Robolectric.buildService(serviceClass, intent).create();
			mServices.put(serviceClass, controller);
		}
		return controller;
	}

	private void stopService(String className) {
		for (Class<?> serviceClass : new ArrayList<Class<?>>(mServices.keySet())) {
			if (serviceClass.getName().equals(className)) {
				mServices.remove(serviceClass).destroy();
			}
		}
	}

	private void startActivity(Intent intent) {
		Class<? extends Activity> activityClass = componentClass(intent);
		ActivityController<? extends Activity> top = mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1);
		if (top != null && top.get().getClass() == activityClass && !top.get().isFinishing()
				&& (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
			top.newIntent(intent);
			return;
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
			for (ActivityController<? extends Activity> controller : mActivities) {
				if (controller != top && controller.get().getClass() == activityClass && !controller.get().isFinishing()) {
					top.pause();
					mActivities.remove(controller);
					mActivities.add(controller);
					controller.newIntent(intent).restart().resume();
					top.stop();
					return;
				}
			}
		}
		if (top != null && !top.get().isFinishing()) {
			top.pause();
		}
		mActivities.add(Robolectric.buildActivity(activityClass, intent).setup());
		if (top != null && !top.get().isFinishing()) {
			top.stop();
		}
	}

	/** The class and the texts shown by an activity, one line. */
	public static String describe(Activity activity) {
		if (activity == null) {
			return "no screen";
		}
		StringBuilder text = new StringBuilder(activity.getClass().getSimpleName()).append(':');
		collectTexts(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void collectTexts(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// An image button's word is drawn in its image, the same as its content description.
		CharSequence shown = view instanceof TextView ? ((TextView) view).getText()
				: view instanceof ImageButton && view.getWidth() > 0 ? view.getContentDescription() : null;
		if (shown != null && shown.length() > 0) {
			text.append(" [").append(shown).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	/** Draws the activity's window into a PNG file. */
	public static void savePng(Activity activity, File file) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
