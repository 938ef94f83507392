/*
 * Without ShadowLeiaLightsManagerV8 registered, no lights manager works, and getDisplayManager
 * reports that as null rather than an exception.
 */
package com.welterex.androidsdk.display;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A device without Leia's lights service: no stand-in device is registered here. */
@RunWith(RobolectricTestRunner.class)
public class LeiaSDKTest {

    @Test
    public void getDisplayManager_onNonLeiaDevice_returnsNull() {
        assertNull(LeiaSDK.getDisplayManager(RuntimeEnvironment.getApplication()));
    }
}
