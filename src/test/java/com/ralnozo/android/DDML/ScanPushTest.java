/*
 * Scans codes and receives pushes through MainActivity. scan() takes the scan button's intent,
 * then either runs the real capture activity on a generated QR picture or builds the result an
 * i-marker returns. It passes that result to main between a stop and a restart. runService() runs
 * the GCM service on an intent, and push() wraps a message and a REQUEST::PUSH detail into one.
 * Checks read the stub server's log, the latest alert and the content page's URL without its
 * query.
 */
package com.ralnozo.android.DDML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.belnovio.android.R;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.client.android.CaptureActivity;
import com.ralnozo.android.DDML.menuFragment.BrowserFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import gcm.GCMIntentService;
import start.AppHost;

/** Scanning a QR code or i-marker, and push notifications. */
public class ScanPushTest extends AppTest {
    private MainActivity main;

    @Test
    public void scannedQrPictureOpensItsPage() throws Exception {
        main = startMain();
        // The server maps the QR text SUMMER to a campaign page, whose URL is loaded with _LCID_
        // still in it.
        scan("SUMMER", false);
        assertNotNull(sent("\"QRString\":\"SUMMER\""));
        assertEquals("http://webapp.appvendor.example/_LCID_/Campaign/Summer", page());
    }

    @Test
    public void scanRepliesImarkerAndCancel() throws Exception {
        main = startMain();
        // With no picture, the capture activity returns no text, so no QR lookup is sent.
        scan(null, false);
        assertNull(sent("/GetPageByQR.ashx"));
        String trusted = "http://webapp.appvendor.example/zh-HK/Page/Promo";
        // A page on the web app's own address opens directly, though the lookup request is still
        // sent.
        scan(trusted, false);
        assertEquals(trusted, page());
        assertNotNull(sent("/GetPageByQR.ashx"));
        // A code the server reports as ended shows the server's message as an alert.
        scan("ENDED", false);
        assertEquals("This campaign has ended.", alertText());
        scan("HELLO", false);
        // Unknown plain text shows an alert whose negative button reads as the scan disclaimer.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.scan_disclaimer), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        scan("shop.example.com", false);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse("http://shop.example.com"), shadowOf(main).getNextStartedActivity().getData());
        // An i-marker result goes to the i-marker lookup instead, sending its ID as eImarkerID.
        scan("132", true);
        assertTrue(sent("/GetPageByImarker.ashx").contains("eImarkerID"));
        assertEquals("http://webapp.appvendor.example/zh-HK/Offer/Detail/1002", page());
    }

    @Test
    public void pushRegistersAndShowsMessages() throws Exception {
        main = startMain();
        // Running the service on the pending registration intent yields the registration ID, which
        // must then be sent to the server.
        String regId = runService(null).getStringExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID);
        assertTrue(sent("/SendPushNotificationID.ashx").contains(regId));
        // A url push shows its message as an alert; accepting it opens the target page.
        push("Summer sale", "REQUEST::PUSH?action=url&target=http://webapp.appvendor.example/zh-HK/Campaign/Summer");
        assertEquals("Summer sale", alertText());
        click(DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals("http://webapp.appvendor.example/zh-HK/Campaign/Summer", page());
        // A scan push handles its target as a scanned code, so HELLO shows the same alert text as
        // a scanned HELLO.
        push("Scan this", "REQUEST::PUSH?action=scan&target=HELLO");
        click(DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals("HELLO", alertText());

        // The app closed: a member's push opens it on the inbox.
        RuntimeEnvironment.getApplication().getSharedPreferences("IMarker", Context.MODE_PRIVATE).edit()
                .putString("loginUser", "{\"UserId\":\"5001\",\"Token\":\"t\"}").commit();
        // With a member stored and main destroyed, an alert push starts the app again. After one
        // second of looper time, the inbox page is loaded.
        controller().pause().stop().destroy();
        push("New in your inbox", "REQUEST::PUSH?action=alert&target=Hi");
        main = (MainActivity) settle();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals("http://webapp.appvendor.example/en-US/My/Inbox", page());
    }

    private void scan(String qr, boolean imarker) throws Exception {
        // The camera feature is declared so the scan button starts the scanner for a result.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        main.findViewById(R.id.nav_scan_btn).performClick();
        Intent scanner = shadowOf(main).getNextStartedActivityForResult().intent;
        int code = Activity.RESULT_OK;
        // An i-marker comes from the device's native detector (not rebuilt): its result as the scanner returns it.
        Intent back = new Intent().putExtra("result", qr).putExtra("isImarker", true);
        if (!imarker) {
            // A copy of the scanner intent carrying the picture file makes the real capture
            // activity decode it and set its result during create().
            Intent picture = new Intent(scanner);
            if (qr != null) picture.setData(Uri.fromFile(qrPicture(qr)));
            Activity capture = Robolectric.buildActivity(CaptureActivity.class, picture).create().get();
            code = shadowOf(capture).getResultCode();
            back = shadowOf(capture).getResultIntent();
        }
        // main is stopped before the result arrives and restarted after it, as it would be around
        // a scanner screen.
        ActivityController<?> controller = controller().pause().stop();
        shadowOf(main).receiveResult(scanner, code, back);
        controller.restart().resume();
        settle();
    }

    private File qrPicture(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        // Black where the QR matrix bit is set, white elsewhere, in a 200 by 200 image.
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 200; y++)
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
        // The same cache file is overwritten on every scan.
        File file = new File(main.getCacheDir(), "qr.png");
        ImageIO.write(image, "png", file);
        return file;
    }

    /** A GCM intent to the app's receiver (null: the one already sent), its service run to the end. */
    private Intent runService(Intent gcm) {
        if (gcm != null) RuntimeEnvironment.getApplication().sendBroadcast(gcm);
        // Idling the main looper lets the receiver start the service, whose intent is then created
        // and run.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
        settle();
        return intent;
    }

    private void push(String message, String detail) {
        runService(new Intent(GCMBaseIntentService.ACTION_RECEIVE).setPackage(main.getPackageName())
                .putExtra("message", message).putExtra("detail", detail));
    }

    private void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Only the main looper is idled; callers that need background work done call settle()
        // afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<?> controller() {
        // Finds main's controller among those that AppHost keeps, or null if none holds main.
        for (ActivityController<?> c : AppHost.stack) if (c.get() == main) return c;
        return null;
    }

    /** The content page's URL without its query. */
    private String page() {
        // Dropping the query keeps device and session parameters out of the comparisons.
        return ((BrowserFragment) main.getContentFragment()).getUrl().split("\\?")[0];
    }

    private String alertText() {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
