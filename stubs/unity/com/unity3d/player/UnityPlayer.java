/*
 * Stand-in for the Unity engine's UnityPlayer, which the game hands in at run time: it prints each
 * UnitySendMessage call and keeps it in MESSAGES for the tests and the example. Not in the library's jar.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    /** Each call as {gameObject, method, message}, oldest first. */
    public static final List<String[]> MESSAGES = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
        MESSAGES.add(new String[]{gameObject, method, message});
    }
}
