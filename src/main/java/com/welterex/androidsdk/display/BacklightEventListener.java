package com.welterex.androidsdk.display;

import java.util.Set;

/**
 * The event listener interface for backlight events
 */
public interface BacklightEventListener {
    void onBacklightModeChanged(LeiaDisplayManager.BacklightMode mode);
    /**
     * Reasons arrive as a set, so several can be reported in one call.
     */
    void onBacklightDisableReasonChanged(Set<BacklightDisableReason> reasons);
}
