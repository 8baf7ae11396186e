/*
 * Drives the rewarded waterfall on Robolectric's paused main looper, which runs the selector's
 * posts and timeouts only when idled, and checks the reporter's steps and the item selected.
 */
package com.norvomex.ads.selectors;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norvomex.e.f.RewardedAdItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RewardedWaterfallAdSelectorTest {

    /**
     * Items 0, 1 and 2 get timeouts of 1000, 2000 and 3000 ms.
     */
    private final List<RewardedAdItem> items = Arrays.asList(item(1000), item(2000), item(3000));
    private final List<String> steps = new ArrayList<>();
    private final List<RewardedAdItem> selected = new ArrayList<>();
    /**
     * Each step is logged with the item's index, so the null item of no_fill shows as -1.
     */
    private final RewardedWaterfallAdSelector selector = new RewardedWaterfallAdSelector(
            new Handler(Looper.getMainLooper()), RuntimeEnvironment.getApplication(),
            (adType, event, item) -> steps.add(adType + " " + event + " " + items.indexOf(item)));

    @Test
    public void failedAndTimedOutItemsArePassedOverAndTheFirstThatLoadsIsSelected() {
        selector.select(items, new WaterfallAdSelector.Callback<RewardedAdItem>() {
            @Override
            public void load(Context context, RewardedAdItem item) {
                // onFailed only posts, so item 0's failure is handled once the looper is idled,
                // after select has returned.
                if (item == items.get(0)) selector.onFailed(item);
            }

            @Override
            public void onSelected(RewardedAdItem item) {
                selected.add(item);
            }
        });
        // At 0 ms item 0 fails and item 1 is requested; at 2000 ms item 1's timeout fires and item
        // 2 is requested.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Item 1 is no longer current, so this late load is ignored and adds no step.
        selector.onLoaded(items.get(1));
        selector.onLoaded(items.get(2));
        // Runs the posted load of item 2; no timeout step follows, because handling that load
        // removed item 2's timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));

        assertEquals(Arrays.asList("REWARDED request 0", "REWARDED failed 0", "REWARDED request 1",
                "REWARDED timeout 1", "REWARDED request 2", "REWARDED loaded 2"), steps);
        assertEquals(Collections.singletonList(items.get(2)), selected);
    }

    @Test
    public void anEmptyListSelectsNothing() {
        selector.select(Collections.<RewardedAdItem>emptyList(), new WaterfallAdSelector.Callback<RewardedAdItem>() {
            @Override
            public void load(Context context, RewardedAdItem item) {
            }

            @Override
            public void onSelected(RewardedAdItem item) {
                selected.add(item);
            }
        });

        // No idling is needed here: with no items, select reports no_fill and calls
        // onSelected(null) at once.
        assertEquals(Collections.singletonList("REWARDED no_fill -1"), steps);
        assertEquals(Collections.singletonList(null), selected);
    }

    private static RewardedAdItem item(long timeout) {
        RewardedAdItem item = new RewardedAdItem();
        item.config = new RewardedAdItem.Config();
        item.config.timeout = timeout;
        return item;
    }
}
