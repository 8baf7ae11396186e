package com.p2p.chat.utils;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ChatUtil {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Stand-in, not a decoder: the real build hides its config here. This one hands the bytes on as UTF-8 text,
     * so assets/chatconfig is a plain setting.
     */
    public static String decrypt(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    public static String stamp2Date(long stamp) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(stamp));
    }

    public static long date2Stamp(String date) throws ParseException {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date).getTime();
    }
}
