/*
 * Declares a package-private light-control class with coded Orientation, BacklightMode and
 * ColorProfile enums and an uncoded ClockwiseOrientation. Its inner ViewConfig defaults to 2560 by
 * 1440 and 4 by 4 views. Its methods cover backlight mode, ratios and transition, brightness,
 * offset, ACT, disparity, gamma, beta, color profile, 3D availability, 2D fallback reason and
 * per-rotation interlacing tables, and match those of LeiaLightsManagerV7. The constructor and
 * every manager method throw the result of ExceptionUtils.createStubException(). So only the enum
 * getters and the ViewConfig constructors complete normally.
 */
package com.selvaria.android.lights;

import android.content.Context;

import java.util.Map;

class  LeiaLightsManagerV8 {

    /**
     * Codes match ordinals: LANDSCAPE 0 and PORTRAIT 1.
     */
    public enum Orientation {
        LANDSCAPE(0),
        PORTRAIT(1);

        private final int orientation;

        Orientation(int orientation) {
            this.orientation = orientation;
        }

        public int getOrientation() {
            return orientation;
        }
    }

    /**
     * Its four constants carry no code; their ordinals run 0 to 3 in clockwise order of the names.
     */
    public enum ClockwiseOrientation {
        CLOCKWISE_0,
        CLOCKWISE_90,
        CLOCKWISE_180,
        CLOCKWISE_270;
    }

    /**
     * The codes are shifted one above the ordinals, so MODE_TRANSITION, at ordinal 0, reports 1.
     */
    public enum BacklightMode {
        MODE_TRANSITION(1),
        MODE_2D(2),
        MODE_3D(3),
        MODE_3D_EXPERIMENTAL(4),
        MODE_IMMERSIVE(5);

        private final int mode;

        BacklightMode(int mode) {
            this.mode = mode;
        }

        public int getMode() {
            return mode;
        }
    }

    /**
     * Codes run 0 to 5, equal to ordinals, for example PROFILE_2D_D75V reports 2.
     */
    public enum ColorProfile {
        PROFILE_2D_NONE(0),
        PROFILE_2D_D75(1),
        PROFILE_2D_D75V(2),
        PROFILE_2D_D75S(3),
        PROFILE_2D_EVT1(4),
        PROFILE_3D_BOOST(5);

        private final int profile;

        ColorProfile(int profile) {
            this.profile = profile;
        }

        public int getProfile() {
            return profile;
        }
    }

    /**
     * An inner class, so creating one needs an enclosing LeiaLightsManagerV8. Its package-private
     * constructor keeps creation inside the package.
     */
    public class ViewConfig {

        Resolution resolution;
        NumberOfViews numberOfViews;

        /**
         * Makes both holders non-null from the start: resolution 2560 by 1440 and numberOfViews 4
         * by 4.
         */
        ViewConfig() {
            resolution = new Resolution();
            numberOfViews = new NumberOfViews(4, 4);
        }

        public class Resolution {
            public int x;
            public int y;

            /**
             * Takes the sizes as given, so zero or negative values pass through.
             */
            Resolution(int _x, int _y) {
                x = _x;
                y = _y;
            }

            Resolution() {
                x = 2560;
                y = 1440;
            }
        }

        public class NumberOfViews {
            public int x;
            public int y;

            /**
             * Stores the view counts unchecked. ViewConfig() passes 4 and 4, the same as the
             * no-arg form below.
             */
            NumberOfViews(int _x, int _y) {
                x = _x;
                y = _y;
            }

            NumberOfViews() {
                x = 4;
                y = 4;
            }
        }

    }

    /**
     * This constructor is public, unlike those of LeiaLightsManager and V4 to V7, but the class
     * itself is package-private, so code outside com.selvaria.android.lights still cannot name it.
     */
    public LeiaLightsManagerV8(Context context) { throw ExceptionUtils.createStubException(); }

    public static String getVersion() { throw ExceptionUtils.createStubException(); }

    public BacklightMode getBacklightMode() { throw ExceptionUtils.createStubException(); }

    public void setBacklightTransition(float nextRatio2D, float nextRatio3D) { throw ExceptionUtils.createStubException(); }

    public float[] getBacklightRatios(BacklightMode mode){ throw ExceptionUtils.createStubException(); }

    public String getBacklightType(){ throw ExceptionUtils.createStubException(); }

    public ViewConfig getViewConfig() { throw ExceptionUtils.createStubException(); }

    public int getOffset(Orientation orientation) { throw ExceptionUtils.createStubException(); }

    public float[] getACT(Orientation orientation) { throw ExceptionUtils.createStubException(); }

    public int getSystemDisparity() { throw ExceptionUtils.createStubException(); }

    public float getGamma() { throw ExceptionUtils.createStubException(); }

    public float setGamma() { throw ExceptionUtils.createStubException(); }

    public float getBeta() { throw ExceptionUtils.createStubException(); }

    public void setBeta() { throw ExceptionUtils.createStubException(); }

    public void setBrightnessLevel(int brightnessLevel) { throw ExceptionUtils.createStubException(); }

    public void setBacklightMode(BacklightMode mode) { throw ExceptionUtils.createStubException(); }

    public boolean is3DModeAvailable() { throw ExceptionUtils.createStubException(); }

    public int get2dFallbackReason() { throw ExceptionUtils.createStubException(); }

    public void setColorProfile(BacklightMode mode, ColorProfile profile) { throw ExceptionUtils.createStubException(); }

    public void setBacklightRatios(BacklightMode mode, float nextRatio2D, float nextRatio3D){ throw ExceptionUtils.createStubException(); }

    public void setOffset(Orientation orientation, int offset) { throw ExceptionUtils.createStubException(); }

    public void setACT(Orientation orientation, float k1, float k3){ throw ExceptionUtils.createStubException(); }

    public void setSystemDisparity(int level) { throw ExceptionUtils.createStubException(); }

    public void factoryReset() { throw ExceptionUtils.createStubException(); }

    /**
     * Returns a Map keyed by ClockwiseOrientation whose values have the int[][] type that
     * getInterlacingConfig yields for one rotation.
     */
    public Map<ClockwiseOrientation, int[][]> getInterlacingConfigs() { throw ExceptionUtils.createStubException(); }

    /**
     * Keyed by ClockwiseOrientation rather than Orientation, so each of the four rotations,
     * CLOCKWISE_0 to CLOCKWISE_270, can be asked for on its own.
     */
    public int[][] getInterlacingConfig(ClockwiseOrientation clockwiseOrientation) { throw ExceptionUtils.createStubException(); }
}
