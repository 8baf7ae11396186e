package com.norvomex.e.f;

public class RewardedAdItem {
    public Config config;

    public static class Config {
        /** how long the item may take to load, in ms */
        public long timeout;
    }
}
