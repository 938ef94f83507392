/*
 * Runs the plug-in with no lights-manager shadow registered, where LeiaSDK.getDisplayManager gives
 * null. start(true) must still complete on the main looper and report mode 2, since 3D cannot be
 * reached. It must also get through a full pause, resume, pause, stop and destroy without
 * throwing, which is all the last line checks.
 */
package android.leia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The Unity plug-in on a device without Leia's lights service: no stand-in device is registered. */
@RunWith(RobolectricTestRunner.class)
public class LeiaBacklightWithoutDeviceTest {

    @Test
    public void start_withoutDisplayManager_runsTheFragmentIn2D() {
        // Cleared so the instance read below belongs to this run's activity.
        LeiaBacklight.instance = null;
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        View focusedView = new View(controller.get());
        controller.get().setContentView(focusedView);
        shadowOf(controller.get()).setCurrentFocus(focusedView);
        UnityPlayer.currentActivity = controller.get();

        LeiaBacklight.start("Game", true);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, LeiaBacklight.instance.getBacklightMode());
        controller.pause().resume().pause().stop().destroy();
    }
}
