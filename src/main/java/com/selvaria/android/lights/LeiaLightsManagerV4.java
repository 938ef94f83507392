/*
 * Defines a package-private light-control class. Each enum constant maps to a fixed int code, kept
 * in a final field and returned by its getter. The inner ViewConfig fills itself with a 2560 by
 * 1440 resolution and a 4 by 4 view count. The manager's constructor and all its methods throw the
 * result of ExceptionUtils.createStubException(), so only the enums and ViewConfig run real code.
 * Alongside the mode, ratio, offset, ACT, brightness and disparity accessors, it declares
 * setBacklightTransition, which takes a 2D and a 3D ratio.
 */
package com.selvaria.android.lights;

import android.content.Context;

class LeiaLightsManagerV4 {

    enum Orientation {
        LANDSCAPE(0),
        PORTRAIT(1);

        private final int orientation;

        Orientation(int orientation) {
            this.orientation = orientation;
        }

        int getOrientation() {
            return orientation;
        }
    }

    /**
     * Codes start at 1, so getMode() equals ordinal() + 1: MODE_3D has ordinal 2 and code 3.
     */
    enum BacklightMode {
        MODE_TRANSITION(1),
        MODE_2D(2),
        MODE_3D(3),
        MODE_3D_EXPERIMENTAL(4),
        MODE_IMMERSIVE(5);

        private final int mode;

        BacklightMode(int mode) {
            this.mode = mode;
        }

        int getMode() {
            return mode;
        }
    }

    /**
     * This is a non-static inner class, so creating it needs an enclosing LeiaLightsManagerV4. Its
     * own Resolution and NumberOfViews in turn need a ViewConfig, which is why they are built
     * inside this constructor.
     */
    class ViewConfig {
        Resolution resolution;
        NumberOfViews numberOfViews;

        ViewConfig() {
            resolution = new Resolution();
            // Passes 4, 4 explicitly, the same values the no-arg NumberOfViews constructor would
            // set.
            numberOfViews = new NumberOfViews(4, 4);
        }

        class Resolution {
            int x;
            int y;

            /**
             * Stores the arguments unchecked, so zero or negative sizes are kept as given.
             */
            Resolution(int _x, int _y) {
                x = _x;
                y = _y;
            }


            /**
             * The default ViewConfig() relies on: x is 2560 and y is 1440.
             */
            Resolution() {
                x = 2560;
                y = 1440;
            }
       }

        class NumberOfViews {
            int x;
            int y;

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

    LeiaLightsManagerV4(Context context) { throw ExceptionUtils.createStubException(); }

    static String getVersion() { throw ExceptionUtils.createStubException(); }

    BacklightMode getBacklightMode() { throw ExceptionUtils.createStubException(); }

    void setBacklightTransition(float nextRatio2D, float nextRatio3D) { throw ExceptionUtils.createStubException(); }

    float[] getBacklightRatios(BacklightMode mode){ throw ExceptionUtils.createStubException(); }

    String getBacklightType(){ throw ExceptionUtils.createStubException(); }

    ViewConfig getViewConfig() { throw ExceptionUtils.createStubException(); }

    int getOffset(Orientation orientation) { throw ExceptionUtils.createStubException(); }

    float[] getACT(Orientation orientation) { throw ExceptionUtils.createStubException(); }

    int getSystemDisparity() { throw ExceptionUtils.createStubException(); }

    void setBrightnessLevel(int brightnessLevel) { throw ExceptionUtils.createStubException(); }

    void setBacklightMode(BacklightMode mode) { throw ExceptionUtils.createStubException(); }

    void setBacklightRatios(BacklightMode mode, float nextRatio2D, float nextRatio3D){ throw ExceptionUtils.createStubException(); }

    void setOffset(Orientation orientation, int offset) { throw ExceptionUtils.createStubException(); }

    void setACT(Orientation orientation, float k1, float k3){ throw ExceptionUtils.createStubException(); }

    void setSystemDisparity(int level) { throw ExceptionUtils.createStubException(); }

    void factoryReset() { throw ExceptionUtils.createStubException(); }
}
