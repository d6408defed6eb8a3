/*
 * Runs the app under Robolectric. launch starts StubServer and builds the launcher activity.
 * settle pumps the main looper and opens each activity the app asks to start. The shared stack of
 * controllers lets current, screen and callers such as AppTest.recreate find the live activity.
 * describe and savePng turn what is on screen into text and a PNG. launch must run first, because
 * it clears stack and starts the server.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The host's part: starts the launcher activity under Robolectric, follows the activities it starts, runs the main looper. */
public class AppHost {
    /**
     * Controllers in the order they were opened. Entries are never removed, so current skips
     * finishing activities rather than relying on removal.
     */
    public static final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();

    public static Activity launch() {
        stack.clear();
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET); // as installing grants it
        // The intent the home launcher would fire, so the app starts at its declared entry
        // activity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return open(launcher);
    }

    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) {
        try {
            // Needs an explicit component; settle forwards only intents that name one in the app's
            // own package.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // The intent is passed to the built activity, so getIntent returns the extras the app
            // put in.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            // As the system records it, the caller of an activity started for result.
            List<ShadowActivity.IntentForResult> started = ReflectionHelpers.getField(
                    Shadow.extract(ShadowInstrumentation.getInstrumentation()), "startedActivitiesForResults");
            // Matches by identity to find this exact intent's startActivityForResult record. A
            // negative requestCode marks a start without a result, which gets no calling activity.
            for (ShadowActivity.IntentForResult s : started) {
                if (s.intent == intent && s.requestCode >= 0 && current() != null) {
                    shadowOf(controller.get()).setCallingPackage(current().getPackageName());
                    shadowOf(controller.get()).setCallingActivity(current().getComponentName());
                }
            }
            // setup runs create, start, post-create, resume and visible, so the activity is on
            // screen before it is pushed.
            controller.setup();
            stack.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            // Wrapped so callers need not declare the checked exception; a class that cannot be
            // found stops the run at once.
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper, opening each activity the app starts, until nothing happened for quietMs. */
    public static Activity settle(long quietMs) {
        // end caps one settle at 60 seconds, even if the app never goes quiet.
        long quietSince = System.currentTimeMillis(), end = quietSince + 60000;
        while (System.currentTimeMillis() - quietSince < quietMs && System.currentTimeMillis() < end) {
            // Sampled before idling: work that is already pending counts as activity and resets
            // the quiet timer.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the clock goes on as on a device
            // Each call consumes one started intent, and each pass handles only one. Intents
            // without a component or for another package are dropped, not opened. Opening one
            // resets the quiet timer, so the next pass takes the next intent.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                open(next);
                busy = true;
            }
            if (busy) quietSince = System.currentTimeMillis();
            try {
                // This real sleep gives the app's background threads, such as those of its
                // AsyncTask, time to post results before the next pass.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return current();
            }
        }
        return current();
    }

    /** The newest activity that is not finishing. */
    public static Activity current() {
        // Scans from the newest. Returns null when no activity was opened or every one is
        // finishing.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (!stack.get(i).get().isFinishing()) return stack.get(i).get();
        }
        return null;
    }

    public static View screen() {
        // A showing dialog is taken over the activity because it draws above it. Only the latest
        // dialog is checked.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return current().getWindow().getDecorView();
    }

    /** The visible texts and web view URLs of a view tree. */
    public static void describe(View view, StringBuilder out) {
        // isShown also checks every ancestor, so a hidden subtree is skipped as a whole.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append("text: ").append(((TextView) view).getText()).append('\n');
        if (view instanceof WebView) out.append("web: ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out);
        }
    }

    public static void savePng(View view, String path) throws Exception {
        // Math.max keeps each side at 1 or more, because createBitmap rejects a zero size, as a
        // view that is not laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(path);
        // The quality of 100 has no effect for PNG, which is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
