/*
 * Adapts a lower-level lights manager to the SDK display-manager interface. It translates the
 * SDK's modes and orientations into the lights manager's own, and fills in defaults where stored
 * values are missing. getDisplayConfig gathers the view config, offsets, sharpening pairs and
 * disparity from the lights manager and packs them into one DisplayConfig. Most setters first
 * check that the app is in the foreground and otherwise return without acting. Mode requests,
 * listener registration, resume and window-focus events go to a state machine that wraps the same
 * lights manager.
 */
package com.selvaria.android.lights;

import android.content.Context;

import com.welterex.androidsdk.display.BacklightEventListener;
import com.welterex.androidsdk.display.LeiaDisplayManager;

import java.util.Arrays;

class LeiaDisplayManagerV5Impl implements LeiaDisplayManager {
    /**
     * Both fields refer to one lights manager. The state machine handles mode changes and
     * listeners, while every other read and write calls the lights manager directly.
     */
    private BacklightModeStateMachineV5 mBacklightModeStateMachine;
    private LeiaLightsManagerV5 mLeiaLightsManager;

    LeiaDisplayManagerV5Impl(Context context, LeiaLightsManagerV5 leiaLightsManager) {
        mLeiaLightsManager = leiaLightsManager;
        // The state machine receives the same lights manager, so mode changes and direct writes
        // act on one device state.
        mBacklightModeStateMachine = new BacklightModeStateMachineV5(context,leiaLightsManager);
    }


    /**
     * Ramps both ratios linearly from their current values to the targets. It blocks the calling
     * thread for at least duration seconds, since each step sleeps 10 ms.
     */
    @Override
    public void setBacklightTransitionDuration(float ratio2d, float ratio3d, int duration) throws InterruptedException{

        // 100 steps of 10 ms per unit of duration
        final int  durationSteps= duration*100;
        // Both starting values come from the pair stored for 2D mode, with index 0 feeding the 2D
        // ratio and index 1 the 3D ratio. If no 2D pair is stored, the fallback {1.0, 0.1} is the
        // start.
        float ratio2dCurr = getBacklightRatios(BacklightMode.MODE_2D)[0];
        float ratio3dCurr = getBacklightRatios(BacklightMode.MODE_2D)[1];
        // Example: going from 1.0 to 0.0 with duration 2 gives 200 steps and an increment of
        // -0.005 per step.
        final float ratio2dIncrement = (ratio2d-ratio2dCurr)/(durationSteps);
        final float ratio3dIncrement = (ratio3d-ratio3dCurr)/(durationSteps);

        // With a duration of zero or less the loop never runs and only the target is applied. Each
        // step goes through setBacklightTransition, so any step taken while the app is in the
        // background is skipped.
        for (int i =0; i< (durationSteps); i++) {
            setBacklightTransition(ratio2dCurr, ratio3dCurr);

            System.out.println(ratio2dCurr);
            System.out.println(ratio3dCurr);
            // An interrupt throws out of the loop and leaves the backlight at the last step
            // applied, short of the target.
            Thread.sleep (10);
            ratio2dCurr = ratio2dCurr+ratio2dIncrement;
            ratio3dCurr=ratio3dCurr+ratio3dIncrement;
        }
        // Repeated float addition can drift from the target, so the exact targets are applied
        // after the loop.
        setBacklightTransition(ratio2d, ratio3d);
    }

    @Override
    public int getBrightnessLevel(Context context) {
        return 0;
    }



    @Override
    public String getPlatformVersion() {
        return "5.0";
    }

    /**
     * Folds the lights manager's five modes into the SDK's two. Immersive counts as 2D, while
     * experimental and transition count as 3D. Any other value throws.
     */
    @Override
    public BacklightMode getBacklightMode() {
        LeiaLightsManagerV5.BacklightMode backlightMode = mLeiaLightsManager.getBacklightMode();
        switch (backlightMode) {
            case MODE_2D:
            case MODE_IMMERSIVE:
                return BacklightMode.MODE_2D;
            case MODE_3D:
            case MODE_3D_EXPERIMENTAL:
            case MODE_TRANSITION:
                return BacklightMode.MODE_3D;
            default:
                throw ExceptionUtils.createUnexpectedBacklightException(backlightMode.name());
        }
    }

    private ViewConfig getViewConfig() {
        LeiaLightsManagerV5.ViewConfig viewConfig = mLeiaLightsManager.getViewConfig();
        return new ViewConfig(viewConfig.resolution.x, viewConfig.resolution.y, viewConfig.numberOfViews.x, viewConfig.numberOfViews.y);
    }

    /**
     * Maps the local orientation onto the lights manager's orientation. getACT below does the same
     * for sharpening coefficients.
     */
    private int getOffset(Orientation orientation) {
        switch (orientation) {
            case PORTRAIT:
                return mLeiaLightsManager.getOffset(LeiaLightsManagerV5.Orientation.PORTRAIT);
            case LANDSCAPE:
                return mLeiaLightsManager.getOffset(LeiaLightsManagerV5.Orientation.LANDSCAPE);
            default: throw ExceptionUtils.createIllegalOrientationException();
        }
    }

    private float[] getACT(Orientation orientation) {
        switch (orientation) {
            case PORTRAIT:
                return mLeiaLightsManager.getACT(LeiaLightsManagerV5.Orientation.PORTRAIT);
            case LANDSCAPE:
                return mLeiaLightsManager.getACT(LeiaLightsManagerV5.Orientation.LANDSCAPE);
            default:
                throw ExceptionUtils.createIllegalOrientationException();
        }
    }

    /**
     * Falling back to 8 means getDisplayConfig gets a concrete disparity even when nothing is
     * stored.
     */
    private int getSystemDisparity() {
        int disparity = mLeiaLightsManager.getSystemDisparity();
        if (disparity == -1) {
            return 8; // -1 means no value is set
        }
        return disparity;
    }

    @Override
    public DisplayConfig getDisplayConfig() {

        DisplayConfig config = new DisplayConfig();
        ViewConfig viewConfig = getViewConfig();
        int disparity = getSystemDisparity();
        // The portrait offset becomes the x component and the landscape offset the y component.
        // The sharpening pairs below follow the same portrait-to-x, landscape-to-y pairing.
        int xOffset = getOffset(Orientation.PORTRAIT);
        int yOffset = getOffset(Orientation.LANDSCAPE);
        float[] xAct = getACT(Orientation.PORTRAIT);
        float[] yAct = getACT(Orientation.LANDSCAPE);
        // A missing coefficient pair for either orientation is replaced by a fixed default pair
        // for that orientation.
        if (xAct == null) {
            xAct = new float [] {0.09f, 0.035f};
        }
        if (yAct == null) {
            yAct = new float [] {0.08f, 0.03f};
        }
        // A landscape pair exactly equal to these two float values is overwritten with the same
        // defaults used when the pair is missing.
        if ( (yAct[0] == 0.002f) && (yAct[1] == 0.003f) ) {
            yAct[0] = 0.08f;
            yAct[1] = 0.03f;
        }
        // The view config's y resolution becomes the panel's x and its x becomes y. The view
        // counts at mNumViews are swapped the same way.
        config.mPanelResolution = new DisplayConfig.XyPair<>(viewConfig.resolution.y, viewConfig.resolution.x);
        config.mAlignmentOffset = new DisplayConfig.XyPair<>((float)xOffset, (float)yOffset);
        config.mViewSharpeningCoefficients = new DisplayConfig.XyPair<>(Arrays.asList(xAct[0], xAct[1]), Arrays.asList(yAct[0], yAct[1]));
        config.mSystemDisparity = disparity;
        config.mBeta = 1.4f;
        config.mGamma = 2.2f;
        config.mNumViews = new DisplayConfig.XyPair<>(viewConfig.numberOfViews.y, viewConfig.numberOfViews.x);
        // The dot pitch is keyed on the swapped x. A resolution.y of 1440 or 1600 picks a matching
        // pair, and any other value leaves mDotPitchInMm unset.
        if ( config.mPanelResolution.x == 1440 ) {
            config.mDotPitchInMm = new DisplayConfig.XyPair<>(0.049305554f, 0.04921875f);
        } else if ( config.mPanelResolution.x == 1600 ) {
            config.mDotPitchInMm = new DisplayConfig.XyPair<>(0.09045f, 0.09045f);
        }
        return config;
    }

    @Override
    public void registerBacklightEventListener(BacklightEventListener backlightEventListener) {
        mBacklightModeStateMachine.registerBacklightEventListener(backlightEventListener);
    }

    @Override
    public void deregisterBacklightEventListener(BacklightEventListener backlightEventListener) {
        mBacklightModeStateMachine.deregisterBacklightEventListener(backlightEventListener);
    }

    /**
     * Unlike the setters, this is not gated on the foreground check.
     */
    @Override
    public void restoreDefaults() {
        mLeiaLightsManager.factoryReset();
    }

    /**
     * A call made while the app is not in the foreground is dropped without notice, as with the
     * other setters guarded this way.
     */
    @Override
    public void setBrightnessLevel(int brightnessLevel) {
        if (!ForegroundTester.checkAppIsInForeground()) return;
        mLeiaLightsManager.setBrightnessLevel(brightnessLevel);
    }

    @Override
    public void setAlignmentOffset(float offsetX, float offsetY) {
        if (!ForegroundTester.checkAppIsInForeground()) return;
        // The int casts truncate toward zero, so 3.9 stores 3 and -3.9 stores -3.
        mLeiaLightsManager.setOffset(LeiaLightsManagerV5.Orientation.PORTRAIT, (int)offsetX);
        mLeiaLightsManager.setOffset(LeiaLightsManagerV5.Orientation.LANDSCAPE, (int)offsetY);
    }

    @Override
    public void setViewSharpeningCoefficients(float xa, float xb, float ya, float yb) {
        if (!ForegroundTester.checkAppIsInForeground()) return;
        // Portrait receives the x pair and landscape the y pair, the same pairing getDisplayConfig
        // reads back.
        mLeiaLightsManager.setACT(LeiaLightsManagerV5.Orientation.PORTRAIT, xa, xb);
        mLeiaLightsManager.setACT(LeiaLightsManagerV5.Orientation.LANDSCAPE, ya, yb);
    }

    @Override
    public void setSystemDisparity(int disparity) {
        if (!ForegroundTester.checkAppIsInForeground()) return;
        mLeiaLightsManager.setSystemDisparity(disparity);
    }

    @Override
    public void setBacklightTransition(float ratio2d, float ratio3d) {
        if (!ForegroundTester.checkAppIsInForeground()) return;
        mLeiaLightsManager.setBacklightTransition(ratio2d, ratio3d);
    }

    /**
     * Immersive reads the 2D ratios and experimental reads the 3D ratios. Any other SDK mode
     * throws before the lights manager is asked.
     */
    @Override
    public float[] getBacklightRatios(BacklightMode mode) {
        final LeiaLightsManagerV5.BacklightMode lightsMode;

        switch (mode) {
            case MODE_2D:
            case MODE_IMMERSIVE:
                lightsMode = LeiaLightsManagerV5.BacklightMode.MODE_2D;
                break;
            case MODE_3D:
            case MODE_3D_EXPERIMENTAL:
                lightsMode = LeiaLightsManagerV5.BacklightMode.MODE_3D;
                break;
            default:
                throw ExceptionUtils.createIllegalBacklightArgumentException();
         }

        float[] lightsBacklightRatios = mLeiaLightsManager.getBacklightRatios(lightsMode);

        // When nothing is stored, defaults are returned instead of null: {1.0, 0.1} for 2D-like
        // modes and {0.0, 1.0} for 3D-like modes.
        if (lightsBacklightRatios == null) {
            switch (mode) {
                case MODE_2D:
                case MODE_IMMERSIVE:
                    return new float[]{1.0f, 0.1f};
                case MODE_3D:
                case MODE_3D_EXPERIMENTAL:
                    return new float[]{0.0f, 1.0f};
                default:
                    break;
            }
        }

        return lightsBacklightRatios;
    }

    @Override
    public void setBacklightRatios(BacklightMode mode, float uniform, float directional) {
        // The foreground check runs before the mode is validated, so an unsupported mode passed
        // while in the background returns silently instead of throwing.
        if (!ForegroundTester.checkAppIsInForeground()) return;

        final LeiaLightsManagerV5.BacklightMode lightsMode;

        switch (mode) {
            case MODE_2D:
            case MODE_IMMERSIVE:
                lightsMode = LeiaLightsManagerV5.BacklightMode.MODE_2D;
                break;
            case MODE_3D:
            case MODE_3D_EXPERIMENTAL:
                lightsMode = LeiaLightsManagerV5.BacklightMode.MODE_3D;
                break;
            default:
                throw ExceptionUtils.createIllegalBacklightArgumentException();
        }

        mLeiaLightsManager.setBacklightRatios(lightsMode, uniform, directional);

    }

    @Override
    public void setColorProfile(BacklightMode mode, ColorProfile colorProfile, Context context) {
        if (!ForegroundTester.checkAppIsInForeground()) return;

        final LeiaLightsManagerV5.BacklightMode lightsMode;

        switch (mode) {
            case MODE_2D:
            case MODE_IMMERSIVE:
                lightsMode = LeiaLightsManagerV5.BacklightMode.MODE_2D;
                break;
            case MODE_3D:
            case MODE_3D_EXPERIMENTAL:
                lightsMode = LeiaLightsManagerV5.BacklightMode.MODE_3D;
                break;
            default:
                throw ExceptionUtils.createIllegalBacklightArgumentException();
        }

        // The profile is chosen by position, using mSystemCode as an index into the lights
        // manager's profile values. A code outside that range throws
        // ArrayIndexOutOfBoundsException.
        LeiaLightsManagerV5.ColorProfile profile = LeiaLightsManagerV5.ColorProfile.values()[colorProfile.mSystemCode];

        mLeiaLightsManager.setColorProfile(lightsMode, profile);
    }

    /**
     * Forwarding here gives setBacklightMode the same foreground gating as requestBacklightMode.
     */
    @Override
    public void setBacklightMode(BacklightMode backlightMode) {
        requestBacklightMode(backlightMode);
    }

    @Override
    public void requestBacklightMode(BacklightMode backlightMode) {
        if (!ForegroundTester.checkAppIsInForeground()) return;
        // The state machine decides how and when the requested mode is applied, and it notifies
        // registered listeners.
        mBacklightModeStateMachine.requestBacklightMode(backlightMode);
    }

    @Override
    public void onResume() {
        // Lets the state machine reapply or resync its mode when the app resumes.
        mBacklightModeStateMachine.onResume();
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onWindowFocusedChanged(boolean hasFocus) {
        mBacklightModeStateMachine.onWindowFocusedChanged(hasFocus);
    }

    /**
     * Holds resolution and view counts in the lights manager's axis order. getDisplayConfig swaps
     * x and y when copying them into DisplayConfig.
     */
    static class ViewConfig {
        static class Resolution {
            int x, y;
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
            int x, y;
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
            resolution = new Resolution(resX, resY);
            numberOfViews = new NumberOfViews(viewX, viewY);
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
     * A local orientation used to select which lights-manager orientation getOffset and getACT
     * query.
     */
    enum Orientation {
        LANDSCAPE,
        PORTRAIT
    }
}
