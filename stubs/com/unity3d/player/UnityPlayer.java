// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: it prints and keeps each message.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println(gameObject + "." + method + "(" + message + ")");
        // Only the message is kept. Unity instead invokes the named method on that game object.
        messages.add(message);
    }
}
