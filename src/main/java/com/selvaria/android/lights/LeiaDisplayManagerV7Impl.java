/*
 * Adapts a lights manager to the display manager interface for platform version 7.0. Getters read
 * panel resolution, view counts, offsets, sharpening coefficients, disparity, backlight ratios and
 * brightness, filling gaps with fixed fallbacks, and setters write them back. getDisplayConfig
 * gathers all of these into one DisplayConfig and picks interlacing matrices by a device class
 * derived from resolution and backlight type. Backlight mode requests, listener registration,
 * resume and focus events go through a state machine built in the constructor on the same lights
 * manager. Each set and request method returns without effect unless ForegroundTester reports the
 * app in the foreground; setBacklightTransitionDuration gets this through the
 * setBacklightTransition calls its timer makes.
 */
package com.selvaria.android.lights;

import android.content.Context;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;

import com.welterex.androidsdk.display.BacklightEventListener;
import com.welterex.androidsdk.display.LeiaDisplayManager;
import com.welterex.androidsdk.display.config.ClockwiseOrientation;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Holds no device state of its own; every value is read from or written to the lights manager at
 * call time, so results always reflect its current state.
 */
class LeiaDisplayManagerV7Impl implements LeiaDisplayManager {
    private static final String TAG = LeiaDisplayManagerV7Impl.class.getSimpleName();
    /**
     * Shared with the state machine, which is given this same instance in the constructor.
     */
    private LeiaLightsManagerV7 mLeiaLightsManager;
    private BacklightModeStateMachineV7 mBacklightModeStateMachine = null;

    /**
     * Local orientation names, translated one-to-one into the lights manager's Orientation in
     * getOffset and getACT. Throughout this class PORTRAIT carries the x values and LANDSCAPE the
     * y values, in getDisplayConfig and in the setters alike.
     */
    enum Orientation {
        LANDSCAPE,
        PORTRAIT
    }

    /**
     * Plain copy of the lights manager's view config, holding panel resolution and view counts as
     * x/y pairs; getDisplayConfig reads both pairs with x and y swapped.
     */
    static class ViewConfig {
        Resolution resolution;
        NumberOfViews numberOfViews;

        static class Resolution {
            int x;
            int y;

            Resolution(int x, int y) {
                this.x = x;
                this.y = y;
            }

            @Override
            public String toString() {
                return "Resolution{x=" + this.x + ", y=" + this.y + '}';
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
                return "NumberOfViews{x=" + this.x + ", y=" + this.y + '}';
            }
        }

        ViewConfig(int resX, int resY, int viewX, int viewY) {
            this.resolution = new Resolution(resX, resY);
            this.numberOfViews = new NumberOfViews(viewX, viewY);
        }

        @Override
        public String toString() {
            return "ViewConfig{resolution=" + this.resolution + ", numberOfViews=" + this.numberOfViews + '}';
        }
    }

    /**
     * Builds the state machine over the same context and lights manager, so mode requests and the
     * direct ratio, offset and disparity writes act on one device state.
     */
    LeiaDisplayManagerV7Impl(Context context, LeiaLightsManagerV7 leiaLightsManager) {
        this.mLeiaLightsManager = leiaLightsManager;
        this.mBacklightModeStateMachine = new BacklightModeStateMachineV7(context, leiaLightsManager);
    }

    @Override
    public void setBacklightTransitionDuration(float ratio2d, float ratio3d, int durationMs) {
        // Whole steps of 10 ms, truncated: 505 ms gives 50 steps, and anything under 10 ms gives 0
        // steps, so the timer finishes at once.
        int durationSteps = durationMs / 10;
        // Both current ratios come from the 2D mode's pair, read as [ratio2d, ratio3d], the same
        // order setBacklightRatios takes and the fallbacks in getBacklightRatios use.
        final float ratio2dCurr = getBacklightRatios(LeiaDisplayManager.BacklightMode.MODE_2D)[0];
        final float ratio3dCurr = getBacklightRatios(LeiaDisplayManager.BacklightMode.MODE_2D)[1];
        // Example: current (1.0, 0.1), target (0.0, 1.0) and 100 ms give 10 steps with increments
        // -0.1 and 0.09. With 0 steps the float division yields infinity or NaN, which never
        // reaches the backlight because no tick runs.
        final float ratio2dIncrement = (ratio2d - ratio2dCurr) / durationSteps;
        final float ratio3dIncrement = (ratio3d - ratio3dCurr) / durationSteps;
        // Steps the backlight ratios every 10 ms toward the target values
        new CountDownTimer(10 * durationSteps, 10L) {
            // Per-timer running values, starting at the ratios read above and advanced by one
            // increment after each tick.
            float blratio2d = ratio2dCurr;
            float blratio3d = ratio3dCurr;

            @Override
            public void onTick(long millisUntilFinished) {
                // The current value is applied before stepping, so the first tick sends the
                // starting ratios. The ticks stop one increment short, and onFinish sends the
                // target.
                setBacklightTransition(this.blratio2d, this.blratio3d);
                this.blratio2d += ratio2dIncrement;
                this.blratio3d += ratio3dIncrement;
            }

            @Override
            public void onFinish() {
                // Sends the exact targets rather than the accumulated values, so float rounding in
                // the repeated additions does not leave the backlight slightly off target.
                setBacklightTransition(ratio2d, ratio3d);
            }
        }.start();
    }

    @Override
    public int getBrightnessLevel(Context context) {
        try {
            // Reads the system-wide brightness setting; a missing setting or any other exception
            // is logged and reported as 0, so 0 can mean either a real level or a failed read.
            return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            Log.e(TAG, "getBrightnessLevel Failed");
            return 0;
        }
    }

    @Override
    public String getPlatformVersion() {
        return "7.0";
    }

    @Override
    public BacklightMode getBacklightMode() {
        // Collapses the lights manager's modes into 2D or 3D: immersive counts as 2D, while
        // experimental and transition both count as 3D.
        LeiaLightsManagerV7.BacklightMode backlightMode = this.mLeiaLightsManager.getBacklightMode();
        switch (backlightMode) {
            case MODE_2D:
            case MODE_IMMERSIVE:
                return BacklightMode.MODE_2D;
            case MODE_3D:
            case MODE_3D_EXPERIMENTAL:
                return BacklightMode.MODE_3D;
            case MODE_TRANSITION:
                return BacklightMode.MODE_3D;
            default:
                // Any other mode is logged and then thrown as an unexpected-backlight exception
                // carrying the mode's name.
                Log.e(TAG, "mode is not supported: " + backlightMode.toString());
                throw ExceptionUtils.createUnexpectedBacklightException(backlightMode.name());
        }
    }

    private ViewConfig getViewConfig() {
        // Copies the lights manager's view config field by field into the local type, keeping its
        // axis order; the swap happens only in getDisplayConfig.
        LeiaLightsManagerV7.ViewConfig viewConfig = this.mLeiaLightsManager.getViewConfig();
        return new ViewConfig(viewConfig.resolution.x, viewConfig.resolution.y, viewConfig.numberOfViews.x, viewConfig.numberOfViews.y);
    }

    private int getOffset(Orientation orientation) {
        int offset;
        switch (orientation) {
            case PORTRAIT:
                offset = this.mLeiaLightsManager.getOffset(LeiaLightsManagerV7.Orientation.PORTRAIT);
                break;
            case LANDSCAPE:
                offset = this.mLeiaLightsManager.getOffset(LeiaLightsManagerV7.Orientation.LANDSCAPE);
                break;
            default:
                throw ExceptionUtils.createIllegalOrientationException();
        }
        return offset;
    }

    private float[] getACT(Orientation orientation) {
        float[] act;
        switch (orientation) {
            case PORTRAIT:
                // Returns the lights manager's ACT pair as it comes, null included;
                // getDisplayConfig replaces a null with fixed fallbacks.
                act = this.mLeiaLightsManager.getACT(LeiaLightsManagerV7.Orientation.PORTRAIT);
                break;
            case LANDSCAPE:
                act = this.mLeiaLightsManager.getACT(LeiaLightsManagerV7.Orientation.LANDSCAPE);
                break;
            default:
                throw ExceptionUtils.createIllegalOrientationException();
        }
        return act;
    }

    private int getSystemDisparity() {
        int systemDisparity = this.mLeiaLightsManager.getSystemDisparity();
        // -1 marks an unset disparity, reported as 8; every other value, including 0 and other
        // negatives, passes through unchanged.
        if (systemDisparity == -1) {
            return 8;
        }
        return systemDisparity;
    }

    @Override
    public DisplayConfig getDisplayConfig() {
        DisplayConfig displayConfig = new DisplayConfig();
        ViewConfig viewConfig = getViewConfig();
        int systemDisparity = getSystemDisparity();
        // Portrait values fill the x slot and landscape values the y slot, matching how
        // setAlignmentOffset and setViewSharpeningCoefficients write them.
        int xOffset = getOffset(Orientation.PORTRAIT);
        int yOffset = getOffset(Orientation.LANDSCAPE);
        float[] xAct = getACT(Orientation.PORTRAIT);
        float[] yAct = getACT(Orientation.LANDSCAPE);
        // A null ACT pair is replaced with a fixed fallback pair, different for x and y.
        if (xAct == null) {
            xAct = new float[]{0.09f, 0.035f};
        }
        if (yAct == null) {
            yAct = new float[]{0.08f, 0.03f};
        }
        // A landscape pair of exactly (0.002, 0.003) is handled like a missing one and replaced
        // with the y fallback. The test is exact float equality, so a pair such as (0.0021, 0.003)
        // passes through unchanged.
        if (yAct[0] == 0.002f && yAct[1] == 0.003f) {
            yAct[0] = 0.08f;
            yAct[1] = 0.03f;
        }
        // Panel resolution and, further down, view counts are stored with x and y swapped relative
        // to the lights manager: a view config of 2560 by 1440 gives a panel resolution of (1440,
        // 2560).
        displayConfig.mPanelResolution = new DisplayConfig.XyPair<>(viewConfig.resolution.y, viewConfig.resolution.x);
        displayConfig.mAlignmentOffset = new DisplayConfig.XyPair<>((float) xOffset, (float) yOffset);
        displayConfig.mViewSharpeningCoefficients = new DisplayConfig.XyPair<>(Arrays.asList(xAct[0], xAct[1]), Arrays.asList(yAct[0], yAct[1]));
        displayConfig.mSystemDisparity = systemDisparity;
        // Beta and gamma are fixed constants here, not read from the lights manager.
        displayConfig.mBeta = 1.4f;
        displayConfig.mGamma = 2.2f;
        // The backlight type, together with the unswapped resolution, picks the device class;
        // getDeviceClass calls contains on it, so it must not be null.
        String backlightType = this.mLeiaLightsManager.getBacklightType();
        String deviceClass = getDeviceClass(viewConfig.resolution.x, viewConfig.resolution.y, backlightType);
        // Each known class sets four 16-element matrices and four 4-element vectors, one per
        // orientation and its 180-degree turn. Only L2 has 180-degree matrices that differ from
        // the upright ones, by the sign of element 14.
        switch (deviceClass) {
            case "H1":
                displayConfig.interlacingMatrixLandscape = new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 640.0f, 0.0f, 0.0f, 0.0f};
                displayConfig.interlacingMatrixLandscape180 = new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 640.0f, 0.0f, 0.0f, 0.0f};
                displayConfig.interlacingMatrixPortrait = new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 360.0f, 0.0f, 0.0f, 0.0f};
                displayConfig.interlacingMatrixPortrait180 = new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 360.0f, 0.0f, 0.0f, 0.0f};
                displayConfig.interlacingVectorLandscape = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
                displayConfig.interlacingVectorLandscape180 = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
                displayConfig.interlacingVectorPortrait = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
                displayConfig.interlacingVectorPortrait180 = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
                break;
            case "L1":
                displayConfig.interlacingMatrixLandscape = new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 640.0f, 0.0f, 0.0f, 0.0f};
                displayConfig.interlacingMatrixLandscape180 = new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 640.0f, 0.0f, 0.0f, 0.0f};
                displayConfig.interlacingMatrixPortrait = new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 400.0f, 0.0f, 0.0f, 0.0f};
                displayConfig.interlacingMatrixPortrait180 = new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 400.0f, 0.0f, 0.0f, 0.0f};
                displayConfig.interlacingVectorLandscape = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
                displayConfig.interlacingVectorLandscape180 = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
                displayConfig.interlacingVectorPortrait = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
                displayConfig.interlacingVectorPortrait180 = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
                break;
            case "12.5":
                displayConfig.interlacingMatrixLandscape = new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0013888889f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 1440.0f, 270.0f, 0.375f, 0.0f};
                displayConfig.interlacingMatrixLandscape180 = new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0013888889f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 1440.0f, 270.0f, 0.375f, 0.0f};
                displayConfig.interlacingMatrixPortrait = new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0013888889f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 1440.0f, 270.0f, 0.375f, 0.0f};
                displayConfig.interlacingMatrixPortrait180 = new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0013888889f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 1440.0f, 270.0f, 0.375f, 0.0f};
                displayConfig.interlacingVectorLandscape = new float[]{0.0f, -1.0f, 0.0f, 0.0f};
                displayConfig.interlacingVectorLandscape180 = new float[]{0.0f, -1.0f, 0.0f, 0.0f};
                displayConfig.interlacingVectorPortrait = new float[]{0.0f, -1.0f, 0.0f, 0.0f};
                displayConfig.interlacingVectorPortrait180 = new float[]{0.0f, -1.0f, 0.0f, 0.0f};
                break;
            case "12.3":
                displayConfig.interlacingMatrixLandscape = new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0033333334f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 900.0f, 112.5f, 0.375f, 0.0f};
                displayConfig.interlacingMatrixLandscape180 = new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0033333334f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 900.0f, 112.5f, 0.375f, 0.0f};
                displayConfig.interlacingMatrixPortrait = new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0033333334f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 900.0f, 112.5f, 0.375f, 0.0f};
                displayConfig.interlacingMatrixPortrait180 = new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0033333334f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 900.0f, 112.5f, 0.375f, 0.0f};
                displayConfig.interlacingVectorLandscape = new float[]{0.0f, -1.0f, 0.0f, 0.0f};
                displayConfig.interlacingVectorLandscape180 = new float[]{0.0f, -1.0f, 0.0f, 0.0f};
                displayConfig.interlacingVectorPortrait = new float[]{0.0f, -1.0f, 0.0f, 0.0f};
                displayConfig.interlacingVectorPortrait180 = new float[]{0.0f, -1.0f, 0.0f, 0.0f};
                break;
            case "L2":
                displayConfig.interlacingMatrixLandscape = new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.001875f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 960.0f, 200.0f, 0.375f, 0.0f};
                displayConfig.interlacingMatrixLandscape180 = new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.001875f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 960.0f, 200.0f, -0.375f, 0.0f};
                displayConfig.interlacingMatrixPortrait = new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.001171875f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 600.0f, 320.0f, 0.375f, 0.0f};
                displayConfig.interlacingMatrixPortrait180 = new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.001171875f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 600.0f, 320.0f, -0.375f, 0.0f};
                displayConfig.interlacingVectorLandscape = new float[]{0.0f, -1.0f, 0.0f, 0.0f};
                displayConfig.interlacingVectorLandscape180 = new float[]{0.0f, -1.0f, 0.0f, 0.0f};
                displayConfig.interlacingVectorPortrait = new float[]{0.0f, -1.0f, 0.0f, 0.0f};
                displayConfig.interlacingVectorPortrait180 = new float[]{0.0f, -1.0f, 0.0f, 0.0f};
                break;
            // Any unlisted class, including the not-found string getDeviceClass returns, leaves
            // all eight interlacing fields null.
            default:
                displayConfig.interlacingMatrixLandscape = null;
                displayConfig.interlacingMatrixLandscape180 = null;
                displayConfig.interlacingMatrixPortrait = null;
                displayConfig.interlacingMatrixPortrait180 = null;
                displayConfig.interlacingVectorLandscape = null;
                displayConfig.interlacingVectorLandscape180 = null;
                displayConfig.interlacingVectorPortrait = null;
                displayConfig.interlacingVectorPortrait180 = null;
                break;
        }
        displayConfig.mNumViews = new DisplayConfig.XyPair<>(viewConfig.numberOfViews.y, viewConfig.numberOfViews.x);
        // One entry per clockwise orientation, each fetched with its own lights-manager call and
        // stored exactly as returned.
        displayConfig.mInterlacingConfigs = new HashMap<>(4);
        displayConfig.mInterlacingConfigs.put(ClockwiseOrientation.CLOCKWISE_0, this.mLeiaLightsManager.getInterlacingConfig(LeiaLightsManagerV7.ClockwiseOrientation.CLOCKWISE_0));
        displayConfig.mInterlacingConfigs.put(ClockwiseOrientation.CLOCKWISE_90, this.mLeiaLightsManager.getInterlacingConfig(LeiaLightsManagerV7.ClockwiseOrientation.CLOCKWISE_90));
        displayConfig.mInterlacingConfigs.put(ClockwiseOrientation.CLOCKWISE_180, this.mLeiaLightsManager.getInterlacingConfig(LeiaLightsManagerV7.ClockwiseOrientation.CLOCKWISE_180));
        displayConfig.mInterlacingConfigs.put(ClockwiseOrientation.CLOCKWISE_270, this.mLeiaLightsManager.getInterlacingConfig(LeiaLightsManagerV7.ClockwiseOrientation.CLOCKWISE_270));
        // Dot pitch is chosen by the swapped x, which is the lights manager's resolution y, and is
        // not assigned here for any other value. Example: a 2560 by 1440 view config gives x =
        // 1440 and the first pair.
        if (displayConfig.mPanelResolution.x == 1440) {
            displayConfig.mDotPitchInMm = new DisplayConfig.XyPair<>(0.049305554f, 0.04921875f);
        } else if (displayConfig.mPanelResolution.x == 1600) {
            displayConfig.mDotPitchInMm = new DisplayConfig.XyPair<>(0.09045f, 0.09045f);
        }
        return displayConfig;
    }

    /**
     * Matches the resolution in either axis order and the backlight type by substring, testing in
     * a fixed order and returning the first hit. 2560 by 1600 appears twice, so the backlight type
     * decides: a type containing 4x4 gives L1, one containing only 8x1 gives L2, and one
     * containing both gives L1 because that test runs first.
     */
    private String getDeviceClass(int x, int y, String backlightType) {
        if (((x == 2560 && y == 1440) || (x == 1440 && y == 2560)) && backlightType.contains("4x4")) {
            return "H1";
        }
        if (((x == 2560 && y == 1600) || (x == 1600 && y == 2560)) && backlightType.contains("4x4")) {
            return "L1";
        }
        if (((x == 3840 && y == 2160) || (x == 2160 && y == 3840)) && backlightType.contains("8x1")) {
            return "12.5";
        }
        if (((x == 2400 && y == 900) || (x == 900 && y == 2400)) && backlightType.contains("8x1")) {
            return "12.3";
        }
        return ((x == 2560 && y == 1600) || (x == 1600 && y == 2560)) && backlightType.contains("8x1") ? "L2" : "Device Class Not Found";
    }

    @Override
    public void registerBacklightEventListener(BacklightEventListener backlightEventListener) {
        // Listeners are kept by the state machine, not by this class.
        this.mBacklightModeStateMachine.registerBacklightEventListener(backlightEventListener);
    }

    @Override
    public void deregisterBacklightEventListener(BacklightEventListener backlightEventListener) {
        this.mBacklightModeStateMachine.deregisterBacklightEventListener(backlightEventListener);
    }

    @Override
    public void restoreDefaults() {
        // Delegates to the lights manager's factory reset with no foreground check, unlike the
        // setters.
        this.mLeiaLightsManager.factoryReset();
    }

    @Override
    public void setBrightnessLevel(int brightnessLevel) {
        // Outside the foreground the call returns silently, with no log or exception, so callers
        // cannot tell a dropped write from an applied one.
        if (!ForegroundTester.checkAppIsInForeground()) {
            return;
        }
        this.mLeiaLightsManager.setBrightnessLevel(brightnessLevel);
    }

    @Override
    public void setAlignmentOffset(float xOffset, float yOffset) {
        if (!ForegroundTester.checkAppIsInForeground()) {
            return;
        }
        // Offsets arrive as floats but are stored as ints, truncated toward zero: 3.9 becomes 3
        // and -3.9 becomes -3.
        this.mLeiaLightsManager.setOffset(LeiaLightsManagerV7.Orientation.PORTRAIT, (int) xOffset);
        this.mLeiaLightsManager.setOffset(LeiaLightsManagerV7.Orientation.LANDSCAPE, (int) yOffset);
    }

    @Override
    public void setViewSharpeningCoefficients(float xa, float xb, float ya, float yb) {
        if (!ForegroundTester.checkAppIsInForeground()) {
            return;
        }
        // x coefficients go to portrait and y coefficients to landscape, the same pairing
        // getDisplayConfig reads back.
        this.mLeiaLightsManager.setACT(LeiaLightsManagerV7.Orientation.PORTRAIT, xa, xb);
        this.mLeiaLightsManager.setACT(LeiaLightsManagerV7.Orientation.LANDSCAPE, ya, yb);
    }

    @Override
    public void setSystemDisparity(int d) {
        if (!ForegroundTester.checkAppIsInForeground()) {
            return;
        }
        this.mLeiaLightsManager.setSystemDisparity(d);
    }

    @Override
    public void setBacklightTransition(float ratio2d, float ratio3d) {
        // This check also gates every tick and the finish of setBacklightTransitionDuration, so
        // ticks that fall while the app is in the background are dropped while the timer keeps
        // running.
        if (!ForegroundTester.checkAppIsInForeground()) {
            return;
        }
        this.mLeiaLightsManager.setBacklightTransition(ratio2d, ratio3d);
    }

    @Override
    public float[] getBacklightRatios(BacklightMode backlightMode) {
        // Immersive is read as 2D and experimental as 3D; transition and any other mode throw an
        // illegal-argument exception before the lights manager is called.
        LeiaLightsManagerV7.BacklightMode otherMode;
        switch (backlightMode) {
            case MODE_2D:
            case MODE_IMMERSIVE:
                otherMode = LeiaLightsManagerV7.BacklightMode.MODE_2D;
                break;
            case MODE_3D:
            case MODE_3D_EXPERIMENTAL:
                otherMode = LeiaLightsManagerV7.BacklightMode.MODE_3D;
                break;
            default:
                throw ExceptionUtils.createIllegalBacklightArgumentException();
        }
        float[] backlightRatios = this.mLeiaLightsManager.getBacklightRatios(otherMode);
        // A null result is replaced with a fixed pair per mode, 2D ratio first: 2D falls back to
        // (1.0, 0.1) and 3D to (0.0, 1.0).
        if (backlightRatios == null) {
            switch (backlightMode) {
                case MODE_2D:
                case MODE_IMMERSIVE:
                    return new float[]{1.0f, 0.1f};
                case MODE_3D:
                case MODE_3D_EXPERIMENTAL:
                    return new float[]{0.0f, 1.0f};
                default:
                    return backlightRatios;
            }
        }
        return backlightRatios;
    }

    @Override
    public void setBacklightRatios(BacklightMode backlightMode, float ratio2d, float ratio3d) {
        // The foreground check runs before the mode mapping, so a background call with an
        // unsupported mode returns quietly instead of throwing.
        if (!ForegroundTester.checkAppIsInForeground()) {
            return;
        }
        LeiaLightsManagerV7.BacklightMode otherMode;
        switch (backlightMode) {
            case MODE_2D:
            case MODE_IMMERSIVE:
                otherMode = LeiaLightsManagerV7.BacklightMode.MODE_2D;
                break;
            case MODE_3D:
            case MODE_3D_EXPERIMENTAL:
                otherMode = LeiaLightsManagerV7.BacklightMode.MODE_3D;
                break;
            default:
                throw ExceptionUtils.createIllegalBacklightArgumentException();
        }
        this.mLeiaLightsManager.setBacklightRatios(otherMode, ratio2d, ratio3d);
    }

    @Override
    public void setColorProfile(BacklightMode backlightMode, ColorProfile colorProfile, Context context) {
        LeiaLightsManagerV7.BacklightMode otherMode;
        if (!ForegroundTester.checkAppIsInForeground()) {
            return;
        }
        // Unlike getBacklightRatios and setBacklightRatios, transition is accepted here and
        // written as 2D.
        switch (backlightMode) {
            case MODE_2D:
            case MODE_IMMERSIVE:
            case MODE_TRANSITION:
                otherMode = LeiaLightsManagerV7.BacklightMode.MODE_2D;
                break;
            case MODE_3D:
            case MODE_3D_EXPERIMENTAL:
                otherMode = LeiaLightsManagerV7.BacklightMode.MODE_3D;
                break;
            default:
                throw ExceptionUtils.createIllegalBacklightArgumentException();
        }
        // The profile's system code is used as an index into the lights manager's ColorProfile
        // constants, so it must lie between 0 and their count minus one; any other value throws
        // ArrayIndexOutOfBoundsException.
        this.mLeiaLightsManager.setColorProfile(otherMode, LeiaLightsManagerV7.ColorProfile.values()[colorProfile.mSystemCode]);
    }

    @Override
    public void setBacklightMode(BacklightMode backlightMode) {
        // Alias for requestBacklightMode, so it shares that method's foreground check and
        // state-machine path.
        requestBacklightMode(backlightMode);
    }

    @Override
    public void requestBacklightMode(BacklightMode backlightMode) {
        if (!ForegroundTester.checkAppIsInForeground()) {
            return;
        }
        // The state machine decides how and when the mode is applied; this class never sets the
        // lights manager's mode directly.
        this.mBacklightModeStateMachine.requestBacklightMode(backlightMode);
    }

    @Override
    public void onResume() {
        // Forwarded without a foreground check, so the state machine can act as the app returns.
        this.mBacklightModeStateMachine.onResume();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onWindowFocusedChanged(boolean hasFocus) {
        // Focus changes go to the state machine unconditionally, with no foreground check.
        this.mBacklightModeStateMachine.onWindowFocusedChanged(hasFocus);
    }
}
