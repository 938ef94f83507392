/*
 * Reports whether the current process counts as foreground by reading its own importance level
 * from ActivityManager.
 */
package com.selvaria.android.lights;

import android.app.ActivityManager;

/**
 * Utility class for checking if the app is in the foreground.
 */
class ForegroundTester {

    private ForegroundTester() {}

    static boolean checkAppIsInForeground() {
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills the freshly created info object in place, so importance is read
        // only after this call.
        ActivityManager.getMyMemoryState(myProcess);
        // Foreground, foreground-service and visible levels count as foreground; any other level
        // returns false.
        return myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE
                || myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

}
