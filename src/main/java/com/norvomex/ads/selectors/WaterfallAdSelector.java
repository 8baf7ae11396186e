package com.norvomex.ads.selectors;

import android.content.Context;
import android.os.Handler;

import com.norvomex.ads.events.AdEventReporter;
import com.norvomex.e.g.AdType;

import java.util.List;

/**
 * Tries the items one at a time in list order, each for getTimeout(item) ms, and hands on the first that loads.
 * The caller's ad network loads an item in Callback.load and answers onLoaded or onFailed, from any thread.
 */
public abstract class WaterfallAdSelector<T> {

    private final AdType adType;
    private final Handler handler;
    private final Context context;
    private final AdEventReporter adEventReporter;
    private List<T> items;
    private Callback<T> callback;
    private int index;
    private T current;

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            tryNext("timeout");
        }
    };

    public WaterfallAdSelector(AdType adType, Handler handler, Context context, AdEventReporter adEventReporter) {
        this.adType = adType;
        this.handler = handler;
        this.context = context;
        this.adEventReporter = adEventReporter;
    }

    protected abstract long getTimeout(T item);

    public void select(List<T> items, Callback<T> callback) {
        this.items = items;
        this.callback = callback;
        index = 0;
        request();
    }

    public void onLoaded(final T item) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (item != current) return;
                handler.removeCallbacks(timeoutRunnable);
                current = null;
                adEventReporter.report(adType, "loaded", item);
                callback.onSelected(item);
            }
        });
    }

    public void onFailed(final T item) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (item == current) tryNext("failed");
            }
        });
    }

    private void tryNext(String event) {
        handler.removeCallbacks(timeoutRunnable);
        adEventReporter.report(adType, event, current);
        index++;
        request();
    }

    private void request() {
        if (index >= items.size()) {
            current = null;
            adEventReporter.report(adType, "no_fill", null);
            callback.onSelected(null);
            return;
        }
        current = items.get(index);
        adEventReporter.report(adType, "request", current);
        handler.postDelayed(timeoutRunnable, getTimeout(current));
        callback.load(context, current);
    }

    public interface Callback<T> {
        /** Starts loading the item; the loader answers with onLoaded(item) or onFailed(item). */
        void load(Context context, T item);

        /** The item that loaded, or null when none did. */
        void onSelected(T item);
    }
}
