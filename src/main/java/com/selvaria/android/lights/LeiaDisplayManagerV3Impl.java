/*
 * Adapts a LeiaLightsManager to the LeiaDisplayManager interface by translating the interface's
 * backlight modes and orientations to the lights manager's own enums and back. Reads go to the
 * lights manager and are repackaged. getDisplayConfig gathers the view size, offsets, sharpening
 * coefficients and disparity into one DisplayConfig, and adds fixed beta, gamma and dot-pitch
 * values. Writes are forwarded one for one. requestBacklightMode tells every registered listener
 * first and then switches the hardware mode. Apart from the lights manager, the only state held is
 * the listener set, and setBacklightTransition here only logs.
 */
package com.selvaria.android.lights;

import android.content.Context;
import android.util.Log;

import com.welterex.androidsdk.display.BacklightEventListener;
import com.welterex.androidsdk.display.LeiaDisplayManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

class LeiaDisplayManagerV3Impl implements LeiaDisplayManager {
    /**
     * Every read and write goes through this instance. It is assigned only in the constructor, so
     * a null argument surfaces as a NullPointerException on the first call that uses it.
     */
    private LeiaLightsManager mLeiaLightsManager;
    private static final String TAG = "DisplayManagerV3Impl";

    LeiaDisplayManagerV3Impl(LeiaLightsManager leiaLightsManager) {
        mLeiaLightsManager = leiaLightsManager;
    }

    // the interface methods
    @Override
    public String getPlatformVersion() {
        // This is a static call, so the result does not depend on the instance given to the
        // constructor.
        return LeiaLightsManager.getVersion();
    }

    @Override
    public BacklightMode getBacklightMode() {
        // Folds the four lights-manager modes into two: both 3D variants report MODE_3D, and
        // immersive and 2D report MODE_2D. Any other value falls out of the switch to the
        // exception, and a null mode makes the switch itself throw NullPointerException.
        LeiaLightsManager.BacklightMode backlightModeV3 = mLeiaLightsManager.getBacklightMode();
        switch (backlightModeV3) {
            case MODE_3D:
            case MODE_3D_EXPERIMENTAL:
                return BacklightMode.MODE_3D;
            case MODE_IMMERSIVE:
            case MODE_2D:
                return BacklightMode.MODE_2D;
        }
        throw ExceptionUtils.createUnexpectedBacklightException(backlightModeV3.name());
    }

    @Override
    public int getBrightnessLevel(Context context) {
        // Returns a constant 0. Neither the context nor the lights manager is consulted, so a
        // level set through setBrightnessLevel is not read back here.
        return 0;
    }

    /**
     * Copies the lights manager's view config into this class's ViewConfig in the same x/y order.
     * getDisplayConfig swaps the axes later.
     */
    private ViewConfig getViewConfig() {
        LeiaLightsManager.ViewConfig viewConfigV3 = mLeiaLightsManager.getViewConfig();
        return new ViewConfig(
                viewConfigV3.resolution.x,
                viewConfigV3.resolution.y,
                viewConfigV3.numberOfViews.x,
                viewConfigV3.numberOfViews.y);
    }

    /**
     * Maps this class's Orientation onto the lights manager's and returns the stored alignment
     * offset for it.
     */
    private int getOffset(Orientation orientation) {
        switch (orientation) {
            case PORTRAIT:
                return mLeiaLightsManager.getOffset(LeiaLightsManager.Orientation.PORTRAIT);
            case LANDSCAPE:
                return mLeiaLightsManager.getOffset(LeiaLightsManager.Orientation.LANDSCAPE);
        }
        throw ExceptionUtils.createIllegalOrientationException();
    }

    /**
     * Uses the same mapping as getOffset but returns the sharpening pair. getDisplayConfig reads
     * entries 0 and 1, so the array must hold at least two values and must not be null.
     */
    private float[] getACT(Orientation orientation) {
        switch (orientation) {
            case PORTRAIT:
                return mLeiaLightsManager.getACT(LeiaLightsManager.Orientation.PORTRAIT);
            case LANDSCAPE:
                return mLeiaLightsManager.getACT(LeiaLightsManager.Orientation.LANDSCAPE);
        }
        throw ExceptionUtils.createIllegalOrientationException();
    }

    private int getSystemDisparity() {
        return mLeiaLightsManager.getSystemDisparity();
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

        // fill in the data in displayConfig
        displayConfig.mPanelResolution =
                new DisplayConfig.XyPair<>(viewConfig.resolution.y, viewConfig.resolution.x);

        // Panel resolution above and view counts below store x and y swapped: a view-config
        // resolution of 2560 by 1440 becomes a panel of x 1440, y 2560. For offsets, x is
        // landscape and y is portrait.
        displayConfig.mAlignmentOffset = new DisplayConfig.XyPair<>((float) lOffset, (float) pOffset);

        // x holds the landscape pair and y the portrait pair, each made from the first two array
        // entries boxed into Float lists.
        displayConfig.mViewSharpeningCoefficients =
                new DisplayConfig.XyPair<>(
                        Arrays.asList(lACT[0], lACT[1]),
                        Arrays.asList(pACT[0], pACT[1])
                );

        // Disparity is passed through as reported, with no default substituted.
        displayConfig.mSystemDisparity = sysDis;
        // Beta and gamma are fixed constants and are not read from the lights manager.
        displayConfig.mBeta = 1.4f;
        displayConfig.mGamma = 2.2f;
        // Uses the same swap as the resolution: numberOfViews.y goes to x.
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
        // Removing a listener that was never registered changes nothing.
        mBacklightEventListeners.remove(backlightEventListener);
    }

    @Override
    public void restoreDefaults() {
        // No listener is notified of any mode change the reset may cause.
        mLeiaLightsManager.factoryReset();
    }

    @Override
    public void setBrightnessLevel(int brightnessLevel) {
        // The level is forwarded without a range check.
        mLeiaLightsManager.setBrightnessLevel(brightnessLevel);
    }

    @Override
    public void setAlignmentOffset(float xOffset, float yOffset) {
        // The int cast truncates toward zero, so 2.7 becomes 2 and -2.7 becomes -2. xOffset goes
        // to portrait and yOffset to landscape.
        mLeiaLightsManager.setOffset(LeiaLightsManager.Orientation.PORTRAIT, (int) xOffset);
        mLeiaLightsManager.setOffset(LeiaLightsManager.Orientation.LANDSCAPE, (int) yOffset);
    }

    @Override
    public void setViewSharpeningCoefficients(float xa, float xb, float ya, float yb) {
        // xa and xb set the portrait pair, and ya and yb set the landscape pair.
        mLeiaLightsManager.setACT(LeiaLightsManager.Orientation.PORTRAIT, xa, xb);
        mLeiaLightsManager.setACT(LeiaLightsManager.Orientation.LANDSCAPE, ya, yb);
    }

    @Override
    public void setSystemDisparity(int d) {
        mLeiaLightsManager.setSystemDisparity(d);
    }

    @Override
    public void setBacklightTransitionDuration(float ratio2d, float ratio3d, int duration) throws InterruptedException {
        // With one step per 10 ms, duration is in seconds: 2 gives 200 steps, about 2 s plus call
        // time. Both start values come from the MODE_2D ratios, entries 0 and 1. From 1.0 to 0.0
        // over 100 steps, each step adds -0.01. A duration of 0 or less runs no steps and only sets
        // the target.
        int steps = duration * 100;
        float initialValueTwoD = getBacklightRatios(BacklightMode.MODE_2D)[0];
        float initialValueThreeD = getBacklightRatios(BacklightMode.MODE_2D)[1];
        // When steps is 0 these are float divisions by zero, which give Infinity or NaN instead of
        // throwing. The results go unused because the loop does not run.
        float ratio2dIncrement = (ratio2d - initialValueTwoD)/steps;
        float ratio3dIncrement = (ratio3d - initialValueThreeD)/steps;

        // Blocks the calling thread for steps * 10 ms. The first value sent is the start value,
        // and the loop's last is start + (steps - 1) * increment, so the target is sent after it.
        // An interrupt ends the loop at the current step.
        for(int i = 0; i < steps; i++){
            // On this class setBacklightTransition only writes a warning log line. Each step
            // therefore logs once and prints both values to standard output, and the loop itself
            // does not drive the backlight.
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
        Log.w(TAG, "setBacklightTransition() unimplemented on this platform.");
    }

    @Override
    public float[] getBacklightRatios(BacklightMode mode) {
        // Immersive is folded into 2D and experimental 3D into 3D before the lookup. The lights
        // manager's array is returned directly, with no default for null.
        LeiaLightsManager.BacklightMode backlightModeV3;
        switch (mode) {
            case MODE_2D:
            case MODE_IMMERSIVE:
                backlightModeV3 = LeiaLightsManager.BacklightMode.MODE_2D;
                break;
            case MODE_3D:
            case MODE_3D_EXPERIMENTAL:
                backlightModeV3 = LeiaLightsManager.BacklightMode.MODE_3D;
                break;
            default:
                throw ExceptionUtils.createIllegalBacklightArgumentException();
        }

        return mLeiaLightsManager.getBacklightRatios(backlightModeV3);
    }

    @Override
    public void setBacklightRatios(BacklightMode mode, float ratio2d, float ratio3d) {
        // Uses the same mode folding as getBacklightRatios. The two ratios are stored under the
        // chosen lights-manager mode.
        LeiaLightsManager.BacklightMode backlightModeV3;
        switch (mode) {
            case MODE_2D:
            case MODE_IMMERSIVE:
                backlightModeV3 = LeiaLightsManager.BacklightMode.MODE_2D;
                break;
            case MODE_3D:
            case MODE_3D_EXPERIMENTAL:
                backlightModeV3 = LeiaLightsManager.BacklightMode.MODE_3D;
                break;
            default:
                throw ExceptionUtils.createIllegalBacklightArgumentException();
        }
        mLeiaLightsManager.setBacklightRatios(backlightModeV3, ratio2d, ratio3d);
    }

    @Override
    public void setColorProfile(BacklightMode mode, ColorProfile colorProfile, Context context) {
        ColorProfileUtil.setColorProfile(mode, colorProfile, context);
    }

    @Override
    public void setBacklightMode(BacklightMode backlightMode) {
        // Behaves exactly like requestBacklightMode, including its early return and listener
        // notification.
        requestBacklightMode(backlightMode);
    }

    @Override
    public void requestBacklightMode(BacklightMode backlightMode) {
        // getBacklightMode only returns MODE_2D or MODE_3D. So requesting MODE_IMMERSIVE while in
        // 2D does not return here: listeners receive MODE_IMMERSIVE and the lights manager is set
        // to MODE_2D again.
        if (getBacklightMode() == backlightMode) {
            return;
        }
        // Listeners are told before the hardware switch. If one throws, the loop stops and the
        // mode is left unchanged.
        for(BacklightEventListener listener : mBacklightEventListeners) {
            listener.onBacklightModeChanged(backlightMode);
        }
        LeiaLightsManager.BacklightMode backlightModeV3;
        switch (backlightMode) {
            case MODE_2D:
            case MODE_IMMERSIVE:
                backlightModeV3 = LeiaLightsManager.BacklightMode.MODE_2D;
                break;
            case MODE_3D:
            case MODE_3D_EXPERIMENTAL:
                backlightModeV3 = LeiaLightsManager.BacklightMode.MODE_3D;
                break;
            default:
                throw ExceptionUtils.createIllegalBacklightArgumentException();
        }
        mLeiaLightsManager.setBacklightMode(backlightModeV3);
    }

    /**
     * This field is declared after its first uses, but as an instance initializer it is set before
     * the constructor body runs, so the methods above never see it null.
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


    /**
     * ********private types and functions for internal use*****************
     */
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
            resolution = new Resolution(width, height);
            numberOfViews = new NumberOfViews(xViews, yViews);
        }

        static class Resolution {
            int x;
            int y;

            Resolution(int x, int y) {
                this.x = x;
                this.y = y;
            }

            /**
             * Formats as, for example, Resolution{x=1440, y=2560}.
             */
            public String toString() {
                return "Resolution{" + "x=" + this.x + ", y=" + this.y + '}';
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
                return "NumberOfViews{" + "x=" + this.x + ", y=" + this.y + '}';
            }
        }

        public String toString() {
            return "ViewConfig{" + "resolution=" + this.resolution + ", numberOfViews=" + this.numberOfViews + '}';
        }
    }
}
