/*
 * Checks that a reward broadcast reaches the EventManager listener only when its package_name
 * names another app, and not for this app or an empty name.
 */
package com.norvomex.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.norvomex.f.EventManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RewardReceiverTest {

    @Test
    public void rewardFromAnotherAppReachesTheEventListenerAndOwnOrEmptyPackageDoesNot() {
        Context context = RuntimeEnvironment.getApplication();
        List<Object> events = new ArrayList<>();
        // The listener records each event's code and data in arrival order.
        EventManager.getInstance().setListener((event, data) -> events.addAll(Arrays.asList(event, data)));

        for (String packageName : new String[]{"com.other.game", context.getPackageName(), ""}) {
            context.sendBroadcast(new Intent(RewardReceiver.ACTION_REWARD).putExtra("package_name", packageName));
        }
        // Delivers the three broadcasts queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one event is expected: code -502 with the other app's package.
        assertEquals(Arrays.asList(-502, "com.other.game"), events);
    }
}
