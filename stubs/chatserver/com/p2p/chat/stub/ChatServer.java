/*
 * Stand-in for the chat back end, which can't be had here: a real Moquette MQTT broker plus a JDK HttpServer that
 * answers the calls ChatRoomFacade makes (/cloudData, /sub, /msg) from what the broker saw. It listens where
 * assets/chatconfig points; tests and the example start and stop it themselves. Test sources only.
 */
package com.p2p.chat.stub;

import com.p2p.chat.utils.ChatUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.moquette.interception.messages.InterceptUnsubscribeMessage;
import io.netty.buffer.ByteBufUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatServer {

    private final Server broker = new Server();
    private HttpServer http;
    /** topic -> the clients subscribed to it now */
    private final Map<String, Set<String>> subscribers = new HashMap<>();
    /** each message published, as {topic, payload, arrival in ms}, oldest first */
    private final List<Object[]> messages = new ArrayList<>();
    /** key -> {value, expiry in ms} */
    private final Map<String, Object[]> cloudData = new HashMap<>();

    public void start() throws IOException {
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        props.setProperty("port", "18830");
        props.setProperty("websocket_port", "disabled");
        props.setProperty("persistence_enabled", "false");
        broker.startServer(new MemoryConfig(props), Collections.singletonList(new BrokerListener()));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 18831), 0);
        http.createContext("/cloudData", exchange -> answer(exchange, "/cloudData"));
        http.createContext("/sub", exchange -> answer(exchange, "/sub"));
        http.createContext("/msg", exchange -> answer(exchange, "/msg"));
        http.start();
    }

    public void stop() {
        http.stop(0);
        broker.stopServer();
    }

    private void answer(HttpExchange exchange, String path) throws IOException {
        int status = 200;
        String body;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                if (path.equals("/sub")) body = users(request.getString("topic")).toString();
                else if (path.equals("/msg")) body = messages(request).toString();
                else if (exchange.getRequestMethod().equals("PUT")) body = putCloudData(request).toString();
                else body = getCloudData(request.getString("key")).toString();
            }
        } catch (Exception e) {
            status = 400;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject putCloudData(JSONObject request) throws Exception {
        long expiry = System.currentTimeMillis() + request.getLong("ttl") * 1000;
        cloudData.put(request.getString("key"), new Object[]{request.getString("value"), expiry});
        return new JSONObject().put("result", true);
    }

    private JSONObject getCloudData(String key) throws Exception {
        JSONObject answer = new JSONObject().put("result", true).put("key", key);
        Object[] entry = cloudData.get(key);
        if (entry != null && (Long) entry[1] > System.currentTimeMillis()) answer.put("value", entry[0]);
        return answer;
    }

    private JSONArray users(String topic) throws Exception {
        JSONArray users = new JSONArray();
        for (String clientId : subscribers.getOrDefault(topic, Collections.<String>emptySet())) {
            users.put(new JSONObject().put("client_id", clientId));
        }
        return users;
    }

    private JSONArray messages(JSONObject request) throws Exception {
        String topic = request.getString("topic");
        long start = ChatUtil.date2Stamp(request.getString("start"));
        long end = ChatUtil.date2Stamp(request.getString("end"));
        JSONArray answer = new JSONArray();
        for (Object[] message : messages) {
            long arrived = (Long) message[2];
            if (message[0].equals(topic) && arrived >= start && arrived <= end) {
                JSONArray payload = new JSONArray();
                for (byte b : (byte[]) message[1]) payload.put(b);
                answer.put(new JSONObject().put("payload", payload).put("arrived", ChatUtil.stamp2Date(arrived)));
            }
        }
        return answer;
    }

    private synchronized void leaveAll(String clientId) {
        for (Set<String> clients : subscribers.values()) clients.remove(clientId);
    }

    private class BrokerListener extends AbstractInterceptHandler {
        @Override
        public String getID() {
            return "chat-server-stub";
        }

        @Override
        public void onSessionLoopError(Throwable error) {
            error.printStackTrace();
        }

        @Override
        public void onSubscribe(InterceptSubscribeMessage msg) {
            synchronized (ChatServer.this) {
                subscribers.computeIfAbsent(msg.getTopicFilter(), topic -> new TreeSet<>()).add(msg.getClientID());
            }
        }

        @Override
        public void onUnsubscribe(InterceptUnsubscribeMessage msg) {
            synchronized (ChatServer.this) {
                subscribers.getOrDefault(msg.getTopicFilter(), new TreeSet<String>()).remove(msg.getClientID());
            }
        }

        @Override
        public void onDisconnect(InterceptDisconnectMessage msg) {
            leaveAll(msg.getClientID());
        }

        @Override
        public void onConnectionLost(InterceptConnectionLostMessage msg) {
            leaveAll(msg.getClientID());
        }

        @Override
        public void onPublish(InterceptPublishMessage msg) {
            synchronized (ChatServer.this) {
                messages.add(new Object[]{msg.getTopicName(), ByteBufUtil.getBytes(msg.getPayload()), System.currentTimeMillis()});
            }
            super.onPublish(msg);
        }
    }
}
