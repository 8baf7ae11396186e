/*
 * Runs every chat job through Unity's entry points against a local ChatServer plus a second MQTT
 * client, peer, and checks the text each answer hands to UnityPlayer. The steps depend on one
 * another through the facade's kept state: joining comes before talking, talking before history,
 * leaving before the shorter user list, and unInit before the last init. UnityGame.await idles the
 * main looper, where the MQTT callbacks arrive, until the named answer appears.
 */
package com.p2p.chat.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.p2p.chat.listener.ChatRoomListener;
import com.p2p.chat.stub.ChatServer;
import com.p2p.protos.P2PChatRoom.P2PChatRoomMessage;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ChatRoomFacade is static and keeps its MQTT client, so the chat jobs are the steps of one test. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    @Test
    public void everyChatJobAnswersThroughUnity() throws Exception {
        Activity activity = UnityGame.start();
        Unity.init(activity, "app");
        // This init runs before the server starts and is expected to answer 1; the one after the
        // server starts answers 0.
        assertEquals("1", UnityGame.await("onInit"));
        ChatServer server = new ChatServer();
        server.start();
        // Peer uses the broker port that ChatServer.start opens.
        MqttClient peer = new MqttClient("tcp://127.0.0.1:18830", "peer", new MemoryPersistence());
        try {
            Unity.init(activity, "app");
            assertEquals("0", UnityGame.await("onInit"));

            String me = Unity.getClientId();
            // The client id is expected to be 32 characters long and the same on each call.
            assertEquals(32, me.length());
            assertEquals(me, Unity.getClientId());

            BlockingQueue<P2PChatRoomMessage> peerGot = new LinkedBlockingQueue<>();
            peer.connect();
            // Room traffic goes to the topic app:room, which joins the name given to init and the
            // room name with a colon, so peer sees this client's JOIN and TALK.
            peer.subscribe("app:room", (topic, message) -> peerGot.add(P2PChatRoomMessage.parseFrom(message.getPayload())));
            Unity.joinRoom("room");
            assertEquals("room", UnityGame.await("onJoinRoom"));
            // poll gives null after 5 s without a message, and the next line then throws
            // NullPointerException instead of failing an assertion.
            P2PChatRoomMessage join = peerGot.poll(5, TimeUnit.SECONDS);
            assertEquals(P2PChatRoomMessage.Action.JOIN, join.getAction());
            assertEquals(me, join.getClientId());

            Unity.talkTo("room", "hello");
            // Answers read room|sender|content.
            assertEquals("room|" + me + "|hello", UnityGame.await("onTalkTo"));
            P2PChatRoomMessage talk = peerGot.poll(5, TimeUnit.SECONDS);
            assertEquals(P2PChatRoomMessage.Action.TALK, talk.getAction());
            assertEquals(me + "|hello", talk.getClientId() + "|" + talk.getContent());
            peer.publish("app:room", P2PChatRoomMessage.newBuilder().setAction(P2PChatRoomMessage.Action.TALK)
                    .setClientId("peer").setMessageId("m1").setContent("hi").build().toByteArray(), 0, false);
            // A message that peer publishes also reaches onTalkTo, with peer as the sender.
            assertEquals("room|peer|hi", UnityGame.await("onTalkTo"));

            Unity.getUserList("room");
            // Both subscribers of room are expected: this client, then peer.
            assertEquals(new JSONArray().put(me).put("peer").toString(), UnityGame.await("onGetUserList"));

            Unity.getTalkHistory("room", System.currentTimeMillis() - 60000, System.currentTimeMillis() + 60000);
            JSONArray history = new JSONArray(UnityGame.await("onGetTalkHistory"));
            // These are the two messages just exchanged, with this client's first.
            assertEquals(2, history.length());
            JSONObject first = history.getJSONObject(0);
            JSONObject second = history.getJSONObject(1);
            assertEquals(me + "|hello", first.getString("clientId") + "|" + first.getString("content"));
            assertEquals("peer|hi", second.getString("clientId") + "|" + second.getString("content"));

            // History fetched from the server is kept with each message's time: a full page is then answered from
            // the database with the same times.
            long since = System.currentTimeMillis() - 60000;
            // Peer fills app:old, a room this client never joined, with 100 TALK messages, so they
            // can only arrive through a history fetch.
            for (int i = 0; i < 100; i++) {
                peer.publish("app:old", P2PChatRoomMessage.newBuilder().setAction(P2PChatRoomMessage.Action.TALK)
                        .setClientId("peer").setMessageId("old" + i).setContent("old").build().toByteArray(), 0, false);
            }
            JSONArray fromServer = new JSONArray();
            // Fetches again, at most 50 times, until all 100 are in one answer, since the server
            // may not hold them all at first.
            for (int i = 0; i < 50 && fromServer.length() < 100; i++) {
                Unity.getTalkHistory("old", since, System.currentTimeMillis() + 60000);
                fromServer = new JSONArray(UnityGame.await("onGetTalkHistory"));
            }
            Unity.getTalkHistory("old", since, System.currentTimeMillis() + 60000);
            JSONArray fromDatabase = new JSONArray(UnityGame.await("onGetTalkHistory"));
            assertEquals(100, fromDatabase.length());
            // Equal first times show that the stored row kept the time the server sent.
            assertEquals(fromServer.getJSONObject(0).getLong("time"), fromDatabase.getJSONObject(0).getLong("time"));

            Unity.setCloudData("score", "42", 60);
            // The set answer echoes the key, the value and the ttl of 60.
            assertEquals("score|42|60", UnityGame.await("onSetCloudData"));
            Unity.getCloudData("score");
            assertEquals("score|42", UnityGame.await("onGetCloudData"));
            Unity.getCloudData("never-set");
            // A key that was never set answers with nothing after the bar.
            assertEquals("never-set|", UnityGame.await("onGetCloudData"));

            Unity.leaveRoom("room");
            assertEquals("room", UnityGame.await("onLeaveRoom"));
            Unity.getUserList("room");
            // Only peer is left in room after leaving.
            assertEquals("[\"peer\"]", UnityGame.await("onGetUserList"));

            // Joining a room twice: the facade's listener hears the room with an error the second time.
            List<Object[]> joins = new ArrayList<>();
            // The proxy records only the arguments of onJoinRoom and returns null from every
            // method, which fits only methods that return void.
            ChatRoomFacade.setListener((ChatRoomListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{ChatRoomListener.class}, (proxy, method, args) -> {
                        if (method.getName().equals("onJoinRoom")) joins.add(args);
                        return null;
                    }));
            Unity.joinRoom("lobby");
            // Waits until the first join is heard, so the second joinRoom meets a room that is
            // already joined.
            for (int i = 0; i < 500 && joins.isEmpty(); i++) UnityGame.idle();
            Unity.joinRoom("lobby");
            // No idling happens after the second joinRoom, so the test expects its error to reach
            // the listener during the call itself.
            assertEquals(2, joins.size());
            assertEquals("lobby", joins.get(0)[0]);
            // The first join carries no error; the second carries one.
            assertNull(joins.get(0)[1]);
            assertEquals("lobby", joins.get(1)[0]);
            assertNotNull(joins.get(1)[1]);

            // unInit leaves the room it was still in; once its disconnect has answered, a later init starts a live client again.
            boolean[] disconnected = {false};
            // Watches MqttService's local broadcasts for the disconnect callback that unInit
            // causes.
            LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    disconnected[0] |= "disconnect".equals(intent.getStringExtra("MqttService.callbackAction"));
                }
            }, new IntentFilter("MqttService.callbackToActivity.v0"));
            Unity.unInit();
            // Gives up after 500 idles and carries on even if no disconnect was seen.
            for (int i = 0; i < 500 && !disconnected[0]; i++) UnityGame.idle();
            Unity.init(activity, "app");
            assertEquals("0", UnityGame.await("onInit"));
            String users = "";
            // Polls, up to 50 times, until lobby lists nobody, since the leave may reach the
            // server later.
            for (int i = 0; i < 50 && !users.equals("[]"); i++) {
                Unity.getUserList("lobby");
                users = UnityGame.await("onGetUserList");
            }
            assertEquals("[]", users);
            Unity.joinRoom("room");
            // Joining again answers normally, so the new client is connected.
            assertEquals("room", UnityGame.await("onJoinRoom"));
        } finally {
            peer.disconnect();
            // Peer disconnects before the server stops, in finally, so the ports are freed for
            // later runs.
            server.stop();
        }
    }
}
