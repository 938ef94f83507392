/*
 * Runs an app's use of the display SDK once, under Robolectric with ShadowLeiaLightsManagerV8
 * registered, so LeiaSDK.getDisplayManager yields a manager instead of null. Control goes straight
 * down run: fetch the manager, print its platform version, register a listener, request 3D, then
 * print the display configuration. Everything goes to standard out and nothing is asserted.
 */
package com.selvaria.examples;

import android.content.Context;

import com.selvaria.android.lights.ShadowLeiaLightsManagerV8;
import com.welterex.androidsdk.display.BacklightDisableReason;
import com.welterex.androidsdk.display.BacklightEventListener;
import com.welterex.androidsdk.display.LeiaDisplayManager;
import com.welterex.androidsdk.display.LeiaSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Set;

/**
 * An app's part: get the display manager, listen to it, ask for 3D and print the display
 * configuration. Runs under Robolectric on the stand-in Leia device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLeiaLightsManagerV8.class)
public class DisplayExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        LeiaDisplayManager displayManager = LeiaSDK.getDisplayManager(context);
        // Null means no lights manager answered, as LeiaSDKTest shows when no shadow is
        // registered; the example then ends early.
        if (displayManager == null) {
            System.out.println("Not a Leia device");
            return;
        }
        System.out.println("Platform version " + displayManager.getPlatformVersion());

        // The listener goes in before the request below, so the switch to 3D is printed through
        // onBacklightModeChanged.
        displayManager.registerBacklightEventListener(new BacklightEventListener() {
            @Override
            public void onBacklightModeChanged(LeiaDisplayManager.BacklightMode mode) {
                System.out.println("Backlight mode changed: " + mode);
            }

            @Override
            public void onBacklightDisableReasonChanged(Set<BacklightDisableReason> reasons) {
                System.out.println("Backlight disable reasons: " + reasons);
            }
        });
        // Takes effect because the process is not reported as cached; a request from a cached
        // process is ignored and the mode stays 2D.
        displayManager.requestBacklightMode(LeiaDisplayManager.BacklightMode.MODE_3D);

        System.out.println(displayManager.getDisplayConfig());
    }
}
