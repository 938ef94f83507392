/*
 * Unity's UnitySendMessage invokes the named method on the named GameObject, while this stub
 * invokes nothing.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's player, which only the Unity engine provides. It holds the two members the
 * plug-in uses: the activity Unity runs in, set by whoever plays Unity's part, and
 * UnitySendMessage, which logs what it would deliver to the game. It is compiled for the tests
 * and examples and left out of the library jar.
 */
public class UnityPlayer {

    private static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObjectName, String methodName, String parameter) {
        Log.i(TAG, gameObjectName + "." + methodName + "(" + parameter + ")");
    }
}
