package com.prilano.nativeplugin;

import com.unity3d.player.UnityPlayer;

/**
 * Hands the plug-ins' messages to the game engine.
 */
public class NativePluginHelper {
    /**
     * The engine object that receives the plug-ins' callbacks.
     */
    public static final String CALLBACK_OBJECT = "NativePluginCallbacks";

    public static void sendMessage(String object, String method, String message) {
        UnityPlayer.UnitySendMessage(object, method, message);
    }

    public static void sendMessage(String method, String message) {
        sendMessage(CALLBACK_OBJECT, method, message);
    }
}
