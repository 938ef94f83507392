/*
 * Tests LeiaBacklight, the game-facing plug-in, on top of the SDK manager with
 * ShadowLeiaLightsManagerV8 registered. setUp clears both static singletons and rebuilds an
 * activity with a focused view, named in UnityPlayer.currentActivity. Each test then calls start,
 * which idles the main looper before handing back LeiaBacklight.instance. Results are checked in
 * three places: the plug-in's getters, the shared LeiaDisplayManager, and the messages the game
 * received, read from the log. Mode codes are 2 for 2D and 3 for 3D throughout.
 */
package android.leia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.selvaria.android.lights.LeiaSDKImpl;
import com.selvaria.android.lights.ShadowLeiaLightsManagerV8;
import com.unity3d.player.UnityPlayer;
import com.welterex.androidsdk.display.BacklightDisableReason;
import com.welterex.androidsdk.display.BacklightEventListener;
import com.welterex.androidsdk.display.LeiaDisplayManager;
import com.welterex.androidsdk.display.LeiaSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/** The Unity plug-in as a game calls it, on the stand-in Leia device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLeiaLightsManagerV8.class)
public class LeiaBacklightTest {

    private static final float EPS = 1e-5f;

    private ActivityController<Activity> mController;
    private View mFocusedView;

    @Before
    public void setUp() {
        // Statics outlive a test in this sandbox.
        ReflectionHelpers.setStaticField(LeiaSDKImpl.class, "sLeiaDisplayManager", null);
        // Without this, the previous test's plug-in, tied to an activity from that test, would
        // still sit in the static field.
        LeiaBacklight.instance = null;
        // Unity's part: its activity, holding the focused player view.
        mController = Robolectric.buildActivity(Activity.class).setup();
        mFocusedView = new View(mController.get());
        mController.get().setContentView(mFocusedView);
        // windowFocusChanged later dispatches on this view's ViewTreeObserver, so this view must
        // be the one holding focus when the plug-in starts.
        shadowOf(mController.get()).setCurrentFocus(mFocusedView);
        UnityPlayer.currentActivity = mController.get();
    }

    private LeiaBacklight start(boolean switchTo3DAtStart) {
        LeiaBacklight.start("Game", switchTo3DAtStart);
        // The fragment shows up in findFragmentByTag and instance only after the main looper has
        // run, so idle() comes before instance is read.
        shadowOf(Looper.getMainLooper()).idle();
        return LeiaBacklight.instance;
    }

    /** The window tells Unity's player view that its focus changed. */
    private void windowFocusChanged(boolean hasFocus) {
        // ViewTreeObserver.dispatchOnWindowFocusChange is not public API, so the window's own
        // focus dispatch is reproduced by reflection.
        ReflectionHelpers.callInstanceMethod(mFocusedView.getViewTreeObserver(),
                "dispatchOnWindowFocusChange", ReflectionHelpers.ClassParameter.from(boolean.class, hasFocus));
    }

    /**
     * Messages sent to the game, in order, taken from log entries tagged UnityPlayer; each reads
     * object.method(argument), with the object name given to start.
     */
    private List<String> gameMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void start_withTrue_attachesTheFragmentAndSwitchesTo3D() {
        LeiaBacklight backlight = start(true);

        // The plug-in is itself the fragment, added to the activity under the tag LeiaBacklight.
        assertSame(backlight, mController.get().getFragmentManager().findFragmentByTag("LeiaBacklight"));
        assertEquals(3, backlight.getBacklightMode());
        assertEquals(Collections.singletonList("Game.onBacklightModeChanged(3D)"), gameMessages());
    }

    @Test
    public void start_withFalse_staysIn2D() {
        LeiaBacklight backlight = start(false);

        assertEquals(2, backlight.getBacklightMode());
        // Staying in 2D sends the game nothing, since no mode changed.
        assertEquals(Collections.emptyList(), gameMessages());
    }

    @Test
    public void setBacklightMode_switchesNowOrAfterItsDelay() {
        LeiaBacklight backlight = start(false);

        backlight.setBacklightMode(3);
        assertEquals(3, backlight.getBacklightMode());
        backlight.setBacklightMode(2);
        assertEquals(2, backlight.getBacklightMode());

        backlight.setBacklightMode(3, 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // 400 ms into the 500 ms delay the switch has not happened yet; the next 100 ms complete
        // it.
        assertEquals(2, backlight.getBacklightMode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(3, backlight.getBacklightMode());

        // A later, different request cancels the pending switch.
        backlight.setBacklightMode(2, 500);
        // The device is already in 3D from the delayed switch, so this request sends no message,
        // and the pending switch to 2D never runs; the third 3D message below comes from the
        // delayed switch.
        backlight.setBacklightMode(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(3, backlight.getBacklightMode());
        assertEquals(List.of("Game.onBacklightModeChanged(3D)", "Game.onBacklightModeChanged(2D)",
                "Game.onBacklightModeChanged(3D)"), gameMessages());
    }

    @Test
    public void backlightSettingsAndTransitions_readBackThroughGetRatio() throws Exception {
        LeiaBacklight backlight = start(false);

        backlight.setBacklightSettings(2, 0.7f, 0.3f);
        assertArrayEquals(new float[]{0.7f, 0.3f}, backlight.getRatio(), EPS);
        // Mode code 3 sets the 3D ratios, which getRatio does not read.
        backlight.setBacklightSettings(3, 0.1f, 0.9f);
        assertArrayEquals(new float[]{0.7f, 0.3f}, backlight.getRatio(), EPS);
        assertArrayEquals(new float[]{0.1f, 0.9f}, LeiaSDK.getDisplayManager(mController.get())
                .getBacklightRatios(LeiaDisplayManager.BacklightMode.MODE_3D), EPS);

        // The transition writes the ratios of the current mode, 2D here, so getRatio reads them.
        backlight.setBacklightTransition(0.5f, 0.5f);
        assertArrayEquals(new float[]{0.5f, 0.5f}, backlight.getRatio(), EPS);

        // One second: 100 steps of 10 ms, from {0.5, 0.5} to {0.0, 1.0}.
        backlight.setBacklightTransitionDuration(0.0f, 1.0f, 1);
        // Read straight after the call with no looper idling, so this call finishes its steps
        // before it returns.
        assertArrayEquals(new float[]{0.0f, 1.0f}, backlight.getRatio(), EPS);
    }

    @Test
    public void calibrationAndDisparity_comeFromTheDisplayConfig() {
        LeiaBacklight backlight = start(false);

        assertEquals(1440, (int) backlight.getDisplayConfig().getPanelResolution().x);
        backlight.setXYCalibration(1, 5, -3);
        // The 1 passed first reads back as 0, while 5 and -3 come back as given.
        assertArrayEquals(new int[]{0, 5, -3}, backlight.getXYCalibration());
        // The default disparity of 8 px over a view height of 640 px.
        assertEquals(8f, backlight.getSystemDisparityPixels(), EPS);
        // That is 0.0125, a plain fraction, not multiplied by 100.
        assertEquals(8f / 640f, backlight.getSystemDisparityPercent(), EPS);
    }

    @Test
    public void setBrightnessLevel_readsBackThroughGetBrightnessLevel() {
        LeiaBacklight backlight = start(false);

        backlight.setBrightnessLevel(77);
        assertEquals(77, backlight.getBrightnessLevel());
    }

    @Test
    public void fragmentLifecycle_reachesTheManager_andDestroyReturnsTo2D() {
        LeiaBacklight backlight = start(true);
        // This is the same manager the plug-in uses, since LeiaSDK caches one in the static field
        // cleared in setUp.
        LeiaDisplayManager manager = LeiaSDK.getDisplayManager(mController.get());
        List<Set<BacklightDisableReason>> reasons = new ArrayList<>();
        manager.registerBacklightEventListener(new BacklightEventListener() {
            @Override
            public void onBacklightModeChanged(LeiaDisplayManager.BacklightMode mode) {
            }

            @Override
            public void onBacklightDisableReasonChanged(Set<BacklightDisableReason> r) {
                reasons.add(r);
            }
        });

        windowFocusChanged(false);
        assertEquals(2, backlight.getBacklightMode());
        // Losing window focus drops the device to 2D and reports FOCUS_CHANGED as the first
        // disable-reason event.
        assertEquals(EnumSet.of(BacklightDisableReason.FOCUS_CHANGED), reasons.get(0));

        mController.pause();
        mController.resume();
        // Resuming the activity clears FOCUS_CHANGED, so the second event is the empty set.
        assertEquals(Collections.emptySet(), reasons.get(1));

        windowFocusChanged(true);
        // With focus back and no reason left, the 3D requested at start comes back.
        assertEquals(3, backlight.getBacklightMode());
        mController.pause().stop().destroy();
        // Destroying the activity puts the device back in 2D and tells the game so in its last
        // message.
        assertEquals(LeiaDisplayManager.BacklightMode.MODE_2D, manager.getBacklightMode());
        assertEquals("Game.onBacklightModeChanged(2D)", gameMessages().get(gameMessages().size() - 1));
    }

    @Test
    public void isLeiaDevice_isFalseWithoutTheLightsFrameworkJar() {
        // This is false even with the shadow registered, so the check does not go through the
        // shadowed lights manager.
        assertFalse(LeiaBacklight.isLeiaDevice());
    }
}
