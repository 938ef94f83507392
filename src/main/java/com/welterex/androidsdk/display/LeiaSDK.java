package com.welterex.androidsdk.display;

import com.selvaria.android.lights.LeiaSDKImpl;

/** SDK public APIs.
 * To get {@link LeiaDisplayManager}, use the following snippet
 * <pre><code>
 *     private LeiaDisplayManager mDisplayManager = LeiaSDK.getDisplayManager(getContext());
 * </code></pre>
 * Note: LeiaSDK supports limited set of platforms, therefore {@link LeiaDisplayManager} will be null
 * when {@link LeiaSDK#getDisplayManager(Context)} is called on non-supported platform.
 */
public class LeiaSDK extends LeiaSDKImpl {
    /**
     * Private, so LeiaSDK is never instantiated. Call the inherited static
     * LeiaSDK.getDisplayManager instead.
     */
    private LeiaSDK() {
    }
}
