package com.welterex.androidsdk.display;

import com.selvaria.android.lights.DisplayConfig;

/** {@link LeiaDisplayManagerSource} Provides APIs to set 3D backlight mode and obtain display configurations
 *  including view matrix and number of views
 */
public interface LeiaDisplayManagerSource {
    /** The Backlight Mode for displaying 2D and 3D */
    enum BacklightMode {
        /** 2D Display */
        MODE_2D,
        /** 3D Display */
        MODE_3D
    }

    /** @return Platform version */
    String getPlatformVersion();

    /** Get current backlight mode.
     *
     * @return {@link BacklightMode}
     */
    BacklightMode getBacklightMode();

    /** Set the backlight mode for the entire device
     *
     * @param mode {@link BacklightMode}
     */
    @Deprecated()
    void setBacklightMode(BacklightMode mode);

    /** Request a Backlight Mode
     *
     * That might be ignored or adjusted based on other system functions currently in operation.
     *
     * @param mode Requested mode
     */
    void requestBacklightMode(LeiaDisplayManager.BacklightMode mode);

    /** Obtain the display configurations
     *
     * @return {@link DisplayConfig}
     */
    DisplayConfig getDisplayConfig();

    /** Register {@link BacklightEventListener} callback.
     *
     * @param listener registered {@link BacklightEventListener}
     *
     */
    void registerBacklightEventListener(BacklightEventListener listener);

    /** Deregister {@link BacklightEventListener} callback.
     *
     * @param listener previously registered {@link BacklightEventListener}
     */
    void deregisterBacklightEventListener(BacklightEventListener listener);

    /**
     * Notifies the display manager that the app has resumed.
     */
    void onResume();

    /**
     * Notifies the display manager that the app has paused.
     */
    void onPause();

    /**
     * Notifies the display manager that the window focus has changed.
     *
     * @param hasFocus whether the window now has focus
     */
    void onWindowFocusedChanged(boolean hasFocus);
}
