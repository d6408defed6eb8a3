/*
 * Drives the app under Robolectric from start-up through the terms page to the main screen, then
 * checks the requests recorded by the stub server, the saved preferences and the dialogs and popup
 * windows shown. The tests share the static StubServer state and its JSON data. Any test that
 * stops the server or edits the config restores it in a finally block, so later tests see the
 * defaults. The helpers at the end follow each click or menu row with settle() before asserting.
 * They read popups from the window manager's shadow, picking them out by class name.
 */
package com.ralnozo.android.DDML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.webkit.WebView;

import com.belnovio.android.R;
import com.google.gson.JsonObject;
import com.ralnozo.android.DDML.menuFragment.BrowserFragment;
import com.ralnozo.android.DDML.menuFragment.CategoriesPagerFragment;
import com.ralnozo.android.DDML.menuFragment.DataProtectionFragment;
import com.ralnozo.android.DDML.menuFragment.InfoFragment;
import com.ralnozo.android.DDML.menuFragment.ListItemsFragment;
import com.ralnozo.android.DDML.menuFragment.MyProfileFragment;
import com.ralnozo.android.DDML.menuFragment.NativeHomeFragment;
import com.ralnozo.android.DDML.menuFragment.SettingFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

import start.AppHost;
import stubserver.StubServer;

/** Start-up, version check, terms, main screen, side menu, tutorials. */
public class StartupTest extends AppTest {

    @Test
    public void firstRunLoadsConfigRegistersAndOpensTerms() {
        // A first run with nothing saved must end on the terms screen. The remaining asserts check
        // what that start-up left behind: the web app address, a device-info request, EN saved as
        // the language and a token renewal sent as not logged in.
        Activity activity = start();
        assertEquals(TNCActivity.class, activity.getClass());
        assertEquals("http://webapp.appvendor.example", AsyncTaskAPI.CURRENT_WEBAPP_URL);
        assertNotNull(sent("/SendDeviceInfo.ashx"));
        assertEquals("EN", prefs().getString("language", null));
        assertTrue(sent("/Api/RenewToken.ashx").contains("\"isLogined\":false"));
    }

    @Test
    public void serverDownGivesCloseRetryDialogAndRetryGoesOn() {
        // The server is down before LoadingActivity is built, so its first request fails. The
        // finally block brings the server back even if an assertion fails, so later tests still
        // have it.
        StubServer.stop();
        try {
            // The stack is cleared and only LoadingActivity is pushed, so the activity settle()
            // returns is where that start-up leads.
            AppHost.stack.clear();
            AppHost.stack.add(Robolectric.buildActivity(LoadingActivity.class).setup());
            settle();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(text(R.string.server_error), shadowOf(alert).getMessage());
            assertEquals(text(R.string.close), alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
            // The server is back before Retry is pressed, so the retried request succeeds and
            // start-up goes on to the terms screen.
            StubServer.start();
            alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(TNCActivity.class, settle().getClass());
        } finally {
            StubServer.start();
        }
    }

    @Test
    public void failedGetRequestIsRetriedAsGet() {
        MainActivity main = startMain();
        // The first merchant request succeeds. The second, for merchant 299, is made with the
        // server stopped, so it fails and leaves a retry dialog.
        main.checkGotoNative("REQUEST::GO_TO_NATIVE?action=merchant&value=201");
        settle();
        StubServer.stop();
        try {
            main.checkGotoNative("REQUEST::GO_TO_NATIVE?action=merchant&value=299");
            settle();
        } finally {
            StubServer.start();
        }
        // Retry is pressed after the server is back. The recorded text starts with the method, so
        // the check proves the retry kept GET.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(sent("/Merchant/MerchantAPI").startsWith("GET "));
    }

    @Test
    public void olderAppGetsUpdateAlertOrReminderOnce() {
        // This is the live object the stub server serves, so properties set here change the
        // version check of the next start.
        JsonObject config = StubServer.data.getAsJsonObject("config");
        try {
            // A least_version above the app's version gives a forced-update alert that cannot be
            // cancelled, and start-up stays on LoadingActivity.
            config.addProperty("least_version", "4.1");
            start();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(text(R.string.app_update), shadowOf(alert).getMessage());
            assertFalse(shadowOf(alert).isCancelable());
            assertEquals(LoadingActivity.class, AppHost.current().getClass());

            config.addProperty("least_version", "1.0");
            // The new-feature page names 4.0.2, yet 4.0.10 must count as newer. That holds only if
            // the parts are compared as numbers (10 > 2), not as text.
            config.addProperty("latest_version", "4.0.10");
            start();
            Dialog reminder = ShadowDialog.getLatestDialog();
            WebView page = (WebView) reminder.findViewById(R.id.dialog_webview);
            assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://webapp.appvendor.example/en-US/App/Reminder?"));
            assertEquals(LoadingActivity.class, AppHost.current().getClass());
            // Closing the reminder lets start-up go on to the terms screen.
            reminder.findViewById(R.id.close_button).performClick();
            assertEquals(TNCActivity.class, settle().getClass());

            // The same latest_version on a second start shows no new reminder: the latest dialog
            // is still the one closed above. Raising latest_version to 5.0 below shows it again.
            assertEquals(TNCActivity.class, start().getClass());
            assertEquals(reminder, ShadowDialog.getLatestDialog());

            config.addProperty("latest_version", "5.0");
            start();
            page = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_webview);
            // This time the reminder is closed from inside its page. A load of the close address,
            // handed to the web view client, acts as the close button.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://close");
            assertEquals(TNCActivity.class, settle().getClass());
        } finally {
            config.addProperty("least_version", "1.0");
            config.addProperty("latest_version", "4.0.2");
        }
    }

    @Test
    public void newFeatureDialogOnlyAfterAnUpgrade() {
        // Saved 4.0.3 is not older than the page's 4.0.2, so no dialog appears. Saved 4.0.1 is
        // older, so the new-feature page for 4.0.2 opens.
        assertEquals(null, startAgreed("4.0.3"));
        assertEquals("http://webapp.appvendor.example/en-US/App/NewFeature?v=4.0.2", startAgreed("4.0.1"));
    }

    @Test
    public void termsLoadThenAgreeOpensMainOnce() {
        TNCActivity tnc = (TNCActivity) start();
        WebView page = (WebView) tnc.findViewById(R.id.tnc_web_view);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://webapp.appvendor.example/en-US/Page/Terms?"));
        View agree = tnc.findViewById(R.id.tnc_agree_button);
        // The agree button stays hidden until the page reports that it finished. onPageFinished is
        // called by hand because the shadow web view does not run client callbacks by itself.
        assertEquals(View.INVISIBLE, agree.getVisibility());
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, agree.getVisibility());
        agree.performClick();
        assertEquals(MainActivity.class, settle().getClass());
        // startAgreed sets this same flag to begin past the terms screen.
        assertTrue(prefs().getBoolean("bAgreeTNC", false));
    }

    @Test
    public void mainScreenTopBarMenuAndExitDialog() {
        MainActivity main = startMain();
        assertTrue(main.getContentFragment() instanceof NativeHomeFragment);
        // The menu button toggles the sliding menu, so the second click closes it.
        click(main, R.id.nav_menu_btn);
        assertTrue(main.getSlidingMenu().isMenuShowing());
        click(main, R.id.nav_menu_btn);
        assertFalse(main.getSlidingMenu().isMenuShowing());
        click(main, R.id.nav_offers_btn);
        assertTrue(main.getContentFragment() instanceof CategoriesPagerFragment);
        click(main, R.id.nav_merchant_btn);
        assertEquals(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_MERCHANT, main.currentMode);
        click(main, R.id.nav_home_btn);
        assertTrue(main.getContentFragment() instanceof NativeHomeFragment);
        click(main, R.id.nav_search_btn);
        assertEquals(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_SEARCH, main.currentMode);
        main.onBackPressed();
        settle();
        main.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.exit_msg), shadowOf(exit).getMessage());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void menuRowsOpenTheirScreensLoggedOutAndIn() {
        MainActivity main = startMain();
        // One entry per menu row, by position. null skips a row. Row 8 opens the terms screen with
        // its button relabelled Back and is checked by hand below.
        Class<?>[] out = {NativeHomeFragment.class, CategoriesPagerFragment.class, CategoriesPagerFragment.class,
                LoginFragment.class, null, BrowserFragment.class, null, DataProtectionFragment.class, null, InfoFragment.class};
        rows(main, out);
        row(main, 8);
        TextView back = (TextView) AppHost.current().findViewById(R.id.tnc_agree_button);
        assertEquals(text(R.string.back), back.getText());
        back.performClick();
        assertEquals(MainActivity.class, settle().getClass());
        main.findViewById(R.id.menu_setting_label).performClick();
        settle();
        assertTrue(main.getContentFragment() instanceof SettingFragment);

        // A saved loginUser makes the next start logged in. Only the first five rows are checked:
        // rows 3 and 4 now open the profile and the item list.
        prefs().edit().putString("loginUser", "{\"UserId\":\"5001\",\"Token\":\"t\"}").commit();
        main = startMain();
        rows(main, new Class<?>[] {null, null, null, MyProfileFragment.class, ListItemsFragment.class});
    }

    @Test
    public void firstRunTutorialsShowOnce() {
        start();
        AppHost.current().findViewById(R.id.tnc_agree_button).performClick();
        MainActivity main = (MainActivity) settle();
        // The tutorials appear after a delay, so the main looper's clock is moved on 1000 ms
        // before the popups are read.
        after(1000);
        String shown = popups();
        assertTrue(shown, shown.contains("Tap the icons") && shown.contains("web: http://webapp.appvendor.example/en-US/Page/Help?"));
        WebView help = null;
        for (View v : windows()) {
            // The first tutorial is touched to move on. The help popup's web view is kept so it
            // can be closed later.
            if (describe(v).contains("Tap the icons")) v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            if (describe(v).contains("/Page/Help")) help = (WebView) find(v, WebView.class);
        }
        after(500);
        // The offers tutorial may take several settle rounds. The loop stops once
        // hasShownOffersTutorial is saved, or after ten rounds.
        for (int i = 0; i < 10 && !prefs().getBoolean("hasShownOffersTutorial", false); i++) settle();
        assertTrue(popups().contains("text: " + text(R.string.close)));

        shadowOf(help).getWebViewClient().shouldOverrideUrlLoading(help, "http://close");
        settle();
        assertFalse(popups().contains("/Page/Help"));
        // After help is closed, the new-feature dialog for 4.0.2 is showing.
        assertTrue(featurePage().startsWith("http://webapp.appvendor.example/en-US/App/NewFeature?v=4.0.2"));

        click(main, R.id.nav_menu_btn);
        assertTrue(popups().contains(text(R.string.login_signup)));
        // The popups after the menu's login tutorial are kept for comparison with the next start.
        shown = popups();

        main = (MainActivity) start();
        after(1000);
        click(main, R.id.nav_menu_btn);
        // The second start adds no tutorial popup. Across both starts only one web view dialog,
        // the new-feature page, was ever shown.
        assertEquals(shown, popups());
        int pages = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.dialog_webview) != null) pages++;
        }
        assertEquals(1, pages);
    }

    /** A start by a user who agreed to the terms and saw the tutorials, with the app version saved last: the new-feature page shown, or null. */
    private String startAgreed(String savedVersion) {
        prefs().edit().putBoolean("bAgreeTNC", true).putBoolean("hasShownMainTutorial", true)
                .putBoolean("hasShownOffersTutorial", true).putString("savedCurrentVersion", savedVersion).commit();
        start();
        after(1000);
        return featurePage();
    }

    /** The page of the showing web view dialog (reminder or new feature), or null. */
    private static String featurePage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest, so isShowing decides. A showing dialog without the
        // web view, such as an alert, also gives null.
        View page = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.dialog_webview);
        return page == null ? null : shadowOf((WebView) page).getLastLoadedUrl();
    }

    /** Lets the app's delayed posts run: the main looper's clock moved on by ms. */
    private Activity after(long ms) {
        // idleFor runs the tasks posted to run within the next ms, in time order. The activity
        // settle() then gives is returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return settle();
    }

    private static List<View> windows() {
        // These are all root views the shadow window manager holds. They include popup windows,
        // which are not dialogs and so are never seen by ShadowDialog.
        return ((ShadowWindowManagerImpl) Shadow.extract(AppHost.current().getWindowManager())).getViews();
    }

    private static String describe(View view) {
        StringBuilder out = new StringBuilder();
        AppHost.describe(view, out);
        return out.toString();
    }

    /** What the popup windows show. */
    private static String popups() {
        StringBuilder out = new StringBuilder();
        for (View v : windows()) {
            // Popup roots are picked out by their class name. Each description ends with -- so the
            // popups stay apart in the text.
            if (v.getClass().getName().endsWith("PopupDecorView")) out.append(describe(v)).append("--\n");
        }
        return out.toString();
    }

    private void rows(MainActivity main, Class<?>[] screens) {
        for (int i = 0; i < screens.length; i++) {
            // Skipping null rows lets an array check only a prefix of the menu or leave rows out.
            if (screens[i] == null) continue;
            row(main, i);
            assertEquals("row " + i, screens[i], main.getContentFragment().getClass());
        }
    }

    private void row(MainActivity main, int position) {
        // The list's item click listener is called with a null view, so only the position can
        // drive the menu's choice.
        main.mainMenuListFragment.getListView().performItemClick(null, position, 0);
        settle();
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static SharedPreferences prefs() {
        // This is the preferences file the app uses, so tests can seed and check flags such as
        // bAgreeTNC and loginUser here.
        return RuntimeEnvironment.getApplication().getSharedPreferences("IMarker", Context.MODE_PRIVATE);
    }
}
