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
 * The backlight mode state machine controller. This is created during startup and then uses
 * system broadcasts, foreground tests, and backlight manager calls to decide the optimal backlight
 * mode and the backlight disable reasons.
 */
class BacklightModeStateMachineV7 {
  private static final String TAG = BacklightModeStateMachineV7.class.getSimpleName();
  private static final String ACTION_3DMODE_UNAVAILABLE = "com.selvaria.broadcast.3DMODE_DISABLED";
  private static final String ACTION_3DMODE_AVAILABLE = "com.selvaria.broadcast.3DMODE_ENABLED";
  /**
   * A HashSet, so a repeated registration keeps one entry and sends one callback per event.
   */
  private final Set<BacklightEventListener> mListeners = new HashSet<>();

  // Sensible defaults to start with
  private Set<BacklightDisableReason> mBacklightDisableReasons;
  private LeiaLightsManagerV7.BacklightMode mLastBacklightMode;
  /**
   * The window counts as focused until onWindowFocusedChanged reports otherwise.
   */
  private boolean mHasFocus = true;
  private boolean mIs3dAvailable;
  /**
   * Stays false until a MODE_3D request arrives, so the first target is 2D.
   */
  private boolean mIs3DRequested;
  private LeiaLightsManagerV7 mLeiaLightManager;

  BacklightModeStateMachineV7(Context context, LeiaLightsManagerV7 leiaLightsManager) {
    mLeiaLightManager = leiaLightsManager;

    // initialize broadcast receiver so we can receive system broadcasts from SystemUI and SDK
    IntentFilter filter = new IntentFilter();
    filter.addAction(ACTION_3DMODE_AVAILABLE);
    filter.addAction(ACTION_3DMODE_UNAVAILABLE);
    context.registerReceiver(new BroadcastReceiverV6(), filter); // start first

    // initialize internal properties
    mBacklightDisableReasons = new HashSet<>();
    // Seeds the reasons before any listener exists, so nothing is sent here.
    // registerBacklightEventListener reports them instead.
    int backlightDisableReasonsBitmask = mLeiaLightManager.get2dFallbackReason();
    populateDisableReasonsSet(backlightDisableReasonsBitmask);
    mIs3dAvailable = leiaLightsManager.is3DModeAvailable();
    // Seeding from the manager keeps the first update from notifying about an unchanged mode.
    mLastBacklightMode = mLeiaLightManager.getBacklightMode();
  }

  /*
  Simple Proxies
   */

  void requestBacklightMode(LeiaDisplayManager.BacklightMode requestedBacklightMode) {
    mIs3DRequested = requestedBacklightMode == LeiaDisplayManager.BacklightMode.MODE_3D;
    idempotentUpdateBacklightMode();
  }

  /*
  State engine logic
   */
  private void idempotentUpdateBacklightDisableReasons(Set<BacklightDisableReason> newReasons) {
    // Notifies only on a real change. The stored copy ignores later edits to newReasons.
    if (!mBacklightDisableReasons.equals(newReasons)) {
      mBacklightDisableReasons = new HashSet<>(newReasons);
      notifyDisableReasonListeners(mBacklightDisableReasons);
    }
  }

  private void idempotentUpdateBacklightMode() {
    // find out what the next backlight mode should be
    LeiaLightsManagerV7.BacklightMode targetBacklightMode;
    // In the background nothing is written, recorded or sent.
    if (!ForegroundTester.checkAppIsInForeground()) {
      // not in the foreground, so leave the backlight alone
      return;
    } else if (mIs3DRequested && mIs3dAvailable && mHasFocus) {
      // we should be in 3d mode
      targetBacklightMode = LeiaLightsManagerV7.BacklightMode.MODE_3D;
    } else {
      // any time 3d mode is unavailable or we lost focus
      targetBacklightMode = LeiaLightsManagerV7.BacklightMode.MODE_2D;
    }

    // write to the backlight mode if it is different from what is expected
    if (mLeiaLightManager.getBacklightMode() != targetBacklightMode) {
      mLeiaLightManager.setBacklightMode(targetBacklightMode);
    }

    // send the mode update if the actual mode is first different than lastBacklightMode
    final LeiaLightsManagerV7.BacklightMode currentBacklightMode;
    // The mode is read back after the write, so listeners see the mode the manager actually
    // reports.
    if ((currentBacklightMode = mLeiaLightManager.getBacklightMode()) != mLastBacklightMode) {
      mLastBacklightMode = currentBacklightMode;
      notifyModeListeners(
          currentBacklightMode == LeiaLightsManagerV7.BacklightMode.MODE_3D
              ? LeiaDisplayManager.BacklightMode.MODE_3D
              : LeiaDisplayManager.BacklightMode.MODE_2D);
    }
  }

  /*
  BacklightMode Listener Management
   */

  void registerBacklightEventListener(BacklightEventListener backlightEventListener) {
    mListeners.add(backlightEventListener);

    // A new listener gets the current reasons only if the set is non-empty. Existing listeners are
    // not called again.
    if (!mBacklightDisableReasons.isEmpty() && backlightEventListener != null) {
      // immediately update with the last known disable reasons
      Set<BacklightDisableReason> r = new HashSet<>(mBacklightDisableReasons);
      backlightEventListener.onBacklightDisableReasonChanged(r);
    }
  }

  void deregisterBacklightEventListener(BacklightEventListener backlightEventListener) {
    mListeners.remove(backlightEventListener);
  }

  /*
  BacklightDisableReason and BacklightMode Setter Interface
   */
  void onPause() {
    // recompute now that we're not in focus
    idempotentUpdateBacklightMode();

    // send API events
    Set<BacklightDisableReason> newReasons = new HashSet<>(mBacklightDisableReasons);
    // Adding a reason that is already present keeps the set equal, so nothing is re-sent.
    newReasons.add(BacklightDisableReason.FOCUS_CHANGED);
    idempotentUpdateBacklightDisableReasons(newReasons);
  }

  void onResume() {
    // recompute now that we're back in focus
    idempotentUpdateBacklightMode();

    // send API events
    Set<BacklightDisableReason> newReasons = new HashSet<>(mBacklightDisableReasons);
    newReasons.remove(BacklightDisableReason.FOCUS_CHANGED);
    idempotentUpdateBacklightDisableReasons(newReasons);
  }

  void onWindowFocusedChanged(boolean hasFocus) {
    // Set before the recompute, so losing focus drops the target to 2D in this same call.
    mHasFocus = hasFocus;

    idempotentUpdateBacklightMode();

    // send API events
    Set<BacklightDisableReason> newReasons = new HashSet<>(mBacklightDisableReasons);
    if (hasFocus) {
      newReasons.remove(BacklightDisableReason.FOCUS_CHANGED);
    } else {
      newReasons.add(BacklightDisableReason.FOCUS_CHANGED);
    }
    idempotentUpdateBacklightDisableReasons(newReasons);
  }

  /*
   Utilities
  */

  private void populateDisableReasonsSet(int bitmask) {
    for (BacklightDisableReason r : BacklightDisableReason.values()) {
      // For example, if getVal() is 2 (0b010) and the mask is 0b011, then 0b011 & 0b010 = 0b010,
      // so the reason is added. A mask of 0 adds none.
      if ((bitmask & r.getVal()) != 0) {
        mBacklightDisableReasons.add(r);
      }
    }
  }

  private void notifyModeListeners(LeiaDisplayManager.BacklightMode backlightMode) {
    for (BacklightEventListener listener : mListeners) {
      // Null entries are skipped.
      if (listener != null) {
        listener.onBacklightModeChanged(backlightMode);
      }
    }
  }

  private void notifyDisableReasonListeners(Set<BacklightDisableReason> disableReasons) {
    for (BacklightEventListener listener : mListeners) {
      if (listener != null) {
        Set<BacklightDisableReason> r = new HashSet<>(disableReasons);
        listener.onBacklightDisableReasonChanged(r);
      }
    }
  }

  /*
  Broadcast Receiver
   */
  protected class BroadcastReceiverV6 extends BroadcastReceiver {
    /**
     * The mode is recomputed before the reasons, so for one broadcast mode callbacks come first.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (ACTION_3DMODE_UNAVAILABLE.equals(action)) {
        mIs3dAvailable = false;
      } else if (ACTION_3DMODE_AVAILABLE.equals(action)) {
        mIs3dAvailable = true;
      }

      idempotentUpdateBacklightMode();

      Bundle extra = intent.getExtras();

      // notify listeners on disable reason update
      Set<BacklightDisableReason> disableReasons = new HashSet<>();
      String[] reasonStrings;
      // The broadcast replaces the whole set, so a locally added FOCUS_CHANGED is dropped unless
      // the broadcast lists it. A missing extra or array clears every reason.
      if (extra != null
          && (reasonStrings = extra.getStringArray("com.android.server.lights.DisableReasons"))
          != null) {
        for (String reasonString : reasonStrings) {
          try {
            BacklightDisableReason r = BacklightDisableReason.valueOf(reasonString);
            disableReasons.add(r);
          } catch (IllegalArgumentException e) {
            // An unknown name is logged and skipped; the other names still apply.
            Log.d(TAG, "Unknown disable reason '" + reasonString + "' caused exception: " + e);
          }
        }
      }
      idempotentUpdateBacklightDisableReasons(disableReasons);
    }
  }
}
