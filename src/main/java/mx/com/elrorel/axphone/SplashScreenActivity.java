/*
 * Shows the splash layout and decides where the app goes next. If AxphoneService already reports
 * READY, the launching intent is forwarded to the service and the splash closes. Otherwise a
 * background thread waits about a second, reads the stored line count, and then either opens
 * AddLineActivity when there are no lines or starts the service. Resume and pause switch the
 * service's start-activity-on-ready setting on and off.
 */
package mx.com.elrorel.axphone;

import android.content.Intent;
import android.os.Bundle;

import mx.com.elrorel.axphone.core.AxphoneService;
import mx.com.elrorel.axphone.data.ElrorelLinesDBHelper;

public class SplashScreenActivity extends BaseActivity {
	
	public SplashScreenActivity() {
		super(false);
		this.setBackButtonBlocked(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		
		if (AxphoneService.getState() == AxphoneService.ServiceState.READY) {
			// setClass changes the activity's own intent and returns it, so the service receives
			// the same action and extras that launched the splash.
			Intent intent = getIntent().setClass(this, AxphoneService.class);
	    	startService(intent);
	    	
			finish();
		} else {
			Thread t = new Thread() {
				public void run() {
					try {
						// An interrupt only shortens the wait; initialization still runs.
						sleep(1000);
					} catch (InterruptedException e) {
					}
					
					initializeApplication();
				}
			};
        
			t.start();
		}
	}

	@Override
	protected void onPause() {
		AxphoneService.setStartActivityOnServiceReady(false);
		super.onPause();
		
		// Leaving the splash always ends it, so returning to the app does not show it again.
		finish();
	}

	@Override
	protected void onResume() {
		AxphoneService.setStartActivityOnServiceReady(true);
		super.onResume();
	}
	
	private void initializeApplication() {
		ElrorelLinesDBHelper helper = new ElrorelLinesDBHelper(this);
		int elrorelLinesCount = helper.getElrorelLinesCount();
		
		helper.close();
		
		if (elrorelLinesCount == 0) {
			Intent intent = new Intent(this, AddLineActivity.class);
			startActivity(intent);
			
			finish();
		} else {
			Intent intent = getIntent().setClass(this, AxphoneService.class);
	    	startService(intent);
		}
	}
}
