/*
 * Adapts the SDK display-manager interface onto the version-6 lights manager, translating between
 * the SDK's backlight modes and orientations and the lights manager's own enums. getDisplayConfig
 * gathers view geometry, offsets, view-sharpening coefficients and disparity from the lights
 * manager, substitutes defaults where values are missing, and picks fixed interlacing tables by
 * matching resolution and backlight type to a device class. Most write calls return without effect
 * unless ForegroundTester reports the app in the foreground. Backlight mode requests, focus and
 * resume events, and listener registration go through a BacklightModeStateMachineV6 built over the
 * same lights manager.
 */
package com.selvaria.android.lights;

import android.content.Context;
import android.os.CountDownTimer;

import com.welterex.androidsdk.display.BacklightEventListener;
import com.welterex.androidsdk.display.LeiaDisplayManager;

import java.util.Arrays;

/**
 * Holds no state of its own beyond the two collaborators; every read goes back to the lights
 * manager, so repeated getDisplayConfig calls reflect the latest stored values.
 */
class LeiaDisplayManagerV6Impl implements LeiaDisplayManager {
    private LeiaLightsManagerV6 mLeiaLightsManager;
    private BacklightModeStateMachineV6 mBacklightModeStateMachine;

    LeiaDisplayManagerV6Impl(Context context, LeiaLightsManagerV6 leiaLightsManager) {
        mLeiaLightsManager = leiaLightsManager;
        // The state machine gets the same lights manager instance, so mode changes it makes are
        // what getBacklightMode later reads.
        mBacklightModeStateMachine = new BacklightModeStateMachineV6(context, leiaLightsManager);
    }

    @Override
    public void setBacklightTransitionDuration(float ratio2d, float ratio3d, final int duration) {
        // Integer division turns the duration into 10 ms ticks, dropping any remainder: 1005 ms
        // gives 100 steps and a 1000 ms timer.
        final int durationSteps = duration / 10;
        // Both starting values are read from the 2D-mode ratio pair, element 0 being the 2D ratio
        // and element 1 the 3D ratio; if nothing is stored, getBacklightRatios supplies {1.0,
        // 0.1}.
        float ratio2dCurr = getBacklightRatios(BacklightMode.MODE_2D)[0];
        float ratio3dCurr = getBacklightRatios(BacklightMode.MODE_2D)[1];
        // Per-tick change is an even split of the distance: going from 1.0 to 0.0 over 1000 ms is
        // 100 steps of -0.01.
        final float ratio2dIncrement = (ratio2d - ratio2dCurr)/durationSteps;
        final float ratio3dIncrement = (ratio3d - ratio3dCurr)/durationSteps;

        // Ticks every 10 ms for durationSteps*10 ms. Each tick goes through
        // setBacklightTransition, so a tick while the app is in the background changes nothing,
        // but the running values still advance.
        new CountDownTimer(durationSteps*10, 10) {
            // The running ratios live as fields of the anonymous timer because captured locals are
            // effectively final and cannot be stepped between ticks.
            float blratio2d = ratio2dCurr;
            float blratio3d = ratio3dCurr;

            public void onTick(long millisUntilFinished) {
                // Applies the current value before advancing, so the first tick shows the starting
                // ratios and later ticks lag one increment behind the count.
                setBacklightTransition(blratio2d, blratio3d);
                this.blratio2d = blratio2d + ratio2dIncrement;
                this.blratio3d = blratio3d + ratio3dIncrement;
            }

            public void onFinish() {
                // Sets the exact targets at the end so float rounding or skipped ticks cannot
                // leave the backlight short of them.
                setBacklightTransition(ratio2d, ratio3d);
            }
        }.start();
    }

    @Override
    public int getBrightnessLevel(Context context){
        return 0;
    }

    @Override
    public String getPlatformVersion() {
        return "6.0";
    }

    @Override
    public BacklightMode getBacklightMode() {
        // Collapses five lights-manager modes onto two SDK modes: immersive reports as 2D, while
        // transition and experimental 3D report as 3D. Any other value throws.
        LeiaLightsManagerV6.BacklightMode mode = mLeiaLightsManager.getBacklightMode();
        switch (mode) {
            case MODE_2D:
            case MODE_IMMERSIVE:
                return BacklightMode.MODE_2D;
            case MODE_3D:
            case MODE_TRANSITION:
            case MODE_3D_EXPERIMENTAL:
                return BacklightMode.MODE_3D;
            default:
                throw ExceptionUtils.createUnexpectedBacklightException(mode.name());
        }
    }

    /**
     * Copies the lights manager's view config into the local ViewConfig, keeping its x/y order;
     * getDisplayConfig does the swapping.
     */
    private ViewConfig getViewConfig() {
        final LeiaLightsManagerV6.ViewConfig viewConfig = mLeiaLightsManager.getViewConfig();
        return new ViewConfig(viewConfig.resolution.x, viewConfig.resolution.y, viewConfig.numberOfViews.x, viewConfig.numberOfViews.y);
    }

    /**
     * Maps the local Orientation onto the lights manager's enum one to one; the default branch
     * throws for any constant not handled here.
     */
    private int getOffset(Orientation orientation) {
        switch (orientation) {
            case LANDSCAPE:
                return mLeiaLightsManager.getOffset(LeiaLightsManagerV6.Orientation.LANDSCAPE);
            case PORTRAIT:
                return mLeiaLightsManager.getOffset(LeiaLightsManagerV6.Orientation.PORTRAIT);
            default:
                throw ExceptionUtils.createIllegalOrientationException();
        }
    }

    /**
     * May return null when no ACT pair is stored; getDisplayConfig replaces a null with defaults.
     */
    private float[] getACT(Orientation orientation) {
        switch (orientation) {
            case LANDSCAPE:
                return mLeiaLightsManager.getACT(LeiaLightsManagerV6.Orientation.LANDSCAPE);
            case PORTRAIT:
                return mLeiaLightsManager.getACT(LeiaLightsManagerV6.Orientation.PORTRAIT);
            default:
                throw ExceptionUtils.createIllegalOrientationException();
        }
    }

    private int getSystemDisparity() {
        int systemDisparity = mLeiaLightsManager.getSystemDisparity();
        // -1 means no value is stored; fall back to the default disparity
        if (systemDisparity == -1) {
            systemDisparity = 8;
        }
        return systemDisparity;
    }

    @Override
    public DisplayConfig getDisplayConfig() {
        // Builds a fresh DisplayConfig on each call rather than caching, so changes made through
        // the setters show up on the next call.
        DisplayConfig displayConfig = new DisplayConfig();
        ViewConfig viewConfig = getViewConfig();
        int systemDisparity = getSystemDisparity();

        // Portrait values fill the x slots and landscape values the y slots, the same pairing the
        // offset and sharpening setters use when writing.
        int xOffset = getOffset(Orientation.PORTRAIT);
        int yOffset = getOffset(Orientation.LANDSCAPE);

        float[] xAct = getACT(Orientation.PORTRAIT);
        float[] yAct = getACT(Orientation.LANDSCAPE);

        // Defaults if no ACT values are available
        if (xAct == null){
            // Null ACT arrays are replaced with two-element defaults, so the indexing below always
            // finds two entries.
            xAct = new float[2];
            xAct[0] = 0.09f;
            xAct[1] = 0.035f;
        }
        if (yAct == null){
            yAct = new float[2];
            yAct[0] = 0.08f;
            yAct[1] = 0.03f;
        }

        // Replaces the 0.002/0.003 pair with the defaults
        if (yAct[0] == 0.002f && yAct[1] == 0.003f){
            yAct[0] = 0.08f;
            yAct[1] = 0.03f;
        }

        // Panel resolution swaps the axes: a view config of 2560 by 1600 yields a panel x of 1600
        // and y of 2560.
        displayConfig.mPanelResolution = new DisplayConfig.XyPair<>(viewConfig.resolution.y, viewConfig.resolution.x);
        displayConfig.mAlignmentOffset = new DisplayConfig.XyPair<>((float)xOffset, (float)yOffset);
        displayConfig.mViewSharpeningCoefficients = new DisplayConfig.XyPair<>(Arrays.asList(xAct[0], xAct[1]), Arrays.asList(yAct[0], yAct[1]));
        displayConfig.mSystemDisparity = systemDisparity;
        // Beta and gamma are fixed here and do not come from the lights manager.
        displayConfig.mBeta = 1.4f;
        displayConfig.mGamma = 2.2f;
        String backlightType = mLeiaLightsManager.getBacklightType();
        // The device class uses the unswapped resolution, but getDeviceClass accepts either
        // orientation, so the swap does not affect the match.
        String deviceClass = getDeviceClass(viewConfig.resolution.x, viewConfig.resolution.y, backlightType);
        // Each string getDeviceClass can return has a case, so all eight interlacing fields are
        // assigned on every path.
        switch(deviceClass){
            case "12.3":
                // For this class the 180-degree landscape matrix and vector are the same as the
                // landscape ones.
                displayConfig.interlacingMatrixLandscape =  new float[]{1.00f, 0.0000f, 0, 0.0000f, 0.0000f, 1.0000f, 0.0033333334f, 0, 0.0000f, 0.0000f, 1.0000f, 0, 900.00f, 112.5000f, 0.3750f, 0.0000f};
                displayConfig.interlacingMatrixLandscape180 =  new float[]{1.00f, 0.0000f, 0, 0.0000f, 0.0000f, 1.0000f, 0.0033333334f, 0, 0.0000f, 0.0000f, 1.0000f, 0, 900.00f, 112.5000f, 0.3750f, 0.0000f};
                displayConfig.interlacingMatrixPortrait =  new float[]{1.0000f, 0, 0, 0, 0, 1.00f, 0.0033333334f, 0, 0, 0, 1.0000f, 0, 900.00f, 112.5000f, 0.3750f, 0};
                displayConfig.interlacingMatrixPortrait180 =  new float[]{1.0000f, 0, 0, 0, 0, 1.00f, 0.0033333334f, 0, 0, 0, 1.0000f, 0, 900.00f, 112.5000f, 0.3750f, 0};

                displayConfig.interlacingVectorLandscape =  new float[]{0, -1.0000f, 0, 0};
                displayConfig.interlacingVectorLandscape180 =  new float[]{0, -1.0000f, 0, 0};
                displayConfig.interlacingVectorPortrait =  new float[]{0, -1.0000f, 0, 0};
                displayConfig.interlacingVectorPortrait180 =  new float[]{0, -1.0000f, 0, 0};
                break;
            case "12.5":
                // All four matrices are identical for this class, so rotation and orientation make
                // no difference to the tables.
                displayConfig.interlacingMatrixLandscape =  new float[]{1.00f, 0.0000f, 0, 0.0000f, 0.0000f, 1.0000f, 0.0013888889f, 0, 0.0000f, 0.0000f, 1.0000f, 0, 1440.0f, 270.0000f, 0.3750f, 0.0000f};
                displayConfig.interlacingMatrixLandscape180 =  new float[]{1.00f, 0.0000f, 0, 0.0000f, 0.0000f, 1.0000f, 0.0013888889f, 0, 0.0000f, 0.0000f, 1.0000f, 0, 1440.0f, 270.0000f, 0.3750f, 0.0000f};
                displayConfig.interlacingMatrixPortrait =  new float[]{1.00f, 0.0000f, 0, 0.0000f, 0.0000f, 1.0000f, 0.0013888889f, 0, 0.0000f, 0.0000f, 1.0000f, 0, 1440.0f, 270.0000f, 0.3750f, 0.0000f};
                displayConfig.interlacingMatrixPortrait180 =  new float[]{1.00f, 0.0000f, 0, 0.0000f, 0.0000f, 1.0000f, 0.0013888889f, 0, 0.0000f, 0.0000f, 1.0000f, 0, 1440.0f, 270.0000f, 0.3750f, 0.0000f};

                displayConfig.interlacingVectorLandscape =  new float[]{0, -1.0000f, 0, 0};
                displayConfig.interlacingVectorLandscape180 =  new float[]{0, -1.0000f, 0, 0};
                displayConfig.interlacingVectorPortrait =  new float[]{0, -1.0000f, 0, 0};
                displayConfig.interlacingVectorPortrait180 =  new float[]{0, -1.0000f, 0, 0};
                break;
            case "Device Class Not Found":
                // When no class matches, all eight matrix and vector fields are null, and callers
                // receive no interlacing tables.
                displayConfig.interlacingMatrixLandscape = null;
                displayConfig.interlacingMatrixLandscape180 = null;
                displayConfig.interlacingMatrixPortrait = null;
                displayConfig.interlacingMatrixPortrait180 = null;

                displayConfig.interlacingVectorLandscape = null;
                displayConfig.interlacingVectorLandscape180 = null;
                displayConfig.interlacingVectorPortrait = null;
                displayConfig.interlacingVectorPortrait180 = null;
                break;
            case "L2":
                displayConfig.interlacingMatrixLandscape = new float[]{1.00f, 0.0000f, 0, 0.0000f, 0.0000f, 1.0000f, 0.001875f, 0, 0.0000f, 0.0000f, 1.0000f, 0, 960.000f, 200.000f, 0.3750f, 0.0000f};
                // The 180-degree L2 matrices differ from the upright ones only in element 14,
                // which flips from 0.375 to -0.375; portrait also differs from landscape in
                // elements 6, 12 and 13.
                displayConfig.interlacingMatrixLandscape180 = new float[]{1.00f, 0.0000f, 0, 0.0000f, 0.0000f, 1.0000f, 0.001875f, 0, 0.0000f, 0.0000f, 1.0000f, 0, 960.000f, 200.000f, -0.3750f, 0.0000f};
                displayConfig.interlacingMatrixPortrait = new float[]{1.00f, 0.0000f, 0, 0.0000f, 0.0000f, 1.0000f, 0.001171875f, 0, 0.0000f, 0.0000f, 1.0000f, 0, 600.000f, 320.000f, 0.3750f, 0.0000f};
                displayConfig.interlacingMatrixPortrait180 = new float[]{1.00f, 0.0000f, 0, 0.0000f, 0.0000f, 1.0000f, 0.001171875f, 0, 0.0000f, 0.0000f, 1.0000f, 0, 600.000f, 320.000f, -0.3750f, 0.0000f};

                displayConfig.interlacingVectorLandscape = new float[]{0, -1.0000f, 0, 0};
                displayConfig.interlacingVectorLandscape180 = new float[]{0, -1.0000f, 0, 0};
                displayConfig.interlacingVectorPortrait = new float[]{0, -1.0000f, 0, 0};
                displayConfig.interlacingVectorPortrait180 = new float[]{0, -1.0000f, 0, 0};
                break;
            case "L1":
                // L1 and H1 use all-zero vectors and matrices whose only non-identity entry is
                // element 12; the two classes differ only in the portrait value, 400 for L1 and
                // 360 for H1.
                displayConfig.interlacingMatrixLandscape = new float[]{1.00f, 0.0000f, 0, 0.0000f, 0.0000f, 1.0000f, 0, 0, 0.0000f, 0.0000f, 1.0000f, 0, 640.000f, 0.0000f, 0.0000f, 0.0000f};
                displayConfig.interlacingMatrixLandscape180 = new float[]{1.00f, 0.0000f, 0, 0.0000f, 0.0000f, 1.0000f, 0, 0, 0.0000f, 0.0000f, 1.0000f, 0, 640.000f, 0.0000f, 0.0000f, 0.0000f};
                displayConfig.interlacingMatrixPortrait = new float[]{1.00f, 0.0000f, 0, 0.0000f, 0.0000f, 1.0000f, 0, 0, 0.0000f, 0.0000f, 1.0000f, 0, 400.000f, 0.0000f, 0.0000f, 0.0000f};
                displayConfig.interlacingMatrixPortrait180 = new float[]{1.00f, 0.0000f, 0, 0.0000f, 0.0000f, 1.0000f, 0, 0, 0.0000f, 0.0000f, 1.0000f, 0, 400.000f, 0.0000f, 0.0000f, 0.0000f};

                displayConfig.interlacingVectorLandscape = new float[]{0, 0, 0, 0};
                displayConfig.interlacingVectorLandscape180 = new float[]{0, 0, 0, 0};
                displayConfig.interlacingVectorPortrait = new float[]{0, 0, 0, 0};
                displayConfig.interlacingVectorPortrait180 = new float[]{0, 0, 0, 0};
                break;
            case "H1":
                displayConfig.interlacingMatrixLandscape = new float[]{1.00f, 0.0000f, 0, 0.0000f, 0.0000f, 1.0000f, 0, 0, 0.0000f, 0.0000f, 1.0000f, 0, 640.000f, 0.0000f, 0.0000f, 0.0000f};
                displayConfig.interlacingMatrixLandscape180 = new float[]{1.00f, 0.0000f, 0, 0.0000f, 0.0000f, 1.0000f, 0, 0, 0.0000f, 0.0000f, 1.0000f, 0, 640.000f, 0.0000f, 0.0000f, 0.0000f};
                displayConfig.interlacingMatrixPortrait = new float[]{1.00f, 0.0000f, 0, 0.0000f, 0.0000f, 1.0000f, 0, 0, 0.0000f, 0.0000f, 1.0000f, 0, 360.000f, 0.0000f, 0.0000f, 0.0000f};
                displayConfig.interlacingMatrixPortrait180 = new float[]{1.00f, 0.0000f, 0, 0.0000f, 0.0000f, 1.0000f, 0, 0, 0.0000f, 0.0000f, 1.0000f, 0, 360.000f, 0.0000f, 0.0000f, 0.0000f};

                displayConfig.interlacingVectorLandscape = new float[]{0, 0, 0, 0};
                displayConfig.interlacingVectorLandscape180 = new float[]{0, 0, 0, 0};
                displayConfig.interlacingVectorPortrait = new float[]{0, 0, 0, 0};
                displayConfig.interlacingVectorPortrait180 = new float[]{0, 0, 0, 0};
                break;
        }

        // View counts are swapped the same way as the panel resolution.
        displayConfig.mNumViews = new DisplayConfig.XyPair<>(viewConfig.numberOfViews.y, viewConfig.numberOfViews.x);
        // Dot pitch is set only for panel x of 1440 or 1600, that is a view-config y of 1440 or
        // 1600; for other panels this method leaves the field unassigned.
        if (displayConfig.mPanelResolution.x == 1440){
            displayConfig.mDotPitchInMm = new DisplayConfig.XyPair<>(0.049305554f, 0.049218750f);
        }
        else if (displayConfig.mPanelResolution.x == 1600){
            displayConfig.mDotPitchInMm = new DisplayConfig.XyPair<>(0.090450000f, 0.090450000f);
       }

        return displayConfig;
    }

    /**
     * Returns the first rule that matches, so order matters: 2560 by 1600 with a "4x4" backlight
     * type is L1, while the same resolution with "8x1" falls through to L2. Matching is by
     * substring, so any type containing "4x4" or "8x1" counts, and a known resolution with another
     * type gives "Device Class Not Found".
     */
    private String getDeviceClass(int x, int y, String backlightType){
        if((x == 2560 && y == 1440) || (x == 1440 && y == 2560)){
            if(backlightType.contains("4x4"))return "H1";
        }
        if((x == 2560 && y == 1600) || (x == 1600 && y == 2560)){
            if(backlightType.contains("4x4"))return "L1";
        }
        if((x == 3840 && y == 2160) || (x == 2160 && y == 3840)){
            if(backlightType.contains("8x1"))return "12.5";
        }
        if((x == 2400 && y == 900) || (x == 900 && y == 2400)){
            if(backlightType.contains("8x1"))return "12.3";
        }
        if((x == 2560 && y == 1600) || (x == 1600 && y == 2560)){
            if(backlightType.contains("8x1"))return "L2";
        }
        return "Device Class Not Found";
    }

    @Override
    public void registerBacklightEventListener(BacklightEventListener backlightEventListener) {
        // Listener registration is not gated on the foreground check, unlike the setters below.
        mBacklightModeStateMachine.registerBacklightEventListener(backlightEventListener);
    }

    @Override
    public void deregisterBacklightEventListener(BacklightEventListener backlightEventListener) {
        mBacklightModeStateMachine.deregisterBacklightEventListener(backlightEventListener);
    }

    @Override
    public void restoreDefaults() {
        // Runs without the foreground check that the other write calls apply.
        mLeiaLightsManager.factoryReset();
    }

    @Override
    public void setBrightnessLevel(int brightnessLevel) {
        // In the background the call returns silently; no error tells the caller the level was not
        // applied.
        if (!ForegroundTester.checkAppIsInForeground())
            return;

        mLeiaLightsManager.setBrightnessLevel(brightnessLevel);
    }

    @Override
    public void setAlignmentOffset(float xOffset, float yOffset) {
        if (!ForegroundTester.checkAppIsInForeground())
            return;

        // The x offset goes to portrait and the y offset to landscape, matching the x/y order in
        // getDisplayConfig. The int cast truncates toward zero, so 2.7 becomes 2 and -2.7 becomes
        // -2.
        mLeiaLightsManager.setOffset(LeiaLightsManagerV6.Orientation.PORTRAIT, (int) xOffset);
        // Both offsets are written one after the other, so a failure on the second leaves only the
        // portrait value changed.
        mLeiaLightsManager.setOffset(LeiaLightsManagerV6.Orientation.LANDSCAPE, (int) yOffset);
    }

    @Override
    public void setViewSharpeningCoefficients(float xa, float xb, float ya, float yb) {
        if (!ForegroundTester.checkAppIsInForeground())
            return;

        // (xa, xb) is the portrait pair and (ya, yb) the landscape pair; getDisplayConfig reads
        // them back as x and y.
        mLeiaLightsManager.setACT(LeiaLightsManagerV6.Orientation.PORTRAIT, xa, xb);
        mLeiaLightsManager.setACT(LeiaLightsManagerV6.Orientation.LANDSCAPE, ya, yb);
    }

    @Override
    public void setSystemDisparity(int d) {
        if (!ForegroundTester.checkAppIsInForeground())
            return;

        // getSystemDisparity treats a stored -1 as unset, so setting -1 makes getDisplayConfig
        // report a disparity of 8.
        mLeiaLightsManager.setSystemDisparity(d);
    }

    @Override
    public void setBacklightTransition(float ratio2D, float ratio3D) {
        if (!ForegroundTester.checkAppIsInForeground())
            return;

        // Also called on each tick of setBacklightTransitionDuration, which therefore shares this
        // foreground check.
        mLeiaLightsManager.setBacklightTransition(ratio2D, ratio3D);
    }

    @Override
    public float[] getBacklightRatios(BacklightMode backlightMode) {
        LeiaLightsManagerV6.BacklightMode mode;
        // Immersive reads the 2D pair and experimental 3D reads the 3D pair, so the four SDK modes
        // share two stored entries.
        switch (backlightMode) {
            case MODE_3D:
            case MODE_3D_EXPERIMENTAL:
                mode = LeiaLightsManagerV6.BacklightMode.MODE_3D;
                break;
            case MODE_2D:
            case MODE_IMMERSIVE:
                mode = LeiaLightsManagerV6.BacklightMode.MODE_2D;
                break;
            default:
                throw ExceptionUtils.createIllegalBacklightArgumentException();
        }

        float[] backlightRatios = mLeiaLightsManager.getBacklightRatios(mode);

        if (backlightRatios == null) {
            // This switch covers the same four modes that passed the first one, so a null result
            // is always replaced before returning.
            switch (backlightMode) {
                case MODE_3D:
                case MODE_3D_EXPERIMENTAL:
                    // Default 3D pair is {0.0, 1.0}; the default 2D pair is {1.0, 0.1}.
                    backlightRatios = new float[]{0.0f, 1.0f};
                    break;
                case MODE_IMMERSIVE:
                case MODE_2D:
                    backlightRatios = new float[]{1.0f, 0.1f};
                    break;
            }
        }

        return backlightRatios;
    }

    @Override
    public void setBacklightRatios(BacklightMode backlightMode, float ratio2D, float ratio3D) {
        // The foreground check comes before the mode switch, so in the background even an
        // unsupported mode returns quietly instead of throwing.
        if (!ForegroundTester.checkAppIsInForeground())
            return;

        LeiaLightsManagerV6.BacklightMode mode;
        switch (backlightMode) {
            case MODE_3D:
            case MODE_3D_EXPERIMENTAL:
                mode = LeiaLightsManagerV6.BacklightMode.MODE_3D;
                break;
            case MODE_2D:
            case MODE_IMMERSIVE:
                mode = LeiaLightsManagerV6.BacklightMode.MODE_2D;
                break;
            default:
                throw ExceptionUtils.createIllegalBacklightArgumentException();
        }

        // Writing to MODE_IMMERSIVE updates the same stored pair as MODE_2D, and
        // MODE_3D_EXPERIMENTAL the same pair as MODE_3D.
        mLeiaLightsManager.setBacklightRatios(mode, ratio2D, ratio3D);
    }

    @Override
    public void setColorProfile(BacklightMode backlightMode, ColorProfile colorProfile, Context context) {
        if (!ForegroundTester.checkAppIsInForeground())
            return;

        LeiaLightsManagerV6.BacklightMode mode;
        switch (backlightMode) {
            case MODE_3D:
            case MODE_3D_EXPERIMENTAL:
                mode = LeiaLightsManagerV6.BacklightMode.MODE_3D;
                break;
            case MODE_2D:
            case MODE_IMMERSIVE:
                mode = LeiaLightsManagerV6.BacklightMode.MODE_2D;
                break;
            default:
                throw ExceptionUtils.createIllegalBacklightArgumentException();
        }

        // Chooses the lights-manager profile by position in its values() order; an mSystemCode
        // outside 0 to values().length minus 1 throws ArrayIndexOutOfBoundsException.
        LeiaLightsManagerV6.ColorProfile leiaColorProfile = LeiaLightsManagerV6.ColorProfile.values()[colorProfile.mSystemCode];

        mLeiaLightsManager.setColorProfile(mode, leiaColorProfile);
    }

    @Override
    public void setBacklightMode(BacklightMode backlightMode) {
        // Same as requestBacklightMode, including its foreground check.
        requestBacklightMode(backlightMode);
    }

    @Override
    public void requestBacklightMode(BacklightMode backlightMode) {
        if (!ForegroundTester.checkAppIsInForeground())
            return;

        // The state machine, not this class, decides when and how the mode is applied.
        mBacklightModeStateMachine.requestBacklightMode(backlightMode);
    }

    @Override
    public void onResume() {
        // Forwarded so the state machine can act on the activity resuming.
        mBacklightModeStateMachine.onResume();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onWindowFocusedChanged(boolean hasFocus) {
        // Forwarded so the state machine can react to gaining or losing window focus.
        mBacklightModeStateMachine.onWindowFocusedChanged(hasFocus);
    }

    /**
     * Mutable holder for the lights manager's resolution and view counts in that manager's x/y
     * order; getDisplayConfig swaps both axes when it builds the SDK config.
     */
    static class ViewConfig {
        static class Resolution {
            int x;
            int y;

            Resolution(int x, int y) {
                this.x = x;
                this.y = y;
            }

            @Override
            public String toString() {
                return "Resolution{" +
                        "x=" + x +
                        ", y=" + y +
                        '}';
            }
        }

        static class NumberOfViews {
            int x;
            int y;

            NumberOfViews(int x, int y) {
                this.x = x;
                this.y = y;
            }

            @Override
            public String toString() {
                return "NumberOfViews{" +
                        "x=" + x +
                        ", y=" + y +
                        '}';
            }
        }

        Resolution resolution;
        NumberOfViews numberOfViews;

        ViewConfig(int resX, int resY, int viewX, int viewY) {
            this.resolution = new Resolution(resX, resY);
            this.numberOfViews = new NumberOfViews(viewX, viewY);
        }

        @Override
        public String toString() {
            return "ViewConfig{" +
                    "resolution=" + resolution +
                    ", numberOfViews=" + numberOfViews +
                    '}';
        }
    }

    /**
     * Local orientation keys mapped onto the lights manager's enum by getOffset and getACT.
     */
    enum Orientation {
        LANDSCAPE,
        PORTRAIT,
    }
}
