package opensource;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

/**
 * A stable id of this installation: ANDROID_ID, else a UUID kept in preferences. It seeds the
 * AES key, so it must not change.
 */
public class DeviceUniqueID {

    public static String getDeviceUniqueID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // An empty ANDROID_ID counts as missing, the same as null.
        if (id != null && id.length() > 0)
            return id;
        SharedPreferences prefs = context.getSharedPreferences("DeviceUniqueID", Context.MODE_PRIVATE);
        id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // commit, not apply, puts the id on disk before it is returned, so every later call
            // reads the same UUID.
            prefs.edit().putString("id", id).commit();
        }
        return id;
    }
}
