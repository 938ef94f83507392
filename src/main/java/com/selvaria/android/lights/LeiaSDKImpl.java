/*
 * Picks one display-manager backend for the running device and caches it in a static field shared
 * by every caller. getDisplayManager probes the backends from V8 down to V2 and keeps the first
 * one whose construction does not throw a RuntimeException. V2 and V3 also require
 * getPlatformVersion to report exactly "2.0" or "3.0". Each candidate goes through
 * sanityCheckApis, which only logs, so a failed check does not reject that backend. After a
 * manager has been cached, later calls return it without probing; when every probe fails the
 * method returns null and the next call probes again.
 */
package com.selvaria.android.lights;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.selvaria.leiasdk.BuildConfig;
import com.welterex.androidsdk.display.LeiaDisplayManager;

import java.lang.reflect.Method;

/**
 * The implementation of the LeiaSDK API.
 */
public class LeiaSDKImpl {
    private static final String TAG = "LeiaSDK";
    /**
     * Stays null until some probe succeeds, so a failed lookup is retried in full on every later
     * call to getDisplayManager.
     */
    private static LeiaDisplayManager sLeiaDisplayManager = null;

    /**
     * All members are static, so instances are not needed by this class itself; protected still
     * allows subclasses.
     */
    protected LeiaSDKImpl() {
    }

    /**
     * The V2 backend applies only when getPlatformVersion yields exactly "2.0", which also covers
     * a LeiaLightsManager without getVersion. A RuntimeException from the version probe or from
     * construction yields null so the caller moves on.
     */
    private static LeiaDisplayManager getV2DisplayManager(Context context) {
        try {
            String v = getPlatformVersion();
            if (!"2.0".equals(v)) {
                return null;
            }

            LeiaDisplayManager leiaDisplayManager = new LeiaDisplayManagerV2Impl(
                    new LeiaLightsManager(context));
            sanityCheckApis(leiaDisplayManager);
            return leiaDisplayManager;
        } catch (RuntimeException ex) {
            Log.i(TAG, " V2 platform APIs not available.");
            return null;
        }
    }

    /**
     * Same pattern as V2 but gated on "3.0"; for example, when getVersion returns "3.0", the V2
     * probe returns null and this one proceeds to construction.
     */
    private static LeiaDisplayManager getV3DisplayManager(Context context) {
        try {
            String v = getPlatformVersion();
            if (!"3.0".equals(v)) {
                return null;
            }

            LeiaDisplayManager leiaDisplayManager = new LeiaDisplayManagerV3Impl(
                    new LeiaLightsManager(context));
            sanityCheckApis(leiaDisplayManager);
            return leiaDisplayManager;
        } catch (RuntimeException ex) {
            Log.i(TAG, "V3 platform APIs not available.");
            return null;
        }
    }

    private static LeiaDisplayManager getV4DisplayManager(Context context) {
        try {
            // A missing backend surfaces as a RuntimeException, which is
            // caught below and reported as an unavailable platform.
            LeiaLightsManagerV4 lightsManager = new LeiaLightsManagerV4(context);
            LeiaDisplayManager leiaDisplayManager =
                    new LeiaDisplayManagerV4Impl(lightsManager);
            sanityCheckApis(leiaDisplayManager);
            return leiaDisplayManager;
        } catch (RuntimeException ex) {
            Log.i(TAG, "V4 platform APIs not available.");
        }
        return null;
    }

    /**
     * From V5 onward the context is passed to the display manager as well as to the lights
     * manager.
     */
    private static LeiaDisplayManager getV5DisplayManager(Context context) {
        try {
            LeiaLightsManagerV5 lightsManager = new LeiaLightsManagerV5(context);
            LeiaDisplayManager leiaDisplayManager =
                    new LeiaDisplayManagerV5Impl(context, lightsManager);
            sanityCheckApis(leiaDisplayManager);
            return leiaDisplayManager;
        } catch (RuntimeException ex) {
            Log.i(TAG, "V5 platform APIs not available.");
        }
        return null;
    }

    private static LeiaDisplayManager getV6DisplayManager(Context context) {
        try {
            LeiaLightsManagerV6 lightsManager = new LeiaLightsManagerV6(context);
            LeiaDisplayManager leiaDisplayManager =
                    new LeiaDisplayManagerV6Impl(context, lightsManager);
            sanityCheckApis(leiaDisplayManager);
            return leiaDisplayManager;
        } catch (RuntimeException ex) {
            Log.i(TAG, "V6 platform APIs not available.");
        }
        return null;
    }

    private static LeiaDisplayManager getV7DisplayManager(Context context) {
        try {
            LeiaLightsManagerV7 lightsManager = new LeiaLightsManagerV7(context);
            LeiaDisplayManager leiaDisplayManager =
                    new LeiaDisplayManagerV7Impl(context, lightsManager);
            sanityCheckApis(leiaDisplayManager);
            return leiaDisplayManager;
        } catch (RuntimeException ex) {
            Log.i(TAG, "V7 platform APIs not available.");
        }
        return null;
    }

    private static LeiaDisplayManager getV8DisplayManager(Context context) {
        try {
            LeiaLightsManagerV8 lightsManager = new LeiaLightsManagerV8(context);
            LeiaDisplayManager leiaDisplayManager =
                    new LeiaDisplayManagerV8Impl(context, lightsManager);
            sanityCheckApis(leiaDisplayManager);
            return leiaDisplayManager;
        } catch (RuntimeException ex) {
            Log.i(TAG, "V8 platform APIs not available.");
        }
        return null;
    }

    /**
     * Calls the three getters once and logs their results. A RuntimeException, including a null
     * mode reaching name(), is caught and logged with the SDK version rather than rethrown, so the
     * probing method still returns the manager.
     */
    private static void sanityCheckApis(LeiaDisplayManager leiaDisplayManager) {
        try {
            Log.i(TAG, "Platform version " + leiaDisplayManager.getPlatformVersion());
            LeiaDisplayManager.BacklightMode mode = leiaDisplayManager.getBacklightMode();
            Log.i(TAG, "backlightMode " + mode.name());
            DisplayConfig config = leiaDisplayManager.getDisplayConfig();
            Log.i(TAG, "displayConfig " + config);
        } catch (RuntimeException ex) {
            Log.w(TAG, "Sanity check failed. Backend is incompatible. v"+ BuildConfig.VERSION_NAME , ex);
        }
    }
    @Nullable
    public static LeiaDisplayManager getDisplayManager(Context context) {
        // The cached instance is returned as is; the context argument is ignored on this path.
        if (sLeiaDisplayManager != null) {
            return sLeiaDisplayManager;
        } else {
            // The managers that get cached are built from the application context, not from
            // whatever context the caller passed.
            context = context.getApplicationContext();
        }

        Log.i(TAG, "Display SDK " + BuildConfig.VERSION_NAME);

        // Try the newest backend first and fall back to older ones.
        sLeiaDisplayManager = getV8DisplayManager(context);
        if (sLeiaDisplayManager != null) {
            return sLeiaDisplayManager;
        }
        sLeiaDisplayManager = getV7DisplayManager(context);
        if (sLeiaDisplayManager != null) {
            return sLeiaDisplayManager;
        }

        sLeiaDisplayManager = getV6DisplayManager(context);
        if (sLeiaDisplayManager != null) {
            return sLeiaDisplayManager;
        }
        sLeiaDisplayManager = getV5DisplayManager(context);
        if (sLeiaDisplayManager != null) {
            return sLeiaDisplayManager;
        }
        sLeiaDisplayManager = getV4DisplayManager(context);
        if (sLeiaDisplayManager != null) {
            return sLeiaDisplayManager;
        }
        sLeiaDisplayManager = getV3DisplayManager(context);
        if (sLeiaDisplayManager != null) {
            return sLeiaDisplayManager;
        }
        sLeiaDisplayManager = getV2DisplayManager(context);
        if (sLeiaDisplayManager != null) {
            return sLeiaDisplayManager;
        }

        // Reached only after all seven probes returned null, leaving the cached field null.
        Log.i(TAG, "We were unable to load the Leia Platform. " +
                "This error is normally caused by running on a non-Leia device, or running with " +
                "old (EVT0) firmware. If you feel this message is in error, please contact Leia for" +
                " support");
        return null;
    }

    /**
     * We determine the platform version by checking if the
     * newer APIs are available.
     * <p>
     * If LeiaLightsManager declares getVersion(), its result is returned as the version string.
     * <p>
     * Otherwise we return 2.0
     */
    private static String getPlatformVersion() {
        // Reflection is checked first because calling a static method that the loaded class lacks
        // would throw NoSuchMethodError. That is an Error, not a RuntimeException, so the catch
        // blocks in the V2 and V3 probes would not contain it.
        Method[] methods = LeiaLightsManager.class.getDeclaredMethods();
        for (Method m : methods) {
            if ("getVersion".equals(m.getName())) {
                return LeiaLightsManager.getVersion();
            }
        }
        return "2.0";
    }
}
