/*
 * The codes run 0 to 5 in declaration order, so each equals ordinal(); PROFILE_3D_BOOST, for
 * example, carries code 5.
 */
package com.selvaria.android.lights;

/**
 * Color profiles an application window can use. mSystemCode is the value written to the system
 * settings and the index into the lights managers' ColorProfile enums, so the order matches theirs.
 */
public enum ColorProfile {
    PROFILE_2D_NONE(0),
    PROFILE_2D_D75(1),
    PROFILE_2D_D75V(2),
    PROFILE_2D_D75S(3),
    PROFILE_2D_EVT1(4),
    PROFILE_3D_BOOST(5);

    final int mSystemCode;

    ColorProfile(int systemCode) {
        mSystemCode = systemCode;
    }
}
