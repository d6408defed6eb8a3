// Stand-in for the GCM client library's com.google.android.gcm.GCMRegistrar: registering hands a new id to the app's receiver.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }

    /** Every device can take the stand-in's pushes. */
    public static void checkDevice(Context context) {
    }

    /** The app must declare a receiver for the registration intent. */
    public static void checkManifest(Context context) {
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION).setPackage(context.getPackageName());
        if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty())
            throw new IllegalStateException("No receiver for " + GCMBaseIntentService.ACTION_REGISTRATION);
    }

    /** The id register made, or "" before that. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString("regId", "");
    }

    /** Makes a new registration id, keeps it and broadcasts it to the app's receiver. */
    public static void register(Context context, String... senderIds) {
        // The senderIds are ignored. The id is made locally, whereas GCM gets it from its servers.
        String regId = UUID.randomUUID().toString();
        prefs(context).edit().putString("regId", regId).putBoolean("onServer", false).commit();
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION).setPackage(context.getPackageName());
        intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId);
        context.sendBroadcast(intent);
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean("onServer", false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean("onServer", flag).commit();
    }

    /** The stand-in holds nothing for an activity, so there is nothing to release. */
    public static void onDestroy(Context context) {
    }
}
