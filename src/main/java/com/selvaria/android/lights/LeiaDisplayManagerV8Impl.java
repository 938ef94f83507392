/*
 * Adapts the 8.0 lights manager to the SDK's LeiaDisplayManager interface. Reads go straight to
 * LeiaLightsManagerV8 and are translated: backlight-mode enums are mapped one to one, missing
 * values are replaced with fixed defaults, and landscape-ordered sizes are swapped into portrait
 * order. getDisplayConfig builds a full DisplayConfig from resolution, offsets, sharpening
 * coefficients, disparity, per-orientation interlacing configs, and hard-coded interlacing tables
 * chosen by a device class. Mode requests, listener registration and lifecycle callbacks go to a
 * BacklightModeStateMachineV8 built over the same lights manager. Most setters return early unless
 * ForegroundTester reports the app in the foreground.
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

public class LeiaDisplayManagerV8Impl implements LeiaDisplayManager {

    private static final String TAG = LeiaDisplayManagerV8Impl.class.getSimpleName();

    /**
     * Shared with the state machine, so mode changes made there and reads made here see the same
     * lights-manager state.
     */
    private LeiaLightsManagerV8 mLeiaLightsManager;
    private BacklightModeStateMachineV8 mBacklightModeStateMachine;

    /**
     * Package-private, so instances are created inside this package. The given lights manager is
     * passed on to the state machine, and no second manager is created.
     */
    LeiaDisplayManagerV8Impl(Context context, LeiaLightsManagerV8 leiaLightsManager) {
        mLeiaLightsManager = leiaLightsManager;
        mBacklightModeStateMachine = new BacklightModeStateMachineV8(context, leiaLightsManager);
    }

    @Override
    public String getPlatformVersion() {
        // A fixed string; nothing is queried from the lights manager.
        return "8.0";
    }

    @Override
    public BacklightMode getBacklightMode() {
        // The lights-manager mode has one more state than the SDK enum. The switch folds
        // MODE_TRANSITION into MODE_3D, and every other constant maps by name.
        LeiaLightsManagerV8.BacklightMode mode = mLeiaLightsManager.getBacklightMode();
        switch (mode) {
            case MODE_2D:
                return BacklightMode.MODE_2D;
            case MODE_3D:
                // TRANSITION is an internal state that happens on the light controller, but the app
                // should think it is already in MODE_3D
            case MODE_TRANSITION:
                return BacklightMode.MODE_3D;
            case MODE_3D_EXPERIMENTAL:
                return BacklightMode.MODE_3D_EXPERIMENTAL;
            case MODE_IMMERSIVE:
                return BacklightMode.MODE_IMMERSIVE;
            // If our LeiaLightsManagerV8.BacklightMode enum is not translated correctly, an exception
            // is thrown
            default:
                // Only reached if the lights-manager enum gains a constant that this switch does
                // not list. The failure is logged before the exception is thrown.
                Log.e(TAG, "mode is not supported: " + mode.toString());
                throw ExceptionUtils.createUnexpectedBacklightException(mode.name());
        }

    }

    /**
     * Local copy of the lights manager's view configuration, kept in its landscape ordering.
     * Flipping to portrait happens only when getDisplayConfig fills DisplayConfig.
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
                final StringBuilder sb = new StringBuilder("Resolution{");
                sb.append("x=").append(x);
                sb.append(", y=").append(y);
                sb.append('}');
                return sb.toString();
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
                final StringBuilder sb = new StringBuilder("NumberOfViews{");
                sb.append("x=").append(x);
                sb.append(", y=").append(y);
                sb.append('}');
                return sb.toString();
            }
        }

        Resolution resolution;
        NumberOfViews numberOfViews;

        /**
         * Copies the four ints into two new holder objects. For example, (2560, 1440, 4, 4) gives
         * resolution x=2560, y=1440 and views x=4, y=4.
         */
        ViewConfig(int resX, int resY, int viewX, int viewY) {
            this.resolution = new Resolution(resX, resY);
            this.numberOfViews = new NumberOfViews(viewX, viewY);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("ViewConfig{");
            sb.append("resolution=").append(resolution);
            sb.append(", numberOfViews=").append(numberOfViews);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Orientation used only by the private getters below, so the lights-manager enum does not leak
     * into callers here.
     */
    enum Orientation {
        LANDSCAPE, PORTRAIT
    }

    /**
     * Copies the four ints out of the lights manager's own ViewConfig. Its nested resolution and
     * numberOfViews objects are dereferenced directly, so each must be non-null.
     */
    private ViewConfig getViewConfig() {
        LeiaLightsManagerV8.ViewConfig viewConfig = mLeiaLightsManager.getViewConfig();

        return new ViewConfig(
                viewConfig.resolution.x,
                viewConfig.resolution.y,
                viewConfig.numberOfViews.x,
                viewConfig.numberOfViews.y);
    }

    /**
     * Translates the local orientation into the lights-manager constant of the same name and
     * returns that manager's offset unchanged.
     */
    private int getOffset(Orientation orientation) {
        switch (orientation) {
            case PORTRAIT:
                return mLeiaLightsManager.getOffset(LeiaLightsManagerV8.Orientation.PORTRAIT);
            case LANDSCAPE:
                return mLeiaLightsManager.getOffset(LeiaLightsManagerV8.Orientation.LANDSCAPE);
            default:
                throw ExceptionUtils.createIllegalOrientationException();
        }
    }

    /**
     * Returns whatever array the lights manager gives, including null. getDisplayConfig is the
     * caller that substitutes defaults for null.
     */
    private float[] getACT(Orientation orientation) {
        switch (orientation) {
            case PORTRAIT:
                return mLeiaLightsManager.getACT(LeiaLightsManagerV8.Orientation.PORTRAIT);
            case LANDSCAPE:
                return mLeiaLightsManager.getACT(LeiaLightsManagerV8.Orientation.LANDSCAPE);
            default:
                throw ExceptionUtils.createIllegalOrientationException();
        }
    }

    /**
     * -1 is the manager's "not set" value and becomes 8. Any other number, including 0 or other
     * negatives, is passed through as is.
     */
    private int getSystemDisparity() {
        int systemDisparity = mLeiaLightsManager.getSystemDisparity();
        if (systemDisparity == -1) {
            return 8; // default value
        }
        return systemDisparity;
    }

    /**
     * Builds a fresh DisplayConfig on each call from several separate lights-manager reads. The
     * values are taken at slightly different moments, not as one snapshot.
     */
    @Override
    public DisplayConfig getDisplayConfig() {


        DisplayConfig displayConfig = new DisplayConfig();

        ViewConfig viewConfig = getViewConfig();

        int systemDisparity = getSystemDisparity();
        // The SDK's x offset comes from the PORTRAIT setting and y from LANDSCAPE.
        // setAlignmentOffset writes them back in the same pairing.
        int xOffset = getOffset(Orientation.PORTRAIT);
        int yOffset = getOffset(Orientation.LANDSCAPE);
        float[] xAct = getACT(Orientation.PORTRAIT);
        float[] yAct = getACT(Orientation.LANDSCAPE);
        // A null from the manager means nothing is stored. Each axis falls back to its own
        // two-element default independently, so one default can be mixed with one reported array.
        if (xAct == null) {
            xAct = new float[]{0.09f, 0.035f}; // default value
        }
        if (yAct == null) {
            yAct = new float[]{0.08f, 0.03f}; // default value
        }

        // Replace these specific reported ACT values with the defaults
        if (yAct[0] == 0.002f && yAct[1] == 0.003f){
            // Matching uses exact float equality, so only exactly 0.002f and 0.003f are swapped. A
            // reported pair such as 0.0021f and 0.003f is kept.
            yAct[0] = 0.08f;
            yAct[1] = 0.03f;
        }

        // Lights Display API is written in terms of landscape mode, but SDK is written in terms of
        // portrait mode. Therefore, we flip the panel resolution before sending
        // it in the observer.
        displayConfig.mPanelResolution = new DisplayConfig.XyPair<>(
                viewConfig.resolution.y,
                viewConfig.resolution.x);
        // The int offsets are widened to float for the XyPair. setAlignmentOffset later truncates
        // them back to int.
        displayConfig.mAlignmentOffset = new DisplayConfig.XyPair<>(
                (float) xOffset,
                (float) yOffset);
        // Only indexes 0 and 1 of each array are read. A reported array must therefore hold at
        // least two values, or this throws ArrayIndexOutOfBoundsException.
        displayConfig.mViewSharpeningCoefficients = new DisplayConfig.XyPair<>(
                Arrays.asList(xAct[0], xAct[1]),
                Arrays.asList(yAct[0], yAct[1]));
        // Beta and gamma are constants here and are not read from the lights manager.
        displayConfig.mSystemDisparity = systemDisparity;
        displayConfig.mBeta = 1.4f; // default fallback value
        displayConfig.mGamma = 2.2f;

        String backlightType = mLeiaLightsManager.getBacklightType();
        // Receives the unswapped landscape-ordered resolution. getDeviceClass accepts either
        // ordering of width and height, so the swap above does not affect the class.
        String deviceClass = getDeviceClass(viewConfig.resolution.x, viewConfig.resolution.y, backlightType);
        // Each recognised class sets all eight interlacing fields, four 16-float matrices and four
        // 4-float vectors, one per orientation and its 180-degree variant.
        switch (deviceClass) {
            case "H1" :
                // H1 and L1 fill every field alike except the first entry in the last row of the
                // portrait matrices, 360 here and 400 for L1. Landscape and its 180 variant are
                // the same.
                displayConfig.interlacingMatrixLandscape = new float[]{1.f, 0.f, 0.f, 0.f,
                        0.f, 1.f, 0.f, 0.f,
                        0.f, 0.f, 1.f, 0.f,
                        640.f, 0.f, 0.f, 0.f};
                displayConfig.interlacingMatrixLandscape180 = new float[]{1.f, 0.f, 0.f, 0.f,
                        0.f, 1.f, 0.f, 0.f,
                        0.f, 0.f, 1.f, 0.f,
                        640.f, 0.f, 0.f, 0.f};
                displayConfig.interlacingMatrixPortrait = new float[]{1.f, 0.f, 0.f, 0.f,
                        0.f, 1.f, 0.f, 0.f,
                        0.f, 0.f, 1.f, 0.f,
                        360.f, 0.f, 0.f, 0.f};
                displayConfig.interlacingMatrixPortrait180 = new float[]{1.f, 0.f, 0.f, 0.f,
                        0.f, 1.f, 0.f, 0.f,
                        0.f, 0.f, 1.f, 0.f,
                        360.f, 0.f, 0.f, 0.f};
                // All four vectors are zero for H1. Both 4x4 classes use zero vectors, while the
                // 8x1 classes use a -1 second component.
                displayConfig.interlacingVectorLandscape = new float[]{0.0f, 0.0f, 0.f, 0.f};
                displayConfig.interlacingVectorLandscape180 = new float[]{0.0f, 0.0f, 0.f, 0.f};
                displayConfig.interlacingVectorPortrait = new float[]{0.0f, 0.0f, 0.f, 0.f};
                displayConfig.interlacingVectorPortrait180 = new float[]{0.0f, 0.0f, 0.f, 0.f};
                break;
            case "L1" :
                displayConfig.interlacingMatrixLandscape = new float[]{1.f, 0.f, 0.f, 0.f,
                        0.f, 1.f, 0.f, 0.f,
                        0.f, 0.f, 1.f, 0.f,
                        640.f, 0.f, 0.f, 0.f};
                displayConfig.interlacingMatrixLandscape180 = new float[]{1.f, 0.f, 0.f, 0.f,
                        0.f, 1.f, 0.f, 0.f,
                        0.f, 0.f, 1.f, 0.f,
                        640.f, 0.f, 0.f, 0.f};
                displayConfig.interlacingMatrixPortrait = new float[]{1.f, 0.f, 0.f, 0.f,
                        0.f, 1.f, 0.f, 0.f,
                        0.f, 0.f, 1.f, 0.f,
                        400.f, 0.f, 0.f, 0.f};
                displayConfig.interlacingMatrixPortrait180 = new float[]{1.f, 0.f, 0.f, 0.f,
                        0.f, 1.f, 0.f, 0.f,
                        0.f, 0.f, 1.f, 0.f,
                        400.f, 0.f, 0.f, 0.f};
                displayConfig.interlacingVectorLandscape = new float[]{0.0f, 0.0f, 0.f, 0.f};
                displayConfig.interlacingVectorLandscape180 = new float[]{0.0f, 0.0f, 0.f, 0.f};
                displayConfig.interlacingVectorPortrait = new float[]{0.0f, 0.0f, 0.f, 0.f};
                displayConfig.interlacingVectorPortrait180 = new float[]{0.0f, 0.0f, 0.f, 0.f};
                break;
            case "12.5":
                // For "12.5" all four orientations share one matrix and one vector, so rotating
                // the device changes none of these tables.
                displayConfig.interlacingMatrixLandscape = new float[]{1.f, 0.f, 0.f, 0.f,
                        0.f, 1.f, 1.3888889e-03f, 0.f,
                        0.f, 0.f, 1.f, 0.f,
                        1440.f, 270.f, 0.375f, 0.f};
                displayConfig.interlacingMatrixLandscape180 = new float[]{1.f, 0.f, 0.f, 0.f,
                        0.f, 1.f, 1.3888889e-03f, 0.f,
                        0.f, 0.f, 1.f, 0.f,
                        1440.f, 270.f, 0.375f, 0.f};
                displayConfig.interlacingMatrixPortrait = new float[]{1.f, 0.f, 0.f, 0.f,
                        0.f, 1.f, 1.3888889e-03f, 0.f,
                        0.f, 0.f, 1.f, 0.f,
                        1440.f, 270.f, 0.375f, 0.f};
                displayConfig.interlacingMatrixPortrait180 = new float[]{1.f, 0.f, 0.f, 0.f,
                        0.f, 1.f, 1.3888889e-03f, 0.f,
                        0.f, 0.f, 1.f, 0.f,
                        1440.f, 270.f, 0.375f, 0.f};
                displayConfig.interlacingVectorLandscape = new float[]{0.0f, -1.0f, 0.f, 0.f};
                displayConfig.interlacingVectorLandscape180 = new float[]{0.0f, -1.0f, 0.f, 0.f};
                displayConfig.interlacingVectorPortrait = new float[]{0.0f, -1.0f, 0.f, 0.f};
                displayConfig.interlacingVectorPortrait180 = new float[]{0.0f, -1.0f, 0.f, 0.f};
                break;
            case "12.3":
                // Same layout as "12.5" with different constants. Again, all four orientations are
                // identical.
                displayConfig.interlacingMatrixLandscape = new float[]{1.f, 0.f, 0.f, 0.f,
                        0.f, 1.f, 3.3333334e-03f, 0.f,
                        0.f, 0.f, 1.f, 0.f,
                        900.f, 112.5f, 0.375f, 0.f};
                displayConfig.interlacingMatrixLandscape180 = new float[]{1.f, 0.f, 0.f, 0.f,
                        0.f, 1.f, 3.3333334e-03f, 0.f,
                        0.f, 0.f, 1.f, 0.f,
                        900.f, 112.5f, 0.375f, 0.f};
                displayConfig.interlacingMatrixPortrait = new float[]{1.f, 0.f, 0.f, 0.f,
                        0.f, 1.f, 3.3333334e-03f, 0.f,
                        0.f, 0.f, 1.f, 0.f,
                        900.f, 112.5f, 0.375f, 0.f};
                displayConfig.interlacingMatrixPortrait180 = new float[]{1.f, 0.f, 0.f, 0.f,
                        0.f, 1.f, 3.3333334e-03f, 0.f,
                        0.f, 0.f, 1.f, 0.f,
                        900.f, 112.5f, 0.375f, 0.f};
                displayConfig.interlacingVectorLandscape = new float[]{0.0f, -1.0f, 0.f, 0.f};
                displayConfig.interlacingVectorLandscape180 = new float[]{0.0f, -1.0f, 0.f, 0.f};
                displayConfig.interlacingVectorPortrait = new float[]{0.0f, -1.0f, 0.f, 0.f};
                displayConfig.interlacingVectorPortrait180 = new float[]{0.0f, -1.0f, 0.f, 0.f};
                break;
            case "L2":
                // L2 is the only class whose portrait matrices differ from landscape. Each 180
                // variant differs from its base only by the sign of the third value in the last
                // row, 0.375 versus -0.375.
                displayConfig.interlacingMatrixLandscape = new float[]{1.f, 0.f, 0.f, 0.f,
                        0.f, 1.f, 1.875000e-03f, 0.f,
                        0.f, 0.f, 1.f, 0.f,
                        960.f, 200.f, 0.375f, 0.f};
                displayConfig.interlacingMatrixLandscape180 = new float[]{1.f, 0.f, 0.f, 0.f,
                        0.f, 1.f, 1.875000e-03f, 0.f,
                        0.f, 0.f, 1.f, 0.f,
                        960.f, 200.f, -0.375f, 0.f};
                displayConfig.interlacingMatrixPortrait = new float[]{1.f, 0.f, 0.f, 0.f,
                        0.f, 1.f, 1.171875e-03f, 0.f,
                        0.f, 0.f, 1.f, 0.f,
                        600.f, 320.f, 0.375f, 0.f};
                displayConfig.interlacingMatrixPortrait180 = new float[]{1.f, 0.f, 0.f, 0.f,
                        0.f, 1.f, 1.171875e-03f, 0.f,
                        0.f, 0.f, 1.f, 0.f,
                        600.f, 320.f, -0.375f, 0.f};
                displayConfig.interlacingVectorLandscape = new float[]{0.0f, -1.0f, 0.f, 0.f};
                displayConfig.interlacingVectorLandscape180 = new float[]{0.0f, -1.0f, 0.f, 0.f};
                displayConfig.interlacingVectorPortrait = new float[]{0.0f, -1.0f, 0.f, 0.f};
                displayConfig.interlacingVectorPortrait180 = new float[]{0.0f, -1.0f, 0.f, 0.f};
                break;
            default:
                // Reached for "Device Class Not Found", so on an unrecognised device every
                // interlacing matrix and vector in the returned config is null.
                displayConfig.interlacingMatrixLandscape = null;
                displayConfig.interlacingMatrixLandscape180 = null;
                displayConfig.interlacingMatrixPortrait = null;
                displayConfig.interlacingMatrixPortrait180 = null;
                displayConfig.interlacingVectorLandscape = null;
                displayConfig.interlacingVectorLandscape180 = null;
                displayConfig.interlacingVectorPortrait = null;
                displayConfig.interlacingVectorPortrait180 = null;
        }

        // Lights Display API is written in terms of landscape mode, but SDK is written in terms of
        // portrait mode. Therefore, we flip the x and y config before sending them in the observer
        displayConfig.mNumViews = new DisplayConfig.XyPair<>(
            viewConfig.numberOfViews.y,
            viewConfig.numberOfViews.x);

        // One entry per ClockwiseOrientation constant. Each value is whatever the lights manager
        // returns for the matching V8 constant, with no defaulting here.
        displayConfig.mInterlacingConfigs = new HashMap<>(4);
        displayConfig.mInterlacingConfigs.put(ClockwiseOrientation.CLOCKWISE_0,
                mLeiaLightsManager.getInterlacingConfig(LeiaLightsManagerV8.ClockwiseOrientation.CLOCKWISE_0));
        displayConfig.mInterlacingConfigs.put(ClockwiseOrientation.CLOCKWISE_90,
                mLeiaLightsManager.getInterlacingConfig(LeiaLightsManagerV8.ClockwiseOrientation.CLOCKWISE_90));
        displayConfig.mInterlacingConfigs.put(ClockwiseOrientation.CLOCKWISE_180,
                mLeiaLightsManager.getInterlacingConfig(LeiaLightsManagerV8.ClockwiseOrientation.CLOCKWISE_180));
        displayConfig.mInterlacingConfigs.put(ClockwiseOrientation.CLOCKWISE_270,
                mLeiaLightsManager.getInterlacingConfig(LeiaLightsManagerV8.ClockwiseOrientation.CLOCKWISE_270));

        // Tested on the swapped x, which is the landscape resolution's y. A 2560x1440 panel gives
        // x = 1440 and the first pitch pair, and a 2560x1600 panel gives 1600. Other sizes leave
        // mDotPitchInMm as DisplayConfig holds it.
        if(displayConfig.mPanelResolution.x == 1440 ) {
            displayConfig.mDotPitchInMm = new DisplayConfig.XyPair<>(
                    0.049305554f,0.04921875f); // x and y dot pitch
        } else if (displayConfig.mPanelResolution.x == 1600 ) {
            displayConfig.mDotPitchInMm = new DisplayConfig.XyPair<>(
                    0.09045f,0.09045f);
        }

        return displayConfig;
    }

    /**
     * Checks run top to bottom, and the first match wins. 2560x1600 appears twice, so the
     * backlight pattern decides: a type containing "4x4" gives L1 and one containing "8x1" gives
     * L2. backlightType must be non-null, because contains is called on it.
     */
    private String getDeviceClass(int x, int y, String backlightType){
        // Resolution alone is not unique between devices. Check resolution and backlight pattern
        // to narrow down what device is present

        if ((x == 2560 && y == 1440 || x == 1440 && y == 2560) && backlightType.contains("4x4")) {
            return "H1";
        } else if ((x == 2560 && y == 1600 || x == 1600 && y == 2560) && backlightType.contains("4x4")){
            return "L1";
        } else if ((x == 3840 && y == 2160 || x == 2160 && y == 3840) && backlightType.contains("8x1")){
            return "12.5";
        } else if ((x == 2400 && y == 900 || x == 900 && y == 2400) && backlightType.contains("8x1")){
            return "12.3";
        } else if ((x == 2560 && y == 1600 || x == 1600 && y == 2560) && backlightType.contains("8x1")){
            return "L2";
        }
        // This sentinel matches no case in getDisplayConfig's switch, which then nulls the
        // interlacing fields.
        return "Device Class Not Found";
    }

    @Override
    public void registerBacklightEventListener(BacklightEventListener backlightEventListener) {
        // Registration is held by the state machine, not by this class.
        mBacklightModeStateMachine.registerBacklightEventListener(backlightEventListener);
    }

    @Override
    public void deregisterBacklightEventListener(BacklightEventListener backlightEventListener) {
        mBacklightModeStateMachine.deregisterBacklightEventListener(backlightEventListener);
    }

    /**
     * Unlike the setters below, this has no foreground check and always reaches the lights
     * manager.
     */
    @Override
    public void restoreDefaults() {
        mLeiaLightsManager.factoryReset();
    }

    @Override
    public void setBrightnessLevel(int brightnessLevel) {
        // When the foreground check returns false, the request is dropped without an error or log.
        if (!ForegroundTester.checkAppIsInForeground()) {
            return;
        }
        mLeiaLightsManager.setBrightnessLevel(brightnessLevel);
    }

    @Override
    public void setAlignmentOffset(float xOffset, float yOffset) {
        if (!ForegroundTester.checkAppIsInForeground()) {
            return;
        }
        // The float-to-int casts truncate toward zero, so 3.7f is stored as 3 and -3.7f as -3. x
        // is written to PORTRAIT and y to LANDSCAPE, matching getDisplayConfig.
        mLeiaLightsManager.setOffset(LeiaLightsManagerV8.Orientation.PORTRAIT, (int) xOffset);
        mLeiaLightsManager.setOffset(LeiaLightsManagerV8.Orientation.LANDSCAPE, (int) yOffset);
    }

    @Override
    public void setViewSharpeningCoefficients(float xa, float xb, float ya, float yb) {
        if (!ForegroundTester.checkAppIsInForeground()) {
            return;
        }
        // The first pair goes to PORTRAIT and the second to LANDSCAPE, the same pairing
        // getDisplayConfig uses when it reports xAct and yAct.
        mLeiaLightsManager.setACT(LeiaLightsManagerV8.Orientation.PORTRAIT, xa, xb);
        mLeiaLightsManager.setACT(LeiaLightsManagerV8.Orientation.LANDSCAPE, ya, yb);
    }
    
    @Override
    public void setSystemDisparity(int d) {
        if (!ForegroundTester.checkAppIsInForeground()) {
            return;
        }
        // The value is passed through unchecked. Note that getSystemDisparity later reports a
        // stored -1 as 8.
        mLeiaLightsManager.setSystemDisparity(d);
    }

    /**
     * Sets the current backlight mode to ratio2d of to the 2D backlight and ratio3d of the 3D backlight
     * @param ratio2d ratio attributed to the 2D backlight
     * @param ratio3d ratio attributed to the 3D backlight
     */
    @Override
    public void setBacklightTransition(float ratio2d, float ratio3d) {
        if (!ForegroundTester.checkAppIsInForeground()) {
            return;
        }

        // Passed through unchanged. No range is checked or ratio normalised here.
        mLeiaLightsManager.setBacklightTransition(ratio2d, ratio3d);
    }

    /**
     * Helper method for changing backlight modes over a specified time period.
     * @param ratio2d ratio attributed to the 2D backlight
     * @param ratio3d ratio attributed to the 3D backlight
     * @param durationMs duration over which the backlight transition will occur
     */
    @Override
    public void setBacklightTransitionDuration(float ratio2d, float ratio3d, int durationMs) {
        // Integer division sets the step count. For example, 500 ms gives 50 steps over a 500 ms
        // timer, and 25 ms gives 2 steps over 20 ms. Moving from (1, 0) to (0, 1) in 50 steps
        // changes each ratio by 0.02 per tick.
        int durationSteps = durationMs / 10;
        // Both starting values come from the stored MODE_2D ratios, or from the {1.0, 0.1} default
        // if none are stored, not from the live transition.
        float ratio2dCurr = getBacklightRatios(BacklightMode.MODE_2D)[0];
        float ratio3dCurr = getBacklightRatios(BacklightMode.MODE_2D)[1];
        float ratio2dIncrement = (ratio2d - ratio2dCurr) / durationSteps;
        float ratio3dIncrement = (ratio3d - ratio3dCurr) / durationSteps;

        // Ticks every 10 ms. Every tick and the final call go through setBacklightTransition, so
        // each one is dropped while the app is not in the foreground.
        new CountDownTimer(durationSteps * 10,10){
            // Fields of the anonymous timer carry the running ratios between ticks. The captured
            // increments and targets are effectively final locals.
            float blratio2d = ratio2dCurr;
            float blratio3d = ratio3dCurr;
            // A tick sends the current values first and steps them afterwards. So the first tick
            // repeats the starting ratios, and each later tick lags one increment behind until
            // finish sends the exact target.
            public void onTick(long millisUntilFinished) {
                setBacklightTransition(blratio2d, blratio3d);
                blratio2d += ratio2dIncrement;
                blratio3d += ratio3dIncrement;
            }
            // A duration under 10 ms runs no tick, and the target is set at once.
            public void onFinish() {
                setBacklightTransition(ratio2d, ratio3d);
            }
        }.start();
    }

    @Override
    public int getBrightnessLevel(Context context) {
        // Any failure, including a missing setting or security error, is logged and returns 0. A
        // caller cannot tell that from a real brightness of 0.
        int brightness = 0;
        try {
            brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            Log.e(TAG,"getBrightnessLevel Failed");
        }
        return brightness;
    }

    @Override
    public float[] getBacklightRatios(BacklightMode mode) {
        // Maps the SDK mode to the lights-manager mode with the same name. The lights manager has
        // no SDK-side way to ask for MODE_TRANSITION ratios.
        LeiaLightsManagerV8.BacklightMode otherMode;
        switch (mode) {
            case MODE_2D:
                otherMode = LeiaLightsManagerV8.BacklightMode.MODE_2D;
                break;
            case MODE_3D:
                otherMode = LeiaLightsManagerV8.BacklightMode.MODE_3D;
                break;
            case MODE_3D_EXPERIMENTAL:
                otherMode = LeiaLightsManagerV8.BacklightMode.MODE_3D_EXPERIMENTAL;
                break;
            case MODE_IMMERSIVE:
                otherMode = LeiaLightsManagerV8.BacklightMode.MODE_IMMERSIVE;
                break;
            default:
                throw ExceptionUtils.createIllegalBacklightArgumentException();
        }
        float[] backlightRatios = mLeiaLightsManager.getBacklightRatios(otherMode);
        // A null from the manager means no ratios are stored. Each mode then gets fixed {2D, 3D}
        // defaults, for example {0.0, 1.0} for both 3D modes.
        if (backlightRatios == null) {
            switch (mode) {
                case MODE_2D:
                    return new float[]{1.0f, 0.1f};
                case MODE_3D:
                case MODE_3D_EXPERIMENTAL:
                    return new float[]{0.0f, 1.0f};
                case MODE_IMMERSIVE:
                    return new float[]{1.0f, 0.0f};
                default:
                    // Cannot happen. Ignore
            }
        }
        return backlightRatios;
    }

    @Override
    public void setBacklightRatios(BacklightMode mode, float ratio2d, float ratio3d) {
        if (!ForegroundTester.checkAppIsInForeground()) {
            return;
        }
        // Same one-to-one mapping as getBacklightRatios. Here it runs only after the foreground
        // check passes.
        LeiaLightsManagerV8.BacklightMode otherMode;
        switch (mode) {
            case MODE_2D:
                otherMode = LeiaLightsManagerV8.BacklightMode.MODE_2D;
                break;
            case MODE_3D:
                otherMode = LeiaLightsManagerV8.BacklightMode.MODE_3D;
                break;
            case MODE_3D_EXPERIMENTAL:
                otherMode = LeiaLightsManagerV8.BacklightMode.MODE_3D_EXPERIMENTAL;
                break;
            case MODE_IMMERSIVE:
                otherMode = LeiaLightsManagerV8.BacklightMode.MODE_IMMERSIVE;
                break;
            default:
                throw ExceptionUtils.createIllegalBacklightArgumentException();
        }
        mLeiaLightsManager.setBacklightRatios(otherMode, ratio2d, ratio3d);
    }

    @Override
    public void setColorProfile(BacklightMode mode, ColorProfile colorProfile, Context context) {
        if (!ForegroundTester.checkAppIsInForeground()) {
            return;
        }
        LeiaLightsManagerV8.BacklightMode otherMode;
        switch (mode) {
            case MODE_2D:
                otherMode = LeiaLightsManagerV8.BacklightMode.MODE_2D;
                break;
            case MODE_3D:
                otherMode = LeiaLightsManagerV8.BacklightMode.MODE_3D;
                break;
            case MODE_3D_EXPERIMENTAL:
                otherMode = LeiaLightsManagerV8.BacklightMode.MODE_3D_EXPERIMENTAL;
                break;
            case MODE_IMMERSIVE:
                otherMode = LeiaLightsManagerV8.BacklightMode.MODE_IMMERSIVE;
                break;
            default:
                throw ExceptionUtils.createIllegalBacklightArgumentException();
        }
        // The profile is chosen by array index, so mSystemCode must equal the position of the
        // matching constant in LeiaLightsManagerV8.ColorProfile. A code outside the range throws
        // ArrayIndexOutOfBoundsException.
        LeiaLightsManagerV8.ColorProfile otherColorProfile =
                LeiaLightsManagerV8.ColorProfile.values()[colorProfile.mSystemCode];

        mLeiaLightsManager.setColorProfile(otherMode, otherColorProfile);
    }

    @Override
    public void setBacklightMode(BacklightMode backlightMode) {
        // An alias, so it is subject to the same foreground check.
        requestBacklightMode(backlightMode);
    }

    @Override
    public void requestBacklightMode(BacklightMode backlightMode) {
        if (!ForegroundTester.checkAppIsInForeground()) {
            return;
        }
        // The state machine handles the actual mode change. This class only gates the request on
        // the foreground check.
        mBacklightModeStateMachine.requestBacklightMode(backlightMode);
    }

    @Override
    public void onResume() {
        // Passed to the state machine. onPause below has no matching call.
        mBacklightModeStateMachine.onResume();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onWindowFocusedChanged(boolean hasFocus) {
        // Focus changes are passed through unchanged, with no foreground check.
        mBacklightModeStateMachine.onWindowFocusedChanged(hasFocus);
    }
}
