/*
 * Declares the public light-control surface of this package: Orientation and BacklightMode enums,
 * a ViewConfig holder, and getters and setters for backlight mode, ratios, brightness, offset, ACT
 * values and system disparity. The outer class has no fields. Its constructor and all its methods,
 * including the enum getters, throw whatever ExceptionUtils.createStubException() produces, so no
 * call returns normally.
 */
package com.selvaria.android.lights;

import android.content.Context;

public class LeiaLightsManager {

    public enum Orientation {
        LANDSCAPE,
        PORTRAIT;

        int getOrientation() { throw ExceptionUtils.createStubException(); }
    }

    /**
     * These constants carry no int code. Only ordinal() gives a number, and it starts at NONE = 0,
     * so MODE_2D has ordinal 1, while LeiaLightsManagerV4 gives its MODE_2D the code 2.
     */
    public enum BacklightMode {
        NONE, MODE_2D, MODE_3D, MODE_3D_EXPERIMENTAL, MODE_IMMERSIVE;

        int getMode() { throw ExceptionUtils.createStubException(); }
    }

    /**
     * With no constructor, new ViewConfig() leaves resolution and numberOfViews null. Being static
     * with static holders, it needs no enclosing manager instance.
     */
    public static class ViewConfig {
        static class NumberOfViews {
            int x;
            int y;
        }
        static class Resolution {
            int x;
            int y;
        }
        Resolution resolution;
        NumberOfViews numberOfViews;
    }

    /**
     * Package-private, so only code in com.selvaria.android.lights can create an instance.
     */
    LeiaLightsManager(Context context) { throw ExceptionUtils.createStubException(); }

    public static String getVersion() { throw ExceptionUtils.createStubException(); }

    public BacklightMode getBacklightMode() { throw ExceptionUtils.createStubException(); }

    public ViewConfig getViewConfig() { throw ExceptionUtils.createStubException(); }

    public int getOffset(Orientation orientation) { throw ExceptionUtils.createStubException(); }

    public float[] getACT(Orientation orientation) { throw ExceptionUtils.createStubException(); }

    public int getSystemDisparity() { throw ExceptionUtils.createStubException(); }

    public void setBacklightMode(BacklightMode mode) { throw ExceptionUtils.createStubException(); }

    public void setBrightnessLevel(int brightnessLevel) { throw ExceptionUtils.createStubException(); }

    public void setBacklightRatios(BacklightMode mode, float nextRatio2d, float nextRatio3d) { throw ExceptionUtils.createStubException(); }

    public void setOffset(Orientation orientation, int offset) { throw ExceptionUtils.createStubException(); }

    public void setACT(Orientation orientation, float k1, float k3) { throw ExceptionUtils.createStubException(); }

    /**
     * Package-private, like factoryReset, so code outside the package can read the disparity
     * through getSystemDisparity but cannot set it or reset the class.
     */
    void setSystemDisparity(int level) { throw ExceptionUtils.createStubException(); }

    void factoryReset() { throw ExceptionUtils.createStubException(); }

    public float[] getBacklightRatios(BacklightMode mode) { throw ExceptionUtils.createStubException(); }

    public String getBacklightType() { throw ExceptionUtils.createStubException(); }
}
