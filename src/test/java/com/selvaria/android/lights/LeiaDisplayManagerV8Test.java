/*
 * Tests the version-8 LeiaDisplayManager through LeiaSDK with ShadowLeiaLightsManagerV8
 * registered, so every device call lands in the shadow's in-memory state. setUp clears the SDK's
 * cached manager, fetches a fresh one and registers a RecordingListener. Each test therefore
 * starts in 2D with no ratios, offsets or ACTs set and an empty event record. Tests drive the
 * manager through its methods, broadcasts and ActivityManager process state, then check its
 * getters, the listener's ordered record and, through device(), the shadow's color profiles.
 */
package com.selvaria.android.lights;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.welterex.androidsdk.display.BacklightDisableReason;
import com.welterex.androidsdk.display.BacklightEventListener;
import com.welterex.androidsdk.display.LeiaDisplayManager;
import com.welterex.androidsdk.display.LeiaDisplayManager.BacklightMode;
import com.welterex.androidsdk.display.LeiaSDK;
import com.welterex.androidsdk.display.config.ClockwiseOrientation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/** The SDK as an app calls it, on the stand-in Leia device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLeiaLightsManagerV8.class)
public class LeiaDisplayManagerV8Test {

    private static final float EPS = 1e-5f;

    private Application mContext;
    private LeiaDisplayManager mManager;
    private final RecordingListener mListener = new RecordingListener();

    /**
     * Keeps every callback in arrival order, so tests can assert both the sequence of modes and
     * which call produced each reason set.
     */
    static class RecordingListener implements BacklightEventListener {
        final List<BacklightMode> modes = new ArrayList<>();
        final List<Set<BacklightDisableReason>> reasons = new ArrayList<>();

        @Override
        public void onBacklightModeChanged(BacklightMode mode) {
            modes.add(mode);
        }

        @Override
        public void onBacklightDisableReasonChanged(Set<BacklightDisableReason> r) {
            reasons.add(r);
        }
    }

    @Before
    public void setUp() {
        // The SDK caches its manager in a static field, which outlives a test in this sandbox.
        ReflectionHelpers.setStaticField(LeiaSDKImpl.class, "sLeiaDisplayManager", null);
        mContext = RuntimeEnvironment.getApplication();
        mManager = LeiaSDK.getDisplayManager(mContext);
        // Registered before any test step, so mListener sees every event from the first call on.
        mManager.registerBacklightEventListener(mListener);
    }

    private ShadowLeiaLightsManagerV8 device() {
        // Reads the manager's private device field and unwraps it to its shadow, to inspect state
        // the SDK has no getter for, such as color profiles.
        return Shadow.extract(ReflectionHelpers.getField(mManager, "mLeiaLightsManager"));
    }

    private void sendBroadcast(String action, String... reasons) {
        Intent intent = new Intent(action);
        // Reasons travel as a String array under this extra key; names that match no
        // BacklightDisableReason are dropped, as the disabled-broadcast test shows.
        intent.putExtra("com.android.server.lights.DisableReasons", reasons);
        mContext.sendBroadcast(intent);
        // Receivers run on the main looper, so the broadcast has its effect only after idle().
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void getDisplayManager_returnsTheSameVersion8Manager() {
        assertEquals("8.0", mManager.getPlatformVersion());
        // A second call returns the cached instance rather than building another.
        assertSame(mManager, LeiaSDK.getDisplayManager(mContext));
    }

    @Test
    public void requestBacklightMode_switchesTheDeviceAndTellsListeners() {
        mManager.requestBacklightMode(BacklightMode.MODE_3D);
        assertEquals(BacklightMode.MODE_3D, mManager.getBacklightMode());

        mManager.requestBacklightMode(BacklightMode.MODE_2D);
        assertEquals(BacklightMode.MODE_2D, mManager.getBacklightMode());

        mManager.setBacklightMode(BacklightMode.MODE_3D);
        assertEquals(BacklightMode.MODE_3D, mManager.getBacklightMode());
        assertEquals(Arrays.asList(BacklightMode.MODE_3D, BacklightMode.MODE_2D, BacklightMode.MODE_3D),
                mListener.modes);
    }

    @Test
    public void requestBacklightMode_inTheBackground_isIgnored() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.pid = Process.myPid();
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Reports this process as cached, which the manager treats as running in the background.
        shadowOf((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));

        mManager.requestBacklightMode(BacklightMode.MODE_3D);

        assertEquals(BacklightMode.MODE_2D, mManager.getBacklightMode());
        // An ignored request changes nothing, so no listener event is sent either.
        assertTrue(mListener.modes.isEmpty());
    }

    @Test
    public void focusLoss_dropsTo2DUntilFocusReturns() {
        mManager.requestBacklightMode(BacklightMode.MODE_3D);

        mManager.onWindowFocusedChanged(false);
        assertEquals(BacklightMode.MODE_2D, mManager.getBacklightMode());
        assertEquals(EnumSet.of(BacklightDisableReason.FOCUS_CHANGED), mListener.reasons.get(0));

        mManager.onWindowFocusedChanged(true);
        assertEquals(BacklightMode.MODE_3D, mManager.getBacklightMode());
        assertEquals(Collections.emptySet(), mListener.reasons.get(1));
        assertEquals(Arrays.asList(BacklightMode.MODE_3D, BacklightMode.MODE_2D, BacklightMode.MODE_3D),
                mListener.modes);
    }

    @Test
    public void onResume_clearsFocusChanged_andANewListenerHearsTheCurrentReasons() {
        mManager.onWindowFocusedChanged(false);
        RecordingListener late = new RecordingListener();
        // A listener registered after the focus loss receives the current reason set once,
        // straight away.
        mManager.registerBacklightEventListener(late);
        assertEquals(Collections.singletonList(EnumSet.of(BacklightDisableReason.FOCUS_CHANGED)),
                late.reasons);

        mManager.onResume();
        // onResume clears FOCUS_CHANGED and tells listeners that the set is now empty.
        assertEquals(Collections.emptySet(), mListener.reasons.get(1));
    }

    @Test
    public void disabledBroadcast_dropsTo2DAndReportsItsReasons_untilEnabled() {
        mManager.requestBacklightMode(BacklightMode.MODE_3D);

        // NOT_A_REASON matches no BacklightDisableReason, so only OVERHEAT and UI_OVERLAY are
        // reported.
        sendBroadcast("com.selvaria.broadcast.3DMODE_DISABLED", "OVERHEAT", "NOT_A_REASON", "UI_OVERLAY");
        assertEquals(BacklightMode.MODE_2D, mManager.getBacklightMode());
        assertEquals(EnumSet.of(BacklightDisableReason.OVERHEAT, BacklightDisableReason.UI_OVERLAY),
                mListener.reasons.get(0));

        sendBroadcast("com.selvaria.broadcast.3DMODE_ENABLED");
        // The enabled broadcast carries no reasons, and the 3D requested earlier comes back.
        assertEquals(BacklightMode.MODE_3D, mManager.getBacklightMode());
        assertEquals(Collections.emptySet(), mListener.reasons.get(1));
    }

    @Test
    public void deregisteredListener_hearsNothing() {
        mManager.deregisterBacklightEventListener(mListener);
        mManager.requestBacklightMode(BacklightMode.MODE_3D);
        // Both a mode change and a reason change happen here; neither reaches the removed
        // listener.
        mManager.onWindowFocusedChanged(false);
        assertTrue(mListener.modes.isEmpty());
        assertTrue(mListener.reasons.isEmpty());
    }

    @Test
    public void getDisplayConfig_turnsTheDeviceValuesToPortrait() {
        DisplayConfig config = mManager.getDisplayConfig();

        // Given in portrait, with the shorter 1440 side as x and 2560 as y.
        assertEquals(1440, (int) config.getPanelResolution().x);
        assertEquals(2560, (int) config.getPanelResolution().y);
        assertEquals(4, (int) config.getNumViews().x);
        assertEquals(4, (int) config.getNumViews().y);
        assertEquals(0f, config.getAlignmentOffset().x, EPS);
        assertEquals(0f, config.getAlignmentOffset().y, EPS);
        assertEquals(Arrays.asList(0.09f, 0.035f), config.getViewSharpeningCoefficients().x);
        assertEquals(Arrays.asList(0.08f, 0.03f), config.getViewSharpeningCoefficients().y);
        // The shadow starts disparity at -1 and holds no ACTs, yet 8 and the coefficients above
        // are reported, so these are the manager's values for unset fields.
        assertEquals(8, config.getSystemDisparity());
        // H1: 2560 x 1440 with a 4x4 backlight.
        assertEquals(640f, config.getInterlacingMatrixLandscape()[12], EPS);
        // 640 is 2560 / 4 and 360 is 1440 / 4, the landscape and portrait widths over the four
        // views.
        assertEquals(360f, config.getInterlacingMatrixPortrait()[12], EPS);
        assertEquals(EnumSet.allOf(ClockwiseOrientation.class), config.getInterlacingConfigs().keySet());

        // This matches the panel over the view counts: 1440 / 4 = 360 and 2560 / 4 = 640.
        assertEquals(360, (int) config.getViewResolution().x);
        assertEquals(640, (int) config.getViewResolution().y);
        assertEquals(71, (int) config.getDisplaySizeInMm().x);
        assertEquals(126, (int) config.getDisplaySizeInMm().y);
        // a = 0.09, b = 0.035: the taps are divided by 1 - 2a - 2b = 0.75.
        List<Float> kernel = config.getViewSharpeningKernel().x;
        // Worked out, the taps are -0.035 / 0.75 = about -0.0467, -0.09 / 0.75 = -0.12 and 1 /
        // 0.75 = about 1.333, mirrored about the centre tap.
        assertEquals(-0.035f / 0.75f, kernel.get(0), EPS);
        assertEquals(-0.09f / 0.75f, kernel.get(1), EPS);
        assertEquals(1f / 0.75f, kernel.get(2), EPS);
        assertEquals(kernel.get(1), kernel.get(3), EPS);
        assertEquals(kernel.get(0), kernel.get(4), EPS);
    }

    @Test
    public void calibration_readsBackThroughTheDisplayConfig_untilRestoreDefaults() {
        mManager.setAlignmentOffset(3.7f, -2f);
        mManager.setViewSharpeningCoefficients(0.1f, 0.05f, 0.2f, 0.06f);
        mManager.setSystemDisparity(12);

        DisplayConfig config = mManager.getDisplayConfig();
        // The shadow keeps the offset as an int per orientation, so 3.7 comes back as 3.
        assertEquals(3f, config.getAlignmentOffset().x, EPS);
        assertEquals(-2f, config.getAlignmentOffset().y, EPS);
        assertEquals(Arrays.asList(0.1f, 0.05f), config.getViewSharpeningCoefficients().x);
        assertEquals(Arrays.asList(0.2f, 0.06f), config.getViewSharpeningCoefficients().y);
        assertEquals(12, config.getSystemDisparity());

        // restoreDefaults brings offset, coefficients and disparity back to the values seen when
        // nothing was set.
        mManager.restoreDefaults();
        config = mManager.getDisplayConfig();
        assertEquals(0f, config.getAlignmentOffset().x, EPS);
        assertEquals(Arrays.asList(0.09f, 0.035f), config.getViewSharpeningCoefficients().x);
        assertEquals(8, config.getSystemDisparity());
    }

    @Test
    public void getDisplayConfig_replacesTheReportedPlaceholderAct() {
        mManager.setViewSharpeningCoefficients(0.1f, 0.05f, 0.002f, 0.003f);
        // The y pair set to 0.002 and 0.003 is reported as the default 0.08 and 0.03 instead.
        assertEquals(Arrays.asList(0.08f, 0.03f),
                mManager.getDisplayConfig().getViewSharpeningCoefficients().y);
    }

    @Test
    public void backlightRatios_perMode_withDefaultsWhenNoneAreSet() {
        // The shadow holds no ratios yet, so these are the manager's defaults for each mode.
        assertArrayEquals(new float[]{1.0f, 0.1f}, mManager.getBacklightRatios(BacklightMode.MODE_2D), EPS);
        assertArrayEquals(new float[]{0.0f, 1.0f}, mManager.getBacklightRatios(BacklightMode.MODE_3D), EPS);
        assertArrayEquals(new float[]{1.0f, 0.0f}, mManager.getBacklightRatios(BacklightMode.MODE_IMMERSIVE), EPS);

        mManager.setBacklightRatios(BacklightMode.MODE_3D, 0.2f, 0.8f);
        assertArrayEquals(new float[]{0.2f, 0.8f}, mManager.getBacklightRatios(BacklightMode.MODE_3D), EPS);
        // Setting one mode's ratios leaves the other modes at their defaults.
        assertArrayEquals(new float[]{1.0f, 0.1f}, mManager.getBacklightRatios(BacklightMode.MODE_2D), EPS);

        // The transition sets the ratios of the mode the device is in.
        mManager.setBacklightTransition(0.6f, 0.4f);
        assertArrayEquals(new float[]{0.6f, 0.4f}, mManager.getBacklightRatios(BacklightMode.MODE_2D), EPS);

        try {
            // MODE_TRANSITION has no ratio pair, so asking for one throws
            // IllegalArgumentException.
            mManager.getBacklightRatios(BacklightMode.MODE_TRANSITION);
            fail("MODE_TRANSITION has no ratios");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void setBacklightTransitionDuration_stepsOverItsTimerAndEndsOnTheTarget() throws Exception {
        // From the 2D default {1.0, 0.1} to {0.0, 1.0} in 10 steps of 10 ms.
        mManager.setBacklightTransitionDuration(0.0f, 1.0f, 100);

        // Halfway through the 100 ms, the 2D ratio lies strictly between its start value and its
        // target.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        float[] midway = mManager.getBacklightRatios(BacklightMode.MODE_2D);
        assertTrue(midway[0] < 1.0f && midway[0] > 0.0f);

        // Another 100 ms, 150 ms in all, runs past the last step with margin and leaves exactly
        // the target.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertArrayEquals(new float[]{0.0f, 1.0f}, mManager.getBacklightRatios(BacklightMode.MODE_2D), EPS);

        // Under one step of 10 ms, the target is set at once.
        mManager.setBacklightTransitionDuration(0.8f, 0.2f, 5);
        // No looper idling here: a 5 ms duration sets the target during the call itself.
        assertArrayEquals(new float[]{0.8f, 0.2f}, mManager.getBacklightRatios(BacklightMode.MODE_2D), EPS);
    }

    @Test
    public void setBrightnessLevel_readsBackFromTheSystemSetting() {
        mManager.setBrightnessLevel(123);
        // The shadow writes Settings.System.SCREEN_BRIGHTNESS, and the level reads back through
        // the context passed here.
        assertEquals(123, mManager.getBrightnessLevel(mContext));
    }

    @Test
    public void setColorProfile_reachesTheDeviceAsTheMatchingProfile() {
        mManager.setColorProfile(BacklightMode.MODE_3D, ColorProfile.PROFILE_3D_BOOST, mContext);

        // The SDK's ColorProfile reaches the device as the LeiaLightsManagerV8 profile of the same
        // name, stored for MODE_3D only.
        assertEquals(LeiaLightsManagerV8.ColorProfile.PROFILE_3D_BOOST,
                device().getColorProfile(LeiaLightsManagerV8.BacklightMode.MODE_3D));
        // No profile was set for immersive mode, so the shadow's map has no entry for it.
        assertNull(device().getColorProfile(LeiaLightsManagerV8.BacklightMode.MODE_IMMERSIVE));
    }
}
