/*
 * Wraps a Paho MqttAndroidClient so that each chat room is an MQTT topic and each message is a
 * protobuf P2PChatRoomMessage. The constructor installs the incoming-message callback and starts
 * an asynchronous connect. The outcomes of connecting, joining and leaving, and each arriving TALK
 * message, all come back through one EmqClientListener. topicSub holds the rooms whose subscribe
 * succeeded: subTopic checks it to refuse repeat joins, leaveRoom removes from it, and close
 * unsubscribes each entry before disconnecting.
 */
package com.p2p.chat.core;

import android.content.Context;
import android.util.Log;

import com.p2p.chat.bean.TalkHistory;
import com.p2p.protos.P2PChatRoom;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

class EmqClient {
    private static final String TAG = EmqClient.class.getCanonicalName();
    /**
     * Receives every result, called from Paho's callbacks rather than from the caller's thread.
     */
    private EmqClientListener listener;
    private MqttAndroidClient client;
    /**
     * Filled only in a successful subscribe's onSuccess and shrunk only in a successful
     * unsubscribe's onSuccess.
     */
    private List<String> topicSub = new ArrayList<>();
    /**
     * Used both as the MQTT client id and as the sender id stamped into every JOIN and TALK this
     * client publishes.
     */
    private String clientId;

    EmqClient(Context context, String serverUrl, String clientId, EmqClientListener mListener) {
        this.clientId = clientId;
        listener = mListener;
        client = new MqttAndroidClient(context, serverUrl, clientId);

        MqttCallback mqttCallback = new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                try {
                    // Any parse failure, or any exception thrown by the history insert or the
                    // listener, lands in the catch, which logs the raw payload as text.
                    P2PChatRoom.P2PChatRoomMessage receivedMsg = P2PChatRoom.P2PChatRoomMessage.parseFrom(message.getPayload());
                    // Only TALK is handled; JOIN and any other action match no case and are
                    // dropped.
                    switch (receivedMsg.getActionValue()) {
                        case P2PChatRoom.P2PChatRoomMessage.Action.TALK_VALUE: {
                            String clientId = receivedMsg.getClientId();
                            String content = receivedMsg.getContent();
                            String messageId = receivedMsg.getMessageId();
                            // The history row gets the local arrival time, not a sender time, and
                            // is stored before the listener hears of the message.
                            ChatRoomFacade.insertIntoTalkHistory(new TalkHistory(topic, clientId, messageId, content, System.currentTimeMillis()));
                            listener.onTalk(EmqClient.this, topic, clientId, content);
                        }
                        break;
                    }
                } catch (Exception e) {
                    Log.e(TAG, new String(message.getPayload()));
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        };

        client.setCallback(mqttCallback);
        try {
            if (!client.isConnected()) {
                // Asynchronous: the outcome arrives later in initListener, which reports it
                // through listener.onInit.
                client.connect(getConnectOption(), null, initListener);
            } else {
                Log.e(TAG, "mqtt重复初始化");
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    void subTopic(final String topic) {
        try {
            // A topic counts as joined only once its subscribe has succeeded.
            if (!topicSub.contains(topic)) {
                Log.e(TAG, "准备加入房间：" + topic);
                // QoS 0, so room messages are delivered at most once with no redelivery.
                client.subscribe(topic, 0, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        P2PChatRoom.P2PChatRoomMessage msg = P2PChatRoom.P2PChatRoomMessage.newBuilder()
                                .setClientId(clientId)
                                .setAction(P2PChatRoom.P2PChatRoomMessage.Action.JOIN)
                                .build();
                        try {
                            // Announces this client to the room with a JOIN at QoS 0, not
                            // retained; if that publish throws, the error is only printed and the
                            // join is still recorded and reported as successful.
                            client.publish(topic, msg.toByteArray(), 0, false);
                        } catch (MqttException e) {
                            e.printStackTrace();
                        }
                        topicSub.add(topic);
                        listener.onJoinRoom(EmqClient.this, topic, null);
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        listener.onJoinRoom(EmqClient.this, topic, orNotConnected(exception));
                    }
                });
            } else {
                // A repeat join is refused at once, on the caller's thread, with an error passed
                // to the listener.
                listener.onJoinRoom(this, topic, new Exception("已经加入该房间"));
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    void leaveRoom(final String topic) {
        try {
            // Not checked against topicSub; the topic is dropped from it only when the broker
            // confirms.
            client.unsubscribe(topic, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    topicSub.remove(topic);
                    listener.onLeaveRoom(EmqClient.this, topic, null);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    listener.onLeaveRoom(EmqClient.this, topic, orNotConnected(exception));
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    void publishMsg(String roomId, String content) {
        // Each TALK gets a fresh random UUID as messageId, which receivers store in their history.
        P2PChatRoom.P2PChatRoomMessage msg = P2PChatRoom.P2PChatRoomMessage.newBuilder()
                .setAction(P2PChatRoom.P2PChatRoomMessage.Action.TALK)
                .setMessageId(UUID.randomUUID().toString())
                .setClientId(clientId)
                .setContent(content)
                .build();
        try {
            // The room id is the topic; there is no listener callback either way, and a failure is
            // only printed.
            client.publish(roomId, msg.toByteArray(), 0, false);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    void close() {
        try {
            if (null != client && client.isConnected()) {
                // Each recorded topic is unsubscribed before the disconnect; topicSub itself is
                // not cleared.
                for (String topic : topicSub) {
                    client.unsubscribe(topic);
                }
                client.disconnect();
            }
            if (null != client) {
                // Runs whether or not the client was connected, releasing what the Android client
                // registered with its service.
                client.unregisterResources();
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /** paho fails an action taken while not connected with no exception */
    private static Throwable orNotConnected(Throwable exception) {
        // A null failure becomes an MqttException with REASON_CODE_CLIENT_NOT_CONNECTED, so
        // listeners always get a non-null throwable on failure.
        return exception != null ? exception : new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
    }

    /**
     * Shared by the constructor and checkConnected, so every connect attempt reports through
     * onInit.
     */
    private IMqttActionListener initListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            Log.i(TAG, "连接成功 ");
            listener.onInit(EmqClient.this, null);
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            Log.i(TAG, "连接失败 ");
            exception.printStackTrace();
            listener.onInit(EmqClient.this, exception);
        }
    };

    private MqttConnectOptions getConnectOption() {
        MqttConnectOptions conOpt = new MqttConnectOptions();
        // With a clean session the broker keeps no subscriptions across connections.
        conOpt.setCleanSession(true);
        conOpt.setUserName("hello");
        // Paho takes both values in seconds: a 10 s connect timeout and a 20 s keep-alive.
        conOpt.setConnectionTimeout(10);
        conOpt.setKeepAliveInterval(20);
        return conOpt;
    }

    void checkConnected() {
        // Either reconnects, with the result arriving later, or reports success at once; both
        // paths end in one onInit call.
        if (!client.isConnected()) {
            try {
                client.connect(getConnectOption(), null, initListener);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        } else {
            listener.onInit(this,null);
        }
    }


    /**
     * In each callback a null throwable means success.
     */
    protected interface EmqClientListener {
        /**
         * emq初始化结束
         */
        void onInit(EmqClient client, Throwable throwable);

        /**
         * 加入房间
         */
        void onJoinRoom(EmqClient client, String topic, Throwable throwable);

        /**
         * 离开房间
         */
        void onLeaveRoom(EmqClient client, String topic, Throwable throwable);

        /**
         * 收到房间消息
         */
        void onTalk(EmqClient client, String topic, String clientId, String content);
    }
}
