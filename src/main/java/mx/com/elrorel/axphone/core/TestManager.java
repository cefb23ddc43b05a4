/*
 * Substitutes test servers, keys and lines for production values, but only in a debuggable build
 * whose matching feature flag is on. initialize must run first to read the debuggable flag and
 * fill the domain map; before that sIsDebuggable is false, so every lookup returns its production
 * input. Each lookup asks isTestAvailable and otherwise falls back to the value it was given, or
 * to an empty array for lines.
 */
package mx.com.elrorel.axphone.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.HashMap;
import java.util.Map;

import mx.com.elrorel.axphone.data.types.ElrorelLineData;

public final class TestManager {

    //-------------------------------------------------------------------------------
    // Members
    //-------------------------------------------------------------------------------

    private static final boolean USE_TEST_LINES = false;
    private static final boolean USE_TEST_DOMAINS = false;
    private static final boolean USE_TEST_ELROREL_KEYS = false;

    /**
     * Master switch that isTestAvailable combines with each per-feature flag.
     */
    private static final boolean USE_TEST_ENVIROMENT = true;

    /**
     * Maps a production domain to its test replacement; filled by initialize, and a repeat call
     * just overwrites the same entry.
     */
    private static final Map<String, String> sTestDomains = new HashMap<String, String>(2);

    private static final Map<String, String> sTestElrorelKeys = new HashMap<String, String>(8);

    private static final ElrorelLineData[] sTestElrorelLines = {
            new ElrorelLineData("5550100101", "Linea de prueba 1"),
            new ElrorelLineData("5550100102", "Linea de prueba 2")
    };

    private static boolean sIsDebuggable;


    //-------------------------------------------------------------------------------
    // Public static methods
    //-------------------------------------------------------------------------------

    public static void initialize(Context context) {
        sIsDebuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        sTestDomains.put("server12.voip.example", "server16.voip.example");
    }

    public static String tryResolveTestServer(String domain) {
        String testDomain = null;

        if (isTestAvailable(USE_TEST_DOMAINS)) {
            // A null or unmapped domain passes through unchanged.
            if (domain != null && sTestDomains.containsKey(domain)) {
                testDomain = sTestDomains.get(domain);
            }
        }

        return testDomain != null ? testDomain : domain;
    }

    public static String tryResolveTestElrorelKey(String phoneNumber,
            String productionElrorelKey) {
        String testElrorelKey = null;

        if (isTestAvailable(USE_TEST_ELROREL_KEYS)) {
            if (sTestElrorelKeys.containsKey(phoneNumber)) {
                testElrorelKey = sTestElrorelKeys.get(phoneNumber);
            }
        }

        return testElrorelKey != null ? testElrorelKey : productionElrorelKey;
    }

    public static ElrorelLineData[] getTestLines() {
        if (!isTestAvailable(USE_TEST_LINES)) {
            // Returns a new empty array rather than null, so callers can loop over the result
            // without a check.
            return new ElrorelLineData[] {};
        }

        // Returns the shared array itself, so a caller that writes into it changes what later
        // calls see.
        return sTestElrorelLines;
    }

    public static boolean isDebuggable() {
        return sIsDebuggable;
    }

    //-------------------------------------------------------------------------------
    // Internal static methods
    //-------------------------------------------------------------------------------

    private static boolean isTestAvailable(boolean testFeature) {
        // Example: in a release build isDebuggable is false, so this is false whatever the flags
        // say.
        return isDebuggable() && USE_TEST_ENVIROMENT && testFeature;
    }
}
