package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player class (the Unity engine is not rebuilt here). Holds the activity
 * that Unity runs in and takes the messages that the Java side sends back to C#: each one is
 * printed as one line, which is what the host console shows.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
