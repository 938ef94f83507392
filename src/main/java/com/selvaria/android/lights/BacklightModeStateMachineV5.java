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
class BacklightModeStateMachineV5 {
  private static final String TAG = BacklightModeStateMachineV5.class.getSimpleName();
  private static final String ACTION_3DMODE_UNAVAILABLE = "com.selvaria.broadcast.3DMODE_DISABLED";
  private static final String ACTION_3DMODE_AVAILABLE = "com.selvaria.broadcast.3DMODE_ENABLED";

  /**
   * A HashSet, so registering the same listener twice keeps one entry and sends one callback per
   * event.
   */
  private final Set<BacklightEventListener> mListeners = new HashSet<>();

  // Sensible defaults to start with
  private Set<BacklightDisableReason> mBacklightDisableReasons;
  private LeiaLightsManagerV5.BacklightMode mLastBacklightMode;
  private boolean mHasFocus = true;
  private boolean mIs3dAvailable;
  private boolean mIs3DRequested;

  private Context mContext;
  /**
   * Kept as a field so the replacement receiver can be registered for the same two actions.
   */
  private IntentFilter mFilter;

  private LeiaLightsManagerV5 mLeiaLightManager;

  BacklightModeStateMachineV5(Context context, LeiaLightsManagerV5 leiaLightsManager) {
    mLeiaLightManager = leiaLightsManager;
    mContext = context;
    // initialize broadcast receiver so we can receive system broadcasts from SystemUI and SDK
    mFilter = new IntentFilter();
    mFilter.addAction(ACTION_3DMODE_AVAILABLE);
    mFilter.addAction(ACTION_3DMODE_UNAVAILABLE);
    context.registerReceiver(new BroadcastReceiverV5(), mFilter); // start first

    // initialize internal properties
    mBacklightDisableReasons = new HashSet<>();
    mIs3dAvailable = leiaLightsManager.is3DModeAvailable();
    // Seeding from the manager means the first update notifies listeners only if the mode really
    // differs.
    mLastBacklightMode = mLeiaLightManager.getBacklightMode();
  }

  /**
   * Any value other than MODE_3D, including null, counts as a request for 2D.
   */
  void requestBacklightMode(LeiaDisplayManager.BacklightMode requestedBacklightMode) {
    mIs3DRequested = requestedBacklightMode == LeiaDisplayManager.BacklightMode.MODE_3D;
    idempotentUpdateBacklightMode();
  }

  /*
  State engine logic
   */
  private void idempotentUpdateBacklightDisableReasons(Set<BacklightDisableReason> newReasons) {
    // Set equality ignores order, so listeners hear only real changes. Storing a copy keeps later
    // edits by the caller out of the stored state.
    if (!mBacklightDisableReasons.equals(newReasons)) {
      mBacklightDisableReasons = new HashSet<>(newReasons);
      notifyDisableReasonListeners(mBacklightDisableReasons);
    }
  }

  /**
   * Calling this again with unchanged inputs neither writes the mode nor notifies anyone.
   */
  private void idempotentUpdateBacklightMode() {
    // find out what the next backlight mode should be
    LeiaLightsManagerV5.BacklightMode targetBacklightMode;
    // In the background the target, the stored last mode and the listeners are all left untouched.
    if (!ForegroundTester.checkAppIsInForeground()) {
      // not in the foreground, so leave the backlight alone
      return;
    } else if (mIs3DRequested && mIs3dAvailable && mHasFocus) {
      // we should be in 3d mode
      targetBacklightMode = LeiaLightsManagerV5.BacklightMode.MODE_3D;
    } else {
      // any time 3d mode is unavailable or we lost focus
      targetBacklightMode = LeiaLightsManagerV5.BacklightMode.MODE_2D;
    }

    // write to the backlight mode if it is different from what is expected
    if (mLeiaLightManager.getBacklightMode() != targetBacklightMode) {
      mLeiaLightManager.setBacklightMode(targetBacklightMode);
    }

    // send the mode update if the actual mode is first different than lastBacklightMode
    final LeiaLightsManagerV5.BacklightMode currentBacklightMode;
    // The mode is read back after the write, so listeners get what the manager reports, not what
    // was asked for.
    if ((currentBacklightMode = mLeiaLightManager.getBacklightMode()) != mLastBacklightMode) {
      mLastBacklightMode = currentBacklightMode;
      // Any manager mode other than MODE_3D is reported to listeners as MODE_2D.
      notifyModeListeners(
          currentBacklightMode == LeiaLightsManagerV5.BacklightMode.MODE_3D
              ? LeiaDisplayManager.BacklightMode.MODE_3D
              : LeiaDisplayManager.BacklightMode.MODE_2D);
    }
  }

  /*
  BacklightMode Listener Management
   */
  void registerBacklightEventListener(BacklightEventListener backlightEventListener) {
    mListeners.add(backlightEventListener);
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
    // Adding a reason that is already present leaves the set equal, so no second notification goes
    // out.
    newReasons.add(BacklightDisableReason.FOCUS_CHANGED);
    idempotentUpdateBacklightDisableReasons(newReasons);
  }

  /**
   * onPause and onResume leave mHasFocus as it is; only onWindowFocusedChanged sets it.
   */
  void onResume() {
    // recompute now that we're back in focus
    idempotentUpdateBacklightMode();

    // send API events
    Set<BacklightDisableReason> newReasons = new HashSet<>(mBacklightDisableReasons);
    newReasons.remove(BacklightDisableReason.FOCUS_CHANGED);
    idempotentUpdateBacklightDisableReasons(newReasons);
  }

  void onWindowFocusedChanged(boolean hasFocus) {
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

  private void notifyModeListeners(LeiaDisplayManager.BacklightMode backlightMode) {
    // A null listener can be stored in the set, so each entry is checked before the call.
    for (BacklightEventListener listener : mListeners) {
      if (listener != null) {
        listener.onBacklightModeChanged(backlightMode);
      }
    }
  }

  private void notifyDisableReasonListeners(Set<BacklightDisableReason> disableReasons) {
    for (BacklightEventListener listener : mListeners) {
      if (listener != null) {

        // copy to prevent listeners from accidentally getting updated state
        Set<BacklightDisableReason> r = new HashSet<>(disableReasons);
        listener.onBacklightDisableReasonChanged(r);
      }
    }
  }

  /**
   * Handles 3D availability only until the first broadcast that carries disable reasons. From then
   * on BroadcastReceiverV6 takes over for good.
   */
  protected class BroadcastReceiverV5 extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle extra = intent.getExtras();
      if (extra != null && extra.containsKey("com.android.server.lights.DisableReasons")) {
        // The system sends disable reasons, so switch over to the receiver that handles them.
        mContext.unregisterReceiver(this);
        BroadcastReceiver r = new BroadcastReceiverV6();
        mContext.registerReceiver(r, mFilter);
        // Forwarding the triggering intent means its availability change and its reasons are not
        // lost in the swap.
        r.onReceive(context, intent);
        // BroadcastReceiverV6 has already recomputed the mode for this intent.
        return; // note that we don't call code below, because this will be handled by the new receiver
      } else {
        String action = intent.getAction();

        if (ACTION_3DMODE_UNAVAILABLE.equals(action)) {
          mIs3dAvailable = false;
        } else if (ACTION_3DMODE_AVAILABLE.equals(action)) {
          mIs3dAvailable = true;
        }
      }

      // An action other than the two above leaves availability unchanged but still triggers a
      // recompute.
      idempotentUpdateBacklightMode();
    }
  }

  protected class BroadcastReceiverV6 extends BroadcastReceiver {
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
      if (extra != null
          && (reasonStrings = extra.getStringArray("com.android.server.lights.DisableReasons"))
          != null) {
        for (String reasonString : reasonStrings) {
          try {
            BacklightDisableReason r = BacklightDisableReason.valueOf(reasonString);
            disableReasons.add(r);
          } catch (IllegalArgumentException e) {
            Log.d(TAG, "Unknown disable reason '" + reasonString + "' caused exception: " + e);
          }
        }
      }
      idempotentUpdateBacklightDisableReasons(disableReasons);
    }
  }
}
