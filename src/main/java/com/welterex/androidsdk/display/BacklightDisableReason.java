/*
 * Lists reasons the backlight can be disabled, each holding a distinct single-bit integer that
 * getVal returns.
 */
package com.welterex.androidsdk.display;

/** The reason of backlight disabled.
 *
 */
public enum BacklightDisableReason {
    /** Overheat */
    OVERHEAT(0x1),
    /** Overbright */
    OVERBRIGHT(0x2),
    FOCUS_CHANGED(0x4),
    UI_OVERLAY(0x8),
    /**
     * UNKNOWN takes bit 0x80, so bits 0x10 through 0x40 stay unassigned.
     */
    UNKNOWN(0x80);
    int val;

    BacklightDisableReason(int i) {
        this.val = i;
    }

    public int getVal() {
        return val;
    }
}
