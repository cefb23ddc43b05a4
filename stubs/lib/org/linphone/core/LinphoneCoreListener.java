// Stand-in for the Linphone SIP/media engine API (not served): a plain working replacement of the members the app calls.
package org.linphone.core;

import java.nio.ByteBuffer;

public interface LinphoneCoreListener {

	interface LinphoneListener extends LinphoneCoreListener {
		void authInfoRequested(LinphoneCore lc, String realm, String username, String domain);
		void globalState(LinphoneCore lc, LinphoneCore.GlobalState state, String message);
		void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message);
		void callStatsUpdated(LinphoneCore lc, LinphoneCall call, LinphoneCallStats stats);
		void callEncryptionChanged(LinphoneCore lc, LinphoneCall call, boolean encrypted, String authenticationToken);
		void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message);
		void newSubscriptionRequest(LinphoneCore lc, LinphoneFriend lf, String url);
		void notifyPresenceReceived(LinphoneCore lc, LinphoneFriend lf);
		void textReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneAddress from, String message);
		void dtmfReceived(LinphoneCore lc, LinphoneCall call, int dtmf);
		void notifyReceived(LinphoneCore lc, LinphoneCall call, LinphoneAddress from, byte[] event);
		void show(LinphoneCore lc);
		void displayStatus(LinphoneCore lc, String message);
		void displayMessage(LinphoneCore lc, String message);
		void displayWarning(LinphoneCore lc, String message);
		void fileTransferProgressIndication(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, int progress);
		void fileTransferRecv(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, byte[] buffer, int size);
		int fileTransferSend(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, ByteBuffer buffer, int size);
		void isComposingReceived(LinphoneCore lc, LinphoneChatRoom cr);
		void messageReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message);
		void transferState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state);
		void infoReceived(LinphoneCore lc, LinphoneCall call, LinphoneInfoMessage info);
		void subscriptionStateChanged(LinphoneCore lc, LinphoneEvent ev, SubscriptionState state);
		void notifyReceived(LinphoneCore lc, LinphoneEvent ev, String eventName, LinphoneContent content);
		void publishStateChanged(LinphoneCore lc, LinphoneEvent ev, PublishState state);
		void configuringStatus(LinphoneCore lc, LinphoneCore.RemoteProvisioningState state, String message);
	}
}
