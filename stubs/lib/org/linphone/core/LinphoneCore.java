// Stand-in for the Linphone SIP/media engine API (not served): a plain working replacement of the members the app calls.
package org.linphone.core;

public interface LinphoneCore {
	/**
	 * These states are Java enums here, whereas Linphone's Java API makes them classes with static
	 * instances, so switch statements, values() and valueOf() on them work only with this stub.
	 */
	enum GlobalState { GlobalOff, GlobalStartup, GlobalOn, GlobalShutdown, GlobalConfiguring }
	enum RegistrationState { RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed }
	enum MediaEncryption { None, SRTP, ZRTP }
	enum RemoteProvisioningState { ConfiguringSuccessful, ConfiguringFailed, ConfiguringSkipped }

	class Transports {
		public int udp;
		public int tcp;
		public int tls;

		public Transports() {
		}

		public Transports(Transports t) {
			udp = t.udp;
			tcp = t.tcp;
			tls = t.tls;
		}

		@Override
		public String toString() {
			return "udp[" + udp + "] tcp[" + tcp + "] tls[" + tls + "]";
		}
	}

	void setContext(Object context);
	void setNetworkReachable(boolean reachable);
	void setUserAgent(String name, String version);
	void clearCallLogs();
	void enableIpv6(boolean enable);
	void setZrtpSecretsCache(String file);
	void setRootCA(String path);
	void setRing(String path);
	void setPlayFile(String path);
	void setVideoPolicy(boolean autoInitiate, boolean autoAccept);
	void setCpuCount(int count);
	int migrateToMultiTransport();
	void iterate();
	void enableKeepAlive(boolean enable);
	void setMediaEncryption(MediaEncryption menc);
	Transports getSignalingTransportPorts();
	void setSignalingTransportPorts(Transports transports);
	void clearAuthInfos();
	void clearProxyConfigs();
	void addAuthInfo(LinphoneAuthInfo info);
	LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister) throws LinphoneCoreException;
	void addProxyConfig(LinphoneProxyConfig proxyCfg) throws LinphoneCoreException;
	void setDefaultProxyConfig(LinphoneProxyConfig proxyCfg);
	LinphoneProxyConfig[] getProxyConfigList();
	void refreshRegisters();
	void setUseRfc2833ForDtmfs(boolean use);
	void setUseSipInfoForDtmfs(boolean use);
	PayloadType[] getAudioCodecs();
	PayloadType[] getVideoCodecs();
	PayloadType findPayloadType(String mime, int clockRate);
	void enablePayloadType(PayloadType pt, boolean enable) throws LinphoneCoreException;
	void enableVideo(boolean capture, boolean display);
	void enableEchoCancellation(boolean enable);
	void enableEchoLimiter(boolean enable);
	boolean isEchoCancellationEnabled();
	boolean isEchoLimiterEnabled();
	void setVideoDevice(int id);
	void setVideoWindow(Object window);
	void setPreviewWindow(Object window);
	boolean isInComingInvitePending();
	LinphoneCall getCurrentCall();
	void terminateCall(LinphoneCall call);
	boolean isIncall();
	void setMaxCalls(int max);
	void enableSpeaker(boolean value);
	boolean isSpeakerEnabled();
	void muteMic(boolean isMuted);
	boolean isMicMuted();
	void sendDtmf(char number);
	void playDtmf(char number, int duration);
	void stopDtmf();
	void setPlaybackGain(float gain);
	void setMicrophoneGain(float gain);
	LinphoneAddress interpretUrl(String destination) throws LinphoneCoreException;
	LinphoneCallParams createDefaultCallParameters();
	LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params) throws LinphoneCoreException;
	void acceptCall(LinphoneCall call) throws LinphoneCoreException;
	void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException;
	int getCallsNb();
	void deferCallUpdate(LinphoneCall call) throws LinphoneCoreException;
	void acceptCallUpdate(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException;
	int updateCall(LinphoneCall call, LinphoneCallParams params);
	void tunnelCleanServers();
	void tunnelAddServerAndMirror(String host, int port, int udpMirror, int roundTripDelay);
	void tunnelEnable(boolean enable);
	void tunnelSetHttpProxy(String host, int port, String username, String password);
	void destroy();
}
