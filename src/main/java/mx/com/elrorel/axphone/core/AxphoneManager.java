/*
 * Runs the app's SIP phone as a singleton around the Linphone core. It copies config and sound
 * files, creates and tunes the core, and drives it with a 20 ms timer that posts iterate onto the
 * initializing thread's Handler. It gives every stored line that has a domain an auth info and a
 * proxy config. Core callbacks come in through the inner LinphoneCoreCallbacks class; call events
 * go through a state machine that maps Linphone states onto AxphoneCallState, handles ringing,
 * audio mode, camera and Wi-Fi lock, and notifies listeners. Lines without server data and calls
 * without a remote number wait in dispatcher queues that fetch the missing data from web services.
 * initialize must run before other methods touch the core, and destroy tears it down and drops the
 * singleton.
 */
package mx.com.elrorel.axphone.core;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SyncResult;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.SurfaceView;

import com.crittercism.app.Crittercism;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import mx.com.elrorel.axphone.R;
import mx.com.elrorel.axphone.core.AxphoneCall.AxphoneCallState;
import mx.com.elrorel.axphone.core.AxphoneCall.OutgoingCallParameters;
import mx.com.elrorel.axphone.core.AxphoneManagerListener.OnCallDataChangedListener;
import mx.com.elrorel.axphone.core.AxphoneManagerListener.OnCallStateChangedListener;
import mx.com.elrorel.axphone.core.AxphoneManagerListener.OnOutputElrorelLineChangedListener;
import mx.com.elrorel.axphone.core.AxphoneManagerListener.OnRegistrationStateChangedListener;
import mx.com.elrorel.axphone.data.ElrorelContactsSyncHelper;
import mx.com.elrorel.axphone.data.ElrorelContactsWS;
import mx.com.elrorel.axphone.data.ElrorelLinesDBHelper;
import mx.com.elrorel.axphone.data.CallLogDBHelper;
import mx.com.elrorel.axphone.data.DBHelper;
import mx.com.elrorel.axphone.data.SipActivationWS;
import mx.com.elrorel.axphone.data.SmartDialingDBHelper;
import mx.com.elrorel.axphone.data.types.ElrorelLineData;
import mx.com.elrorel.axphone.data.types.ElrorelLineData.RegistrationState;
import mx.com.elrorel.axphone.data.types.ElrorelLineServerData;
import mx.com.elrorel.axphone.data.types.ElrorelTunnelData;
import mx.com.elrorel.axphone.util.AsyncQueueDispatcher;
import mx.com.elrorel.axphone.util.AsyncQueueDispatcher.OnElementDispatchedListener;
import mx.com.elrorel.axphone.util.CrittercismHelper;
import mx.com.elrorel.axphone.util.FileHelper;
import mx.com.elrorel.axphone.util.Log;
import mx.com.elrorel.axphone.util.TunnelHelper;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;
import org.linphone.core.LinphoneCallLog.CallStatus;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCallStats;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneContent;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCore.GlobalState;
import org.linphone.core.LinphoneCore.MediaEncryption;
import org.linphone.core.LinphoneCore.RemoteProvisioningState;
import org.linphone.core.LinphoneCore.Transports;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener.LinphoneListener;
import org.linphone.core.LinphoneEvent;
import org.linphone.core.LinphoneFriend;
import org.linphone.core.LinphoneInfoMessage;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.PayloadType;
import org.linphone.core.PublishState;
import org.linphone.core.SubscriptionState;
import org.linphone.mediastream.Version;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration.AndroidCamera;
import org.linphone.mediastream.video.capture.hwconf.Hacks;

public class AxphoneManager {

	/**
	 * Name of the private app directory whose files initializeApplication deletes on every start,
	 * whatever they are.
	 */
	private static final String LIBS_DIR_NAME = "libs";

	private static final String LOG_TAG = "AxphoneManager";

	/**
	 * Event names passed to FlurryAgent.logEvent by logFlurryEvent; the call's direction picks one
	 * of the two.
	 */
	private static final String FLURRY_CALL_INCOMING = "CALL_INCOMING";
	private static final String FLURRY_CALL_OUTGOING = "CALL_OUTGOING";

	// Wait time in ms for the pending lines queue.
	private static final int PENDING_LINES_WAIT_TIME = 30 * 1000;

	// Wait time in ms for the pending phone numbers queue.
	private static final int PENDING_PHONE_WAIT_TIME = 10 * 1000;

	/**
	 * Whitelist read by getEnableCodec; every video codec the core reports whose mime is not in
	 * this array is disabled, so VP8 is the only video codec left on.
	 */
	private static final String[] SUPPORTED_VIDEO_CODECS = new String[] { "VP8" };

	/**
	 * Lazily created by getInstance and set back to null by destroy.
	 */
	private static AxphoneManager mInstance;
	// Not the class lock, which initialize holds for its whole run.
	private static final Object mInstanceLock = new Object();

	/**
	 * The constructor only builds the timer and wires the queue listeners, so the returned manager
	 * has no Context and no core until initialize has run.
	 */
	public static AxphoneManager getInstance() {
		synchronized (mInstanceLock) {
			if (mInstance == null) {
				mInstance = new AxphoneManager();
			}
			return mInstance;
		}
	}

	/**
	 * Application setup has to come first, because startLibLinphone reads ConfigurationManager and
	 * the line database, which initializeApplication initializes. Calling initialize a second time
	 * runs startLibLinphone again on the same instance and schedules another iterate task on the
	 * timer.
	 */
	public static final synchronized void initialize(Context context) {
		getInstance().initializeApplication(context);
		getInstance().startLibLinphone(context);
	}

	/**
	 * One timer thread for the whole manager; its only task posts mLc.iterate() to mHandler every
	 * 20 ms. Once destroy cancels it, this instance can no longer schedule tasks on it.
	 */
	private final Timer mTimer;
	/**
	 * Listener handed to createLinphoneCore; it forwards call and registration events back into
	 * this manager.
	 */
	private final LinphoneCoreCallbacks mLinphoneCoreCallbacks;

	private Context mContext;
	/**
	 * Created in startLibLinphone on the calling thread, so core iteration runs on that thread's
	 * Looper; the caller of initialize therefore needs a Looper, such as the main thread.
	 */
	private Handler mHandler;
	/**
	 * The SIP core; null before startLibLinphone succeeds and after destroy. Some public methods
	 * check it for null, others use it directly and assume initialization is done.
	 */
	private LinphoneCore mLc;
	private Vibrator mVibrator;
	/**
	 * Non-null only while ringing: startRinging creates it once, and stopRinging releases and
	 * nulls it, so a second startRinging while ringing does not start a second player.
	 */
	private MediaPlayer mRingerPlayer;
	private AudioManager mAudioManager;
	/**
	 * Not reference counted, so one release undoes any number of acquires. Only created on API 12
	 * and up; on older devices it stays null and every use checks for that.
	 */
	private WifiLock mWifiLockHiPerf;
	private WifiLock mWifiLock;
	/**
	 * Camera last chosen by resetCamera or toggleCamera; toggleCamera compares the listed cameras
	 * against it by reference to pick another one.
	 */
	private AndroidCamera mCurrentCamera;
	private String mAppVersionName;
	private String mBasePath;
	/**
	 * Paths under the app's files directory, set by startLibLinphone before copyAssetsFromPackage
	 * writes the raw resources to them.
	 */
	private String mLinphoneConfigFileDefault;
	private String mLinphoneConfigFileFactory;
	private String mLinphoneRootCaFile;
	private String mRingbackSoundFile;
	private String mPauseSoundFile;
	/**
	 * Line whose proxy is the core's default for outgoing calls. setOutputElrorelLine changes it
	 * and notifies listeners; addElrorelLine also assigns it directly, without notification, for a
	 * default line still waiting for server data.
	 */
	private ElrorelLineData mOutputElrorelLine;
	/**
	 * Copy of the parameters given to startCall; createCall reads it when the core's call is
	 * wrapped and then clears it, so only the next created call picks it up.
	 */
	private OutgoingCallParameters mCurrentOutgoingCallParams;

	/**
	 * Each listener list is guarded by synchronizing on the list itself, both when it is changed
	 * and while its listeners are called.
	 */
	private final ArrayList<OnCallStateChangedListener> mOnCallStateChangedListeners = new ArrayList<AxphoneManagerListener.OnCallStateChangedListener>();
	private final ArrayList<OnRegistrationStateChangedListener> mOnRegistrationStateChangedListeners = new ArrayList<AxphoneManagerListener.OnRegistrationStateChangedListener>();
	private final ArrayList<OnCallDataChangedListener> mOnCallDataChangedListeners = new ArrayList<AxphoneManagerListener.OnCallDataChangedListener>();
	/**
	 * Carries registration events as {line, state, message} arrays; onElrorelLineStatusChanged
	 * fills them and the dispatch listener below unpacks them in that same order.
	 */
	private final AsyncQueueDispatcher<Object[]> mRegistrationStateChangedAsyncQueue = new AsyncQueueDispatcher<Object[]>(
			true);
	private final ArrayList<OnOutputElrorelLineChangedListener> mOnOutputElrorelLineChangedListeners = new ArrayList<AxphoneManagerListener.OnOutputElrorelLineChangedListener>();

	/**
	 * Proxy config per line, keyed by SIP username. A line with no entry here has no proxy in the
	 * core, which setOutputElrorelLine covers with a dummy proxy.
	 */
	private final Map<String, LinphoneProxyConfig> mLinphoneProxies = new HashMap<String, LinphoneProxyConfig>();
	/**
	 * Holds only lines that got a proxy; getElrorelLine uses it to resolve core callbacks to lines
	 * by the username in the proxy identity.
	 */
	private final Map<String, ElrorelLineData> mElrorelLinesByUsername = new HashMap<String, ElrorelLineData>();
	/**
	 * Every known line, including those still waiting for server data, keyed by phone number;
	 * getElrorelLines and removeElrorelLine work from this map.
	 */
	private final Map<String, ElrorelLineData> mElrorelLinesByPhoneNumber = new HashMap<String, ElrorelLineData>();
	/**
	 * One AxphoneCall per remote address string, so repeated core callbacks for the same
	 * LinphoneCall map to the same AxphoneCall. createCall adds the entry and the CALL_END
	 * transition removes it.
	 */
	private final Map<String, AxphoneCall> mAxphoneCallsCache = new HashMap<String, AxphoneCall>();
	/**
	 * Authentication failures per proxy address, used to decide when to fetch fresh line
	 * credentials from the server.
	 */
	private final Map<String, Integer> mRegistrationFailures = new HashMap<String, Integer>();
	/**
	 * Lines with no domain, waiting for their SIP data from the activation service.
	 */
	private final AsyncQueueDispatcher<ElrorelLineData> mPendingElrorelLines = new AsyncQueueDispatcher<ElrorelLineData>(
			false, PENDING_LINES_WAIT_TIME);
	/**
	 * Calls whose remote phone number is empty, waiting for a lookup of the remote username.
	 */
	private final AsyncQueueDispatcher<AxphoneCall> mPendingElrorelPhone = new AsyncQueueDispatcher<AxphoneCall>(
			false, PENDING_PHONE_WAIT_TIME);
	/**
	 * Most recently created AxphoneCall; createCall sets it and the CALL_END transition clears it.
	 */
	private AxphoneCall mCurrentCall = null;

	/**
	 * The dispatch listeners are fields so the constructor can attach them; the boolean each
	 * returns tells its dispatcher whether the element was handled.
	 */
	private final OnElementDispatchedListener<ElrorelLineData> mPendingElrorelLineDispatchedListener = new OnElementDispatchedListener<ElrorelLineData>() {
		@Override
		public boolean onElementDispatched(ElrorelLineData element) {
			return onPendingElrorelLineDispatched(element);
		}
	};
	/**
	 * Always reports the event as handled, whether or not any listener is registered.
	 */
	private final OnElementDispatchedListener<Object[]> mRegistrationStateChangedElementDispatchedListener = new OnElementDispatchedListener<Object[]>() {
		@Override
		public boolean onElementDispatched(Object[] element) {
			ElrorelLineData elrorelLine = (ElrorelLineData) element[0];
			RegistrationState state = (RegistrationState) element[1];
			String message = (String) element[2];
			onRegistrationStateDispatched(elrorelLine, state, message);
			return true;
		}
	};
	private final OnElementDispatchedListener<AxphoneCall> mPendingElrorelPhoneDispatchedListener = new OnElementDispatchedListener<AxphoneCall>() {
		@Override
		public boolean onElementDispatched(AxphoneCall element) {
			return onPendingElrorelPhoneDispatched(element);
		}
	};

	/**
	 * Touches neither Android services nor the core; it only creates the timer and callbacks and
	 * attaches each queue's dispatch listener, all before any queue is started.
	 */
	private AxphoneManager() {
		CrittercismHelper.leaveBreadcrumb("CreatingAxphoneManager");

		mTimer = new Timer("Linphone scheduler");
		mLinphoneCoreCallbacks = new LinphoneCoreCallbacks();
		mPendingElrorelLines.setOnDispatchElementListener(mPendingElrorelLineDispatchedListener);
		mRegistrationStateChangedAsyncQueue.setOnDispatchElementListener(mRegistrationStateChangedElementDispatchedListener);
		mPendingElrorelPhone.setOnDispatchElementListener(mPendingElrorelPhoneDispatchedListener);
	}

	/**
	 * Sets up paths, Wi-Fi locks and system services, then builds the core inside one try, so any
	 * failure there is only logged and the steps after it are skipped. The config files must exist
	 * before createLinphoneCore reads them, hence copyAssetsFromPackage first. Errors from
	 * configure are caught on their own, so the core still gets iterated with whatever settings
	 * were applied.
	 */
	private synchronized void startLibLinphone(Context context) {
		CrittercismHelper.leaveBreadcrumb("InitializingLinphoneCore");

		mContext = context;
		mHandler = new Handler();
		mAppVersionName = context.getString(R.string.version_name);
		mBasePath = context.getFilesDir().getAbsolutePath();
		mLinphoneConfigFileDefault = mBasePath + "/linphonercDefault";
		mLinphoneConfigFileFactory = mBasePath + "/linphonercFactory";
		mLinphoneRootCaFile = mBasePath + "/rootca.pem";
		mRingbackSoundFile = mBasePath + "/ringback.wav";
		mPauseSoundFile = mBasePath + "/toy_mono.wav";

		// Create WifiLocks for 2 modes. One for registration only, and other
		// for calls.
		WifiManager wifiManager = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));

		// High performance lock, held only while a call is running.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			CrittercismHelper.leaveBreadcrumb("WifiLockFullHighPerf");
			mWifiLockHiPerf = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, context.getPackageName() + "-wifi-call-lock");
			mWifiLockHiPerf.setReferenceCounted(false);
		}

		// Registration lock, held while the manager is alive.
		mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, context.getPackageName() + "-wifi-register-lock");
		// Not reference counted, so the single release in destroy frees it however often it was
		// acquired.
		mWifiLock.setReferenceCounted(false);
		mWifiLock.acquire();

		mAudioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		try {
			copyAssetsFromPackage(context);

			// Linphone logs are done through Linphone library
			if (TestManager.isDebuggable()) {
				CrittercismHelper.leaveBreadcrumb("SettingLinphoneInDebugMode");
				LinphoneCoreFactory.instance().setDebugMode(true, "Linphone");
			}
			// The core reads the default and factory config files that copyAssetsFromPackage has
			// just written.
			mLc = LinphoneCoreFactory.instance().createLinphoneCore(mLinphoneCoreCallbacks, mLinphoneConfigFileDefault, mLinphoneConfigFileFactory, null, context);
			mLc.setContext(context);
			// Starts unreachable; setNetworkReachable is the entry point that changes this later.
			mLc.setNetworkReachable(false); // Let's assume it's false

			// Gives "<Android release>/<app version>", e.g. release 4.4.2 and version name 2.1
			// give "4.4.2/2.1".
			String linphoneAgentVersion = String.format("%s/%s", Build.VERSION.RELEASE, getAppVersionName());
			mLc.setUserAgent("ElrorelConmigo/Android", linphoneAgentVersion);
			// Clears the core's own call history on every start; the app's history is written by
			// CallLogDBHelper when a call reaches CALL_END.
			mLc.clearCallLogs();
			mLc.enableIpv6(false);
			mLc.setZrtpSecretsCache(mBasePath + "/zrtp_secrets");
			mLc.setRootCA(mLinphoneRootCaFile);
			// No core ring file is set; startRinging plays the system default ringtone through
			// MediaPlayer instead.
			mLc.setRing(null);
			mLc.setPlayFile(mPauseSoundFile);

			// Both automatic video start and automatic camera acceptance follow whether the device
			// can do video.
			boolean autoInitiateVideo = isVideoCapable();
			boolean autoAcceptCamera = autoInitiateVideo;
			mLc.setVideoPolicy(autoInitiateVideo, autoAcceptCamera);

			int nbCores = Runtime.getRuntime().availableProcessors();
			Log.i(LOG_TAG, "startLibLinphone", "Cores detected and configured: [%d]", nbCores);
			mLc.setCpuCount(nbCores);

			try {
				configure();
			} catch (Exception e) {
				Log.e(LOG_TAG, "startLibLinphone", "An error occurred while configuring LinphoneCore.", e);
			}

			int res = mLc.migrateToMultiTransport();
			Log.d(LOG_TAG, "startLibLinphone", "Migration to multi transport result = %d", res);

			// The timer thread does not call iterate itself; it posts to mHandler so every
			// iterate, and the core callbacks fired from it, run on the Handler's thread. The null
			// check keeps runnables already posted from touching the core after destroy.
			TimerTask lTask = new TimerTask() {
				@Override
				public void run() {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mLc != null) {
								mLc.iterate();
							}
						}
					});
				}
			};
			// First run right away, then every 20 ms.
			mTimer.schedule(lTask, 0, 20);

			mLc.enableKeepAlive(true);
			// The pending queues start only after lines are configured, since their handlers call
			// addElrorelLine and the call data listeners.
			mPendingElrorelLines.start();
			mPendingElrorelPhone.start();
			CrittercismHelper.leaveBreadcrumb("LinphoneCoreInitialized");
			Log.i(LOG_TAG, "startLibLinphone", "AxphoneManager initialized and running");
		} catch (Exception e) {
			Log.e(LOG_TAG, "startLibLinphone", "Cannot start linphone", e);
		}
	}

	/**
	 * Initializes configuration and the database, tags crash reports with device and account
	 * details, resolves call log usernames until that succeeds once, and empties the libs
	 * directory. It needs no core and runs before it exists.
	 */
	private void initializeApplication(Context context) {
		CrittercismHelper.leaveBreadcrumb("InitializingApplication");
		long startTime = System.currentTimeMillis();
		ConfigurationManager.initialize(context);
		DBHelper.initialize(context);

		// Needed here because it uses ConfigurationManager
		String userEmail = ConfigurationManager.getContactEmail();

		// Initialization of the default User Name for crittercism
		ElrorelLinesDBHelper sipDB = new ElrorelLinesDBHelper(context);
		ElrorelLineData defaultElrorelLine = sipDB.getDefaultSipConfiguration();
		sipDB.close();
		String elrorelPhoneNumber = "";
		if (defaultElrorelLine != null) {
			elrorelPhoneNumber = defaultElrorelLine.getPhoneNumber();
		}
		String phone = String.format("%s/%s", Build.MANUFACTURER, Build.MODEL);
		String device = String.format("%s/%s", Build.VERSION.RELEASE, Build.VERSION.INCREMENTAL);
		String credentials = String.format("%s/%s", userEmail, elrorelPhoneNumber);
		// Gives "[maker/model]:[release/incremental]:[email/line number]"; with no default line
		// the number is empty, so the last part ends in "/". Debuggable builds append " [DEV]".
		String crittercismUsername = String.format("[%s]:[%s]:[%s]", phone, device, credentials);

		if (TestManager.isDebuggable()) {
			crittercismUsername += " [DEV]";
		}

		Crittercism.setUsername(crittercismUsername);
		CrittercismHelper.leaveBreadcrumb("ChangedCrittercismUsername");
		long endTime = System.currentTimeMillis();
		Log.v("Initialization", "DataBase", "Elapsed time: [%d]ms - Updated Database scheme", (endTime - startTime));
		startTime = endTime;
		// The flag is set only when resolveElrorelUsernames returns true, so a failed pass is
		// retried on the next start.
		if (!ConfigurationManager.isCallLogUpdated()) {
			CrittercismHelper.leaveBreadcrumb("UpdatingCallLog");
			CallLogDBHelper callLogDbHelper = new CallLogDBHelper(context);
			if (callLogDbHelper.resolveElrorelUsernames()) {
				ConfigurationManager.setCallLogUpdated();
			}
			callLogDbHelper.close();
			CrittercismHelper.leaveBreadcrumb("CallLogUpdated");
			endTime = System.currentTimeMillis();
			Log.v("Initialization", "DataBase", "Elapsed time: [%d]ms - Updated CallLog data", (endTime - startTime));
		}

		// Removing older libraries from the folder
		File libsFilePath = context.getDir(LIBS_DIR_NAME, Context.MODE_PRIVATE);
		String[] oldCopiedLibs = libsFilePath.list();
		File oldLibrary;
		// list() returns null when the directory cannot be read; that case is handled the same as
		// an empty directory.
		if (oldCopiedLibs == null || oldCopiedLibs.length == 0) {
			Log.v("UpdateManager", "Libraries", "No old libraries found.");
		} else {
			// Every entry is deleted, whatever its name; a failed delete is logged and the loop
			// goes on with the next file.
			for (int i = 0; i < oldCopiedLibs.length; i++) {
				String libFileName = oldCopiedLibs[i];
				oldLibrary = new File(libsFilePath, libFileName);
				if (oldLibrary.delete()) {
					Log.v("UpdateManager", "Libraries", "Deleted old library [%s]", oldLibrary.toString());
				} else {
					Log.w("UpdateManager", "Libraries", "Failed to delete old library [%s]", oldLibrary.toString());
				}
			}
		}
	}

	public String getAppVersionName() {
		return mAppVersionName;
	}

	/**
	 * Runs audio, video, network and then line setup; an exception stops the remaining steps and
	 * is caught and logged by startLibLinphone.
	 */
	private void configure() throws LinphoneCoreException {
		configureAudio();
		configureVideo();
		configureNetwork();
		configureElrorelLines();
	}

	/**
	 * Turns off media encryption and TLS and chooses a single SIP transport on port 5060.
	 */
	private void configureNetwork() {
		mLc.setMediaEncryption(MediaEncryption.None);

		// Disable tls, and use either udp or tcp on port 5060.
		Transports currentPorts = mLc.getSignalingTransportPorts();
		Transports defaultPorts = new Transports(currentPorts);
		// With useTcp false the branch below sets UDP to 5060 and TCP to 0; setting it to true
		// swaps them.
		boolean useTcp = false;
		defaultPorts.tls = 0;

		if (useTcp) {
			defaultPorts.udp = 0;
			defaultPorts.tcp = 5060;
		} else {
			defaultPorts.udp = 5060;
			defaultPorts.tcp = 0;
		}
		mLc.setSignalingTransportPorts(defaultPorts);

		// Load tunnel configuration.
		setTunnelEnabled(ConfigurationManager.isTunnelEnabled());
	}

	/**
	 * Rebuilds the core's lines from the database: clears every auth info and proxy, adds each
	 * stored line, then makes the first stored line the output if none of them set one.
	 */
	private void configureElrorelLines() throws LinphoneCoreException {
		ElrorelLinesDBHelper sipDB = new ElrorelLinesDBHelper(getContext());
		ElrorelLineData[] elrorelLines = sipDB.getElrorelLines();
		sipDB.close();
		mLc.clearAuthInfos();
		mLc.clearProxyConfigs();

		for (ElrorelLineData elrorelLine : elrorelLines) {
			addElrorelLine(elrorelLine);
		}

		if (getOutputElrorelLine() == null && elrorelLines.length != 0) {
			setOutputElrorelLine(elrorelLines[0]);
		}
	}

	/**
	 * Lines whose domain is null or empty after test-server resolution are queued for server data
	 * and indexed by phone number only. Other lines get an auth info and a proxy config in the
	 * core and are indexed by username and phone number. Returns false only when the core rejects
	 * the proxy config. A line sharing a username or number with an existing one replaces that map
	 * entry.
	 */
	public boolean addElrorelLine(ElrorelLineData elrorelLine) {
		String domain = TestManager.tryResolveTestServer(elrorelLine.getDomain());

		// Add elrorel line data to linphone core.
		if (domain == null || domain.isEmpty()) {
			Log.d(LOG_TAG, "ElrorelLines", "Added elrorel line [%s] without data, waiting to get it from the server.", elrorelLine.getPhoneNumber());
			mPendingElrorelLines.add(elrorelLine);
			mElrorelLinesByPhoneNumber.put(elrorelLine.getPhoneNumber(), elrorelLine);
			if (elrorelLine.isDefault()) {
				mOutputElrorelLine = elrorelLine;
			}
		} else {
			Log.d(LOG_TAG, "ElrorelLines", "Adding elrorel line [%s]", elrorelLine.getPhoneNumber());

			LinphoneCoreFactory lcFactory = LinphoneCoreFactory.instance();
			String userName = elrorelLine.getUsername();
			String password = elrorelLine.getPassword();

			// Proxy configuration
			String proxy = String.format("sip:%s", domain);
			String identity = String.format("sip:%s@%s", userName, domain);
			String route = null;

			// Create AuthInfo and add it to the core.
			LinphoneAuthInfo authInfo = lcFactory.createAuthInfo(userName, password, null, domain);
			mLc.addAuthInfo(authInfo);

			// More proxy configuration.
			LinphoneProxyConfig prxCfg;
			try {
				// The last argument is the library's register flag, taken from isIncomingCall, so
				// outgoing-only lines get a proxy that does not register.
				prxCfg = mLc.createProxyConfig(identity, proxy, route, elrorelLine.isIncomingCall());
				mLc.addProxyConfig(prxCfg);
			} catch (LinphoneCoreException e) {
				Log.e(LOG_TAG, "ElrorelLines", e, "An error occurred while trying to add proxy [%s] to LinphoneCore", identity);
				return false;
			}

			// Save values for later use.
			mElrorelLinesByUsername.put(userName, elrorelLine);
			mElrorelLinesByPhoneNumber.put(elrorelLine.getPhoneNumber(), elrorelLine);
			mLinphoneProxies.put(userName, prxCfg);
			// Here a default line becomes output through setOutputElrorelLine, so listeners are
			// told and the core default proxy changes, unlike the pending branch above.
			if (elrorelLine.isDefault()) {
				setOutputElrorelLine(elrorelLine);
			}
			Log.d(LOG_TAG, "ElrorelLines", "Elrorel line [%s] added and configured", elrorelLine.getPhoneNumber());
		}

		return true;
	}

	/**
	 * Unregisters the line first, then hands the output role to some other known line (HashMap
	 * order, so which one is unspecified) before dropping the line from all three maps. When no
	 * lines remain, every auth info and proxy in the core is cleared; otherwise the removed line's
	 * proxy config stays in the core with registration off.
	 */
	public void removeElrorelLine(ElrorelLineData elrorelLine) {
		disconnectElrorelLine(elrorelLine);
		if (elrorelLine == getOutputElrorelLine()) {
			ElrorelLineData newOutput = null;
			for (ElrorelLineData tmpData : mElrorelLinesByPhoneNumber.values()) {
				if (tmpData != elrorelLine) {
					newOutput = tmpData;
					break;
				}
			}
			if (newOutput != null) {
				setOutputElrorelLine(newOutput);
			}
		}
		mElrorelLinesByPhoneNumber.remove(elrorelLine.getPhoneNumber());
		mElrorelLinesByUsername.remove(elrorelLine.getUsername());
		mLinphoneProxies.remove(elrorelLine.getUsername());
		if (mElrorelLinesByPhoneNumber.size() == 0) {
			if (mLc != null) {
				mLc.clearAuthInfos();
				mLc.clearProxyConfigs();
			}
		}
	}

	/**
	 * Asks the activation service for SIP data only when the number is activated. On data, it
	 * updates the line, saves it to the database and runs addElrorelLine again, which now finds a
	 * domain and creates the proxy. Returns false when no data came back, leaving the line
	 * unconfigured.
	 */
	private boolean onPendingElrorelLineDispatched(ElrorelLineData element) {
		boolean handleAsSuccess = false;
		SipActivationWS ws = new SipActivationWS(getContext());
		ElrorelLineServerData remoteData = null;
		if (ws.isOssActivated(element.getPhoneNumber())) {
			remoteData = ws.getLineSipData(element.getPhoneNumber());
		}
		if (remoteData == null) {
			Log.d(LOG_TAG, "ElrorelLines", "No data received for elrorel line [%s].", element.getPhoneNumber());
		} else {
			element.updateData(remoteData);
			ElrorelLinesDBHelper dbh = new ElrorelLinesDBHelper(getContext());
			dbh.updateSipConfiguration(element);
			dbh.close();
			Log.i(LOG_TAG, "ElrorelLines", "Got data for elrorel line [%s].", element.getPhoneNumber());
			addElrorelLine(element);
			handleAsSuccess = true;
		}
		return handleAsSuccess;
	}

	/**
	 * Looks up the remote username on the contacts service. If the result maps it, that number
	 * becomes the call's remote phone; otherwise the username itself is used, so the call no
	 * longer has an empty number. A null response returns false and leaves the call unchanged.
	 */
	private boolean onPendingElrorelPhoneDispatched(AxphoneCall element) {
		boolean handleAsSuccess = false;
		ElrorelContactsWS ws = new ElrorelContactsWS(getContext());
		Map<String, String> result = ws.getElrorelPhonesByUserId(element.getRemoteElrorelUsername());
		if (result == null) {
			String msg = "Bad response from server obtaining phone number for username [%s]";
			Log.w(LOG_TAG, "CallManaging", msg, element.getRemoteElrorelUsername());
		} else {
			String username = element.getRemoteElrorelUsername();
			if (result.containsKey(username)) {
				String remotePhoneNum = result.get(username);
				element.setRemotePhoneNumber(remotePhoneNum);
			} else {
				element.setRemotePhoneNumber(username);
			}
			onCallDataChanged(element);
			handleAsSuccess = true;
		}
		return handleAsSuccess;
	}

	/**
	 * Runs for each queued registration event; listeners are called in the order they were added.
	 */
	private void onRegistrationStateDispatched(ElrorelLineData elrorelLine, RegistrationState state, String message) {
		synchronized (mOnRegistrationStateChangedListeners) {
			for (OnRegistrationStateChangedListener listener : mOnRegistrationStateChangedListeners) {
				listener.onRegistrationStateChanged(elrorelLine, state, message);
			}
		}
	}

	/**
	 * Sends DTMF as RFC 2833 events and not as SIP INFO, and enables a fixed codec set. On ARMv7
	 * CPUs Opus 48 kHz, Speex 32/16/8 kHz, iLBC and GSM are on; on other CPUs only Speex 8 kHz and
	 * GSM stay on. Every other codec listed below is disabled on all devices.
	 */
	private void configureAudio() {
		mLc.setUseRfc2833ForDtmfs(true);
		mLc.setUseSipInfoForDtmfs(false);

		/* Enable all needed audio codecs. */
		for (PayloadType pt : mLc.getAudioCodecs()) {
			Log.d(LOG_TAG, "AudioCodecs", "[%s %dHz] Available", pt.getMime(), pt.getRate());
		}
		boolean isArmVersion7 = Version.isArmv7();
		// Disable HD codecs on CPUs older than ARMv7
		boolean opus48 = isArmVersion7;
		boolean speex32 = isArmVersion7;
		boolean speex16 = isArmVersion7;
		boolean speex8 = true;
		boolean ilbc = isArmVersion7;
		boolean gsm = true;

		boolean amr = false;
		boolean amrwb = false;
		boolean g722 = false;
		boolean g729 = false;
		boolean pcmu = false;
		boolean pcma = false;
		boolean silk24 = false;
		boolean silk16 = false;
		boolean silk12 = false;
		boolean silk8 = false;

		setAudioCodecEnabled("opus", 48000, opus48);
		setAudioCodecEnabled("speex", 32000, speex32);
		setAudioCodecEnabled("speex", 16000, speex16);
		setAudioCodecEnabled("speex", 8000, speex8);
		setAudioCodecEnabled("AMR", 8000, amr);
		setAudioCodecEnabled("AMR-WB", 16000, amrwb);
		setAudioCodecEnabled("iLBC", 8000, ilbc);
		setAudioCodecEnabled("GSM", 8000, gsm);

		setAudioCodecEnabled("G722", 8000, g722);
		setAudioCodecEnabled("G729", 8000, g729);
		setAudioCodecEnabled("PCMU", 8000, pcmu);
		setAudioCodecEnabled("PCMA", 8000, pcma);
		setAudioCodecEnabled("SILK", 24000, silk24);
		setAudioCodecEnabled("SILK", 16000, silk16);
		setAudioCodecEnabled("SILK", 12000, silk12);
		setAudioCodecEnabled("SILK", 8000, silk8);

		// These are the core-wide echo settings that routeAudioToReceiver copies back onto a call.
		boolean useEC = true;
		boolean useEL = true;
		mLc.enableEchoCancellation(useEC);
		mLc.enableEchoLimiter(useEL);
	}

	/**
	 * A codec the core does not offer at that rate is skipped with a warning; a failure to enable
	 * or disable it is logged and not rethrown.
	 */
	private void setAudioCodecEnabled(String codec, int rate, boolean isEnabled) {
		String logEnabling = isEnabled ? "enabling" : "disabling";
		String logEnabled = isEnabled ? "enabled" : "disabled";
		Log.d(LOG_TAG, "AudioConfiguration", "[%s %d] %s.", codec, rate, logEnabling);
		PayloadType pt = mLc.findPayloadType(codec, rate);
		if (pt != null) {
			try {
				mLc.enablePayloadType(pt, isEnabled);
				Log.i(LOG_TAG, "AudioConfiguration", "[%s %d] %s.", codec, rate, logEnabled);
			} catch (LinphoneCoreException e) {
				Log.e(LOG_TAG, "AudioConfiguration", "[%s %d] failed.", codec, rate);
			}
		} else {
			Log.w(LOG_TAG, "AudioConfiguration", "[%s %d] not found.", codec, rate);
		}
	}

	/**
	 * Enables only whitelisted video codecs, then video capture and display according to device
	 * capability, and picks a camera. A failure while toggling codecs stops the codec loop but not
	 * the steps after it.
	 */
	private void configureVideo() {
		try {
			for (final PayloadType videoCodec : mLc.getVideoCodecs()) {
				enableDisableVideoCodecs(videoCodec);
			}
		} catch (LinphoneCoreException e) {
			Log.e(LOG_TAG, "VideoConfiguration", "An error occurred while initializing video codecs", e);
		}

		boolean isVideoEnabled = isVideoCapable();
		mLc.enableVideo(isVideoEnabled, isVideoEnabled);
		resetCamera();
	}

	/**
	 * Exact, case-sensitive match against SUPPORTED_VIDEO_CODECS: "VP8" gives true, "vp8" or
	 * "H264" give false.
	 */
	public boolean getEnableCodec(String mime) {
		boolean enableCodec = false;
		for (int i = 0; i < SUPPORTED_VIDEO_CODECS.length; i++) {
			if (mime.equals(SUPPORTED_VIDEO_CODECS[i])) {
				enableCodec = true;
				break;
			}
		}

		return enableCodec;
	}

	private void enableDisableVideoCodecs(final PayloadType videoCodec) throws LinphoneCoreException {
		final String mime = videoCodec.getMime();
		boolean enable = getEnableCodec(mime);
		mLc.enablePayloadType(videoCodec, enable);
		Log.d(LOG_TAG, "VideoConfiguration", "%s codec [%s]", enable ? "Enabling" : "Disabling", mime);
	}

	/**
	 * The two sound files go through copyIfNotExist, the two config files and the CA file through
	 * copyFromPackage. An IOException stops startLibLinphone before the core is created.
	 */
	private void copyAssetsFromPackage(Context context) throws IOException {
		FileHelper.copyIfNotExist(context, R.raw.ringback, mRingbackSoundFile);
		FileHelper.copyIfNotExist(context, R.raw.toy_mono, mPauseSoundFile);
		FileHelper.copyFromPackage(context, R.raw.linphonerc_default, mLinphoneConfigFileDefault);
		FileHelper.copyFromPackage(context, R.raw.linphonerc_factory, mLinphoneConfigFileFactory);
		FileHelper.copyFromPackage(context, R.raw.rootca, mLinphoneRootCaFile);
	}

	/**
	 * Null listeners are ignored; the same listener added twice is kept twice and called twice.
	 */
	public void addOnCallStateChangedListener(OnCallStateChangedListener listener) {
		synchronized (mOnCallStateChangedListeners) {
			if (listener != null) {
				mOnCallStateChangedListeners.add(listener);
			}
		}
	}

	/**
	 * Removes one occurrence; an unknown or null listener leaves the list unchanged.
	 */
	public void removeOnCallStateChangedListener(OnCallStateChangedListener listener) {
		synchronized (mOnCallStateChangedListeners) {
			mOnCallStateChangedListeners.remove(listener);
		}
	}

	/**
	 * On CALL_END the call is written to the call log database and reported to analytics before
	 * listeners run, so a listener reading the log finds this call. A failed insert is logged and
	 * the helper is still closed.
	 */
	private void onCallStateChanged(AxphoneCall call, AxphoneCallState state, AxphoneCallState oldState, String message) {
		if (state == AxphoneCallState.CALL_END) {
			CallLogDBHelper logDB = new CallLogDBHelper(getContext());
			try {
				logDB.insert(call);
			} catch (Exception e) {
				Log.e(LOG_TAG, "SaveCallLog", e, "An error occurred, couldn't save log for remote phone %s", call.getRemotePhone());
			}
			logDB.close();
			logFlurryEvent(call);
		}
		synchronized (mOnCallStateChangedListeners) {
			for (OnCallStateChangedListener listener : mOnCallStateChangedListeners) {
				listener.onCallStateChanged(call, state, oldState, message);
			}
		}
	}

	/**
	 * Builds one analytics event per finished call. From and to follow the call's direction,
	 * status comes from the core's call log, quality is the average rounded to half points, and
	 * callType is "Video" for P2P calls where wasVideoEnabled is true, "P2P" for other P2P calls
	 * and "PSTN" otherwise.
	 */
	private void logFlurryEvent(AxphoneCall call) {
		LinphoneCall linphoneCall = call.getLinphoneCall();
		String flurryEvent;
		String flurryStatus;
		Map<String, String> flurryParams = new HashMap<String, String>();
		if (call.getDirection() == AxphoneCall.Direction.INCOMING) {
			flurryEvent = FLURRY_CALL_INCOMING;
			flurryParams.put("from", call.getRemotePhone());
			flurryParams.put("to", call.getLocalPhone());
		} else {
			flurryEvent = FLURRY_CALL_OUTGOING;
			flurryParams.put("from", call.getLocalPhone());
			flurryParams.put("to", call.getRemotePhone());
		}
		// Success, Missed and Declined each get their own label; any other status gets the last
		// label.
		CallStatus callStatus = linphoneCall.getCallLog().getStatus();
		if (callStatus == CallStatus.Success) {
			flurryStatus = "Exitosa";
		} else if (callStatus == CallStatus.Missed) {
			flurryStatus = "Perdida";
		} else if (callStatus == CallStatus.Declined) {
			flurryStatus = "Declinada";
		} else {
			flurryStatus = "Abortada";
		}

		// Round the average call quality to the nearest half point.
		float mos = call.getAverageCallQuality();
		float wholeMos = (float) Math.floor(mos);
		float tmpMos = mos - wholeMos;
		// Examples: 3.2 has fraction 0.2 and stays 3.0; 3.5 becomes 3.5; 3.8 rounds up to 4.0.
		// Locale.US keeps a dot as the decimal mark, giving "4.0" on any device.
		if (tmpMos < 0.3333) {
			tmpMos = 0;
		} else if (tmpMos < 0.6667) {
			tmpMos = 0.5f;
		} else {
			tmpMos = 0;
			wholeMos += 1;
		}
		mos = wholeMos + tmpMos;
		String mosText = String.format(Locale.US,"%.1f", mos);
		flurryParams.put("quality", mosText);
		flurryParams.put("duration", String.valueOf(call.getDuration()));
		flurryParams.put("status", flurryStatus);

		String callType = "PSTN";
		if (call.isP2P()) {
			if (call.wasVideoEnabled()) {
				callType = "Video";
			} else {
				callType = "P2P";
			}
		}
		flurryParams.put("callType", callType);
		FlurryAgent.logEvent(flurryEvent, flurryParams);
	}

	/**
	 * Null listeners are ignored; duplicates are kept and called twice.
	 */
	public void addOnRegistrationStateChangedListener(OnRegistrationStateChangedListener listener) {
		if (listener != null) {
			synchronized (mOnRegistrationStateChangedListeners) {
				mOnRegistrationStateChangedListeners.add(listener);
			}
		}
	}

	public void removeOnRegistrationStateChangedListener(OnRegistrationStateChangedListener listener) {
		synchronized (mOnRegistrationStateChangedListeners) {
			mOnRegistrationStateChangedListeners.remove(listener);
		}
	}

	/**
	 * Stores the new state on the line right away, then queues the event, so registration
	 * listeners hear about it from the dispatcher rather than inside this call.
	 */
	private void onElrorelLineStatusChanged(ElrorelLineData elrorelLine, RegistrationState registrationState, String message) {
		CrittercismHelper.leaveBreadcrumb("RegistrationStateChanged_%s", registrationState);
		Log.d(LOG_TAG, "ElrorelLineStatusChanged", "[%s] - New status: [%s]", elrorelLine.getPhoneNumber(), registrationState);
		elrorelLine.setRegistrationState(registrationState);
		Object eventData[] = new Object[] { elrorelLine, registrationState, message };
		mRegistrationStateChangedAsyncQueue.add(eventData);
	}

	/**
	 * Null listeners are ignored; duplicates are kept and called twice.
	 */
	public void addOnOutputElrorelLineChangedListener(OnOutputElrorelLineChangedListener listener) {
		if (listener != null) {
			synchronized (mOnOutputElrorelLineChangedListeners) {
				mOnOutputElrorelLineChangedListeners.add(listener);
			}
		}
	}

	public void removeOnOutputElrorelLineChangedListener(OnOutputElrorelLineChangedListener listener) {
		synchronized (mOnOutputElrorelLineChangedListeners) {
			mOnOutputElrorelLineChangedListeners.remove(listener);
		}
	}

	/**
	 * Listeners get both the previous output line, which may be null, and the new one.
	 */
	private void onOutputElrorelLineChanged(ElrorelLineData oldLine, ElrorelLineData newLine) {
		synchronized (mOnOutputElrorelLineChangedListeners) {
			for (OnOutputElrorelLineChangedListener listener : mOnOutputElrorelLineChangedListeners) {
				listener.onOutputElrorelLineChanged(oldLine, newLine);
			}
		}
	}

	/**
	 * Null listeners are ignored; duplicates are kept and called twice.
	 */
	public void addOnCallDataChangedListener(OnCallDataChangedListener listener) {
		if (listener != null) {
			synchronized (mOnCallDataChangedListeners) {
				mOnCallDataChangedListeners.add(listener);
			}
		}
	}

	public void removeOnCallDataChangedListener(OnCallDataChangedListener listener) {
		synchronized (mOnCallDataChangedListeners) {
			mOnCallDataChangedListeners.remove(listener);
		}
	}

	/**
	 * Called when a pending phone lookup fills in a call's remote number.
	 */
	private void onCallDataChanged(AxphoneCall call) {
		synchronized (mOnCallDataChangedListeners) {
			for (OnCallDataChangedListener listener : mOnCallDataChangedListeners) {
				listener.onCallDataChanged(call);
			}
		}
	}

	// ////////////////////////////////////////////////////////
	// //////////////// Axphone incoming call /////////////////
	// //////////////////////////////////////////////////////

	public void dismissIncomingCall() {
		CrittercismHelper.leaveBreadcrumb("DismissingIncomingCall");
		Log.d(LOG_TAG, "AxphoneCall", "Dismissing incoming call");
		if (mLc == null) {
			CrittercismHelper.leaveBreadcrumb("DismissingIncomingCallAborted_CoreIsNull");
		} else {
			if (mLc.isInComingInvitePending()) {
				mLc.terminateCall(mLc.getCurrentCall());
				Log.i(LOG_TAG, "AxphoneCall", "Incoming call dismissed");
				CrittercismHelper.leaveBreadcrumb("IncomingCallDismissed");
			} else {
				Log.w(LOG_TAG, "AxphoneCall", "There was no incoming call to dismiss");
				CrittercismHelper.leaveBreadcrumb("DismissingIncomingCallAborted_NoIncomingCall");
			}
		}

	}

	// ////////////////////////////////////////////////////////
	// /////////// Android telephony managment ///////////////
	// //////////////////////////////////////////////////////

	public void setGsmIdle(boolean gsmIdle) {
		// With 10 the core takes calls again; with 0 it allows none while the phone line is busy.
		if (gsmIdle) {
			mLc.setMaxCalls(10);
		} else {
			mLc.setMaxCalls(0);
		}
	}

	// ////////////////////////////////////////////////////////
	// ///////////// Methods about call managment ///////////
	// //////////////////////////////////////////////////////

	public void setSpeakerEnabled(boolean enable) {
		if (enable) {
			routeAudioToSpeaker();
		} else {
			routeAudioToReceiver();
		}
	}

	/**
	 * On devices without a built-in echo canceller, speakerphone turns software echo cancellation
	 * off and the echo limiter on, for the current call only.
	 */
	private void routeAudioToSpeaker() {
		mLc.enableSpeaker(true);
		LinphoneCall call = mLc.getCurrentCall();
		if (call != null && !Hacks.hasBuiltInEchoCanceller()) {
			call.enableEchoCancellation(false);
			call.enableEchoLimiter(true);
		}
	}

	private void routeAudioToReceiver() {
		mLc.enableSpeaker(false);
		LinphoneCall call = mLc.getCurrentCall();
		// Touches only the current call; the values restored are the core-wide ones set in
		// configureAudio or by the setters below.
		if (call != null && !Hacks.hasBuiltInEchoCanceller()) {
			// Restore default settings when speaker was toggled
			call.enableEchoCancellation(mLc.isEchoCancellationEnabled());
			call.enableEchoLimiter(mLc.isEchoLimiterEnabled());
		}
	}

	/**
	 * False when there is no core.
	 */
	public boolean isSpeakerEnabled() {
		return mLc != null && mLc.isSpeakerEnabled();
	}

	public boolean isMicMuted() {
		return mLc != null && mLc.isMicMuted();
	}

	/**
	 * Needs an initialized core.
	 */
	public void setMicMuted(boolean mute) {
		mLc.muteMic(mute);
	}

	public void sendDTMF(char number) {
		if (mLc != null) {
			Log.i(LOG_TAG, "CallState", "Sending DTMF code %s", number);
			mLc.sendDtmf(number);
		}
	}

	/**
	 * Plays the tone locally only, and only when the sounds preference is on; stopDTMF ends it.
	 */
	public void playDTMF(char number) {
		if (mLc != null && ConfigurationManager.isSoundsPreferenceEnabled()) {
			mLc.playDtmf(number, -1);
		}
	}

	public void stopDTMF() {
		if (mLc != null) {
			mLc.stopDtmf();
		}
	}

	// Convert a "raw" LinphoneCall into an AxphoneCall
	private AxphoneCall getCall(LinphoneCall linphoneCall) {
		AxphoneCall call;
		if (linphoneCall == null) {
			call = null;
		} else {
			String remoteAddress = linphoneCall.getRemoteAddress().asString();
			call = mAxphoneCallsCache.get(remoteAddress);
			if (call == null) {
				State linphoneState = linphoneCall.getState();
				if (linphoneState == State.IncomingReceived || linphoneState == State.OutgoingInit) {
					call = createCall(linphoneCall);
				}
			}
		}

		return call;
	}

	/**
	 * Wraps the LinphoneCall with the pending outgoing parameters, makes it the current call,
	 * queues a username lookup when the remote number is empty, and caches it. The parameters are
	 * cleared after one use, so an incoming call created later gets null. Speaker and microphone
	 * gain are read from configuration each time a call is created.
	 */
	private AxphoneCall createCall(LinphoneCall linphoneCall) {
		String remoteAddress = linphoneCall.getRemoteAddress().asString();
		AxphoneCall call = new AxphoneCall(getContext(), linphoneCall, mCurrentOutgoingCallParams);
		mCurrentCall = call;

		if (call.getRemotePhone().isEmpty()) {
			String msg = "Unknown remote phone number, trying to translate username [%s]";
			Log.w(LOG_TAG, "CallManaging", msg, call.getRemoteElrorelUsername());
			mPendingElrorelPhone.add(call);
		}

		// Same key that getCall looks up, so later callbacks for this call find this object.
		mAxphoneCallsCache.put(remoteAddress, call);

		StringBuilder msgBuilder = new StringBuilder("Call created with ");
		if (mCurrentOutgoingCallParams == null) {
			msgBuilder.append("no outgoing params. \n");
		} else {
			OutgoingCallParameters params = mCurrentOutgoingCallParams;
			msgBuilder.append("outgoing params: ")
					.append(String.format("\n\t[%s] = %s", "RemotePhone", params.remotePhoneNumber))
					.append(String.format("\n\t[%s] = %s", "IsP2P", String.valueOf(params.isP2P)))
					.append(String.format("\n\t[%s] = %s", "RemoteElrorelUsername", params.remoteElrorelUsername))
					.append(String.format("\n\t[%s] = %s", "EnableVideo", String.valueOf(params.enableVideo)))
					.append("\n");
		}
		msgBuilder.append("Call params: ")
				.append(String.format("\n\t[%s] = %s", "Direction", call.getDirection()))
				.append(String.format("\n\t[%s] = %s", "LocalPhone", call.getLocalPhone()))
				.append(String.format("\n\t[%s] = %s", "RemotePhone", call.getRemotePhone()))
				.append(String.format("\n\t[%s] = %s", "IsP2P", String.valueOf(call.isP2P())))
				.append(String.format("\n\t[%s] = %s", "RemoteElrorelUsername", call.getRemoteElrorelUsername()));
		Log.d(LOG_TAG, "CallManaging", msgBuilder.toString());
		mCurrentOutgoingCallParams = null;
		
		mLc.setPlaybackGain(ConfigurationManager.getSpeakerGain ());
		mLc.setMicrophoneGain(ConfigurationManager.getMicGain ());
		
		return call;
	}

	public AxphoneCall getCurrentCall() {
		return mCurrentCall;
	}

	/**
	 * Keeps a copy of params for createCall, then dials the username for P2P calls or the
	 * smart-dialing form of the number otherwise. Video is asked for only when the call is P2P,
	 * video was requested and the device is capable. getCall then wraps the new call if it is in
	 * OutgoingInit and not yet cached; on a core exception the stored params are cleared and false
	 * is returned.
	 */
	public boolean startCall(OutgoingCallParameters params) {
		mCurrentOutgoingCallParams = new OutgoingCallParameters(params);
		String to;
		if (params.isP2P) {
			to = params.remoteElrorelUsername;
		} else {
			to = SmartDialingDBHelper.getSmartPhoneNumber(getContext(), params.remotePhoneNumber);
		}

		try {
			LinphoneAddress lAddress = mLc.interpretUrl(to);
			boolean video = params.isP2P && params.enableVideo && isVideoCapable();
			LinphoneCallParams callParams = mLc.createDefaultCallParameters();
			callParams.setVideoEnabled(video);
			LinphoneCall linphoneCall = mLc.inviteAddressWithParams(lAddress, callParams);
			getCall(linphoneCall);
		} catch (LinphoneCoreException e) {
			mCurrentOutgoingCallParams = null;
			Log.e(LOG_TAG, "AxphoneCall", e, "Couldn't start call to [%s]", to);
			return false;
		}
		return true;
	}

	/**
	 * Does nothing when the core reports no call in progress.
	 */
	public void endCurrentCall() {
		if (mLc.isIncall()) {
			mLc.terminateCall(mLc.getCurrentCall());
		}
	}

	public boolean isInCall() {
		return mLc == null ? false : mLc.isIncall();
	}

	public boolean isIncomingCallPending() {
		return mLc == null ? false : mLc.isInComingInvitePending();
	}

	/**
	 * Wraps the core's current call, creating the AxphoneCall while it is still IncomingReceived,
	 * and accepts it; devices without video accept with video explicitly off. With no call it only
	 * logs.
	 */
	public void acceptIncomingCall() {
		LinphoneCall linphoneCall = mLc.getCurrentCall();
		AxphoneCall call = getCall(linphoneCall);
		Log.i(LOG_TAG, "AxphoneCall", "Accepting incoming call.");
		if (call == null) {
			Log.e(LOG_TAG, "AxphoneCall", "There's no call to accept.");
		} else {
			try {
				if (isVideoCapable()) {
					mLc.acceptCall(linphoneCall);
				} else {
					LinphoneCallParams params = mLc.createDefaultCallParameters();
					params.setVideoEnabled(false);
					mLc.acceptCallWithParams(linphoneCall, params);
				}
			} catch (LinphoneCoreException e) {
				Log.e(LOG_TAG, "AxphoneCall", "Couldn't accept incoming call",  e);
			}
		}
	}

	/**
	 * Maps each core call state onto the AxphoneCall state machine. The audio mode follows the
	 * core state first, then a switch on the old AxphoneCall state picks the new one, and CallEnd,
	 * Error and CallReleased override it with CALL_END. Ringing, camera, Wi-Fi lock, listener and
	 * cache work happens only when the state actually changes.
	 */
	private void onLinphoneCallStateChanged(LinphoneCall linphoneCall, State linphoneState, String message) {
		CrittercismHelper.leaveBreadcrumb("LinphoneCallState_%s", linphoneState.toString());
		AxphoneCall call = getCall(linphoneCall);
		if (call == null) {
			Log.d(LOG_TAG, "AxphoneCall_StateMachine",
					"Call state change will be ignored, no current AxphoneCall. New state [%s]. %s",
					linphoneState.toString(), message);
		} else {
			// Remote params are not read in OutgoingInit, and a null result also counts as no
			// remote video.
			boolean localVideo = linphoneCall.getCurrentParamsCopy().getVideoEnabled();
			boolean remoteVideo = false;
			if (linphoneState != State.OutgoingInit) {
				LinphoneCallParams params = linphoneCall.getRemoteParams();
				remoteVideo = params != null && params.getVideoEnabled();
			}

			if (linphoneState == State.IncomingReceived) {
				mAudioManager.setMode(AudioManager.MODE_RINGTONE);
			} else if (linphoneState == State.Connected) {
				mAudioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
				// Communication mode is set only when this is the only call.
				if (mLc.getCallsNb() == 1) {
					setAudioManagerInCommunication();
				}
			} else if ((linphoneState == State.CallEnd || linphoneState == State.CallReleased || linphoneState == State.Error) && mLc.getCallsNb() == 0) {
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
				mAudioManager.abandonAudioFocus(null);
			}

			// Switch to communication mode as soon as early media arrives
			if (linphoneState == State.OutgoingEarlyMedia) {
				setAudioManagerInCommunication();
			}

			AxphoneCallState oldState = call.getState();
			AxphoneCallState newState = oldState;

			// CallEnd normally moves the call to CALL_END first, so a later CallReleased is
			// dropped here instead of producing a second CALL_END, log entry and analytics event;
			// from IDLE it is dropped as well. From any other state the release still leads to
			// CALL_END below.
			if (linphoneState == State.CallReleased) {
				if (oldState == AxphoneCallState.CALL_END || oldState == AxphoneCallState.IDLE) {
					return;
				}
				Log.w(LOG_TAG, "AxphoneCall_StateMachine", "Call was released before it ended. Released from state [%s]. %s", oldState, message);
			}

			String msg = "State change during [%s]: LinphoneState[%s], localVideo[%s], remoteVideo[%s]";
			Log.d(LOG_TAG, "AxphoneCall_StateMachine", msg, oldState, linphoneState.toString(), localVideo, remoteVideo);
			switch (oldState) {
			case IDLE:
				// An incoming call becomes a video call only when it is P2P, the remote offers
				// video and this device supports it; that choice is stored on the call.
				if (linphoneState == State.IncomingReceived) {
					boolean video = call.isP2P() && remoteVideo;
					video = video && isVideoCapable();
					call.setVideoEnabled(video);
					if (video) {
						newState = AxphoneCallState.INCOMING_VIDEO_CALL;
					} else {
						newState = AxphoneCallState.INCOMING_CALL;
					}
				} else if (linphoneState == State.OutgoingInit) {
					// Outgoing video depends on the flag set from the outgoing parameters when the
					// call was created, plus P2P and device support.
					boolean isOutgoingCallWithVideo = call.isP2P() && call.isVideoEnabled();
					isOutgoingCallWithVideo = isOutgoingCallWithVideo && isVideoCapable();
					if (isOutgoingCallWithVideo) {
						newState = AxphoneCallState.OUTGOING_VIDEO_CALL;
					} else {
						newState = AxphoneCallState.OUTGOING_CALL;
					}
				}
				break;
			case INCOMING_CALL:
				if (linphoneState == State.Connected) {
					newState = AxphoneCallState.CALL_RUNNING;
				}
				break;
			case OUTGOING_CALL:
				if (linphoneState == State.Connected) {
					newState = AxphoneCallState.CALL_RUNNING;
				}
				break;
			case CALL_RUNNING:
				// A remote re-invite with video is deferred and surfaced as
				// INCOMING_VIDEO_REQUEST, to be answered through answerIncomingVideoPetition; on a
				// device without video it is declined at once. A local update while the call is
				// marked video-enabled, as reinviteWithVideo does, becomes OUTGOING_VIDEO_REQUEST.
				if (linphoneState == State.CallUpdatedByRemote) {
					if (remoteVideo) {
						if (isVideoCapable()) {
							try {
								mLc.deferCallUpdate(linphoneCall);
							} catch (LinphoneCoreException e) {
							}
							newState = AxphoneCallState.INCOMING_VIDEO_REQUEST;
						} else {
							msg = "Incoming video petition rejected, the current device doesn't support video";
							Log.i(LOG_TAG, "AxphoneCall_StateMachine", msg);
							answerIncomingVideoPetition(false);
						}
					}
				} else if (linphoneState == State.CallUpdating && call.isVideoEnabled()) {
					newState = AxphoneCallState.OUTGOING_VIDEO_REQUEST;
				}
				break;
			case INCOMING_VIDEO_CALL:
				if (linphoneState == State.Connected) {
					newState = AxphoneCallState.VIDEO_CALL_RUNNING;
				}
				break;
			case OUTGOING_VIDEO_CALL:
				if (linphoneState == State.Connected) {
					// Falls back to audio-only CALL_RUNNING when the remote side did not take
					// video.
					boolean video = call.isP2P() && remoteVideo;
					if (video) {
						newState = AxphoneCallState.VIDEO_CALL_RUNNING;
					} else {
						newState = AxphoneCallState.CALL_RUNNING;
					}
				}
				break;
			case VIDEO_CALL_RUNNING:
				// Any core state in which either side has video off ends the video, e.g. after
				// removeVideo sends an update with video disabled.
				boolean cancelVideo = !localVideo || !remoteVideo;
				if (cancelVideo) {
					Log.d(LOG_TAG, "AxphoneCall_StateMachine", "Stopping video...");
					newState = AxphoneCallState.CALL_RUNNING;
				}
				break;
			case INCOMING_VIDEO_REQUEST:
				msg = "Answering video request: LinphoneState[%s], localVideo[%s], remoteVideo[%s]";
				Log.d(LOG_TAG, "AxphoneCall_StateMachine", msg, linphoneState.toString(), localVideo, remoteVideo);
				// Waits for StreamsRunning after the answer; video runs only if both sides ended
				// up with it.
				if (linphoneState == State.StreamsRunning) {
					if (localVideo && remoteVideo) {
						newState = AxphoneCallState.VIDEO_CALL_RUNNING;
					} else {
						Log.d(LOG_TAG, "AxphoneCall_StateMachine", "Rejecting video...");
						newState = AxphoneCallState.CALL_RUNNING;
					}
				}
				break;
			case OUTGOING_VIDEO_REQUEST:
				if (linphoneState == State.StreamsRunning) {
					boolean video = localVideo && remoteVideo;
					if (video) {
						newState = AxphoneCallState.VIDEO_CALL_RUNNING;
					} else {
						newState = AxphoneCallState.CALL_RUNNING;
					}
				}
				break;
			default:
				break;
			}

			if (linphoneState == State.CallEnd ||
					linphoneState == State.Error ||
					linphoneState == State.CallReleased) {
				newState = AxphoneCallState.CALL_END;
			}

			if (newState != oldState) {
				Log.d(LOG_TAG, "AxphoneCall_StateMachine", "State changed: [%s] to [%s]", oldState, newState);
				CrittercismHelper.leaveBreadcrumb("CallState_%s_to_%s", oldState, newState);
				// Ringing starts on entering an incoming state and stops on leaving one, including
				// a jump straight to CALL_END.
				if (newState == AxphoneCallState.INCOMING_CALL || newState == AxphoneCallState.INCOMING_VIDEO_CALL) {
					startRinging();
				}
				if (oldState == AxphoneCallState.INCOMING_CALL || oldState == AxphoneCallState.INCOMING_VIDEO_CALL) {
					stopRinging();
				}
				// The camera follows entering and leaving VIDEO_CALL_RUNNING.
				if (newState == AxphoneCallState.VIDEO_CALL_RUNNING) {
					linphoneCall.enableCamera(true);
				} else if (oldState == AxphoneCallState.VIDEO_CALL_RUNNING) {
					linphoneCall.enableCamera(false);
				}
				// Clears the call's video flag in audio-only running, so a later CallUpdating is
				// not taken for a video request.
				if(newState == AxphoneCallState.CALL_RUNNING) {
					call.setVideoEnabled(false);
				}

				// Acquired on every move into a running state; being non-counted, the single
				// release at CALL_END or in destroy frees it.
				if ((newState == AxphoneCallState.CALL_RUNNING ||
						newState == AxphoneCallState.VIDEO_CALL_RUNNING) &&
						mWifiLockHiPerf != null) {
					mWifiLockHiPerf.acquire();
				}

				// The state is stored before listeners run, so they also see it through the call
				// object.
				call.setState(newState);
				onCallStateChanged(call, newState, oldState, message);
				if (newState == AxphoneCallState.CALL_END) {

					if (mWifiLockHiPerf != null) {
						mWifiLockHiPerf.release();
					}
					// Removes by value, since the map is keyed by remote address.
					mAxphoneCallsCache.values().remove(call);
					mCurrentCall = null;
				}
			}
		}

	}

	/**
	 * Below API 11 it does nothing; otherwise it skips when the audio mode is already
	 * MODE_IN_COMMUNICATION.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setAudioManagerInCommunication() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
				Log.w(LOG_TAG, "AxphoneCall_AudioManager", "---AudioManager: already in MODE_IN_COMMUNICATION, skipping...");
				return;
			}
			Log.d(LOG_TAG, "AxphoneCall_AudioManager", "---AudioManager: set mode to MODE_IN_COMMUNICATION");
			mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		}
	}

	/**
	 * Sends an update for the core's current call with null params; toggleCamera calls it after
	 * switching device.
	 */
	public void updateCall() {
		LinphoneCall call = mLc.getCurrentCall();
		if (call != null) {
			mLc.updateCall(call, null);
		}
	}

	public void setEchoLimiterEnabled(boolean isEnabled) {
		mLc.enableEchoLimiter(isEnabled);
	}
	
	public void setEchoCancellationEnabled(boolean isEnabled) {
		mLc.enableEchoCancellation(isEnabled);
	}

	/**
	 * Synchronized with stopRinging so the two do not interleave on the player. It vibrates unless
	 * the ringer is silent and loops the system default ringtone on the ring stream. Any failure
	 * is logged, and whatever was set up before it stays.
	 */
	private synchronized void startRinging() {
		CrittercismHelper.leaveBreadcrumb("StartRinging");
		
		// Devices flagged by the Galaxy S hack need the ringtone mode set explicitly.
		if(Hacks.needGalaxySAudioHack()) {
			mAudioManager.setMode(AudioManager.MODE_RINGTONE);
		}
		Log.i(LOG_TAG, "CallState", "Start ringing");
		try {
			if(mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
				if (mVibrator != null) {
					// Pattern: wait 0 ms, vibrate 1000 ms, pause 1000 ms; repeat index 1 loops the
					// vibrate and pause pair until cancel.
					long[] patern = { 0, 1000, 1000 };
					mVibrator.vibrate(patern, 1);
				}
			}
			if (mRingerPlayer == null) {
				String ringSound = Settings.System.DEFAULT_RINGTONE_URI.toString();
				mRingerPlayer = new MediaPlayer();
				mRingerPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				
				if (ringSound.startsWith("content://")) {
					mRingerPlayer.setDataSource(getContext(), Uri.parse(ringSound));
				} else {
					FileInputStream fis = new FileInputStream(ringSound);
					mRingerPlayer.setDataSource(fis.getFD());
					fis.close();
				}
				mRingerPlayer.prepare();
				mRingerPlayer.setLooping(true);
				mRingerPlayer.start();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "CallState", e, "cannot handle incoming call");
			CrittercismHelper.leaveBreadcrumb("RingingFailed");
		}
	}

	/**
	 * Also works when not ringing: the player check skips release and cancel runs anyway. It then
	 * routes audio back to the receiver, so a call answered after ringing starts on the earpiece.
	 */
	private synchronized void stopRinging() {
		CrittercismHelper.leaveBreadcrumb("StopRinging");
		if (mRingerPlayer != null) {
			mRingerPlayer.stop();
			mRingerPlayer.release();
			mRingerPlayer = null;
		}
		if (mVibrator != null) {
			mVibrator.cancel();
		}
		routeAudioToReceiver();
		Log.i(LOG_TAG, "CallState", "Stopped ringing");
	}

	// ////////////////////////////////////////////////////////
	// //////////////////// Methods about video ///////////////
	// //////////////////////////////////////////////////////

	public boolean addVideo() {
		boolean result = false;
		CrittercismHelper.leaveBreadcrumb("AddingVideo");
		if (mLc == null) {
			CrittercismHelper.leaveBreadcrumb("AddingVideoAborted_CoreIsNull");
		} else if (!isVideoCapable()) {
			CrittercismHelper.leaveBreadcrumb("AddingVideoAborted_NotCapable");
		} else {
			LinphoneCall call = mLc.getCurrentCall();
			if (call != null && call.getState() == State.StreamsRunning) {
				LinphoneCallParams params = call.getCurrentParamsCopy();
				boolean isVideoEnabled = params.getVideoEnabled();
				boolean isAlreadyVideoEnabled = isVideoEnabled && call.cameraEnabled();
				boolean reinvite = !isAlreadyVideoEnabled && reinviteWithVideo();
				if (isVideoEnabled || reinvite) {
					CrittercismHelper.leaveBreadcrumb("AddingVideo_UpdateSent");
					result = true;
				} else {
					CrittercismHelper.leaveBreadcrumb("AddingVideoFailed");
				}
			} else {
				CrittercismHelper.leaveBreadcrumb("AddingVideoAborted_CallingFromWrongState");
			}
		}

		return result;
	}

	/**
	 * Sends an update with video disabled; the core state it triggers moves VIDEO_CALL_RUNNING
	 * back to CALL_RUNNING in the state machine. True means the update was sent, not that the peer
	 * accepted it.
	 */
	public synchronized boolean removeVideo() {
		boolean result = false;
		CrittercismHelper.leaveBreadcrumb("RemovingVideo");
		if (mLc == null) {
			CrittercismHelper.leaveBreadcrumb("RemovingVideoAborted_CoreIsNull");
		} else {
			LinphoneCall call = mLc.getCurrentCall();
			if (call == null) {
				CrittercismHelper.leaveBreadcrumb("RemovingVideoAborted_NoCurrentCall");
			} else {
				LinphoneCallParams params = call.getCurrentParamsCopy();
				params.setVideoEnabled(false);
				mLc.updateCall(call, params);
				CrittercismHelper.leaveBreadcrumb("RemovingVideoAborted_UpdateSent");
				result = true;
			}
		}

		return result;
	}

	/**
	 * Marks the AxphoneCall as video-enabled before sending, so the state machine reads the
	 * CallUpdating that follows as OUTGOING_VIDEO_REQUEST. Returns false only when the core has no
	 * current call.
	 */
	private boolean reinviteWithVideo() {
		boolean result = true;
		LinphoneCall call = mLc.getCurrentCall();
		if (call == null) {
			result = false;
		} else {
			LinphoneCallParams params = call.getCurrentParamsCopy();
			params.setVideoEnabled(true);
			getCurrentCall().setVideoEnabled(true);
			mLc.updateCall(call, params);
		}

		return result;
	}

	public void setVideoWindow(AndroidVideoWindowImpl boundVideoWindow) {
		mLc.setVideoWindow(boundVideoWindow);
	}

	public void setPreviewWindow(SurfaceView preview) {
		mLc.setPreviewWindow(preview);
	}

	/**
	 * Prefers the first front-facing camera; if there is none, or its id is 0, the first listed
	 * camera is taken. With no cameras at all, device 0 is set and mCurrentCamera stays as it was.
	 */
	public void resetCamera() {
		int id = 0;
		AndroidCamera[] cameras = AndroidCameraConfiguration.retrieveCameras();
		// get the first (default) front facing camera
		for (AndroidCamera androidCamera : cameras) {
			if (androidCamera.frontFacing) {
				id = androidCamera.id;
				mCurrentCamera = androidCamera;
				break;
			}
		}

		if (id == 0 && cameras.length > 0) {
			mCurrentCamera = cameras[0];
			id = mCurrentCamera.id;
		}

		mLc.setVideoDevice(id);
	}

	/**
	 * Picks the first listed camera other than the current one, compared by reference; if none
	 * differs, the current device is set again. The call update afterwards applies the device to
	 * the running call.
	 */
	public void toggleCamera() {
		AndroidCamera[] cameras = AndroidCameraConfiguration.retrieveCameras();
		for (AndroidCamera androidCamera : cameras) {
			if (androidCamera != mCurrentCamera) {
				mCurrentCamera = androidCamera;
				break;
			}
		}

		if (mCurrentCamera != null) {
			mLc.setVideoDevice(mCurrentCamera.id);
			updateCall();
		}
	}

	public int getCameraCount() {
		return AndroidCameraConfiguration.retrieveCameras().length;
	}

	/**
	 * Answers a remote video update that the state machine deferred, accepting it with video on or
	 * off as asked; INCOMING_VIDEO_REQUEST then settles when StreamsRunning arrives.
	 */
	public void answerIncomingVideoPetition(boolean accept) {
		String action = accept ? "AcceptingVideoPetition" : "RejectingVideoPetition";
		CrittercismHelper.leaveBreadcrumb(action);
		if (mLc == null) {
			CrittercismHelper.leaveBreadcrumb("%sAborted_CoreIsNull", action);
		} else {
			LinphoneCall call = mLc.getCurrentCall();
			if (call == null) {
				CrittercismHelper.leaveBreadcrumb("%sAborted_NoCurrentCall", action);
			} else {
				LinphoneCallParams params = call.getCurrentParamsCopy();
				params.setVideoEnabled(accept);
				try {
					mLc.acceptCallUpdate(call, params);
					CrittercismHelper.leaveBreadcrumb("%s_UpdateAccepted", action);
				} catch (LinphoneCoreException e) {
					String msg = "An error occurred while accepting call update";
					Log.e(LOG_TAG, "VideoPetition", e, msg);
				}
			}
		}
	}

	// ////////////////////////////////////////////////////////
	// ///////////// Methods about registration /////////////
	// //////////////////////////////////////////////////////

	private void onLinphoneRegistrationStateChanged(LinphoneProxyConfig cfg, LinphoneCore.RegistrationState cstate, String smessage) {
		CrittercismHelper.leaveBreadcrumb("LinphoneRegistrationState_%s", cstate.toString());
		ElrorelLineData elrorelLine = getElrorelLine(cfg);
		if (elrorelLine == null) {
			// Ignore when the ElrorelLine was removed
		} else if (!elrorelLine.isIncomingCall()) {
			// Ignore registration states for outgoing only lines
		} else {
			// After repeated authentication failures, fetch fresh line data from the server and register with it.
			if (cstate == LinphoneCore.RegistrationState.RegistrationFailed && smessage != null && smessage.toLowerCase(Locale.US).contains("authentication")) {
				String proxy = cfg.getProxy();
				int failureCount = 0;
				if (mRegistrationFailures.containsKey(proxy)) {
					failureCount = mRegistrationFailures.get(proxy);
				}

				boolean keyUpdated = false;
				failureCount++;
				// Failures are counted per proxy; from the third one on, each failure asks the
				// server for fresh data with the extra true flag. A successful fetch saves it,
				// adds a new auth info, re-enables registration and resets the count; a failed
				// fetch keeps the count, so the next failure tries again. Example: failures 1 and
				// 2 only count, failure 3 triggers the fetch.
				if (failureCount >= 3) {
					SipActivationWS ws = new SipActivationWS(getContext());
					ElrorelLinesDBHelper dbHelper = new ElrorelLinesDBHelper(getContext());
					ElrorelLineServerData newData = ws.getLineSipData(elrorelLine.getPhoneNumber(), true);
					if (newData != null) {
						elrorelLine.updateData(newData);
						dbHelper.updateSipConfiguration(elrorelLine);
						mLc.addAuthInfo(LinphoneCoreFactory.instance().createAuthInfo(elrorelLine.getUsername(), elrorelLine.getPassword(), null, TestManager.tryResolveTestServer(elrorelLine.getDomain())));
						connectElrorelLine(elrorelLine);
						keyUpdated = true;
					}
					dbHelper.close();
				}
				if (keyUpdated) {
					mRegistrationFailures.remove(proxy);
				} else {
					mRegistrationFailures.put(proxy, failureCount);
				}
			}

			RegistrationState registrationState = RegistrationState.Disconnected;
			if (cstate == LinphoneCore.RegistrationState.RegistrationOk) {
				registrationState = RegistrationState.Connected;
			} else if (cstate == LinphoneCore.RegistrationState.RegistrationProgress) {
				registrationState = RegistrationState.Connecting;
			}

			onElrorelLineStatusChanged(elrorelLine, registrationState, smessage);
		}
	}

	/**
	 * Turns registration off on the line's proxy between edit and done. Outgoing-only lines then
	 * report OutgoingOnly; incoming lines get their new state from the core's registration
	 * callback.
	 */
	public void disconnectElrorelLine(ElrorelLineData elrorelLine) {
		String phoneNumber = elrorelLine.getPhoneNumber();
		String lastDigits = "";
		// Breadcrumbs carry only the digits from index 6 on, and only for ten-character numbers:
		// "5512345678" gives "5678"; any other length gives an empty suffix.
		if (phoneNumber.length() == 10) {
			lastDigits = phoneNumber.substring(6);
		}
		CrittercismHelper.leaveBreadcrumb("DisconnectingElrorelLine_%s", lastDigits);
		LinphoneProxyConfig proxyConfig = mLinphoneProxies.get(elrorelLine.getUsername());
		if (proxyConfig == null) {
			CrittercismHelper.leaveBreadcrumb("DisconnectingElrorelLineFailed_NoProxyAvailable");
		} else {
			Log.d(LOG_TAG, "ElrorelLines", "Disabling proxy [%s]", proxyConfig.getIdentity());
			proxyConfig.edit();
			try {
				proxyConfig.enableRegister(false);
				CrittercismHelper.leaveBreadcrumb("DisconnectingElrorelLineSuccessful");
			} catch (Exception e) {
				Log.e(LOG_TAG, null, "An error occurred while disconnecting an elrorel line", e);
			} finally {
				proxyConfig.done();
			}

			if (!elrorelLine.isIncomingCall()) {
				onElrorelLineStatusChanged(elrorelLine, RegistrationState.OutgoingOnly, "");
			}
		}

	}

	/**
	 * Works on a snapshot of all known lines; pending lines have no proxy and only leave a
	 * breadcrumb.
	 */
	public void disconnectElrorelLines() {
		CrittercismHelper.leaveBreadcrumb("DisconnectingElrorelLines");
		ElrorelLineData[] elrorelLines = getElrorelLines();
		for (ElrorelLineData elrorelLine : elrorelLines) {
			disconnectElrorelLine(elrorelLine);
		}
		CrittercismHelper.leaveBreadcrumb("ElrorelLinesDisconnected");
	}

	/**
	 * Incoming lines are first reported Disconnected, then registration is enabled and later core
	 * callbacks report progress. A line without a proxy, such as a pending one, only leaves a
	 * breadcrumb.
	 */
	public void connectElrorelLine(ElrorelLineData elrorelLine) {
		String phoneNumber = elrorelLine.getPhoneNumber();
		String lastDigits = "";
		if (phoneNumber.length() == 10) {
			lastDigits = phoneNumber.substring(6);
		}
		CrittercismHelper.leaveBreadcrumb("ConnectingElrorelLine_%s", lastDigits);
		LinphoneProxyConfig proxyConfig = mLinphoneProxies.get(elrorelLine.getUsername());
		if (proxyConfig == null) {
			CrittercismHelper.leaveBreadcrumb("ConnectingElrorelLineFailed_NoProxyAvailable");
		} else {
			if (elrorelLine.isIncomingCall()) {
				onElrorelLineStatusChanged(elrorelLine, RegistrationState.Disconnected, "");
			}
			Log.d(LOG_TAG, "ElrorelLines", "Enabling proxy [%s]", proxyConfig.getIdentity());
			boolean success = false;
			proxyConfig.edit();
			try {
				proxyConfig.enableRegister(true);
				success = true;
			} catch (Exception e) {
				Log.e(LOG_TAG, "ElrorelLines", e, "An error occurred while enabling proxy [%s]", proxyConfig.getIdentity());
			} finally {
				proxyConfig.done();
			}
			if (success) {
				CrittercismHelper.leaveBreadcrumb("ConnectingElrorelLineSuccessful");
				Log.d(LOG_TAG, "ElrorelLines", "Proxy [%s] enabled", proxyConfig.getIdentity());
			}
		}

	}

	/**
	 * Registers every incoming line and unregisters every outgoing-only one.
	 */
	public void reconnectElrorelLines() {
		CrittercismHelper.leaveBreadcrumb("ReconnectingElrorelLines");
		ElrorelLineData[] elrorelLines = getElrorelLines();
		for (ElrorelLineData elrorelLine : elrorelLines) {
			if (elrorelLine.isIncomingCall()) {
				connectElrorelLine(elrorelLine);
			} else {
				disconnectElrorelLine(elrorelLine);
			}
		}
	}

	public void refreshElrorelLinesRegistration() {
		CrittercismHelper.leaveBreadcrumb("RefreshingRegistrations");
		if (mLc == null) {
			CrittercismHelper.leaveBreadcrumb("RefreshingRegistrationsAborted_CoreIsNull");
		} else {
			mLc.refreshRegisters();
		}
	}

	/**
	 * Runs setTunnelEnabled off the calling thread. When it returns false, onPostExecute stores
	 * the tunnel as disabled and disables it again on the UI thread, whether enabling or disabling
	 * was asked for. While isTunnelAvailable returns false, every call ends with the preference
	 * set to false.
	 */
	public void setTunnelEnabledAsync(final boolean enabled) {
		AsyncTask<Boolean, Object, Boolean> task = null;

		if (enabled) {
			CrittercismHelper.leaveBreadcrumb("EnablingTunnelAsync");
		} else {
			CrittercismHelper.leaveBreadcrumb("DisablingTunnelAsync");
		}
		task = new AsyncTask<Boolean, Object, Boolean>() {
			@Override
			protected Boolean doInBackground(Boolean... params) {
				boolean enabled = parseParams(params);
				return setTunnelEnabled(enabled);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				boolean success = parseParams(result);
				if (!success) {
					ConfigurationManager.setTunnelEnabled(false);
					setTunnelEnabled(false);
				}
			}

			// An empty array or a null element counts as false.
			private boolean parseParams(Boolean... params) {
				return params.length > 0 && params[0] != null && params[0];
			}
		};

		task.execute(enabled);
	}

	/**
	 * Returns false when the tunnel is unavailable, no output or stored default line exists, or
	 * the key cannot be decoded. Enabling clears the server list, adds both addresses decoded from
	 * the line's key with the same port and arguments, then turns the tunnel on; disabling turns
	 * it off and clears the servers.
	 */
	public boolean setTunnelEnabled(boolean isEnabled) {

		boolean result = true;

		String action = isEnabled ? "EnablingTunnel" : "DisablingTunnel";
		CrittercismHelper.leaveBreadcrumb(action);
		if (!isTunnelAvailable()) {
			CrittercismHelper.leaveBreadcrumb("%sFailed_TunnelNotAvailable", action);
			result = false;
		} else {
			if (isEnabled) {
				ElrorelLineData elrorelLine = getOutputElrorelLine();
				if (elrorelLine == null) {
					ElrorelLinesDBHelper dbHelper = new ElrorelLinesDBHelper(getContext());
					elrorelLine = dbHelper.getDefaultSipConfiguration();
					dbHelper.close();
				}
				if (elrorelLine == null) {
					CrittercismHelper.leaveBreadcrumb("%sFailed_NoDefaultElrorelLine", action);
					result = false;
					return result;
				}
				String elrorelKey = TestManager.tryResolveTestElrorelKey(elrorelLine.getPhoneNumber(),
						elrorelLine.getElrorelKey());
				Log.v(LOG_TAG, "NetworkConfiguration", "Configuring tunnel with the line's elrorel key.");
				String username = elrorelLine.getUsername();
				ElrorelTunnelData elrorelTunnelData = TunnelHelper.decode(elrorelKey, username);
				if (elrorelTunnelData == null) {
					Log.e(LOG_TAG, "NetworkConfiguration", "An error occurred processig the elrorel key, can't enable tunnel.");
					result = false;
				} else {
					String ipAddress1 = elrorelTunnelData.getIpAddress1();
					String ipAddress2 = elrorelTunnelData.getIpAddress2();

					mLc.tunnelCleanServers();
					Log.d(LOG_TAG, "NetworkConfiguration", "Tunnel servers cleared.");

					Log.v(LOG_TAG, "NetworkConfiguration", "Tunnel adding server one: [%s].", ipAddress1);
					mLc.tunnelAddServerAndMirror(ipAddress1, 443, 0, 1000);
					Log.d(LOG_TAG, "NetworkConfiguration", "Tunnel added server one.");

					Log.v(LOG_TAG, "NetworkConfiguration", "Tunnel adding server two: [%s].", ipAddress2);
					mLc.tunnelAddServerAndMirror(ipAddress2, 443, 0, 1000);
					Log.d(LOG_TAG, "NetworkConfiguration", "Tunnel added server two.");

					mLc.tunnelEnable(true);

					Log.i(LOG_TAG, "NetworkConfiguration", "Tunnel Enabled!");
				}
			} else {
				mLc.tunnelEnable(false);
				Log.i(LOG_TAG, "NetworkConfiguration", "Tunnel Disabled!");
				mLc.tunnelCleanServers();
			}
		}

		return result;
	}

	// Tunnel support is currently disabled.
	public boolean isTunnelAvailable() {
		return false;
	}

	/**
	 * Ignored while isTunnelAvailable returns false.
	 */
	public void setHttpProxy(String host, int port, String username, String password) {
		if (isTunnelAvailable()) {
			mLc.tunnelSetHttpProxy(host, port, username, password);
		}
	}

	/**
	 * Package-private; the only path that changes reachability after startLibLinphone set it to
	 * false. Does nothing without a core.
	 */
	void setNetworkReachable(boolean isReachable) {
		if (mLc != null) {
			mLc.setNetworkReachable(isReachable);
		}
	}

	// ////////////////////////////////////////////////////////
	// ///////////////////// Basic managers ////////////////////
	// //////////////////////////////////////////////////////
	private Context getContext() {
		return mContext;
	}

	// ////////////////////////////////////////////////////////
	// ///////////////////////// Utils ///////////////////////
	// //////////////////////////////////////////////////////

	public ElrorelLineData getOutputElrorelLine() {
		return mOutputElrorelLine;
	}

	/**
	 * Null is ignored. The line's proxy becomes the core's default; a line with no proxy gets an
	 * empty dummy proxy, and if that cannot be created nothing changes. The new line is saved as
	 * default, the previous one is saved as non-default unless its domain is empty or it equals
	 * the new line, and listeners get the old and new lines.
	 */
	public void setOutputElrorelLine(ElrorelLineData elrorelLine) {
		if (elrorelLine == null) {
			// Nothing to change.
		} else {
			Log.d(LOG_TAG, "ElrorelLines", "Setting elrorel line [%s] as default output.", elrorelLine.getPhoneNumber());
			LinphoneProxyConfig proxy = mLinphoneProxies.get(elrorelLine.getUsername());
			if (proxy == null) {
				String msg = "There's no valid proxy for elrorel line [%s], using a dummy proxy to block outgoing calls.";
				Log.w(LOG_TAG, "ElrorelLines", msg, elrorelLine.getPhoneNumber());
				// Set a default dummy proxy to avoid outgoing calls from this
				// elrorel line (like outgoing only ones).
				try {
					proxy = mLc.createProxyConfig("", "", "", false);
				} catch (Throwable e) {
					Log.e(LOG_TAG, "ElrorelLines", "Couldn't set dummy proxy, the default line won't be changed.", e);
					return;
				}
			}
			if (mLc != null) {
				mLc.setDefaultProxyConfig(proxy);
			}
			ElrorelLineData oldOutputElrorelLine = mOutputElrorelLine;
			mOutputElrorelLine = elrorelLine;
			ElrorelLinesDBHelper dbHelper = new ElrorelLinesDBHelper(getContext());
			if (elrorelLine.isDefault() == false) {
				elrorelLine.setDefault(true);
				dbHelper.updateSipConfiguration(elrorelLine);
			}
			if (oldOutputElrorelLine != null && !oldOutputElrorelLine.getDomain().isEmpty() && !oldOutputElrorelLine.equals(elrorelLine)) {
				oldOutputElrorelLine.setDefault(false);
				dbHelper.updateSipConfiguration(oldOutputElrorelLine);
			}
			dbHelper.close();
			onOutputElrorelLineChanged(oldOutputElrorelLine, elrorelLine);
			Log.i(LOG_TAG, "ElrorelLines", "Changed output elrorel line for [%s].", elrorelLine.getPhoneNumber());
		}
	}

	public ElrorelLineData getElrorelLineByUsername(String username) {
		return mElrorelLinesByUsername.get(username);
	}

	public ElrorelLineData getElrorelLineByPhoneNumber(String phoneNumber) {
		return mElrorelLinesByPhoneNumber.get(phoneNumber);
	}

	/**
	 * Snapshot of all known lines, pending ones included, in HashMap order.
	 */
	public ElrorelLineData[] getElrorelLines() {
		ElrorelLineData[] data = new ElrorelLineData[mElrorelLinesByPhoneNumber.size()];
		return mElrorelLinesByPhoneNumber.values().toArray(data);
	}

	/**
	 * Runs a contact sync, synchronously on the calling thread, for each device account of the
	 * app's account type; does nothing before initialize has set the Context.
	 */
	public void synchronizeElrorelContacts() {
		if(getContext() != null) {
			String accountType = getContext().getString(R.string.account_type);
			ElrorelContactsSyncHelper syncHelper = new ElrorelContactsSyncHelper(getContext());
			AccountManager mgr = AccountManager.get(getContext());
			Account[] accounts = mgr.getAccounts();
			for (Account account : accounts) {
				if(account.type.equals(accountType)) {
					syncHelper.performSync(account, new SyncResult());
				}
			}
		}
	}

	/**
	 * Parses the username out of the identity built in addElrorelLine: "sip:u100@host" gives
	 * "u100". An identity without "@" makes substring throw, which is caught and gives null, as
	 * does a username with no line.
	 */
	private ElrorelLineData getElrorelLine(LinphoneProxyConfig config) {
		String identity = config.getIdentity();
		ElrorelLineData data = null;
		try {
			int start = identity.startsWith("sip:") ? 4 : 0;
			int end = identity.indexOf("@");
			String username = identity.substring(start, end);
			data = getElrorelLineByUsername(username);
		} catch(Exception e) {}
		return data;
	}


	// ////////////////////////////////////////////////////////
	// ///////////////////// App state methods ////////////////////
	// //////////////////////////////////////////////////////
	public boolean isVideoCapable() {
		return Version.isVideoCapable();
	}

	/**
	 * Stops the iterate timer, releases both Wi-Fi locks, stops and empties the three queues,
	 * clears the call and registration listener lists, turns registration off on every core proxy
	 * and destroys the core. After this the next getInstance builds a new manager that needs
	 * initialize again.
	 */
	public synchronized void destroy() {
		mTimer.cancel();
		mTimer.purge();

		if (mWifiLockHiPerf != null) {
			mWifiLockHiPerf.release();
		}
		if (mWifiLock != null) {
			mWifiLock.release();
		}
		mPendingElrorelLines.stop();
		mPendingElrorelLines.clear();
		mPendingElrorelPhone.stop();
		mPendingElrorelPhone.clear();
		mRegistrationStateChangedAsyncQueue.stop();
		mRegistrationStateChangedAsyncQueue.clear();
		synchronized (mOnCallStateChangedListeners) {
			mOnCallStateChangedListeners.clear();
		}
		synchronized (mOnRegistrationStateChangedListeners) {
			mOnRegistrationStateChangedListeners.clear();
		}
		if (mLc != null) {
			LinphoneProxyConfig[] proxies = mLc.getProxyConfigList();
			for(LinphoneProxyConfig proxy : proxies) {
				proxy.edit();
				proxy.enableRegister(false);
				proxy.done();
			}
			mLc.destroy();
		}
		mLc = null;
		mInstance = null;
	}

	// ////////////////////////////////////////////////////////
	// ///////////////// Linphone callbacks ////////////////
	// //////////////////////////////////////////////////////

	private class LinphoneCoreCallbacks implements LinphoneListener {

		/**
		 * Shadows the outer LOG_TAG so callback logs carry their own tag.
		 */
		private static final String LOG_TAG = "LinphoneCoreCallback";

		@Override
		public void authInfoRequested(LinphoneCore lc, String realm, String username, String Domain) {
			Log.d(LOG_TAG, "AuthInfoRequested", "Realm: [%s]\tUsername: [%s]", realm, username);
		}

		@Override
		public void globalState(LinphoneCore lc, GlobalState state, String message) {
			Log.d(LOG_TAG, "GlobalState", "State: [%s]\tMessage: [%s]", state.toString(), message);
		}

		@Override
		public void callState(LinphoneCore lc, LinphoneCall call, State state, String message) {
			Log.d(LOG_TAG, "CallState", "State: [%s]\tMessage: [%s]", state.toString(), message);
			onLinphoneCallStateChanged(call, state, message);
		}

		@Override
		public void callStatsUpdated(LinphoneCore lc, LinphoneCall call, LinphoneCallStats stats) {
			Log.d(LOG_TAG, "CallStatsUpdated", "Stats: [%s]", stats);
		}

		@Override
		public void callEncryptionChanged(LinphoneCore lc, LinphoneCall call, boolean encrypted, String authenticationToken) {
			Log.d(LOG_TAG, "CallEncryptionChanged", "Encrypted: [%s]\tAuthToken: [%s]", encrypted, authenticationToken);
		}

		@Override
		public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState cstate, String smessage) {
			Log.d(LOG_TAG, "RegistrationState", "Identity: [%s]\tState: [%s]\tMessage: [%s]", cfg.getIdentity(), cstate.toString(), smessage);
			onLinphoneRegistrationStateChanged(cfg, cstate, smessage);
		}

		@Override
		public void newSubscriptionRequest(LinphoneCore lc, LinphoneFriend lf, String url) {
			Log.d(LOG_TAG, "NewSubscriptionRequest", "LinphoneFriend: [%s]\tUrl: [%s]", lf.toString(), url);
		}

		@Override
		public void notifyPresenceReceived(LinphoneCore lc, LinphoneFriend lf) {
			Log.d(LOG_TAG, "NotifyPresenceReceived", "LinphoneFriend: [%s]", lf.toString());
		}

		@Override
		public void textReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneAddress from, String message) {
			Log.d(LOG_TAG, "TextReceived", "From: [%s]\tMessage: [%s]", from.asString(), message);
		}

		@Override
		public void dtmfReceived(LinphoneCore lc, LinphoneCall call, int dtmf) {
			Log.d(LOG_TAG, "DtmfReceived", "DTMF: [%d]", dtmf);
		}

		@Override
		public void notifyReceived(LinphoneCore lc, LinphoneCall call, LinphoneAddress from, byte[] event) {
			Log.d(LOG_TAG, "NotifyReceived", "From: [%s]\tEvent: [%s]", from.asString(), new String(event));
		}

		@Override
		public void show(LinphoneCore lc) {
			Log.d(LOG_TAG, "Show", "");
		}

		@Override
		public void displayStatus(LinphoneCore lc, String message) {
			Log.d(LOG_TAG, "DisplayStatus", "Message: [%s]", message);
		}

		@Override
		public void displayMessage(LinphoneCore lc, String message) {
			Log.d(LOG_TAG, "DisplayMessage", "Message: [%s]", message);
		}

		@Override
		public void displayWarning(LinphoneCore lc, String message) {
			Log.d(LOG_TAG, "DisplayWarning", "Message: [%s]", message);
		}

		@Override
		public void fileTransferProgressIndication(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, int progress) {}

		@Override
		public void fileTransferRecv(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, byte[] buffer, int size) {}

		@Override
		public int fileTransferSend(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, ByteBuffer buffer, int size) { return 0; }

		@Override
		public void isComposingReceived(LinphoneCore lc, LinphoneChatRoom cr) {
			Log.d(LOG_TAG, "IsComposingReceived", "ChatRoom: [%s]", cr.toString());
		}

		@Override
		public void messageReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message) {
			LinphoneAddress from = message.getFrom();
			String msg = message.getText();
			Log.d(LOG_TAG, "MessageReceived", "From: [%s]\tMessage: [%s]", from, msg);
		}

		@Override
		public void transferState(LinphoneCore lc, LinphoneCall call, State new_call_state) {
			Log.d(LOG_TAG, "TransferState", "Call: [%s]\tState: [%s]", call.toString(), new_call_state.toString());
		}

		@Override
		public void infoReceived(LinphoneCore lc, LinphoneCall call, LinphoneInfoMessage info) {
			Log.d(LOG_TAG, "InfoReceived", "Call: [%s]\tInfoMessage: [%s]", call.toString(), info.toString());
		}

		@Override
		public void subscriptionStateChanged(LinphoneCore lc, LinphoneEvent ev, SubscriptionState state) {
			Log.d(LOG_TAG, "SubscriptionStateChanged", "Event: [%s]\tState: [%s]", ev.toString(), state.toString());
		}

		@Override
		public void notifyReceived(LinphoneCore lc, LinphoneEvent ev, String eventName, LinphoneContent content) {
			Log.d(LOG_TAG, "NotifyReceived", "Event: [%s]\tEventName: [%s]\tContent: [%s]", ev.toString(), eventName, content.toString());
		}

		@Override
		public void publishStateChanged(LinphoneCore lc, LinphoneEvent ev, PublishState state) {
			Log.d(LOG_TAG, "PublishStateChanged", "Event: [%s]\tPublishState: [%s]", ev.toString(), state.toString());
		}

		@Override
		public void configuringStatus(LinphoneCore lc, RemoteProvisioningState state, String message) {
			Log.d(LOG_TAG, "ConfiguringStatus", "State: [%s]\tMessage: [%s]", state.toString(), message);
		}
	}
}
