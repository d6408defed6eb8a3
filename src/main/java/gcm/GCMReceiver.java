/*
 * Hands GCM broadcasts from the library's receiver to the intent service class named
 * gcm.GCMIntentService.
 */
package gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {

    @Override
     protected String getGCMIntentServiceClassName(Context context) {
         return "gcm.GCMIntentService";
     }
}
