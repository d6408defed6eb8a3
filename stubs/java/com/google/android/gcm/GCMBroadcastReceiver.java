// Stand-in for the GCM client library's com.google.android.gcm.GCMBroadcastReceiver: passes GCM intents on to the app's service.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBroadcastReceiver extends BroadcastReceiver {
    /** Starts the named service with the received intent, action and extras as they came. */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Unlike the GCM library, no wake lock is taken before the service starts.
        intent.setClassName(context, getGCMIntentServiceClassName(context));
        context.startService(intent);
    }

    protected abstract String getGCMIntentServiceClassName(Context context);
}
