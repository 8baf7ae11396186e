/*
 * Specialises the generic waterfall selector for rewarded ad items. The ad type is fixed to
 * rewarded, and each item's load timeout comes from that item's own config entry rather than from
 * a shared value.
 */
package com.norvomex.ads.selectors;

import android.content.Context;
import android.os.Handler;

import com.norvomex.ads.events.AdEventReporter;
import com.norvomex.e.f.RewardedAdItem;
import com.norvomex.e.g.AdType;

public class RewardedWaterfallAdSelector extends WaterfallAdSelector<RewardedAdItem> {


    public RewardedWaterfallAdSelector(Handler handler, Context context, AdEventReporter adEventReporter) {
        super(AdType.REWARDED, handler, context, adEventReporter);
    }

    @Override
    protected long getTimeout(RewardedAdItem rewardedAdItem) {
        return rewardedAdItem.config.timeout;
    }

}
