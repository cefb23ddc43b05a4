/*
 * Stores the app's settings in the default SharedPreferences and tells registered listeners about
 * some of the changes. initialize must run first, because the accessors read mRes or mPref and
 * both stay null until then. Each setting is stored under the text of a string resource, so the
 * typed helpers at the end turn a resource id into that key before reading or writing, and writes
 * go through commit. The sound, tunnel and HTTP proxy setters then call onConfigurationChanged,
 * which hands the key's resource id and new value, or 0 and null for proxy data, to each listener
 * in the order it was added.
 */
package mx.com.elrorel.axphone.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import mx.com.elrorel.axphone.R;

import org.linphone.mediastream.video.capture.hwconf.Hacks;

public class ConfigurationManager {
    
    /**
     * Callback for the setters that notify; resId is the key's string resource id, or 0 with a
     * null value when a proxy hostname, port, username or password changed.
     */
    public interface OnConfigurationChangedListener {
        public void onConfigurationChanged(int resId, Object value);
    }

    //-------------------------------------------------------------------------------
    // Members
    //-------------------------------------------------------------------------------

    private static Resources mRes;
    /**
     * Shared by every static method; the synchronized ones guard it with the class lock, but the
     * contact email, gain and auto start accessors do not take that lock.
     */
    private static SharedPreferences mPref;
    /**
     * Kept in registration order; the same listener can be added twice and is then called twice,
     * and a remove drops only its first copy.
     */
    private static final List<OnConfigurationChangedListener> mListeners = new ArrayList<OnConfigurationChangedListener>();
    private static boolean mIsInitialized = false;

    //-------------------------------------------------------------------------------
    // Public methods
    //-------------------------------------------------------------------------------

    public static synchronized void initialize(Context context) {
        // Only the first call takes effect, so a later call with another Context keeps the first
        // one's Resources and preferences.
        if (!mIsInitialized) {
            mRes = context.getResources();
            mPref = PreferenceManager.getDefaultSharedPreferences(context);
            mIsInitialized = true;
        }
    }
    
    public static synchronized void addOnConfigurationChangedListener(OnConfigurationChangedListener listener) {
        // A null listener is ignored rather than stored, so onConfigurationChanged never meets
        // null in the list.
        if (listener != null) {
            mListeners.add(listener);
        }
    }
    
    public static synchronized void removeOnConfigurationChangedListener(OnConfigurationChangedListener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }
    
    /**
     * Runs each listener on the caller's thread while holding the class lock; a listener that adds
     * or removes listeners from inside its callback changes the list mid-iteration, and the
     * ArrayList iterator then throws ConcurrentModificationException.
     */
    private static synchronized void onConfigurationChanged(int resId, Object value) {
        for (OnConfigurationChangedListener listener : mListeners) {
            listener.onConfigurationChanged(resId, value);
        }
    }
    
    //-------------------------------------------------------------------------------
    // Internal Implementation
    //-------------------------------------------------------------------------------

    private ConfigurationManager() {
        super();
    }

    /**
     * Uses the literal key contacts_syncing rather than a string resource, and notifies no
     * listener.
     */
    public static synchronized void setSyncingContacts(boolean isSyncing) {
        Editor editor = mPref.edit();
        editor.putBoolean("contacts_syncing", isSyncing);
        editor.commit();
    }

    public static synchronized boolean isSyncingContacts() {
        return mPref.getBoolean("contacts_syncing", false);
    }

    public static synchronized boolean isSoundsPreferenceEnabled() {
        return getBooleanPreference(R.string.pref_sounds_enabled_key, true);
    }

    public static synchronized void setSoundsPreferenceEnabled(boolean isEnabled) {
        int resId = R.string.pref_sounds_enabled_key;
        setBooleanPreference(resId, isEnabled);
        onConfigurationChanged(resId, isEnabled);
    }

    /**
     * Reports false whenever AxphoneManager says the tunnel is unavailable, whatever is stored;
     * the stored value, default false, is read only when the tunnel is available.
     */
    public static synchronized boolean isTunnelEnabled() {
        if(AxphoneManager.getInstance().isTunnelAvailable()) {
            return getBooleanPreference(R.string.pref_tunnel_enabled_key, false);
        }

        return false;
    }

    public static synchronized void setTunnelEnabled(boolean isEnabled) {
        int resId = R.string.pref_tunnel_enabled_key;
        setBooleanPreference(resId, isEnabled);
        onConfigurationChanged(resId, isEnabled);
    }

    /**
     * Gated on tunnel availability as well, so with no tunnel this is false even if the stored
     * flag is true.
     */
    public static synchronized boolean isHttpProxyEnabled() {
        if(AxphoneManager.getInstance().isTunnelAvailable()){
            return getBooleanPreference(R.string.pref_http_proxy_enabled_key, false);
        }

        return false;
    }

    public static synchronized String getHttpProxyHostname() {
        return getStringPreference(R.string.pref_http_proxy_hostname_key, "");
    }

    /**
     * Returns 0 when no port has been stored.
     */
    public static synchronized int getHttpProxyPort() {
        return getIntPreference(R.string.pref_http_proxy_port_key, 0);
    }

    public static synchronized String getHttpProxyUsername() {
        return getStringPreference(R.string.pref_http_proxy_username_key, "");
    }

    public static synchronized String getHttpProxyPassword() {
        return getStringPreference(R.string.pref_http_proxy_password_key, "");
    }

    public static synchronized void setHttpProxyEnabled(boolean isEnabled) {
        int resId = R.string.pref_http_proxy_enabled_key;
        setBooleanPreference(resId, isEnabled);

        onConfigurationChanged(resId, isEnabled);
    }

    /**
     * Writes all four fields in one commit so a reader never sees them half updated, then notifies
     * with id 0 and a null value, so a listener cannot tell which field changed.
     */
    public static synchronized void setHttpProxyData(String hostname, int port, String username, String password) {
        String prefHostname = mRes.getString(R.string.pref_http_proxy_hostname_key);
        String prefPort = mRes.getString(R.string.pref_http_proxy_port_key);
        String prefUsername = mRes.getString(R.string.pref_http_proxy_username_key);
        String prefPassword = mRes.getString(R.string.pref_http_proxy_password_key);

        Editor editor = mPref.edit();
        editor.putString(prefHostname, hostname);
        editor.putInt(prefPort, port);
        editor.putString(prefUsername, username);
        editor.putString(prefPassword, password);
        editor.commit();
        
        onConfigurationChanged(0, null);
    }

    /**
     * Each single-field proxy setter commits only its own key and sends the same 0 and null
     * notification as setHttpProxyData.
     */
    public static synchronized void setHttpProxyHostname(String hostname) {
        String prefHostname = mRes.getString(R.string.pref_http_proxy_hostname_key);

        Editor editor = mPref.edit();
        editor.putString(prefHostname, hostname);
        editor.commit();
        
        onConfigurationChanged(0, null);
    }

    public static synchronized void setHttpProxyPort(int port) {
        String prefPort = mRes.getString(R.string.pref_http_proxy_port_key);

        Editor editor = mPref.edit();
        editor.putInt(prefPort, port);
        editor.commit();
        
        onConfigurationChanged(0, null);
    }

    public static synchronized void setHttpProxyUsername(String username) {
        String prefUsername = mRes.getString(R.string.pref_http_proxy_username_key);

        Editor editor = mPref.edit();
        editor.putString(prefUsername, username);
        editor.commit();
        
        onConfigurationChanged(0, null);
    }

    public static synchronized void setHttpProxyPassword(String password) {
        String prefPassword = mRes.getString(R.string.pref_http_proxy_password_key);

        Editor editor = mPref.edit();
        editor.putString(prefPassword, password);
        editor.commit();
        
        onConfigurationChanged(0, null);
    }

    /**
     * Set only by setCallLogUpdated, which always stores true; nothing in this class clears it,
     * and neither method notifies listeners.
     */
    public static synchronized boolean isCallLogUpdated() {
        String preference = mRes.getString(R.string.flag_call_log_updated_key);
        return mPref.getBoolean(preference, false);
    }

    public static synchronized void setCallLogUpdated() {
        int resId = R.string.flag_call_log_updated_key;
        setBooleanPreference(resId, true);
    }

    /**
     * The contact email, gain and auto start accessors below are not synchronized, and their
     * setters send no notification.
     */
    public static String getContactEmail() {
        return getStringPreference(R.string.data_contact_email_key, "");
    }

    public static void setContactEmail(String email) {
        int resId = R.string.data_contact_email_key;
        setStringPreference(resId, email);
    }

    /**
     * The speaker gain defaults to 3 when none has been stored.
     */
    public static int getSpeakerGain() {
        return getIntPreference(R.string.pref_speaker_gain_key, 3);
    }
    
    public static void setSpeakerGain(int gain) {
        setIntPreference(R.string.pref_speaker_gain_key, gain);
    }

    public static int getMicGain() {
        int gain = getIntPreference(R.string.pref_mic_gain_key, -100);

        // -100 marks an unset preference; pick a device dependent default
        if (gain == -100) {
            // For example, with no stored gain getIntPreference returns -100, so a device needing
            // the Galaxy S audio hack reads -9 and any other reads 0; a gain of -100 saved through
            // setMicGain is read back the same way.
            if (Hacks.needGalaxySAudioHack()) {
                gain = -9;
            } else {
                gain = 0;
            }
        }

        return gain;
    }

    public static void setMicGain(int gain) {
        setIntPreference(R.string.pref_mic_gain_key, gain);
    }
    
    public static boolean isAutoStartEnabled() {
        return getBooleanPreference(R.string.pref_auto_start_enabled_key, false);
    }
    
    public static void setAutoStartEnabled(boolean isEnabled) {
        setBooleanPreference(R.string.pref_auto_start_enabled_key, isEnabled);
    }

    //-------------------------------------------------------------------------------
    // Helper methods
    //-------------------------------------------------------------------------------

    public static boolean getBooleanPreference(int resId, boolean defaultValue) {
        // The key is the resource's string text, looked up on each call, so changing that text
        // leaves values stored under the old key unread.
        String preference = mRes.getString(resId);
        return mPref.getBoolean(preference, defaultValue);
    }

    public static String getStringPreference(int resId, String defaultValue) {
        String preference = mRes.getString(resId);
        return mPref.getString(preference, defaultValue);
    }

    public static int getIntPreference(int resId, int defaultValue) {
        String preference = mRes.getString(resId);
        return mPref.getInt(preference, defaultValue);
    }

    /**
     * commit writes before returning, so a read right after sees the new value; its boolean result
     * is not used.
     */
    private static void setBooleanPreference(int resId, boolean value) {
        String preference = mRes.getString(resId);

        Editor editor = mPref.edit();
        editor.putBoolean(preference, value);
        editor.commit();
    }

    private static void setStringPreference(int resId, String value) {
        String preference = mRes.getString(resId);

        Editor editor = mPref.edit();
        editor.putString(preference, value);
        editor.commit();
    }

    private static void setIntPreference(int resId, int value) {
        String preference = mRes.getString(resId);

        Editor editor = mPref.edit();
        editor.putInt(preference, value);
        editor.commit();
    }
}
