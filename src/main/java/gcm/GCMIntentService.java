package gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.ralnozo.android.DDML.IMarkerApplication;
import com.ralnozo.android.DDML.MainActivity;

/**
 * Handles push registration and messages. A message carries the extras "message" (the text shown)
 * and "detail" (a REQUEST::PUSH?action=...&target=... link run by the alert's open button).
 */
public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        super(CommonUtilities.SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        // GCMBaseIntentService calls this on its own worker thread, not the main thread.
        IMarkerApplication.regPush(context, null, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // Either extra may be null. Both are passed on as they are.
        String message = intent.getStringExtra(CommonUtilities.EXTRA_MESSAGE);
        String detail = intent.getStringExtra("detail");
        CommonUtilities.displayMessage(context, message);
        // These statics are read from the worker thread. Only when the activity is both set and in
        // front does the alert take the message; otherwise a new start carries it.
        if (MainActivity.isInForeground && MainActivity.activity != null) {
            // notificationAlert shows its dialog on the UI thread itself.
            MainActivity.activity.notificationAlert(message, detail);
        } else {
            // MainActivity keeps these extras and, once running, opens the inbox.
            Intent start = new Intent(context, MainActivity.class);
            // A service has no task of its own, and starting an activity from it without
            // FLAG_ACTIVITY_NEW_TASK throws.
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            start.putExtra("notification_message", message);
            start.putExtra("notification_detail", detail);
            context.startActivity(start);
        }
    }

    @Override
    protected void onError(Context context, String errorId) {
    }
}
