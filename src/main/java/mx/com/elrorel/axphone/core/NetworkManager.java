/*
 * Tracks whether the device has a connected network and, when that changes while AxphoneService is
 * READY, moves the phone lines and tunnel to match. initialize seeds the remembered state from the
 * active network, isNetworkReachable only queries the current state, and onReceive compares each
 * broadcast with the remembered state so that only a real change acts. On a drop the lines are
 * disconnected before the tunnel and reachability are updated; on a connect they are reconnected
 * only after both.
 */
package mx.com.elrorel.axphone.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

/**
 * Receives connectivity broadcasts and moves the lines and tunnel to the new state. mCurrentState
 * is static and shared by every instance; only initialize and onReceive set it.
 */
public class NetworkManager extends BroadcastReceiver {

    /**
     * Null until initialize runs; onReceive compares it by reference, so a broadcast that arrives
     * before initialize counts as a change.
     */
    private static NetworkInfo.State mCurrentState = null;
    private static final Object mutex = new Object();

    public static void initialize(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo currentNetworkInfo =  connMgr.getActiveNetworkInfo();
        // With no active network UNKNOWN is recorded, so the first CONNECTED broadcast differs
        // from it and reconnects the lines.
        mCurrentState = currentNetworkInfo != null ? currentNetworkInfo.getState() : NetworkInfo.State.UNKNOWN;
        logStateChange(currentNetworkInfo);
    }

    public static boolean isNetworkReachable(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo currentNetworkInfo =  connMgr.getActiveNetworkInfo();
        // The remembered state is left to onReceive, so a change this sees before its broadcast
        // arrives still disconnects or reconnects the lines.
        NetworkInfo.State state = currentNetworkInfo != null ? currentNetworkInfo.getState() : NetworkInfo.State.UNKNOWN;
        return (state == NetworkInfo.State.CONNECTED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(AxphoneService.getState() == AxphoneService.ServiceState.READY){
            if(intent != null){
                Bundle extras = intent.getExtras();
                if(extras != null){
                    // The mutex keeps two broadcasts from interleaving the compare, the state
                    // update and the line actions.
                    synchronized (mutex){
                        NetworkInfo networkInfo = (NetworkInfo)extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);
                        logStateChange(networkInfo);
                        NetworkInfo.State state = networkInfo.getState();
                        boolean isValidState = false;
                        if(state == NetworkInfo.State.CONNECTED
                                || state == NetworkInfo.State.DISCONNECTED
                                || state != NetworkInfo.State.SUSPENDED) {
                            isValidState = true;
                        }
                        // Example: with CONNECTED remembered, a DISCONNECTED broadcast disconnects
                        // the lines and sets reachability to false, and a second DISCONNECTED
                        // broadcast then does nothing.
                        if(isValidState && mCurrentState != state){

                            mCurrentState = state;

                            boolean isAvailable = (state == NetworkInfo.State.CONNECTED);

                            if(!isAvailable){
                                AxphoneManager.getInstance().disconnectElrorelLines(); //Disconnect
                            }

                            manageTunnel(isAvailable);
                            AxphoneManager.getInstance().setNetworkReachable(isAvailable);

                            if(isAvailable){
                                AxphoneManager.getInstance().reconnectElrorelLines();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The tunnel is touched only when isTunnelEnabled reports it enabled and available; it then
     * follows connectivity.
     */
    private void manageTunnel(boolean isAvailable) {
        if(ConfigurationManager.isTunnelEnabled()){
            AxphoneManager.getInstance().setTunnelEnabled(isAvailable);
        }
    }

    /**
     * Logs at debug level; network types other than mobile and wifi print as other, and a null
     * info logs nothing.
     */
    private static void logStateChange(NetworkInfo networkInfo) {
        if(networkInfo != null){
            final String tag = "NetworkManager";
            String type;
            switch(networkInfo.getType()) {
            case ConnectivityManager.TYPE_MOBILE: type = "mobile"; break;
            case ConnectivityManager.TYPE_WIFI: type = "wifi"; break;
            default: type = "other";
            }
            Log.d(tag, String.format("State: [%s]\tType: [%s]", networkInfo.getState(), type));
        }
    }
}
