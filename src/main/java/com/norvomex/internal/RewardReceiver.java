/*
 * Listens for the reward broadcast action and passes the package name in the intent extra to the
 * shared event manager, ignoring missing or empty names.
 */
package com.norvomex.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norvomex.f.EventManager;

public class RewardReceiver extends BroadcastReceiver {


    public static final String ACTION_REWARD = "com.norvomex.action.REWARD";

    private static final String TAG = "RewardReceiver";


    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            if (context == null || intent == null || intent.getAction() == null || !intent.getAction().equals(ACTION_REWARD)) {
                return;
            }

            String packageName = intent.getStringExtra("package_name");
            String myPackage = context.getPackageName();
            if (null == packageName || "".equals(packageName)) {
                return;
            }
            // A broadcast that names this app's own package is dropped, so only other packages
            // produce the event.
            if (myPackage.equals(packageName)) {
                return;
            }
            EventManager.getInstance().sendEvent(-502, packageName);
        } catch (Exception e) {
            Log.e(TAG, "Reward RewardReceiver error", e);
        }


    }


}
