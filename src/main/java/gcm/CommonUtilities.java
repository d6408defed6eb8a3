package gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Constants and helpers shared by the GCM components.
 */
public final class CommonUtilities {
    public static final String SERVER_URL = "";

    /**
     * Google API project id registered to use GCM.
     */
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public static final String TAG = "i-marker";

    /**
     * Intent used to display a message in the screen.
     */
    public static final String DISPLAY_MESSAGE_ACTION =
            "gcm.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    public static void displayMessage(Context context, String message) {
        // The action string and extra key must match what the UI receiver filters on and reads, or
        // the message is never seen.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        // The message goes out as an ordinary broadcast, so any registered receiver for this
        // action gets it, and delivery happens after this call returns.
        context.sendBroadcast(intent);
    }
}
