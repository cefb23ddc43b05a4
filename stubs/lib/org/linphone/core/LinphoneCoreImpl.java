// Stand-in for the Linphone SIP/media engine API (not served): a plain working replacement of the members the app calls.
package org.linphone.core;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.linphone.core.LinphoneCall.State;
import org.linphone.core.LinphoneCallLog.CallStatus;
import org.linphone.core.LinphoneCoreListener.LinphoneListener;

/**
 * The engine. It keeps lines, calls and settings; every state change is queued and applied,
 * then reported, only from iterate(), one step of a sequence per iterate. FarEnd plays the network side.
 * No thread is started here.
 */
class LinphoneCoreImpl implements LinphoneCore {

	static volatile LinphoneCoreImpl sLast;

	private static final class Event {
		final LinphoneCall call;
		final LinphoneProxyConfig cfg;
		final Object state;
		final String msg;
		final Boolean video; // negotiated video carried by a call event, applied on delivery
		final int gen;
		Event next; // posted once this one is delivered
		boolean chained; // posted by the engine as a consequence; dropped once the call moved on

		Event(LinphoneCall call, LinphoneProxyConfig cfg, Object state, String msg, Boolean video) {
			this.call = call;
			this.cfg = cfg;
			this.state = state;
			this.msg = msg;
			this.video = video;
			this.gen = cfg == null ? 0 : cfg.gen;
		}

		Event then(Event ev) {
			next = ev;
			return ev;
		}
	}

	private final LinphoneListener mListener;
	private final List<Event> mQueue = new ArrayList<Event>();
	private final List<LinphoneProxyConfig> mProxies = new ArrayList<LinphoneProxyConfig>();
	private final List<LinphoneAuthInfo> mAuthInfos = new ArrayList<LinphoneAuthInfo>();
	private final List<LinphoneCall> mCalls = new ArrayList<LinphoneCall>();
	private final List<LinphoneCallLog> mCallLogs = new ArrayList<LinphoneCallLog>();
	private final List<String> mTunnelServers = new ArrayList<String>();
	/**
	 * This stub uses a fixed codec list with every entry enabled at creation, while Linphone
	 * builds its list from the codecs it was built with and its configuration.
	 */
	private final PayloadType[] mAudioCodecs = {
			new PayloadType("opus", 48000), new PayloadType("speex", 32000), new PayloadType("speex", 16000),
			new PayloadType("speex", 8000), new PayloadType("iLBC", 8000), new PayloadType("GSM", 8000),
			new PayloadType("G722", 8000), new PayloadType("PCMU", 8000), new PayloadType("PCMA", 8000),
			new PayloadType("SILK", 24000), new PayloadType("SILK", 16000), new PayloadType("SILK", 12000),
			new PayloadType("SILK", 8000) };
	private final PayloadType[] mVideoCodecs = {
			new PayloadType("VP8", 90000), new PayloadType("H264", 90000), new PayloadType("MP4V-ES", 90000) };
	private Transports mTransports = new Transports();
	private LinphoneProxyConfig mDefaultProxy;
	private LinphoneCall mLastCall;
	private boolean mDestroyed;
	private boolean mReachable = true;
	private boolean mVideoCapture = true;
	private boolean mVideoDisplay = true;
	private boolean mAutoInitiate;
	private boolean mAutoAccept;
	private boolean mEchoCancellation;
	private boolean mEchoLimiter;
	private boolean mSpeaker;
	private boolean mMicMuted;
	private boolean mRfc2833 = true;
	private boolean mSipInfo;
	private boolean mIpv6;
	private boolean mKeepAlive;
	private boolean mTunnelEnabled;
	private int mMaxCalls = 5;
	private int mCpuCount = 1;
	private float mQuality = 4.5f;
	private MediaEncryption mEncryption = MediaEncryption.None;
	private Object mContext;
	private String mUserAgent;
	private String mZrtpCache;
	private String mRootCA;
	private String mRing;
	private String mPlayFile;
	private String mTunnelHttpProxy;
	final String userConfig;
	final String factoryConfig;
	// Local media state, read by FarEnd.
	int videoDevice;
	Object videoWindow;
	Object previewWindow;
	char playingDtmf;
	float playbackGain;
	float microphoneGain;

	/**
	 * This stub stores userConfig and factoryConfig but never reads them, unlike Linphone, which
	 * loads its settings from these config files.
	 */
	LinphoneCoreImpl(LinphoneListener listener, String userConfig, String factoryConfig, Object context) {
		mListener = listener;
		this.userConfig = userConfig;
		this.factoryConfig = factoryConfig;
		mContext = context;
		mTransports.udp = 5060;
		post(new Event(null, null, GlobalState.GlobalStartup, "Starting up", null));
		post(new Event(null, null, RemoteProvisioningState.ConfiguringSkipped, "Remote provisioning skipped", null));
		post(new Event(null, null, GlobalState.GlobalOn, "Ready", null));
		sLast = this;
	}

	// ---- event queue ----

	private void post(Event ev) {
		mQueue.add(ev);
	}

	private void chain(Event ev) {
		ev.chained = true;
		mQueue.add(ev);
	}

	/**
	 * This stub's iterate does no network or media work. It only delivers events queued by earlier
	 * calls, applying one step of each chained sequence per iterate, whereas Linphone's iterate
	 * also drives the SIP stack and media. So a state change is seen only after one or more
	 * further iterate calls.
	 */
	public void iterate() {
		List<Event> batch;
		synchronized (this) {
			if (mDestroyed || mQueue.isEmpty()) {
				return;
			}
			batch = new ArrayList<Event>(mQueue);
			mQueue.clear();
		}
		for (Event ev : batch) {
			if (apply(ev)) {
				report(ev);
				followUp(ev);
			}
		}
	}

	// Applies an event to the engine state; false drops a stale event together with what it chains.
	private synchronized boolean apply(Event ev) {
		if (mDestroyed) {
			return false;
		}
		if (ev.cfg != null) {
			if (ev.gen != ev.cfg.gen) {
				return false;
			}
			ev.cfg.state = (RegistrationState) ev.state;
			return true;
		}
		LinphoneCall c = ev.call;
		if (c == null) {
			return true;
		}
		State s = (State) ev.state;
		// What already happened is reported in order; only the engine's own next steps go stale.
		if (ev.chained && c.ended && s != State.CallEnd && s != State.Error && s != State.CallReleased) {
			return false;
		}
		if (ev.chained && c.answered && (s == State.OutgoingProgress || s == State.OutgoingRinging)) {
			return false;
		}
		c.state = s;
		if (ev.video != null) {
			if (c.remoteParams == null) {
				c.remoteParams = new LinphoneCallParams(false);
			}
			c.remoteParams.setVideoEnabled(ev.video);
			if (s != State.CallUpdatedByRemote) {
				c.current.setVideoEnabled(ev.video);
			}
		}
		if (s == State.Connected) {
			c.connectedAt = SystemClock.elapsedRealtime();
			c.quality = mQuality;
		} else if (s == State.CallUpdatedByRemote) {
			c.updatePending = true;
			c.deferred = false;
		} else if (s == State.CallEnd || s == State.Error) {
			c.quality = 0;
			mCalls.remove(c);
			mCallLogs.add(c.log);
		}
		return true;
	}

	/**
	 * This stub only ever calls callState, registrationState, globalState and configuringStatus.
	 * Linphone also calls others, such as callStatsUpdated, dtmfReceived and authInfoRequested,
	 * which never fire here.
	 */
	private void report(Event ev) {
		if (LinphoneCoreFactory.sDebugTag != null) {
			Log.d(LinphoneCoreFactory.sDebugTag, (ev.call != null ? ev.call : ev.cfg != null ? ev.cfg : "core") + ": " + ev.state + " (" + ev.msg + ")");
		}
		if (ev.call != null) {
			mListener.callState(this, ev.call, (State) ev.state, ev.msg);
		} else if (ev.cfg != null) {
			mListener.registrationState(this, ev.cfg, (RegistrationState) ev.state, ev.msg);
		} else if (ev.state instanceof GlobalState) {
			mListener.globalState(this, (GlobalState) ev.state, ev.msg);
		} else {
			mListener.configuringStatus(this, (RemoteProvisioningState) ev.state, ev.msg);
		}
	}

	private synchronized void followUp(Event ev) {
		if (mDestroyed) {
			return;
		}
		if (ev.next != null) {
			chain(ev.next);
		}
		LinphoneCall c = ev.call;
		// This stub sends no REGISTER: the outcome depends only on whether an added auth info
		// matches the identity. Linphone gets the outcome from the registrar over the network.
		if (ev.state == RegistrationState.RegistrationProgress && ev.gen == ev.cfg.gen) {
			// The registrar's answer: it accepts only credentials the app gave for this identity.
			if (hasCredentials(ev.cfg.identity)) {
				chain(new Event(null, ev.cfg, RegistrationState.RegistrationOk, "Registration successful", null));
			} else {
				chain(new Event(null, ev.cfg, RegistrationState.RegistrationFailed, "Authentication failed: no valid credentials for " + ev.cfg.getIdentity(), null));
			}
		} else if (ev.state == State.CallUpdatedByRemote && c.updatePending && !c.deferred) {
			// Not deferred by the listener: answered at once following the video policy.
			c.updatePending = false;
			boolean video = c.remoteParams.getVideoEnabled() && mAutoAccept && videoUsable();
			chain(new Event(c, null, State.StreamsRunning, "Streams running", video));
		}
	}

	private boolean hasCredentials(LinphoneAddress identity) {
		for (LinphoneAuthInfo info : mAuthInfos) {
			if (info.matches(identity)) {
				return true;
			}
		}
		return false;
	}

	private boolean videoUsable() {
		if (!mVideoCapture || !mVideoDisplay) {
			return false;
		}
		for (PayloadType pt : mVideoCodecs) {
			if (pt.enabled) {
				return true;
			}
		}
		return false;
	}

	// ---- registration ----

	private void register(LinphoneProxyConfig cfg) {
		cfg.gen++;
		cfg.active = true;
		post(new Event(null, cfg, RegistrationState.RegistrationProgress, "Registration in progress", null));
	}

	private void unregister(LinphoneProxyConfig cfg, RegistrationState state, String msg) {
		if (cfg.active) {
			cfg.gen++;
			cfg.active = false;
			post(new Event(null, cfg, state, msg, null));
		}
	}

	synchronized void proxyChanged(LinphoneProxyConfig cfg) {
		if (mDestroyed || !cfg.added) {
			return;
		}
		if (cfg.register) {
			if (mReachable) {
				register(cfg);
			}
		} else {
			unregister(cfg, RegistrationState.RegistrationCleared, "Unregistration done");
		}
	}

	public synchronized void setNetworkReachable(boolean reachable) {
		if (reachable == mReachable) {
			return;
		}
		mReachable = reachable;
		for (LinphoneProxyConfig cfg : mProxies) {
			if (!reachable) {
				unregister(cfg, RegistrationState.RegistrationNone, "Network unreachable");
			} else if (cfg.register) {
				register(cfg);
			}
		}
	}

	public synchronized void refreshRegisters() {
		for (LinphoneProxyConfig cfg : mProxies) {
			if (cfg.register && mReachable) {
				register(cfg);
			}
		}
	}

	public synchronized void clearAuthInfos() {
		mAuthInfos.clear();
	}

	public synchronized void addAuthInfo(LinphoneAuthInfo info) {
		if (info != null) {
			mAuthInfos.add(info);
		}
	}

	public synchronized void clearProxyConfigs() {
		for (LinphoneProxyConfig cfg : mProxies) {
			unregister(cfg, RegistrationState.RegistrationCleared, "Unregistration done");
			cfg.added = false;
		}
		mProxies.clear();
		if (mDefaultProxy != null && !mDefaultProxy.added) {
			mDefaultProxy = null;
		}
	}

	public synchronized LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister) throws LinphoneCoreException {
		LinphoneProxyConfig cfg = new LinphoneProxyConfig(this, identity, proxy, route, enableRegister);
		if (!cfg.getIdentity().isEmpty() && (cfg.identity == null || cfg.identity.user == null)) {
			throw new LinphoneCoreException("Invalid identity [" + identity + "]");
		}
		return cfg;
	}

	public synchronized void addProxyConfig(LinphoneProxyConfig cfg) throws LinphoneCoreException {
		if (cfg == null || (cfg.register && cfg.identity == null)) {
			throw new LinphoneCoreException("Cannot add proxy config [" + cfg + "]");
		}
		if (!cfg.added) {
			cfg.added = true;
			mProxies.add(cfg);
			if (cfg.register && mReachable) {
				register(cfg);
			}
		}
	}

	public synchronized void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
		mDefaultProxy = cfg;
	}

	public synchronized LinphoneProxyConfig[] getProxyConfigList() {
		return mProxies.toArray(new LinphoneProxyConfig[mProxies.size()]);
	}

	// ---- calls ----

	private void addCall(LinphoneCall c) {
		c.echoCancellation = mEchoCancellation;
		c.echoLimiter = mEchoLimiter;
		mCalls.add(c);
		mLastCall = c;
	}

	private void connect(LinphoneCall c, boolean video) {
		c.answered = true;
		c.log.status = CallStatus.Success;
		Event ev = new Event(c, null, State.Connected, "Connected", video);
		ev.then(new Event(c, null, State.StreamsRunning, "Streams running", video));
		post(ev);
	}

	private void end(LinphoneCall c, CallStatus status, State state, String msg) {
		c.ended = true;
		c.log.status = status;
		c.endedAt = SystemClock.elapsedRealtime();
		Event ev = new Event(c, null, state, msg, null);
		ev.then(new Event(c, null, State.CallReleased, "Call released", null));
		post(ev);
	}

	public synchronized LinphoneAddress interpretUrl(String destination) throws LinphoneCoreException {
		String d = destination == null ? "" : destination.trim();
		LinphoneAddress addr = null;
		if (d.indexOf('@') >= 0 || d.indexOf('<') >= 0) {
			addr = LinphoneAddress.parse(d);
		} else {
			// A bare number or username is called on the default line's domain.
			LinphoneAddress line = mDefaultProxy == null ? null : mDefaultProxy.identity;
			if (d.startsWith("sip:")) {
				d = d.substring(4);
			}
			if (line != null && !d.isEmpty()) {
				addr = LinphoneAddress.parse("sip:" + d + "@" + line.host);
			}
		}
		if (addr == null || addr.user == null) {
			throw new LinphoneCoreException("Cannot make a SIP address of [" + destination + "]");
		}
		return addr;
	}

	public synchronized LinphoneCallParams createDefaultCallParameters() {
		return new LinphoneCallParams(mAutoInitiate && videoUsable());
	}

	public synchronized LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params) throws LinphoneCoreException {
		LinphoneAddress from = mDefaultProxy == null ? null : mDefaultProxy.identity;
		if (to == null || from == null || from.user == null) {
			throw new LinphoneCoreException("No line to call [" + to + "] from");
		} else if (!mReachable) {
			throw new LinphoneCoreException("Network unreachable");
		} else if (getCallsNb() >= mMaxCalls) {
			throw new LinphoneCoreException("Too many calls");
		}
		boolean video = params != null && params.getVideoEnabled() && videoUsable();
		LinphoneCall c = new LinphoneCall(CallDirection.Outgoing, from, to, State.OutgoingInit, video);
		addCall(c);
		Event ev = new Event(c, null, State.OutgoingInit, "Starting outgoing call", null);
		ev.then(new Event(c, null, State.OutgoingProgress, "Outgoing call in progress", null))
				.then(new Event(c, null, State.OutgoingRinging, "Remote ringing", null));
		post(ev);
		return c;
	}

	public void acceptCall(LinphoneCall call) throws LinphoneCoreException {
		acceptCallWithParams(call, null);
	}

	public synchronized void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException {
		if (call == null || call.ended || call.answered || call.log.getDirection() != CallDirection.Incoming) {
			throw new LinphoneCoreException("No incoming call to accept");
		}
		boolean offered = call.remoteParams != null && call.remoteParams.getVideoEnabled();
		connect(call, offered && videoUsable() && (params == null ? mAutoAccept : params.getVideoEnabled()));
	}

	public synchronized void terminateCall(LinphoneCall call) {
		if (call == null || call.ended) {
			return;
		}
		boolean incoming = call.log.getDirection() == CallDirection.Incoming;
		end(call, call.answered ? CallStatus.Success : incoming ? CallStatus.Declined : CallStatus.Aborted, State.CallEnd, "Call terminated");
	}

	public synchronized int updateCall(LinphoneCall call, LinphoneCallParams params) {
		if (call == null || call.ended || !call.answered) {
			return -1;
		}
		boolean video = params == null ? call.current.getVideoEnabled() : params.getVideoEnabled() && videoUsable() && call.farVideo;
		Event ev = new Event(call, null, State.CallUpdating, "Updating call", null);
		ev.then(new Event(call, null, State.StreamsRunning, "Streams running", video));
		post(ev);
		return 0;
	}

	public synchronized void deferCallUpdate(LinphoneCall call) throws LinphoneCoreException {
		if (call == null || !call.updatePending) {
			throw new LinphoneCoreException("No call update to defer");
		}
		call.deferred = true;
	}

	public synchronized void acceptCallUpdate(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException {
		if (call == null || call.ended || !call.updatePending) {
			throw new LinphoneCoreException("No call update to accept");
		}
		call.updatePending = false;
		boolean video = call.remoteParams.getVideoEnabled() && videoUsable() && (params == null ? mAutoAccept : params.getVideoEnabled());
		post(new Event(call, null, State.StreamsRunning, "Streams running", video));
	}

	public synchronized LinphoneCall getCurrentCall() {
		for (int i = mCalls.size() - 1; i >= 0; i--) {
			if (!mCalls.get(i).ended) {
				return mCalls.get(i);
			}
		}
		return null;
	}

	public synchronized boolean isInComingInvitePending() {
		for (LinphoneCall c : mCalls) {
			if (!c.ended && !c.answered && c.log.getDirection() == CallDirection.Incoming) {
				return true;
			}
		}
		return false;
	}

	public synchronized boolean isIncall() {
		for (LinphoneCall c : mCalls) {
			if (!c.ended && (c.answered || c.log.getDirection() == CallDirection.Outgoing)) {
				return true;
			}
		}
		return false;
	}

	public synchronized int getCallsNb() {
		int n = 0;
		for (LinphoneCall c : mCalls) {
			if (!c.ended) {
				n++;
			}
		}
		return n;
	}

	/**
	 * This stub transmits nothing: the digit is only appended to the current answered call's
	 * record, which sentDtmfs reads back. Linphone sends it to the remote party by RFC 2833 or SIP
	 * INFO.
	 */
	public synchronized void sendDtmf(char number) {
		LinphoneCall c = getCurrentCall();
		if (c != null && c.answered && (mRfc2833 || mSipInfo)) {
			c.dtmfs.append(number);
		}
	}

	/**
	 * This stub ignores the duration and plays no tone; it only records the digit until stopDtmf.
	 * Linphone plays the tone locally.
	 */
	public synchronized void playDtmf(char number, int duration) {
		playingDtmf = number;
	}

	public synchronized void stopDtmf() {
		playingDtmf = 0;
	}

	// ---- far end (FarEnd) ----

	synchronized LinphoneCall farRingIn(String fromUri, String userAgent, boolean video) {
		LinphoneAddress from = LinphoneAddress.parse(fromUri);
		if (from == null || from.user == null) {
			throw new IllegalArgumentException("Not a SIP address: " + fromUri);
		}
		LinphoneProxyConfig line = null;
		for (LinphoneProxyConfig cfg : mProxies) {
			if (cfg.state == RegistrationState.RegistrationOk && cfg.register) {
				line = cfg;
				break;
			}
		}
		if (line == null) {
			throw new IllegalStateException("No registered line can receive a call");
		} else if (getCallsNb() >= mMaxCalls) {
			return null; // busy here
		}
		LinphoneCall c = new LinphoneCall(CallDirection.Incoming, line.identity, from, State.IncomingReceived, false);
		c.remoteParams = new LinphoneCallParams(video);
		c.userAgent = userAgent;
		addCall(c);
		post(new Event(c, null, State.IncomingReceived, "Incoming call from " + from.asString(), null));
		return c;
	}

	private LinphoneCall unansweredOutgoing() {
		LinphoneCall c = getCurrentCall();
		if (c == null || c.answered || c.log.getDirection() != CallDirection.Outgoing) {
			throw new IllegalStateException("No outgoing call waits for an answer");
		}
		return c;
	}

	synchronized void farAnswer(String userAgent, boolean video) {
		LinphoneCall c = unansweredOutgoing();
		c.userAgent = userAgent;
		c.farVideo = video;
		connect(c, c.current.getVideoEnabled() && video);
	}

	synchronized void farDecline() {
		end(unansweredOutgoing(), CallStatus.Declined, State.Error, "Call declined.");
	}

	synchronized void farHangUp() {
		LinphoneCall c = getCurrentCall();
		if (c == null) {
			throw new IllegalStateException("No call to hang up");
		} else if (!c.answered && c.log.getDirection() == CallDirection.Outgoing) {
			farDecline();
		} else {
			end(c, c.answered ? CallStatus.Success : CallStatus.Missed, State.CallEnd, "Call terminated by remote");
		}
	}

	synchronized void farUpdate(boolean video) {
		LinphoneCall c = getCurrentCall();
		if (c == null || !c.answered) {
			throw new IllegalStateException("No running call to update");
		}
		c.farVideo = video;
		post(new Event(c, null, State.CallUpdatedByRemote, "Call updated by remote", video));
	}

	synchronized String sentDtmfs() {
		LinphoneCall c = getCurrentCall();
		c = c == null ? mLastCall : c;
		return c == null ? "" : c.dtmfs.toString();
	}

	synchronized void setQuality(float quality) {
		mQuality = quality;
		for (LinphoneCall c : mCalls) {
			if (c.connectedAt >= 0 && !c.ended) {
				c.quality = quality;
			}
		}
	}

	// ---- codecs ----

	public PayloadType[] getAudioCodecs() {
		return mAudioCodecs.clone();
	}

	public PayloadType[] getVideoCodecs() {
		return mVideoCodecs.clone();
	}

	public PayloadType findPayloadType(String mime, int clockRate) {
		for (PayloadType[] list : new PayloadType[][] { mAudioCodecs, mVideoCodecs }) {
			for (PayloadType pt : list) {
				if (pt.getMime().equalsIgnoreCase(mime) && pt.getRate() == clockRate) {
					return pt;
				}
			}
		}
		return null;
	}

	public synchronized void enablePayloadType(PayloadType pt, boolean enable) throws LinphoneCoreException {
		if (pt == null || findPayloadType(pt.getMime(), pt.getRate()) != pt) {
			throw new LinphoneCoreException("Unknown payload type [" + pt + "]");
		}
		pt.enabled = enable;
	}

	// ---- settings ----

	public synchronized void setContext(Object context) { mContext = context; }
	public synchronized void setUserAgent(String name, String version) { mUserAgent = name + "/" + version; }
	public synchronized void clearCallLogs() { mCallLogs.clear(); }
	public synchronized void enableIpv6(boolean enable) { mIpv6 = enable; }
	public synchronized void setZrtpSecretsCache(String file) { mZrtpCache = file; }
	public synchronized void setRootCA(String path) { mRootCA = path; }
	public synchronized void setRing(String path) { mRing = path; }
	public synchronized void setPlayFile(String path) { mPlayFile = path; }
	public synchronized void setCpuCount(int count) { mCpuCount = count; }
	public synchronized int migrateToMultiTransport() { return 0; } // transports are already per protocol
	public synchronized void enableKeepAlive(boolean enable) { mKeepAlive = enable; }
	public synchronized void setMediaEncryption(MediaEncryption menc) { mEncryption = menc; }
	public synchronized Transports getSignalingTransportPorts() { return new Transports(mTransports); }
	public synchronized void setSignalingTransportPorts(Transports transports) { mTransports = new Transports(transports); }
	public synchronized void setUseRfc2833ForDtmfs(boolean use) { mRfc2833 = use; }
	public synchronized void setUseSipInfoForDtmfs(boolean use) { mSipInfo = use; }
	public synchronized void enableEchoCancellation(boolean enable) { mEchoCancellation = enable; }
	public synchronized void enableEchoLimiter(boolean enable) { mEchoLimiter = enable; }
	public synchronized boolean isEchoCancellationEnabled() { return mEchoCancellation; }
	public synchronized boolean isEchoLimiterEnabled() { return mEchoLimiter; }
	public synchronized void setVideoDevice(int id) { videoDevice = id; }
	public synchronized void setVideoWindow(Object window) { videoWindow = window; }
	public synchronized void setPreviewWindow(Object window) { previewWindow = window; }
	public synchronized void setMaxCalls(int max) { mMaxCalls = max; }
	/**
	 * In this stub these setters, like the gain, echo, device and window setters around them, only
	 * store the value and touch no audio or video device, while Linphone applies them to its
	 * media.
	 */
	public synchronized void enableSpeaker(boolean value) { mSpeaker = value; }
	public synchronized boolean isSpeakerEnabled() { return mSpeaker; }
	public synchronized void muteMic(boolean isMuted) { mMicMuted = isMuted; }
	public synchronized boolean isMicMuted() { return mMicMuted; }
	public synchronized void setPlaybackGain(float gain) { playbackGain = gain; }
	public synchronized void setMicrophoneGain(float gain) { microphoneGain = gain; }

	public synchronized void setVideoPolicy(boolean autoInitiate, boolean autoAccept) {
		mAutoInitiate = autoInitiate;
		mAutoAccept = autoAccept;
	}

	public synchronized void enableVideo(boolean capture, boolean display) {
		mVideoCapture = capture;
		mVideoDisplay = display;
	}

	public synchronized void tunnelCleanServers() { mTunnelServers.clear(); }
	public synchronized void tunnelEnable(boolean enable) { mTunnelEnabled = enable; }

	/**
	 * This stub ignores udpMirror and roundTripDelay, opens no tunnel and keeps only host:port,
	 * while Linphone's tunnel uses these values when it connects.
	 */
	public synchronized void tunnelAddServerAndMirror(String host, int port, int udpMirror, int roundTripDelay) {
		mTunnelServers.add(host + ":" + port);
	}

	/**
	 * This stub ignores username and password, unlike Linphone, which uses them to authenticate to
	 * the HTTP proxy.
	 */
	public synchronized void tunnelSetHttpProxy(String host, int port, String username, String password) {
		mTunnelHttpProxy = host + ":" + port;
	}

	public synchronized void destroy() {
		mDestroyed = true;
		mQueue.clear();
		for (LinphoneCall c : mCalls) {
			c.ended = true;
		}
		mCalls.clear();
		if (sLast == this) {
			sLast = null;
		}
	}
}
