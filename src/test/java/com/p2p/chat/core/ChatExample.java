/*
 * Runs each chat job once against a local ChatServer, waiting for each job's answer to reach
 * UnityPlayer before the next job starts, from init to unInit.
 */
package com.p2p.chat.core;

import com.p2p.chat.stub.ChatServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: plays a Unity game that uses each chat job; UnityPlayer prints every answer. `mvn -B test -Dtest=ChatExample` */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {

    @Test
    public void run() throws Exception {
        ChatServer server = new ChatServer();
        server.start();
        try {
            // UnityGame.start binds MqttService and gives the activity that init needs.
            Unity.init(UnityGame.start(), "example");
            UnityGame.await("onInit");
            System.out.println("getClientId -> " + Unity.getClientId());
            Unity.joinRoom("lobby");
            UnityGame.await("onJoinRoom");
            Unity.talkTo("lobby", "hello");
            UnityGame.await("onTalkTo");
            Unity.getUserList("lobby");
            UnityGame.await("onGetUserList");
            // A window of one minute on either side of now covers the message just sent.
            Unity.getTalkHistory("lobby", System.currentTimeMillis() - 60000, System.currentTimeMillis() + 60000);
            UnityGame.await("onGetTalkHistory");
            Unity.setCloudData("score", "42", 60);
            UnityGame.await("onSetCloudData");
            Unity.getCloudData("score");
            UnityGame.await("onGetCloudData");
            Unity.leaveRoom("lobby");
            UnityGame.await("onLeaveRoom");
            Unity.unInit();
        } finally {
            // Stopped in finally, so the broker and HTTP ports are freed even when an await
            // throws.
            server.stop();
        }
    }
}
