// Stand-in for the Unity engine, which no registry serves: the host sets currentActivity, and each
// message is printed on one line and kept in a list. The plug-in's jar leaves this class out.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String object, String method, String message) {
        String line = object + " " + method + " " + message;
        System.out.println(line);
        messages.add(line);
    }
}
