package opensource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time texts.
 */
public class UTCTime {

    /** The device's local time, "yyyy-MM-dd HH:mm:ss". */
    public static String GetLocalDateTimeString() {
        // Locale.US keeps Western digits whatever the device locale. The zone is the device's, not
        // UTC.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
