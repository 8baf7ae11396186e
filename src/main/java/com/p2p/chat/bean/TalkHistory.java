/*
 * Holds one chat message for history: room, sender's client id, message id, text and time, set
 * once in the constructor and read through getters.
 */
package com.p2p.chat.bean;

public class TalkHistory {
    private String roomId;
    private String clientId;
    private String messageId;
    private String content;
    private long time;

    /**
     * Four String parameters come in a row, so swapped arguments still compile; keep the order
     * roomId, clientId, messageId, content.
     */
    public TalkHistory(String roomId, String clientId, String messageId, String content, long time) {
        this.roomId = roomId;
        this.clientId = clientId;
        this.messageId = messageId;
        this.content = content;
        this.time = time;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getContent() {
        return content;
    }

    public long getTime() {
        return time;
    }
}
