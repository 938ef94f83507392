/*
 * Declares a package-private light-control class with coded Orientation, BacklightMode and
 * ColorProfile enums and an uncoded four-value ClockwiseOrientation. An inner ViewConfig defaults
 * to 2560 by 1440 pixels and 4 by 4 views. It adds gamma and beta accessors, plus interlacing
 * lookups that return an int[][] per ClockwiseOrientation or a Map of them. The constructor and
 * all manager methods throw the result of ExceptionUtils.createStubException(). Only the enum
 * getters and the ViewConfig constructors run real code.
 */
package com.selvaria.android.lights;

import android.content.Context;

import java.util.Map;

class LeiaLightsManagerV7 {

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
     * Has no code field, so callers must use ordinal(), from CLOCKWISE_0 = 0 to CLOCKWISE_270 = 3.
     * It is separate from Orientation, which has two constants and explicit codes.
     */
    public enum ClockwiseOrientation {
        CLOCKWISE_0,
        CLOCKWISE_90,
        CLOCKWISE_180,
        CLOCKWISE_270;
    }

    /**
     * getMode() returns ordinal() + 1, for example MODE_3D_EXPERIMENTAL gives 4.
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
     * Codes match ordinals; PROFILE_2D_EVT1 has code 4.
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
     * An inner class, so it needs an enclosing LeiaLightsManagerV7 instance, and its constructor
     * is package-private.
     */
    public class ViewConfig {

        Resolution resolution;
        NumberOfViews numberOfViews;

        /**
         * Fills both holders at once: 2560 by 1440 through the no-arg Resolution, and 4 by 4
         * views.
         */
        ViewConfig() {
            resolution = new Resolution();
            numberOfViews = new NumberOfViews(4, 4);
        }

        public class Resolution {
            public int x;
            public int y;

            /**
             * Keeps x and y as given, with no bound checks.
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
     * Package-private, so only package code can call it; since it throws, no LeiaLightsManagerV7
     * can be obtained through it.
     */
    LeiaLightsManagerV7(Context context) { throw ExceptionUtils.createStubException(); }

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
     * Declared as a Map from ClockwiseOrientation to the same int[][] shape that
     * getInterlacingConfig returns for a single key.
     */
    public Map<ClockwiseOrientation, int[][]> getInterlacingConfigs() { throw ExceptionUtils.createStubException(); }

    /**
     * Takes one of the four ClockwiseOrientation constants, not Orientation, so a 180-degree turn
     * can be asked for separately from 0.
     */
    public int[][] getInterlacingConfig(ClockwiseOrientation clockwiseOrientation) { throw ExceptionUtils.createStubException(); }
}
