/*
 * Adapts a LeiaLightsManagerV4 to the LeiaDisplayManager interface by mapping modes and
 * orientations between the two enum sets and filling gaps with fixed defaults. Reads are
 * repackaged from the lights manager. getDisplayConfig substitutes default disparity and
 * sharpening values, and getBacklightRatios substitutes default ratios when none are stored. Most
 * setters first ask ForegroundTester whether the app is in the foreground and return silently if
 * not. Getters, restoreDefaults and listener registration skip that check. requestBacklightMode
 * notifies registered listeners before switching the hardware mode, and timed transitions step the
 * backlight through setBacklightTransition every 10 ms.
 */
package com.selvaria.android.lights;

import android.content.Context;

import com.welterex.androidsdk.display.BacklightEventListener;
import com.welterex.androidsdk.display.LeiaDisplayManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

class LeiaDisplayManagerV4Impl implements LeiaDisplayManager {
    /**
     * Assigned only in the constructor. Every read and write goes through it.
     */
    private LeiaLightsManagerV4 mLeiaLightsManager;

    LeiaDisplayManagerV4Impl(LeiaLightsManagerV4 leiaLightsManager) {
        mLeiaLightsManager = leiaLightsManager;
    }

    // the interface methods
    @Override
    public String getPlatformVersion() {
        return LeiaLightsManagerV4.getVersion();
    }

    @Override
    public BacklightMode getBacklightMode() {
        // MODE_TRANSITION counts as 3D, along with both 3D variants, while immersive and 2D report
        // MODE_2D. Any other value reaches the exception, and a null mode makes the switch throw
        // NullPointerException.
        LeiaLightsManagerV4.BacklightMode backlightModeV4 = mLeiaLightsManager.getBacklightMode();
        switch (backlightModeV4) {
            case MODE_3D:
            case MODE_TRANSITION:
            case MODE_3D_EXPERIMENTAL:
                return BacklightMode.MODE_3D;
            case MODE_IMMERSIVE:
            case MODE_2D:
                return BacklightMode.MODE_2D;
        }
        throw ExceptionUtils.createUnexpectedBacklightException(backlightModeV4.name());
    }

    @Override
    public int getBrightnessLevel(Context context) {
        // Returns a constant 0. Neither the context nor the lights manager is consulted.
        return 0;
    }

    /**
     * Copies the lights manager's view config in the same x/y order. getDisplayConfig swaps the
     * axes later.
     */
    private ViewConfig getViewConfig() {
        LeiaLightsManagerV4.ViewConfig viewConfigV4 = mLeiaLightsManager.getViewConfig();
        return new ViewConfig(
                viewConfigV4.resolution.x,
                viewConfigV4.resolution.y,
                viewConfigV4.numberOfViews.x,
                viewConfigV4.numberOfViews.y);
    }

    private int getOffset(Orientation orientation) {
        switch (orientation) {
            case PORTRAIT:
                return mLeiaLightsManager.getOffset(LeiaLightsManagerV4.Orientation.PORTRAIT);
            case LANDSCAPE:
                return mLeiaLightsManager.getOffset(LeiaLightsManagerV4.Orientation.LANDSCAPE);
        }
        throw ExceptionUtils.createIllegalOrientationException();
    }

    /**
     * Returns the sharpening pair for the mapped orientation. getDisplayConfig replaces a null
     * result with defaults but still reads entries 0 and 1.
     */
    private float[] getACT(Orientation orientation) {
        switch (orientation) {
            case PORTRAIT:
                return mLeiaLightsManager.getACT(LeiaLightsManagerV4.Orientation.PORTRAIT);
            case LANDSCAPE:
                return mLeiaLightsManager.getACT(LeiaLightsManagerV4.Orientation.LANDSCAPE);
        }
        throw ExceptionUtils.createIllegalOrientationException();
    }

    private int getSystemDisparity() {
        // -1 means no system disparity has been reported yet, so fall back to a default of 8
        int systemDisparity = mLeiaLightsManager.getSystemDisparity();
        if (systemDisparity == -1) {
            return 8;
        } else {
            return systemDisparity;
        }
    }

    @Override
    public DisplayConfig getDisplayConfig() {
        DisplayConfig displayConfig = new DisplayConfig();
        // get the data we need to fill in displayConfig
        ViewConfig viewConfig = getViewConfig();
        int sysDis = getSystemDisparity();
        int pOffset = getOffset(Orientation.PORTRAIT);
        int lOffset = getOffset(Orientation.LANDSCAPE);
        float[] pACT = getACT(Orientation.PORTRAIT);
        float[] lACT = getACT(Orientation.LANDSCAPE);

        // fall back to hardcoded coefficients when they are missing or obviously bogus
        if (pACT == null) {
            pACT = new float[] {0.09f, 0.035f};
        }
        if (lACT == null) {
            lACT = new float[] {0.08f, 0.03f};
        }
        // The comparison is exact float equality, so only that precise pair is replaced. The new
        // values are written into the array getACT returned. A portrait pair with the same values
        // is kept as it is.
        if (lACT[0] == 0.002f && lACT[1] == 0.003f) {
            lACT[0] = 0.08f;
            lACT[1] = 0.03f;
        }

        // fill in the data in displayConfig
        displayConfig.mPanelResolution =
                new DisplayConfig.XyPair<>(viewConfig.resolution.y, viewConfig.resolution.x);

        // Panel resolution above and view counts below swap x and y: a resolution of 2560 by 1440
        // gives a panel of x 1440, y 2560. For offsets, x is portrait and y is landscape, the same
        // pairing setAlignmentOffset writes.
        displayConfig.mAlignmentOffset = new DisplayConfig.XyPair<>((float) pOffset, (float) lOffset);

        // x holds the portrait pair and y the landscape pair. After the fallbacks neither array is
        // null, but each must still hold two entries.
        displayConfig.mViewSharpeningCoefficients =
                new DisplayConfig.XyPair<>(
                        Arrays.asList(pACT[0], pACT[1]),
                        Arrays.asList(lACT[0], lACT[1])
                );

        displayConfig.mSystemDisparity = sysDis;
        // Beta and gamma are fixed constants and are not read from the lights manager.
        displayConfig.mBeta = 1.4f;
        displayConfig.mGamma = 2.2f;
        displayConfig.mNumViews =
                new DisplayConfig.XyPair<>(viewConfig.numberOfViews.y, viewConfig.numberOfViews.x);

        // dot pitch depends on the panel resolution
        if (displayConfig.mPanelResolution.x == 1440) {
            // The test uses the swapped value, so it matches a view-config height of 1440. Any
            // value other than 1440 or 1600 leaves mDotPitchInMm unassigned here.
            displayConfig.mDotPitchInMm = new DisplayConfig.XyPair<>(0.049305554f, 0.04921875f);
        } else if (displayConfig.mPanelResolution.x == 1600) {
            displayConfig.mDotPitchInMm = new DisplayConfig.XyPair<>(0.09045f, 0.09045f);
        }

        return displayConfig;
    }

    @Override
    public void registerBacklightEventListener(BacklightEventListener backlightEventListener) {
        // The set is a HashSet, so registering the same listener twice keeps one entry, and
        // notification order is not defined.
        mBacklightEventListeners.add(backlightEventListener);
    }

    @Override
    public void deregisterBacklightEventListener(BacklightEventListener backlightEventListener) {
        mBacklightEventListeners.remove(backlightEventListener);
    }

    @Override
    public void restoreDefaults() {
        // Unlike the setters below, this has no foreground check.
        mLeiaLightsManager.factoryReset();
    }

    @Override
    public void setBrightnessLevel(int brightnessLevel) {
        // Returns silently when the app is not in the foreground, so the caller gets no sign that
        // the value was dropped. The other setters use the same gate.
        if(!ForegroundTester.checkAppIsInForeground())
            return;

        mLeiaLightsManager.setBrightnessLevel(brightnessLevel);
    }

    @Override
    public void setAlignmentOffset(float xOffset, float yOffset) {
        if(!ForegroundTester.checkAppIsInForeground())
            return;

        // The int cast truncates toward zero, so 2.7 becomes 2. xOffset goes to portrait and
        // yOffset to landscape.
        mLeiaLightsManager.setOffset(LeiaLightsManagerV4.Orientation.PORTRAIT, (int) xOffset);
        mLeiaLightsManager.setOffset(LeiaLightsManagerV4.Orientation.LANDSCAPE, (int) yOffset);
    }

    @Override
    public void setViewSharpeningCoefficients(float xa, float xb, float ya, float yb) {
        if(!ForegroundTester.checkAppIsInForeground())
            return;

        // xa and xb set the portrait pair, and ya and yb set the landscape pair.
        mLeiaLightsManager.setACT(LeiaLightsManagerV4.Orientation.PORTRAIT, xa, xb);
        mLeiaLightsManager.setACT(LeiaLightsManagerV4.Orientation.LANDSCAPE, ya, yb);
    }

    @Override
    public void setSystemDisparity(int d) {
        if(!ForegroundTester.checkAppIsInForeground())
            return;

        mLeiaLightsManager.setSystemDisparity(d);
    }

    @Override
    public void setBacklightTransitionDuration(float ratio2d, float ratio3d, int duration) throws InterruptedException {
        // With one step per 10 ms, duration is in seconds: 2 gives 200 steps. Both start values
        // are read from the MODE_2D ratios, entries 0 and 1. From 1.0 to 0.0 over 100 steps, each
        // step adds -0.01. A duration of 0 or less runs no steps and only sets the target.
        int steps = duration * 100;
        // When nothing is stored, getBacklightRatios returns {1.0, 0.1}. With ratio2d 0, ratio3d 1
        // and duration 1, the increments are then (0 - 1.0) / 100 = -0.01 and (1 - 0.1) / 100 =
        // 0.009.
        float initialValueTwoD = getBacklightRatios(BacklightMode.MODE_2D)[0];
        float initialValueThreeD = getBacklightRatios(BacklightMode.MODE_2D)[1];
        float ratio2dIncrement = (ratio2d - initialValueTwoD)/steps;
        float ratio3dIncrement = (ratio3d - initialValueThreeD)/steps;

        // This loop has no foreground check of its own. Each setBacklightTransition call checks,
        // so steps taken in the background are dropped while the loop keeps sleeping. The loop
        // stops one increment short, so the target is sent after it.
        for(int i = 0; i < steps; i++){
            // Each step also prints both values to standard output and then sleeps 10 ms. An
            // interrupt during the sleep throws InterruptedException, which leaves the backlight
            // at the last value sent.
            setBacklightTransition(initialValueTwoD, initialValueThreeD);
            System.out.println(initialValueTwoD);
            System.out.println(initialValueThreeD);
            Thread.sleep(10);
            initialValueTwoD += ratio2dIncrement;
            initialValueThreeD += ratio3dIncrement;
        }
        setBacklightTransition(ratio2d, ratio3d);
    }

    @Override
    public void setBacklightTransition(float ratio2d, float ratio3d) {
        if(!ForegroundTester.checkAppIsInForeground())
            return;

        // The ratios are passed through without range checks.
        mLeiaLightsManager.setBacklightTransition(ratio2d, ratio3d);
    }

    @Override
    public float[] getBacklightRatios(BacklightMode mode) {
        LeiaLightsManagerV4.BacklightMode backlightModeV4;
        switch (mode) {
            case MODE_2D:
            case MODE_IMMERSIVE:
                backlightModeV4 = LeiaLightsManagerV4.BacklightMode.MODE_2D;
                break;
            case MODE_3D:
            case MODE_3D_EXPERIMENTAL:
                backlightModeV4 = LeiaLightsManagerV4.BacklightMode.MODE_3D;
                break;
            default:
                throw ExceptionUtils.createIllegalBacklightArgumentException();
        }

        // A null result means nothing is stored for that mode, and a new default array is built on
        // each call. The inner switch covers every mode the first switch accepts, so a null result
        // always returns a default.
        float[] ratios = mLeiaLightsManager.getBacklightRatios(backlightModeV4);
        // if ratios are not set
        if (ratios == null) {
            switch (mode) {
                case MODE_2D:
                case MODE_IMMERSIVE:
                    // ratios not set so use current hardcoded defaults
                    return new float[] {1.0f, 0.1f};
                case MODE_3D:
                case MODE_3D_EXPERIMENTAL:
                    // ratios not set so use current hardcoded defaults
                    return new float[] {0f, 1f};
            }
        }
        return ratios;
    }

    @Override
    public void setBacklightRatios(BacklightMode mode, float ratio2d, float ratio3d) {
        // The gate comes before the mode mapping. In the background, even an unsupported or null
        // mode returns silently instead of throwing.
        if(!ForegroundTester.checkAppIsInForeground())
            return;

        LeiaLightsManagerV4.BacklightMode backlightModeV4;
        switch (mode) {
            case MODE_2D:
            case MODE_IMMERSIVE:
                backlightModeV4 = LeiaLightsManagerV4.BacklightMode.MODE_2D;
                break;
            case MODE_3D:
            case MODE_3D_EXPERIMENTAL:
                backlightModeV4 = LeiaLightsManagerV4.BacklightMode.MODE_3D;
                break;
            default:
                throw ExceptionUtils.createIllegalBacklightArgumentException();
        }
        mLeiaLightsManager.setBacklightRatios(backlightModeV4, ratio2d, ratio3d);
    }

    @Override
    public void setColorProfile(BacklightMode mode, ColorProfile colorProfile, Context context) {
        if(!ForegroundTester.checkAppIsInForeground())
            return;

        // ColorProfileUtil receives the interface mode unchanged, without the folding that the
        // ratio methods apply.
        ColorProfileUtil.setColorProfile(mode, colorProfile, context);
    }

    @Override
    public void setBacklightMode(BacklightMode backlightMode) {
        // Behaves exactly like requestBacklightMode, including its foreground gate and early
        // return.
        requestBacklightMode(backlightMode);
    }

    @Override
    public void requestBacklightMode(BacklightMode backlightMode) {
        // Because this check comes first, a request made in the background reaches neither the
        // listeners nor the hardware.
        if(!ForegroundTester.checkAppIsInForeground())
            return;

        // getBacklightMode only returns MODE_2D or MODE_3D. So requesting MODE_IMMERSIVE while in
        // 2D passes this test, notifies listeners with MODE_IMMERSIVE and sets MODE_2D again.
        if (getBacklightMode() == backlightMode) {
            return;
        }
        // Listeners are told before the hardware switch. If one throws, the loop stops and the
        // mode is left unchanged.
        for(BacklightEventListener listener : mBacklightEventListeners) {
            listener.onBacklightModeChanged(backlightMode);
        }
        LeiaLightsManagerV4.BacklightMode backlightModeV4;
        switch (backlightMode) {
            case MODE_2D:
            case MODE_IMMERSIVE:
                backlightModeV4 = LeiaLightsManagerV4.BacklightMode.MODE_2D;
                break;
            case MODE_3D:
            case MODE_3D_EXPERIMENTAL:
                backlightModeV4 = LeiaLightsManagerV4.BacklightMode.MODE_3D;
                break;
            default:
                throw ExceptionUtils.createIllegalBacklightArgumentException();
        }
        mLeiaLightsManager.setBacklightMode(backlightModeV4);
    }

    /**
     * This field is declared after its first uses, but as an instance initializer it is set before
     * the constructor body runs, so it is never null in the methods above.
     */
    private Set<BacklightEventListener> mBacklightEventListeners = new HashSet<>();

    @Override
    public void onResume() {
        //do nothing
    }

    @Override
    public void onPause() {
        //do nothing
    }

    @Override
    public void onWindowFocusedChanged(boolean hasFocus) {
        //do nothing
    }


    /**********private types and functions for internal use******************/
    enum Orientation {
        LANDSCAPE,
        PORTRAIT,
    }

    /**
     * Holds a resolution and a view count as raw x/y ints in the lights manager's order. The
     * fields are package-visible and mutable.
     */
    static class ViewConfig {
        Resolution resolution;
        NumberOfViews numberOfViews;

        /**
         * width and height become resolution x and y, and xViews and yViews become numberOfViews x
         * and y.
         */
        ViewConfig(int width, int height, int xViews, int yViews) {
            this.resolution = new Resolution(width, height);
            this.numberOfViews = new NumberOfViews(xViews, yViews);
        }

        static class Resolution {
            int x;
            int y;

            Resolution(int x, int y) {
                this.x = x;
                this.y = y;
            }

            public String toString() {
                // Formats as, for example, Resolution{x=1440, y=2560}.
                return "Resolution{" +
                        "x=" + this.x +
                        ", y=" + this.y +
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

            public String toString() {
                return "NumberOfViews{" +
                        "x=" + this.x +
                        ", y=" + this.y +
                        '}';
            }
        }

        public String toString() {
            return "ViewConfig{" +
                    "resolution=" + this.resolution +
                    ", numberOfViews=" + this.numberOfViews +
                    '}';
        }
    }
}
