// Stand-in for the Unity engine's UnityPlayer (not the engine): it keeps the current activity and
// the messages sent to Unity, printing one line per message.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent, as {object, method, message}, in order. */
    public static final List<String[]> messages = new ArrayList<String[]>();

    public static void UnitySendMessage(String object, String method, String message) {
        synchronized (messages) {
            messages.add(new String[] { object, method, message });
        }
        System.out.println("UnitySendMessage " + object + " " + method + " " + message);
    }
}
