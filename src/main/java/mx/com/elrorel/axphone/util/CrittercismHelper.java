package mx.com.elrorel.axphone.util;

import android.content.Context;

import com.crittercism.app.Crittercism;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Crittercism helper class.
 * 
 */
public class CrittercismHelper {

 /**
     * Defines buffer size; the buffer keeps the BUFFER_SIZE - 1 most recent breadcrumbs.
     */
    private static final int BUFFER_SIZE = 100;

    /**
     * Set of breadcrumbs.
     */
    private static final CircularBuffer<String> sBreadcrumbs = new CircularBuffer<String>(
            BUFFER_SIZE);

    /**
     * Initializes crittercism.
     * 
     * @param context Current application context.
     * @param appId Crittercism application id.
     */
    public static synchronized void init(Context context, String appId) {
        // Each init starts with an empty breadcrumb buffer.
        sBreadcrumbs.clear();
        JSONObject config = new JSONObject();
        // The catch exists only for the checked JSONException that put declares.
        try {
            config.put("shouldCollectLogcat", true);
            config.put("includeVersionCode", true);
        } catch (JSONException jsonEx) {
        }
        Crittercism.init(context, appId, config);
    }

    /**
     * Records the breadcrumb in the buffer and leaves it in Crittercism.
     * 
     * @param breadcrumb Breadcrumb description.
     */
    public static synchronized void leaveBreadcrumb(String breadcrumb) {
        sBreadcrumbs.add(breadcrumb);
        Crittercism.leaveBreadcrumb(breadcrumb);
    }

    /**
     * Records the message formatted with its arguments, as leaveBreadcrumb(String) does.
     * 
     * @param messageText Message format text.
     * @param args Format arguments.
     */
    public static synchronized void leaveBreadcrumb(String messageText, Object... args) {
        leaveBreadcrumb(String.format(Locale.US, messageText, args));
    }

    /**
     * accumulate stores one breadcrumb as a string and several as an array. Example: "a" gives
     * {"Breadcrumbs":"a"}, and "a", "b" gives {"Breadcrumbs":["a","b"]}. With no breadcrumbs the
     * object is empty.
     */
    public static synchronized JSONObject getJSON() {
        JSONObject returnValue = new JSONObject();

        for (String breadcrumb : sBreadcrumbs) {
            try {
                returnValue.accumulate("Breadcrumbs", breadcrumb);
            } catch (JSONException ignored) {
            }
        }

        return returnValue;
    }
}
