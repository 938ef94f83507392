/*
 * Runs LeiaBacklight once as a game would, printing the results instead of asserting them. The
 * order matters: the activity and its focused view are set up and UnityPlayer.currentActivity
 * points at the activity before LeiaBacklight.start is called. The main looper then runs before
 * LeiaBacklight.instance is read, and every later call goes to that instance.
 */
package com.selvaria.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.leia.LeiaBacklight;
import android.os.Looper;
import android.view.View;

import com.selvaria.android.lights.ShadowLeiaLightsManagerV8;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/**
 * Unity's part: an activity holding the focused player view, the plug-in started from it, and a
 * few calls a game's scripts would make. Prints what the game received. Runs under Robolectric on
 * the stand-in Leia device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLeiaLightsManagerV8.class)
public class UnityExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View playerView = new View(activity);
        activity.setContentView(playerView);
        shadowOf(activity).setCurrentFocus(playerView);
        UnityPlayer.currentActivity = activity;

        LeiaBacklight.start("LeiaDisplay", true);
        // The tests read instance only after the main looper has run start's work, and so does
        // this example.
        shadowOf(Looper.getMainLooper()).idle();
        LeiaBacklight backlight = LeiaBacklight.instance;

        System.out.println("Backlight mode: " + backlight.getBacklightMode());
        backlight.setXYCalibration(1, 4, 2);
        System.out.println("XY calibration: " + Arrays.toString(backlight.getXYCalibration()));
        System.out.println("System disparity: " + backlight.getSystemDisparityPixels() + " px");
        // Codes 2 and 3 are 2D and 3D, as LeiaBacklightTest reads them; leaving 3D here sends a 2D
        // message to the LeiaDisplay object.
        backlight.setBacklightMode(2);
        System.out.println("Backlight mode: " + backlight.getBacklightMode());

        // The plug-in's messages to the game land in the log under the UnityPlayer tag, one entry
        // per message, in the form object.method(argument).
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            System.out.println("UnitySendMessage: " + item.msg);
        }
    }
}
