/*
 * Bridges Unity scripts to ChatRoomFacade through static methods. Unity calls the static methods,
 * which forward straight to the facade. init installs a ChatRoomListener that turns each facade
 * result into one string and sends it with UnityPlayer.UnitySendMessage to the ChatRoomSdkListener
 * object, using the callback's name as the method name. Fields are joined with "|" and lists are
 * sent as JSON arrays, with the error text appended on failure. init has to come first, since it
 * sets the listener and starts ChatRoomFacade.init.
 */
package com.p2p.chat.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.p2p.chat.bean.ChatUser;
import com.p2p.chat.bean.TalkHistory;
import com.p2p.chat.listener.ChatRoomListener;
import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Unity {

    /**
     * The encoding is inverted from the usual: onInit sends "0" on success and "1" on failure.
     */
    public static final String TRUE = "0";
    public static final String FALSE = "1";
    /**
     * Weak, so this static field does not keep the Activity alive.
     */
    static WeakReference<Activity> activityWeakReference;
    /**
     * Created on the main looper when init's runnable runs.
     */
    static Handler handler;

    public static void init(final Activity activity, final String appId) {
        activityWeakReference = new WeakReference<>(activity);
        // Listener setup and facade init happen on the UI thread, so init may return before either
        // is done.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handler = new Handler(Looper.getMainLooper());
                // If the Activity is collected before this runs, nothing is set up and Unity never
                // gets onInit.
                if (null != activityWeakReference.get()) {
                    ChatRoomFacade.setListener(new ChatRoomListener() {
                        @Override
                        public void onInit(String errorMsg) {
                            sendMessage("onInit", errorMsg == null ? TRUE : FALSE);
                        }

                        @Override
                        public void onJoinRoom(String roomId, String errorMsg) {
                            sendMessage("onJoinRoom", withError(roomId, errorMsg));
                        }

                        @Override
                        public void onLeaveRoom(String roomId, String errorMsg) {
                            sendMessage("onLeaveRoom", withError(roomId, errorMsg));
                        }

                        @Override
                        public void onTalkTo(String roomId, String clientId, String content, String errorMsg) {
                            // Sent as roomId|clientId|content with no error part; for example,
                            // room "r1", client "u2" and text "hi" give "r1|u2|hi".
                            sendMessage("onTalkTo", roomId + "|" + clientId + "|" + content);
                        }

                        @Override
                        public void onGetUserList(List<ChatUser> users, String errorMsg) {
                            JSONArray userArr = new JSONArray();
                            // A null list sends "[]".
                            if (users != null) for (ChatUser user : users) {
                                userArr.put(user.getClient_id());
                            }
                            // For example, users u1 and u2 with error "timeout" give
                            // ["u1","u2"]|timeout, and without the error just ["u1","u2"].
                            sendMessage("onGetUserList", withError(userArr.toString(), errorMsg));
                        }

                        @Override
                        public void onGetTalkHistory(List<TalkHistory> histories, String errorMsg) {
                            try {
                                JSONArray hisArr = new JSONArray();
                                if (histories != null) for (TalkHistory history : histories) {
                                    JSONObject hisJson = new JSONObject();
                                    hisJson.put("roomId", history.getRoomId());
                                    hisJson.put("clientId", history.getClientId());
                                    hisJson.put("content", history.getContent());
                                    hisJson.put("time", history.getTime());
                                    hisArr.put(hisJson);
                                }
                                sendMessage("onGetTalkHistory", withError(hisArr.toString(), errorMsg));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onSetCloudData(String key, String value, int ttl, String errorMsg) {
                            // For example, key "k", value "v" and ttl 60 give "k|v|60" on success.
                            sendMessage("onSetCloudData", withError(key + "|" + value + "|" + ttl, errorMsg));
                        }

                        @Override
                        public void onGetCloudData(String key, String value, String errorMsg) {
                            // A missing key has a null value, which Java concatenation writes as
                            // "k|null".
                            sendMessage("onGetCloudData", withError(key + "|" + value, errorMsg));
                        }
                    });
                    // The application context is passed, so the facade holds no reference to the
                    // Activity.
                    ChatRoomFacade.init(activity.getApplicationContext(), appId);
                }
            }
        });
    }

    public static void sendMessage(String unityMethod, String message) {
        // Unity looks up the target GameObject and method by name and passes the single string
        // argument.
        UnityPlayer.UnitySendMessage("ChatRoomSdkListener", unityMethod, message);
    }

    /** A failed call's message ends in "|" and the error text. */
    private static String withError(String message, String errorMsg) {
        // For example, "room1" with error "full" becomes "room1|full".
        return errorMsg == null ? message : message + "|" + errorMsg;
    }

    public static void joinRoom(String roomId) {
        ChatRoomFacade.joinRoom(roomId);
    }

    public static void leaveRoom(String roomId) {
        ChatRoomFacade.leaveRoom(roomId);
    }

    public static void talkTo(String roomId, String content) {
        ChatRoomFacade.talkTo(roomId, content);
    }

    public static String getClientId() {
        // Returns synchronously, unlike the other calls, whose results come back through
        // sendMessage.
        return ChatRoomFacade.getClientId();
    }

    public static void setCloudData(String key, String value, int ttl) {
        ChatRoomFacade.setCloudData(key, value, ttl);
    }

    public static void getCloudData(String key) {
        ChatRoomFacade.getCloudData(key);
    }

    public static void getUserList(String roomId) {
        ChatRoomFacade.getUserList(roomId);
    }

    public static void getTalkHistory(String roomId, long start, long end) {
        ChatRoomFacade.getTalkHistory(roomId, start, end);
    }

    public static void unInit() {
        ChatRoomFacade.unInit();
    }
}
