// Stand-in for the game engine's UnityPlayer: the engine is not part of this project.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    /**
     * Writes each message that the engine receives to the log under tag "Unity".
     */
    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("Unity", object + "." + method + "(" + message + ")");
    }
}
