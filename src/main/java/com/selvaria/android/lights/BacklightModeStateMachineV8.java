/*
 * Tracks which backlight mode the app asked for, whether 3D is available and whether the window
 * has focus, and moves the lights manager to the mode those allow. Requests, lifecycle calls and
 * availability broadcasts all lead into idempotentUpdateBacklightMode. That method sets the mode
 * only when it differs from the current one. It tells listeners only when the mode read back
 * differs from the last one reported. Disable reasons are kept as a set, seeded from a bitmask at
 * construction, and listeners hear of them only when the set's contents change.
 */
package com.selvaria.android.lights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.welterex.androidsdk.display.BacklightDisableReason;
import com.welterex.androidsdk.display.BacklightEventListener;
import com.welterex.androidsdk.display.LeiaDisplayManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Helper to track, manage, request, and report backlight mode. This class is intended for internal
 * use by {@link LeiaLightsManagerV8}.
 */

public class BacklightModeStateMachineV8 {

  private static final String TAG = BacklightModeStateMachineV8.class.getSimpleName();

  private static final String ACTION_3DMODE_UNAVAILABLE = "com.selvaria.broadcast.3DMODE_DISABLED";
  private static final String ACTION_3DMODE_AVAILABLE = "com.selvaria.broadcast.3DMODE_ENABLED";

  /**
   * A HashSet, so registering the same listener twice keeps one entry; a null entry can be stored
   * but is skipped when notifying.
   */
  private final Set<BacklightEventListener> mListeners = new HashSet<>();

  private LeiaLightsManagerV8 mLeiaLightManager;
  /**
   * Starts true so a 3D request can take effect before any focus callback has arrived.
   */
  private boolean mHasFocus = true;
  private boolean mIs3dAvailable;
  private boolean mIs3DRequested;
  private boolean mIs3DExpRequested;
  private boolean mIsImmersiveRequested;
  /**
   * Mode last reported to listeners, compared against the manager's read-back mode so each change
   * is reported once.
   */
  private LeiaLightsManagerV8.BacklightMode mLastBacklightMode;
  private Set<BacklightDisableReason> mBacklightDisableReasons;

  /** Helper for updating backlight state and notifying listeners. */
  protected class BroadcastReceiverV6 extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      // Any other action leaves availability as it was, but the mode and reasons below are still
      // recomputed.
      if (ACTION_3DMODE_UNAVAILABLE.equals(action)) {
        mIs3dAvailable = false;
      } else if (ACTION_3DMODE_AVAILABLE.equals(action)) {
        mIs3dAvailable = true;
      }

      // The mode is recomputed before reasons are parsed, so listeners get the mode callback
      // first.
      idempotentUpdateBacklightMode();

      final Bundle extra = intent.getExtras();
      final Set<BacklightDisableReason> disableReasons = new HashSet<>();
      if (extra != null) {
        // Each name must match a BacklightDisableReason constant exactly; valueOf throws on
        // unknown names, which are logged and skipped.
        final String[] reasonStrings = extra.getStringArray("com.android.server.lights.DisableReasons");
        if (reasonStrings != null) {
          for (final String reasonString : reasonStrings) {
            try {
              final BacklightDisableReason r = BacklightDisableReason.valueOf(reasonString);
              disableReasons.add(r);
            } catch (final IllegalArgumentException e) {
              // Include exception for debugging
              Log.d(TAG, "Unknown disable reason '" + reasonString + "'" + " caused exception: " + e);
            }
          }
        }
      }

      // A missing bundle or array yields an empty set, which clears every stored reason, including
      // FOCUS_CHANGED.
      idempotentUpdateBacklightDisableReasons(disableReasons);
    }
  }

  BacklightModeStateMachineV8(final Context context, final LeiaLightsManagerV8 leiaLightsManager) {
    mLeiaLightManager = leiaLightsManager;

    final IntentFilter filter = new IntentFilter();
    filter.addAction(ACTION_3DMODE_AVAILABLE);
    filter.addAction(ACTION_3DMODE_UNAVAILABLE);

    context.registerReceiver(new BroadcastReceiverV6(), filter);

    mBacklightDisableReasons = new HashSet<>();
    // Each reason whose value shares a bit with this mask is added; a mask of 0 leaves the set
    // empty.
    final int backlightDisableReasonsBitmask =
            mLeiaLightManager.get2dFallbackReason();
    populateDisableReasonsSet(backlightDisableReasonsBitmask);

    mIs3dAvailable = leiaLightsManager.is3DModeAvailable();

    // Seeding from the manager means the first update notifies only if the mode actually changes.
    mLastBacklightMode = mLeiaLightManager.getBacklightMode();
  }

  void requestBacklightMode(final LeiaDisplayManager.BacklightMode requestedBacklightMode) {
    // At most one flag becomes true; a 2D request clears all three, so the update falls through to
    // 2D.
    mIs3DRequested = requestedBacklightMode == LeiaDisplayManager.BacklightMode.MODE_3D;
    mIs3DExpRequested = requestedBacklightMode == LeiaDisplayManager.BacklightMode.MODE_3D_EXPERIMENTAL;
    mIsImmersiveRequested = requestedBacklightMode == LeiaDisplayManager.BacklightMode.MODE_IMMERSIVE;
    idempotentUpdateBacklightMode();
  }

  private void idempotentUpdateBacklightDisableReasons(final Set<BacklightDisableReason> newReasons) {
    // Set equality compares contents, so an unchanged set sends no callbacks; storing a copy keeps
    // later edits to newReasons out of the state.
    if (!mBacklightDisableReasons.equals(newReasons)) {
      mBacklightDisableReasons = new HashSet<>(newReasons);
      notifyDisableReasonListeners(mBacklightDisableReasons);
    }
  }

  private void idempotentUpdateBacklightMode() {
    // Outside the foreground nothing is set or reported, but the flags keep the latest request for
    // the next update.
    if (!ForegroundTester.checkAppIsInForeground()) {
      return;
    }

    final LeiaLightsManagerV8.BacklightMode targetBacklightMode;
    // Priority is 3D, then experimental 3D, each needing availability and focus, then immersive,
    // then 2D; e.g. 3D requested with focus lost gives 2D.
    if ((mIs3DRequested && mIs3dAvailable && mHasFocus)) {
      targetBacklightMode = LeiaLightsManagerV8.BacklightMode.MODE_3D;
    } else if ((mIs3DExpRequested && mIs3dAvailable && mHasFocus)) {
      targetBacklightMode = LeiaLightsManagerV8.BacklightMode.MODE_3D_EXPERIMENTAL;
      // Immersive mode is set whenever it is requested, regardless of focus.
    } else if (mIsImmersiveRequested) {
      targetBacklightMode = LeiaLightsManagerV8.BacklightMode.MODE_IMMERSIVE;
      // Otherwise let's set the lights to 2D
    } else {
      targetBacklightMode = LeiaLightsManagerV8.BacklightMode.MODE_2D;
    }

    if (mLeiaLightManager.getBacklightMode() != targetBacklightMode) {
      mLeiaLightManager.setBacklightMode(targetBacklightMode);
    }
    final LeiaLightsManagerV8.BacklightMode currentBacklightMode;
    // Reading the mode back rather than trusting the target means a set that did not take effect
    // sends no notification.
    if ((currentBacklightMode = mLeiaLightManager.getBacklightMode()) != mLastBacklightMode) {
      mLastBacklightMode = currentBacklightMode;
      // Any manager mode other than the three checked below is reported as 2D.
      LeiaDisplayManager.BacklightMode updateBacklightMode = LeiaDisplayManager.BacklightMode.MODE_2D;
      if (currentBacklightMode == LeiaLightsManagerV8.BacklightMode.MODE_3D) {
        updateBacklightMode = LeiaDisplayManager.BacklightMode.MODE_3D;
      } else if (currentBacklightMode == LeiaLightsManagerV8.BacklightMode.MODE_3D_EXPERIMENTAL) {
        updateBacklightMode = LeiaDisplayManager.BacklightMode.MODE_3D_EXPERIMENTAL;
      } else if (currentBacklightMode == LeiaLightsManagerV8.BacklightMode.MODE_IMMERSIVE) {
        updateBacklightMode = LeiaDisplayManager.BacklightMode.MODE_IMMERSIVE;
      }
      notifyModeListeners(updateBacklightMode);
    }
  }

  void registerBacklightEventListener(BacklightEventListener backlightEventListener) {
    mListeners.add(backlightEventListener);
    // A new listener gets the current reasons at once only if there are any; it gets no initial
    // mode callback.
    if (!mBacklightDisableReasons.isEmpty() && backlightEventListener != null) {

      final Set<BacklightDisableReason> r = new HashSet<>(mBacklightDisableReasons);
      backlightEventListener.onBacklightDisableReasonChanged(r);
    }
  }

  void deregisterBacklightEventListener(final BacklightEventListener backlightEventListener) {
    mListeners.remove(backlightEventListener);
  }

  void onPause() {
    // Focus is not changed here, so this recompute uses whatever mHasFocus already holds.
    idempotentUpdateBacklightMode();
    // mask with the new focus value
    final Set<BacklightDisableReason> newReasons = new HashSet<>(mBacklightDisableReasons);
    newReasons.add(BacklightDisableReason.FOCUS_CHANGED);
    idempotentUpdateBacklightDisableReasons(newReasons);
  }

  void onResume() {
    idempotentUpdateBacklightMode();
    // mask with the new focus value
    final Set<BacklightDisableReason> newReasons = new HashSet<>(mBacklightDisableReasons);
    // Only the reason set changes; mHasFocus is left to onWindowFocusedChanged.
    newReasons.remove(BacklightDisableReason.FOCUS_CHANGED);
    idempotentUpdateBacklightDisableReasons(newReasons);
  }

  void onWindowFocusedChanged(boolean hasFocus) {
    // Stored before the update so the target mode uses the new focus value.
    mHasFocus = hasFocus;
    idempotentUpdateBacklightMode();
    // mask with the new focus value
    final Set<BacklightDisableReason> newReasons = new HashSet<>(mBacklightDisableReasons);
    if (hasFocus) {
      newReasons.remove(BacklightDisableReason.FOCUS_CHANGED);
    } else {
      newReasons.add(BacklightDisableReason.FOCUS_CHANGED);
    }
    idempotentUpdateBacklightDisableReasons(newReasons);
  }

  /**
   * Adds to the existing set without clearing it first.
   */
  private void populateDisableReasonsSet(final int bitmask) {
    for (final BacklightDisableReason r : BacklightDisableReason.values()) {
      if ((bitmask & r.getVal()) != 0) {
        mBacklightDisableReasons.add(r);
      }
    }
  }

  private void notifyModeListeners(final LeiaDisplayManager.BacklightMode backlightMode) {
    for (BacklightEventListener listener : mListeners) {
      if (listener != null) {
        listener.onBacklightModeChanged(backlightMode);
      }
    }
  }

  private void notifyDisableReasonListeners(final Set<BacklightDisableReason> disableReasons) {
    for (BacklightEventListener listener : mListeners) {
      if (listener != null) {
        // Each listener gets its own copy, so one listener's edits reach neither the others nor
        // the stored set.
        final Set<BacklightDisableReason> r = new HashSet<>(disableReasons);
        listener.onBacklightDisableReasonChanged(r);
      }
    }
  }
}
