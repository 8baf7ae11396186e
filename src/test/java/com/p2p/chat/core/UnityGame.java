package com.p2p.chat.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.Iterator;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the Unity game's part for the tests and the example: an activity, MqttService bound as Android would, and the answers that reach UnityPlayer. */
class UnityGame {

    static Activity start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                Robolectric.buildService(MqttService.class).create().get().onBind(new Intent()));
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Idles the main looper until UnityPlayer gets a call of this method, and takes its message. */
    static String await(String method) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            synchronized (UnityPlayer.MESSAGES) {
                for (Iterator<String[]> it = UnityPlayer.MESSAGES.iterator(); it.hasNext(); ) {
                    String[] call = it.next();
                    if (call[1].equals(method)) {
                        it.remove();
                        return call[2];
                    }
                }
            }
        }
        throw new AssertionError("no " + method + " reached UnityPlayer");
    }

    /** Runs what is due on the main thread, where the MQTT callbacks arrive, then waits a little for more. */
    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }
}
