/*
 * Holds one chat member's client id, fixed when constructed.
 */
package com.p2p.chat.bean;

public class ChatUser {
    private String client_id;

    public ChatUser(String client_id) {
        this.client_id = client_id;
    }

    public String getClient_id() {
        return client_id;
    }
}
