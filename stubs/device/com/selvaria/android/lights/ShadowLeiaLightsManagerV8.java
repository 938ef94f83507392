/*
 * Holds the device's state in plain fields and enum maps written only by the setters. Until set,
 * offsets read 0, ACTs, ratios and profiles read null, and disparity reads -1; getters hand out
 * clones. factoryReset clears offsets, ACTs, ratios and disparity but keeps the mode and the color
 * profiles.
 */
package com.selvaria.android.lights;

import android.content.Context;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for a Leia device's lights service: a Robolectric shadow of LeiaLightsManagerV8 that
 * keeps the device's state in memory. A run that registers it with @Config(shadows = ...) is on a
 * Leia device; without it every lights manager throws and the run is on a non-Leia device.
 */
@Implements(className = "com.selvaria.android.lights.LeiaLightsManagerV8", isInAndroidSdk = false)
public class ShadowLeiaLightsManagerV8 {

    private static final int DISPARITY_NOT_SET = -1;

    @RealObject
    private LeiaLightsManagerV8 real;

    private Context mContext;
    private LeiaLightsManagerV8.BacklightMode mMode = LeiaLightsManagerV8.BacklightMode.MODE_2D;
    private final Map<LeiaLightsManagerV8.Orientation, Integer> mOffsets =
            new EnumMap<>(LeiaLightsManagerV8.Orientation.class);
    private final Map<LeiaLightsManagerV8.Orientation, float[]> mActs =
            new EnumMap<>(LeiaLightsManagerV8.Orientation.class);
    private final Map<LeiaLightsManagerV8.BacklightMode, float[]> mRatios =
            new EnumMap<>(LeiaLightsManagerV8.BacklightMode.class);
    private final Map<LeiaLightsManagerV8.BacklightMode, LeiaLightsManagerV8.ColorProfile> mColorProfiles =
            new EnumMap<>(LeiaLightsManagerV8.BacklightMode.class);
    private int mSystemDisparity = DISPARITY_NOT_SET;

    @Implementation
    protected void __constructor__(Context context) {
        mContext = context;
    }

    @Implementation
    protected LeiaLightsManagerV8.BacklightMode getBacklightMode() {
        return mMode;
    }

    @Implementation
    protected void setBacklightMode(LeiaLightsManagerV8.BacklightMode mode) {
        mMode = mode;
    }

    @Implementation
    protected boolean is3DModeAvailable() {
        return true;
    }

    @Implementation
    protected int get2dFallbackReason() {
        return 0;
    }

    @Implementation
    protected LeiaLightsManagerV8.ViewConfig getViewConfig() {
        return real.new ViewConfig();
    }

    @Implementation
    protected int getOffset(LeiaLightsManagerV8.Orientation orientation) {
        Integer offset = mOffsets.get(orientation);
        return offset == null ? 0 : offset;
    }

    @Implementation
    protected void setOffset(LeiaLightsManagerV8.Orientation orientation, int offset) {
        mOffsets.put(orientation, offset);
    }

    @Implementation
    protected float[] getACT(LeiaLightsManagerV8.Orientation orientation) {
        float[] act = mActs.get(orientation);
        return act == null ? null : act.clone();
    }

    @Implementation
    protected void setACT(LeiaLightsManagerV8.Orientation orientation, float k1, float k3) {
        mActs.put(orientation, new float[]{k1, k3});
    }

    @Implementation
    protected int getSystemDisparity() {
        return mSystemDisparity;
    }

    @Implementation
    protected void setSystemDisparity(int level) {
        mSystemDisparity = level;
    }

    @Implementation
    protected String getBacklightType() {
        return "4x4";
    }

    @Implementation
    protected int[][] getInterlacingConfig(LeiaLightsManagerV8.ClockwiseOrientation clockwiseOrientation) {
        return null;
    }

    @Implementation
    protected void factoryReset() {
        mOffsets.clear();
        mActs.clear();
        mRatios.clear();
        mSystemDisparity = DISPARITY_NOT_SET;
    }

    @Implementation
    protected void setBrightnessLevel(int brightnessLevel) {
        Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
                brightnessLevel);
    }

    @Implementation
    protected void setBacklightTransition(float nextRatio2D, float nextRatio3D) {
        setBacklightRatios(mMode, nextRatio2D, nextRatio3D);
    }

    @Implementation
    protected float[] getBacklightRatios(LeiaLightsManagerV8.BacklightMode mode) {
        float[] ratios = mRatios.get(mode);
        return ratios == null ? null : ratios.clone();
    }

    @Implementation
    protected void setBacklightRatios(LeiaLightsManagerV8.BacklightMode mode, float nextRatio2D,
                                      float nextRatio3D) {
        mRatios.put(mode, new float[]{nextRatio2D, nextRatio3D});
    }

    @Implementation
    protected void setColorProfile(LeiaLightsManagerV8.BacklightMode mode,
                                   LeiaLightsManagerV8.ColorProfile profile) {
        mColorProfiles.put(mode, profile);
    }

    /** The profile the device holds for a mode, for a run to look at. */
    public LeiaLightsManagerV8.ColorProfile getColorProfile(LeiaLightsManagerV8.BacklightMode mode) {
        return mColorProfiles.get(mode);
    }
}
