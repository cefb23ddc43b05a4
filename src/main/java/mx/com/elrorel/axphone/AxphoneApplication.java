/*
 * Sets up process-wide services when the application starts. It initializes TestManager, turns on
 * verbose Flurry logging for debuggable builds, sets up Crittercism, computes one shared size for
 * the round keypad buttons and installs an uncaught exception handler. That handler shuts down
 * AxphoneManager before handing the exception to whatever default handler existed before.
 */
package mx.com.elrorel.axphone;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;

import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.core.TestManager;
import mx.com.elrorel.axphone.util.CrittercismHelper;
import mx.com.elrorel.axphone.util.ViewHelper;

public class AxphoneApplication extends Application {

	public static final String CRITTERCISM_APP_ID = "YOUR_CRITTERCISM_APP_ID";
	public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
	private Thread.UncaughtExceptionHandler mPreviousUncaughtExceptionHandler;

	@Override
	public void onCreate() {
		super.onCreate();

		// Runs first because initFlurryAgent reads TestManager.isDebuggable().
		TestManager.initialize(this);

		initFlurryAgent();
		initCrittercism();
		initRoundButtonsSize();

		// The existing handler is saved before being replaced, so a crash can still reach it
		// afterwards.
		mPreviousUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(mUncaughtExceptionHandler);
	}

	private void initFlurryAgent() {
		if (TestManager.isDebuggable()) {
			FlurryAgent.setLogEnabled(true);
			FlurryAgent.setLogLevel(Log.VERBOSE);
			FlurryAgent.setLogEvents(true);
		}
	}

	private void initCrittercism() {
		CrittercismHelper.init(this, CRITTERCISM_APP_ID);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void initRoundButtonsSize() {
		Resources res = getResources();
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

		int displayWidth;
		int displayHeight;
		// Display.getSize exists only from API 13; older versions fall back to the width and
		// height getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);

			displayWidth = size.x;
			displayHeight = size.y;
		} else {
			displayWidth = display.getWidth();
			displayHeight = display.getHeight();
		}

		int tabsHostHeight = res.getDimensionPixelSize(R.dimen.tabs_host_height);
		int dialerDisplayHeight = res.getDimensionPixelSize(R.dimen.dialer_display_height);
		int keypadButtonsMargin = res.getDimensionPixelSize(R.dimen.keypad_buttons_margin);
		int keypadHorizontalMargin = res.getDimensionPixelSize(R.dimen.keypad_horizontal_margin);

		final int EMPIRICAL_SYSTEM_BARS_HEIGHT = 35;
		// Scales a fixed allowance for the system bars from 160 dpi units to pixels using the
		// horizontal density. On a 320 xdpi screen this becomes 70 px.
		int empiricalSystemBarsHeight = Math.round(EMPIRICAL_SYSTEM_BARS_HEIGHT * (displayMetrics.xdpi / 160f));

		final int HORIZONTAL_MODULES_COUNT = 3;
		final int VERTICAL_MODULES_COUNT = 5;
		final int HORIZONTAL_BUTTONS_COUNT = 2 * HORIZONTAL_MODULES_COUNT;
		final int VERTICAL_BUTTONS_COUNT = 2 * VERTICAL_MODULES_COUNT;

		// The keypad is 3 modules wide and 5 high. Each module counts a margin on both sides,
		// hence twice the module count in button margins.
		int horizontalUsedSpace = keypadHorizontalMargin * 2 + keypadButtonsMargin * HORIZONTAL_BUTTONS_COUNT;
		int verticalUsedSpace = tabsHostHeight + dialerDisplayHeight + keypadButtonsMargin * VERTICAL_BUTTONS_COUNT + empiricalSystemBarsHeight;

		int horizontalAvailableSpace = displayWidth - horizontalUsedSpace;
		int verticalAvailableSpace = displayHeight - verticalUsedSpace;

		int buttonWidth = horizontalAvailableSpace / HORIZONTAL_MODULES_COUNT;
		int buttonHeight = verticalAvailableSpace / VERTICAL_MODULES_COUNT;

		// The smaller value keeps the buttons square and within both axes. For example, 640 px of
		// horizontal space gives 213 and 880 px of vertical space gives 176, so 176 is used.
		int buttonSize = Math.min(buttonWidth, buttonHeight);

		ViewHelper.roundButtonSize = buttonSize;
	}

	private final Thread.UncaughtExceptionHandler mUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			// Runs before delegating. If no handler was set before, nothing else is done with the
			// exception.
			AxphoneManager.getInstance().destroy();

			if (mPreviousUncaughtExceptionHandler != null) {
				mPreviousUncaughtExceptionHandler.uncaughtException(thread, ex);
			}
		}
	};
}
