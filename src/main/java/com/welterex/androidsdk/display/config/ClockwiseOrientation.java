/*
 * Declared in quarter-turn order, so ordinal() times 90 gives each constant's angle in degrees.
 */
package com.welterex.androidsdk.display.config;

/**
 * Device orientation, clockwise from the panel's natural orientation. Keys the interlacing
 * configurations of a DisplayConfig.
 */
public enum ClockwiseOrientation {
    CLOCKWISE_0,
    CLOCKWISE_90,
    CLOCKWISE_180,
    CLOCKWISE_270
}
