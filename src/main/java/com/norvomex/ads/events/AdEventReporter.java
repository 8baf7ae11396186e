package com.norvomex.ads.events;

import com.norvomex.e.g.AdType;

/** Handed in by the selector's caller; hears each step of a selection. */
public interface AdEventReporter {
    void report(AdType adType, String event, Object item);
}
