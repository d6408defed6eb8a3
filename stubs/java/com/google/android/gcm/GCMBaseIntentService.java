// Stand-in for the GCM client library's com.google.android.gcm.GCMBaseIntentService: hands registrations and pushes to the app.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    /** REGISTRATION (extra registration_id) → onRegistered; RECEIVE (a push, its extras as sent) → onMessage. */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Every registration intent reaches onRegistered here. The library sends an error extra to
        // onError and an unregistered extra to onUnregistered.
        if (ACTION_REGISTRATION.equals(intent.getAction()))
            onRegistered(getApplicationContext(), intent.getStringExtra(EXTRA_REGISTRATION_ID));
        else if (ACTION_RECEIVE.equals(intent.getAction()))
            onMessage(getApplicationContext(), intent);
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);
}
