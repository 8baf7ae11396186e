package com.p2p.chat.listener;

import com.p2p.chat.bean.ChatUser;
import com.p2p.chat.bean.TalkHistory;

import java.util.List;

public interface ChatRoomListener {
    /**
     * sdk初始化结束
     */
    void onInit(String errorMsg);

    /**加入房间*/
    void onJoinRoom(String roomId,String errorMsg);

    /**离开房间*/
    void onLeaveRoom(String roomId, String errorMsg);

    /**
     * 发言消息
     */
    void onTalkTo(String roomId, String clientId, String content,String errorMsg);
    /**
     * 获取房间用户列表
     */
    void onGetUserList(List<ChatUser> users,String errorMsg);
    /**
     * 获取聊天历史记录
     */
    void onGetTalkHistory(List<TalkHistory> histories,String errorMsg);
    /**
     * 存入cloudData
     * @param errorMsg null为成功，非null为错误信息
     */
    void onSetCloudData(String key, String value, int ttl,String errorMsg);
    /**
     * 获取cloudData
     * @param errorMsg null为成功，非null为错误信息
     * @param key 获取的key
     * @param value 获取的value,如果key不存在，value为null
     */
    void onGetCloudData(String key, String value,String errorMsg);
}
