package com.welterex.androidsdk.display;

import android.content.Context;

import com.selvaria.android.lights.ColorProfile;
import com.selvaria.android.lights.DisplayConfig;

/**
 * Globals and interface for the API for our display manager:
 * backlight modes, display configuration and related settings.
 */
public interface LeiaDisplayManager {

    /**
     * Enumerated backlight modes
     */
    enum BacklightMode {
        MODE_TRANSITION,
        MODE_2D,
        MODE_3D,
        MODE_3D_EXPERIMENTAL,
        MODE_IMMERSIVE
    }

    /**
     * The SDK logs this value during its startup check.
     */
    String getPlatformVersion();

    /**
     * The SDK's startup check calls name() on the result. A null return is therefore logged as an
     * incompatible backend.
     */
    BacklightMode getBacklightMode();

    /**
     * set the backlight mode
     * <p>
     * Deprecated. Please use requestBacklightMode instead.
     *
     * @param mode - the backlight mode desired
     */
    @Deprecated
    void setBacklightMode(BacklightMode mode);

    /**
     * Request the backlight entering a specific mode. This request may or may not succeed.
     *
     * @param mode The backlight mode desired.
     */
    void requestBacklightMode(BacklightMode mode);

    /**
     * Gets the current display configuration
     *
     * @return the display configuration
     */
    DisplayConfig getDisplayConfig();

    /**
     * Registers a backlight event listener to manage backlight state.
     *
     * @param backlightEventListener An instance of a BacklightEventListener
     */
    void registerBacklightEventListener(BacklightEventListener backlightEventListener);


    /**
     * Unregister a backlight event listener.
     *
     * @param backlightEventListener The instance of the BacklightEventListener to deregister.
     */
    void deregisterBacklightEventListener(BacklightEventListener backlightEventListener);

    /**
     * Lifecycle hook that pairs with onPause().
     */
    void onResume();

    void onPause();

    /**
     * Call if the first window of your activity has indicated hasFocus.
     *
     * @param hasFocus -- true if your activity view has focus.
     */
    void onWindowFocusedChanged(boolean hasFocus);

    void restoreDefaults();

    void setBrightnessLevel(int level);

    void setAlignmentOffset(float horizontalOffset, float verticalOffset);

    void setViewSharpeningCoefficients(float c0coeff, float c0softedge, float c1coeff,
                                       float c1softedge);

    void setSystemDisparity(int disparity);

    /**
     * The signature declares InterruptedException, so callers must handle or propagate
     * interruption.
     */
    void setBacklightTransitionDuration(float startBacklightRatio, float endBacklightRatio,
                                        int duration)
            throws InterruptedException;

    /**
     * Unlike setBrightnessLevel, this getter takes a Context argument.
     */
    int getBrightnessLevel(Context context);

    /**
     * transition the backlight mode as needed
     *
     * @param defaultRatio The default backlight ratio.
     * @param exitRatio    The backlight ratio used when exiting the transition.
     */
    void setBacklightTransition(float defaultRatio, float exitRatio);

    float[] getBacklightRatios(BacklightMode mode);

    /**
     * Takes separate front and back ratios for the given mode, and getBacklightRatios reads them
     * back per mode.
     */
    void setBacklightRatios(BacklightMode mode, float frontRatio, float backRatio);

    /**
     * Set the color profile for application window.
     *
     * @param backlightMode The backlight mode to set the color profile on.
     * @param colorProfile  The color profile for the application to use.
     * @param context       The application context.
     */
    void setColorProfile(BacklightMode backlightMode, ColorProfile colorProfile, Context context);
}
