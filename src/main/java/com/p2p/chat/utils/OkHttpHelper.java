/*
 * Keeps one OkHttpClient for the whole process and hands out a new, empty Request.Builder on each
 * call.
 */
package com.p2p.chat.utils;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OkHttpHelper {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static OkHttpClient getOkHttpClient() {
        return CLIENT;
    }

    public static Request.Builder getBaseRequestBuilder() {
        return new Request.Builder();
    }
}
