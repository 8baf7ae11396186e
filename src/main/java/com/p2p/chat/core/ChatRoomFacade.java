/*
 * Static facade for a chat room service, built on an EmqClient for live messages and on HTTP calls
 * for cloud key-value data, room members and message history. init must run before any other call
 * because it sets the context, app id, local database, decrypted config and client that the other
 * methods read. Room ids are prefixed with "appId:" on the way out and the prefix is stripped from
 * topics on the way back. Every result reaches the single static listener, and the HTTP results
 * arrive on OkHttp's background callback threads.
 */
package com.p2p.chat.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.p2p.chat.bean.ChatUser;
import com.p2p.chat.bean.TalkHistory;
import com.p2p.chat.db.DatabaseHelper;
import com.p2p.chat.listener.ChatRoomListener;
import com.p2p.chat.utils.ChatUtil;
import com.p2p.chat.utils.OkHttpHelper;
import com.p2p.chat.utils.SPUtils;
import com.p2p.protos.P2PChatRoom;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomFacade {

    /**
     * The order matters: the database and config must be ready before the client is built, because
     * its URL comes from chatConfig and its id from getClientId, which needs mContext. A repeated
     * call reopens the database and config but keeps an existing client and only asks it to check
     * its connection.
     */
    public static void init(Context context, String appId) {
        mContext = context;
        mAppId = appId;
        DatabaseHelper helper = new DatabaseHelper(context, CHAT_TALK_HISTORY_DB_NAME, null, 1);
        dbExec = helper.getWritableDatabase();
        initConfig(context);
        if (client == null) {
            // Each callback below turns a Throwable into its localized message, with null meaning
            // success, and passes the topic through parseRoomId so the listener sees the bare room
            // id.
            client = new EmqClient(mContext, chatConfig.optString("chat_emq_url"), getClientId(), new EmqClient.EmqClientListener() {
                @Override
                public void onInit(EmqClient emqClient, Throwable cause) {
                    if (chatRoomListener != null) {
                        if (cause != null) chatRoomListener.onInit(cause.getLocalizedMessage());
                        else {
                            chatRoomListener.onInit(null);
                        }
                    }
                }

                @Override
                public void onJoinRoom(EmqClient emqClient, String topic, Throwable cause) {
                    if (chatRoomListener != null) {
                        if (cause != null)
                            chatRoomListener.onJoinRoom(parseRoomId(topic), cause.getLocalizedMessage());
                        else {
                            chatRoomListener.onJoinRoom(parseRoomId(topic), null);
                        }
                    }
                }

                @Override
                public void onTalk(EmqClient emqClient, String topic, String clientId, String message) {
                    if (chatRoomListener != null) {
                        chatRoomListener.onTalkTo(parseRoomId(topic), clientId, message, null);
                    }
                }

                @Override
                public void onLeaveRoom(EmqClient emqClient, String topic, Throwable cause) {
                    if (chatRoomListener != null) {
                        if (cause != null)
                            chatRoomListener.onLeaveRoom(parseRoomId(topic), cause.getLocalizedMessage());
                        else {
                            chatRoomListener.onLeaveRoom(parseRoomId(topic), null);
                        }
                    }
                }
            });
        } else client.checkConnected();
    }

    /**
     * Only one listener is held; setting a new one replaces the old one, and null silences all
     * callbacks, including the storing of server history in getTalkHistory.
     */
    public static void setListener(ChatRoomListener listener) {
        chatRoomListener = listener;
    }

    /**
     * For appId "a1" and roomId "lobby", this subscribes to topic "a1:lobby"; leaveRoom and talkTo
     * build the same form.
     */
    public static void joinRoom(String roomId) {
        client.subTopic(genRoomId(mAppId, roomId));
    }

    public static void leaveRoom(String roomId) {
        client.leaveRoom(genRoomId(mAppId, roomId));
    }

    public static void talkTo(String roomId, String content) {
        client.publishMsg(genRoomId(mAppId, roomId), content);
    }

    /**
     * The whole asset is read with one read sized by available(), then decrypted and parsed as
     * JSON. Any failure is only printed, and chatConfig keeps its previous value.
     */
    private static void initConfig(Context context) {
        try {
            InputStream in = context.getAssets().open("chatconfig");
            byte[] buff = new byte[in.available()];
            in.read(buff);
            in.close();
            chatConfig = new JSONObject(ChatUtil.decrypt(buff));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The id is created once and stored in preferences, so later launches reuse it. It is a random
     * UUID with its four hyphens removed, which leaves 32 hex characters.
     */
    public static String getClientId() {
        String cid = (String) SPUtils.get(mContext, CLIENT_ID_KEY, "");
        if (cid == null || cid.length() == 0) {
            cid = UUID.randomUUID().toString().replace("-", "");
            SPUtils.put(mContext, CLIENT_ID_KEY, cid);
            Log.e(TAG, "gen new client id => " + cid);
        }
        Log.e(TAG, "get the client id => " + cid);
        return cid;
    }

    /**
     * Stores a value under "appId:key" with a PUT to /cloudData. The listener is told of success
     * only when the response has result true. A false result gives no callback, and a transport or
     * JSON failure reports the error message.
     */
    public static void setCloudData(final String key, final String value, final int ttl) {
        try {
            JSONObject main = new JSONObject();
            main.put("key", mAppId + ":" + key);
            main.put("value", value);
            main.put("ttl", ttl);

            RequestBody requestBody = RequestBody.create(JSON_CONTENT_TYPE, main.toString());
            Request request = OkHttpHelper.getBaseRequestBuilder()
                    .put(requestBody)
                    .url(chatConfig.optString("chat_server_url") + "/cloudData")
                    .build();
            OkHttpHelper.getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    if (chatRoomListener != null) {
                        chatRoomListener.onSetCloudData(key, value, ttl, e.getLocalizedMessage());
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        String resp = response.body().string();
                        JSONObject jsonObject = new JSONObject(resp);
                        if (chatRoomListener != null && jsonObject.getBoolean("result"))
                            chatRoomListener.onSetCloudData(key, value, ttl, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (chatRoomListener != null) {
                            chatRoomListener.onSetCloudData(key, value, ttl, e.getLocalizedMessage());
                        }
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a value with a POST to /cloudData, using the same "appId:key" form. On success the
     * prefix is stripped from the returned key, so "a1:score" comes back as "score". Failure paths
     * report the caller's original key instead.
     */
    public static void getCloudData(final String key) {
        try {
            JSONObject main = new JSONObject();
            main.put("key", genRoomId(mAppId, key));

            RequestBody requestBody = RequestBody.create(JSON_CONTENT_TYPE, main.toString());
            Request request = OkHttpHelper.getBaseRequestBuilder()
                    .post(requestBody)
                    .url(chatConfig.optString("chat_server_url") + "/cloudData")
                    .build();
            OkHttpHelper.getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (chatRoomListener != null) {
                        chatRoomListener.onGetCloudData(key, null, e.getLocalizedMessage());
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        if (chatRoomListener != null && jsonObject.getBoolean("result")) {
                            String rawKey = jsonObject.optString("key");
                            String value = jsonObject.optString("value");
                            chatRoomListener.onGetCloudData(rawKey.replaceFirst(mAppId + ":", ""), value, null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (chatRoomListener != null) {
                            chatRoomListener.onGetCloudData(key, null, e.getLocalizedMessage());
                        }
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks /sub for the members of the prefixed topic. The request is built with a plain
     * Request.Builder, not OkHttpHelper's base builder.
     */
    public static void getUserList(final String roomId) {
        try {
            JSONObject main = new JSONObject();
            main.put("topic", genRoomId(mAppId, roomId));

            RequestBody body = RequestBody.create(JSON_CONTENT_TYPE, main.toString());
            Request request = new Request.Builder().url(chatConfig.optString("chat_server_url") + "/sub").post(body).build();
            OkHttpHelper.getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (chatRoomListener != null) {
                        chatRoomListener.onGetUserList(null, e.getLocalizedMessage());
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body must be a JSON array of objects. An entry without client_id yields
                    // a user with an empty id, and an empty array delivers an empty list.
                    String result = response.body().string();
                    try {
                        List<ChatUser> users = new ArrayList<>();
                        JSONArray jsonArray = new JSONArray(result);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            ChatUser user = new ChatUser(jsonObject.optString("client_id"));
                            users.add(user);
                        }

                        if (chatRoomListener != null) {
                            chatRoomListener.onGetUserList(users, null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (chatRoomListener != null) {
                            chatRoomListener.onGetUserList(null, e.getLocalizedMessage());
                        }
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The local database is queried first, capped at MAX_QUERY_SIZE rows. If it returns 100 rows,
     * those go straight to the listener. With fewer, for example 40, the server is asked instead,
     * and the listener receives only the server list, not a merge with the local rows.
     */
    public static void getTalkHistory(String roomId, long start, long end) {
        List<TalkHistory> talkHistories = getTalkHistoryFromDB(genRoomId(mAppId, roomId), start, end);
        if (talkHistories.size() < MAX_QUERY_SIZE) {

            getTalkHistoryFromServer(genRoomId(mAppId, roomId), start, end, new OnGetTalkHistoryListener() {
                @Override
                public void onSuccess(List<TalkHistory> talkHistories) {
                    if (chatRoomListener != null) {
                        // Entries are checked by message id before inserting, so fetching the same
                        // range again adds no duplicate rows.
                        for (TalkHistory th : talkHistories) {
                            if (!checkMessageExist(th.getMessageId())) //防止重复存入数据库
                                insertIntoTalkHistory(th);
                        }
                        chatRoomListener.onGetTalkHistory(talkHistories, null);
                    }
                }

                @Override
                public void onFailed(Exception e) {
                    if (chatRoomListener != null) {
                        chatRoomListener.onGetTalkHistory(null, e.getLocalizedMessage());
                    }
                }
            });
        } else {
            if (chatRoomListener != null)
                chatRoomListener.onGetTalkHistory(talkHistories, null);
        }
    }

    /**
     * Only the client is closed and cleared. The listener, database and config stay set, and the
     * next init builds a new client.
     */
    public static void unInit() {
        if (client != null)
            client.close();
        client = null;
    }

    private static final String TAG = ChatRoomFacade.class.getCanonicalName();
    private static Context mContext;
    private static ChatRoomListener chatRoomListener;
    private static final String CHAT_TALK_HISTORY_DB_NAME = "chat_room.db";
    private static EmqClient client;
    private static String mAppId;
    /**
     * Writable handle opened by init and shared by every history query and insert.
     */
    private static SQLiteDatabase dbExec;
    private static final String CLIENT_ID_KEY = "CHAT_CLIENT_ID";
    /**
     * Decrypted asset config; the code reads its chat_emq_url and chat_server_url keys.
     */
    private static JSONObject chatConfig;
    private static final MediaType JSON_CONTENT_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Used both as the local query row limit and as the threshold that decides whether to ask the
     * server.
     */
    private static final int MAX_QUERY_SIZE = 100;


    /**
     * Posts the topic and the date range to /msg, with start and end converted from timestamps to
     * date strings by ChatUtil. A new OkHttpClient is created for this call instead of the shared
     * one.
     */
    private static void getTalkHistoryFromServer(final String roomId, long start, long end, final OnGetTalkHistoryListener listener) {
        JSONObject json = new JSONObject();
        try {
            json.put("topic", roomId);
            json.put("start", ChatUtil.stamp2Date(start));
            json.put("end", ChatUtil.stamp2Date(end));
        } catch (JSONException e) {
            listener.onFailed(e);
        }
        RequestBody body = RequestBody.create(JSON_CONTENT_TYPE, json.toString());
        Request request = new Request.Builder().url(chatConfig.optString("chat_server_url") + "/msg").post(body).build();
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    List<TalkHistory> historyList = new ArrayList<>();
                    String result = response.body().string();
                    JSONArray jsonArray = new JSONArray(result);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // Each entry holds a protobuf payload as a JSON array of ints, narrowed to
                        // bytes. Values above 127 wrap, so 200 becomes -56 with the same bit
                        // pattern.
                        JSONArray payload = jsonObject.getJSONArray("payload");
                        String arrivedTime = jsonObject.getString("arrived");
                        byte[] payloadBytes = new byte[payload.length()];
                        for (int y = 0; y < payload.length(); y++) {
                            payloadBytes[y] = (byte) payload.getInt(y);
                        }
                        P2PChatRoom.P2PChatRoomMessage message = P2PChatRoom.P2PChatRoomMessage.parseFrom(payloadBytes);
                        // Only TALK actions become history entries; other actions are skipped. The
                        // arrived date string is converted back to a timestamp.
                        switch (message.getAction()) {
                            case TALK:
                                TalkHistory talk = new TalkHistory(roomId, message.getClientId(), message.getMessageId(), message.getContent(), ChatUtil.date2Stamp(arrivedTime));
                                historyList.add(talk);
                                break;
                        }
                    }
                    listener.onSuccess(historyList);
                } catch (JSONException | IOException | ParseException e) {
                    listener.onFailed(e);
                }
            }
        });
    }

    /**
     * "a1" and "lobby" give "a1:lobby"; cloud data keys use the same form.
     */
    private static String genRoomId(String appId, String roomId) {
        return appId + ":" + roomId;
    }


    /**
     * A topic without a colon is returned unchanged. Otherwise every occurrence of the first
     * segment plus a colon is removed, because replaceAll treats it as a regular expression:
     * "a1:lobby" gives "lobby", and "a1:x:a1:y" gives "x:y".
     */
    private static String parseRoomId(String topic) {
        String[] res = topic.split(":");
        if (res.length == 1) return topic;
        else return topic.replaceAll(topic.split(":")[0] + ":", "");
    }

    /**
     * Selects rows for the prefixed topic with time between start and end inclusive, oldest first.
     * The entries keep the prefixed room id, unlike the ids the client callbacks deliver.
     */
    private static List<TalkHistory> getTalkHistoryFromDB(String roomId, long start, long end) {
        final String TABLE_NAME = "talk_history";
        Cursor cursor = dbExec.query(TABLE_NAME, null,
                "topic = ? and time >= ? and time <= ?", new String[]{roomId, String.valueOf(start), String.valueOf(end)},
                null, null, "time ASC", String.valueOf(MAX_QUERY_SIZE));
        List<TalkHistory> talkHistories = new ArrayList<>();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // The cursor is advanced once per row, so the loop runs exactly getCount times from
            // the first row.
            for (int i = 0; i < cursor.getCount(); i++) {
                String content = cursor.getString(cursor.getColumnIndex("content"));
                String clientId = cursor.getString(cursor.getColumnIndex("client_id"));
                String messageId = cursor.getString(cursor.getColumnIndex("message_id"));
                String topic = cursor.getString(cursor.getColumnIndex("topic"));
                long t = cursor.getLong(cursor.getColumnIndex("time"));
                TalkHistory talkHistory = new TalkHistory(topic, clientId, messageId, content, t);
                talkHistories.add(talkHistory);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return talkHistories;
    }

    /**
     * Limited to one row, because only the presence of the message id matters.
     */
    private static boolean checkMessageExist(String messageId) {
        Cursor cursor = dbExec.query("talk_history", null, "message_id = ?", new String[]{messageId}, null, null, null, "1");
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    /**
     * Stores the room id in the topic column, the column getTalkHistoryFromDB filters on. The
     * insert's return value is not checked.
     */
    static void insertIntoTalkHistory(TalkHistory talkHistory) {
        final String TABLE_NAME = "talk_history";
        ContentValues contentValues = new ContentValues();
        contentValues.put("client_id", talkHistory.getClientId());
        contentValues.put("topic", talkHistory.getRoomId());
        contentValues.put("message_id", talkHistory.getMessageId());
        contentValues.put("content", talkHistory.getContent());
        contentValues.put("time", talkHistory.getTime());
        dbExec.insert(TABLE_NAME, null, contentValues);
    }



    /**
     * Carries the server history back to getTalkHistory: onSuccess gets the parsed TALK entries,
     * and onFailed gets the request, JSON, IO or date parsing exception.
     */
    interface OnGetTalkHistoryListener {
        void onSuccess(List<TalkHistory> talkHistories);

        void onFailed(Exception e);
    }
}
