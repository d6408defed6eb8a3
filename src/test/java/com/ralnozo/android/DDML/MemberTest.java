/*
 * Drives MainActivity under Robolectric through logins by email, Facebook and Weibo, membership
 * web pages, logout, the session cookie, favourites, sharing and settings. Each test starts the
 * main activity and acts through views, alert buttons and web view clients, calling settle() after
 * each step. The activity that settle() returns is used as the screen just opened. Checks read the
 * stub server's request log through sent(), the app's shared preferences and the last URL a web
 * view loaded. Helpers such as go(), menu(), url() and touch() act on the field main, so a test
 * that restarts the main screen stores the new activity there before using them.
 */
package com.ralnozo.android.DDML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.android.R;
import com.ralnozo.android.DDML.menuFragment.CustomFragment;
import com.ralnozo.android.DDML.menuFragment.SettingFragment;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.keep.AccessTokenKeeper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.FacebookStandIn;
import stubserver.StubServer;
import stubserver.TwitterStandIn;

/** Logins, membership pages, logout, session, favourites, sharing, settings. */
public class MemberTest extends AppTest {
    /**
     * Base of the web app's page URLs; URL assertions are built from it.
     */
    private static final String WEB = "http://webapp.appvendor.example";
    /**
     * The activity that the helpers act on; reassigned whenever a step restarts the main screen.
     */
    private MainActivity main;

    @Test
    public void emailLoginFromMenu() {
        main = startMain();
        menu(3);
        // Each failure is read from the latest alert's message: empty fields first, then a wrong
        // password, then an account that is not yet activated.
        login(main, "", "");
        assertEquals(main.getString(R.string.empty_inputs), alert());
        login(main, "amy@example.com", "wrong");
        assertEquals(main.getString(R.string.invalid_username_password), alert());
        login(main, "ben@example.com", "ben12345");
        assertEquals(main.getString(R.string.account_not_activate), alert());
        // Accepting the not-activated alert resends activation; the request must carry that
        // account's email, and a success alert follows.
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(sent("/Api/ResendActivation.ashx").contains("ben@example.com"));
        assertEquals(main.getString(R.string.activation_success), alert());
        login(main, "amy@example.com", "amy12345");
        // A good login stores the user as JSON under loginUser. The menu then has 11 rows, against
        // the 10 a guest sees after logout.
        assertTrue(IMarkerApplication.appSharedPrefs.getString("loginUser", "").contains("\"UserId\":\"5001\""));
        assertEquals(11, main.mainMenuListFragment.getListAdapter().getCount());
    }

    @Test
    public void facebookLogin() throws Exception {
        main = startMain();
        menu(3);
        // The SDK's sign-in dialog shows its stand-in's page: Cancel logs nobody in.
        main.findViewById(R.id.facebook_login).performClick();
        // Index 1 follows the sign-in page's second link; no LoginByFB request must reach the
        // server.
        facebookSignIn(1);
        assertNull(sent("/Api/LoginByFB.ashx"));
        assertEquals("", IMarkerApplication.appSharedPrefs.getString("loginUser", ""));
        main.findViewById(R.id.facebook_login).performClick();
        // Index 0 follows the first link, and the access token is cut out of its query so the
        // login request can be checked to carry that same token.
        String token = facebookSignIn(0).replaceFirst(".*access_token=([^&]*).*", "$1");
        // The Facebook login completes off the main thread, so the test polls until the stored
        // user shows login type 2 instead of settling once.
        settleUntil(() -> IMarkerApplication.appSharedPrefs.getString("loginUser", "").contains("\"LoginType\":2"));
        assertTrue(sent("/Api/LoginByFB.ashx").contains("\"FBID\":\"100003\""));
        assertTrue(sent("/Api/LoginByFB.ashx").contains("\"FBAccessToken\":\"" + token + "\""));
        assertTrue(IMarkerApplication.appSharedPrefs.getString("loginUser", "").contains("\"UserId\":\"5003\""));
        assertEquals(11, main.mainMenuListFragment.getListAdapter().getCount());
    }

    @Test
    public void weiboLogin() {
        main = startMain();
        menu(3);
        // This device's Weibo account (the stand-in's) is Amy's.
        RuntimeEnvironment.getApplication().getSharedPreferences("weibo_standin", 0).edit().putString("uid", "200001").commit();
        main.findViewById(R.id.weibo_login).performClick();
        settle();
        assertTrue(sent("/Api/LoginByWeibo.ashx").contains("200001"));
        // The stored user's login type is 3 for Weibo, where the Facebook login above stores 2.
        assertTrue(IMarkerApplication.appSharedPrefs.getString("loginUser", "").contains("\"LoginType\":3"));
        assertEquals(11, main.mainMenuListFragment.getListAdapter().getCount());
    }

    @Test
    public void weiboLoginAfterTokenExpired() {
        main = startMain();
        menu(3);
        // The token kept from an earlier Weibo sign-in has expired: its session cannot be ended, and a new sign-in runs.
        AccessTokenKeeper.keepAccessToken(main, new Oauth2AccessToken("old", "0"));
        main.findViewById(R.id.weibo_login).performClick();
        settle();
        // The expired token does not block the new sign-in: the Weibo login API is still called,
        // and cookies are still accepted afterwards.
        assertNotNull(sent("/Api/LoginByWeibo.ashx"));
        assertTrue(CookieManager.getInstance().acceptCookie());
    }

    @Test
    public void loginScreenFromPrompt() {
        main = startMain();
        sharePage(1003);
        // A guest's like shows a login prompt; its positive button opens the separate login
        // activity.
        main.findViewById(R.id.scan_like_button).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        Activity login = settle();
        // Backing out of account creation leaves the login screen open.
        login.findViewById(R.id.btn_sign_up).performClick();
        Activity create = settle();
        create.onBackPressed();
        // The create screen's intent and result code are handed to the login activity by hand,
        // since Robolectric does not deliver activity results between activities otherwise.
        shadowOf(login).receiveResult(create.getIntent(), shadowOf(create).getResultCode(), null);
        assertFalse(login.isFinishing());
        // An expired kept Weibo token does not stop a new Weibo sign-in.
        AccessTokenKeeper.keepAccessToken(login, new Oauth2AccessToken("old", "0"));
        login.findViewById(R.id.weibo_login).performClick();
        settle();
        assertNotNull(sent("/Api/LoginByWeibo.ashx"));
    }

    @Test
    public void membershipPages() {
        main = startMain();
        menu(3);
        main.findViewById(R.id.btn_sign_up).performClick();
        settle();
        // Sign up loads the registration page with a success and a fail callback URL encoded in
        // its query, followed by the device ID.
        assertTrue(url().startsWith(WEB + "/en-US/Membership/Registration?callbackSuccess=http%3A%2F%2Fwww.yahoo.com%2F&callbackFail=http%3A%2F%2Fwww.google.com&DeviceID="));
        // Navigating to the success callback is intercepted, so go() returns true and the content
        // returns to the login screen.
        assertTrue(go("http://www.yahoo.com/"));
        assertTrue(main.getContentFragment() instanceof LoginFragment);
        main.findViewById(R.id.btn_forgot_pw).performClick();
        settle();
        assertTrue(url().startsWith(WEB + "/en-US/Membership/ForgotPassword?DeviceID="));
        // From the forgot-password page, a navigation off the web app also ends on the login
        // screen.
        assertTrue(go("http://home.example/"));
        assertTrue(main.getContentFragment() instanceof LoginFragment);
        // Row 7 loads the data protection page; row 9 shows the contact screen, whose buttons
        // start email, dial and the feedback form.
        menu(7);
        assertTrue(url().startsWith(WEB + "/en-US/Page/DataProtection?DeviceID="));
        menu(9);
        main.findViewById(R.id.email_button).performClick();
        assertEquals("mailto:enquiry@company.example", next().getDataString());
        main.findViewById(R.id.call_button).performClick();
        // The dial intent is only peeked here, so the next() after it still consumes that same
        // intent to read its tel: data.
        assertEquals(Intent.ACTION_DIAL, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getAction());
        assertEquals("tel:+85200000000", next().getDataString());
        main.findViewById(R.id.feedback_form_button).performClick();
        // The feedback form runs in its own activity. Its web view client finishes that activity
        // when the page navigates to the address used here.
        Activity form = settle();
        WebView web = (WebView) form.findViewById(R.id.acc_create_web_view);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(WEB + "/en-US/Page/Feedback?callbackSuccess="));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.google.com");
        assertTrue(form.isFinishing());
        menu(3);
        login(main, "amy@example.com", "amy12345");
        // For a logged-in member, row 3 loads the profile page instead of login, with the user ID
        // 5001, a token and isLogined=true in its query.
        menu(3);
        assertTrue(url().matches(WEB + "/en-US/Membership/MyProfile\\?DeviceID=.*&UserID=5001&eToken=.*&isLogined=true"));
    }

    @Test
    public void pageLoginReopensPageThenLogout() {
        main = startMain();
        main.openBrowserFragment("/zh-HK/Offer/Detail/1001", true, false, true);
        settle();
        // A page navigation carrying REQUEST::LOGIN asks for login. Once logged in, the same offer
        // page is loaded again with isLogined=true.
        go(WEB + "/zh-HK/Offer/Detail/1001?REQUEST::LOGIN");
        login(main, "amy@example.com", "amy12345");
        assertTrue(url().matches(WEB + "/zh-HK/Offer/Detail/1001\\?.*isLogined=true"));
        // REQUEST::LOGOUT calls the logout API and restarts the main screen. The new activity is
        // kept in main so the later checks look at it.
        go("REQUEST::LOGOUT");
        assertNotNull(sent("/Api/Logout.ashx"));
        main = (MainActivity) settle();
        assertEquals("", IMarkerApplication.appSharedPrefs.getString("loginUser", ""));
        assertEquals(10, main.mainMenuListFragment.getListAdapter().getCount());
    }

    @Test
    public void sessionCookieKeptForWebViewsAndRestart() {
        main = startMain();
        String session = AsyncTaskAPI.sessionKey;
        // The session key is 32 characters long, and once a web page opens it appears as the
        // ASP.NET_SessionId cookie for the web app's address.
        assertEquals(32, session.length());
        menu(7);
        assertTrue(CookieManager.getInstance().getCookie(WEB).contains("ASP.NET_SessionId=" + session));
        // After the main activity is started again, the key must be the same rather than a new
        // one.
        main = (MainActivity) start();
        assertEquals(session, AsyncTaskAPI.sessionKey);
    }

    @Test
    public void guestLikeAsksLoginThenFavourites() {
        main = startMain();
        sharePage(1003);
        main.findViewById(R.id.scan_like_button).performClick();
        assertEquals(main.getString(R.string.login_required_msg), alert());
        button(DialogInterface.BUTTON_POSITIVE);
        Activity login = settle();
        login(login, "amy@example.com", "amy12345");
        // The login activity's result is passed to main by hand so the main screen learns of the
        // login.
        shadowOf(main).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
        settle();
        // The log is cleared so sent() sees only the requests made by this second visit, which
        // must now carry the member's ID.
        StubServer.log.clear();
        sharePage(1003);
        assertTrue(sent("/Api/GetFavorite.ashx").contains("\"UserID\":\"5001\""));
        View like = main.findViewById(R.id.scan_like_button);
        like.performClick();
        settle();
        // Each click toggles: the first sets the favourite and selects the button, the second
        // clears it and deselects the button.
        assertTrue(sent("/Api/SetFavorite.ashx").contains("\"SetFavorite\":\"true\""));
        assertTrue(like.isSelected());
        like.performClick();
        settle();
        // The second request is looked up by its body text, because the SetFavorite path alone
        // also matches the earlier request.
        assertNotNull(sent("\"SetFavorite\":\"false\""));
        assertFalse(like.isSelected());
    }

    @Test
    public void favouritesList() {
        main = startMain();
        menu(3);
        login(main, "amy@example.com", "amy12345");
        // Row 4 shows the member's favourites list, fetched with the user ID in its query.
        menu(4);
        assertTrue(sent("/zh-HK/My/FavouritesAPI").contains("UserID=5001"));
        ListView list = (ListView) find(main.getContentFragment().getView(), ListView.class);
        // Clicking the first item opens its offer page; back then returns to the list.
        list.performItemClick(null, 0, 0);
        settle();
        assertTrue(url().startsWith(WEB + "/zh-HK/Offer/Detail/1002?"));
        main.onBackPressed();
        settle();
        StubServer.log.clear();
        // With the log cleared, recreating the activity must fetch the favourites list again.
        recreate(main);
        assertNotNull(sent("/zh-HK/My/FavouritesAPI"));
    }

    @Test
    public void sharesAreLogged() throws Exception {
        main = startMain();
        sharePage(1003);
        // touch() sends only an ACTION_DOWN event, and that is what opens the page's setting panel
        // here.
        touch(R.id.scan_setting_button);
        main.findViewById(R.id.share_email_button).performClick();
        // The email and other shares start their intent from another thread, so the intent is
        // polled for with real sleeps rather than found after settle().
        Intent mail = nextAfterThread();
        assertEquals("message/rfc822", mail.getType());
        // Handing RESULT_OK back lets the app log each share with the server.
        shadowOf(main).receiveResult(mail, Activity.RESULT_OK, null);
        main.findViewById(R.id.share_others_button).performClick();
        Intent other = nextAfterThread();
        assertEquals("text/plain", other.getType());
        shadowOf(main).receiveResult(other, Activity.RESULT_OK, null);
        // A stored expired token: the share ends its session, signs in to Weibo again, then posts.
        Weibo.getInstance(null, null).accessToken = new Oauth2AccessToken("old", "0");
        main.findViewById(R.id.share_weibo_button).performClick();
        settle();
        // Every share above is logged at a path holding the page's node ID, 1003.
        assertNotNull(sent("/en-US/Share/Email/1003?DeviceID="));
        assertNotNull(sent("/en-US/Share/Others/1003?DeviceID="));
        assertNotNull(sent("/en-US/Share/Weibo/1003?DeviceID="));
        // Twitter (its stand-in) signs in through the dialog's page; a wrong verifier posts nothing.
        twitterSignIn("wrong");
        twitterSignIn(null);
        // Waits for the Twitter share log; exactly one such line shows that the wrong verifier
        // posted nothing.
        settleUntil(() -> sent("/Share/Twitter/") != null);
        assertEquals(main.getString(R.string.shared_to_twittwer), ShadowToast.getTextOfLatestToast());
        // The status is the ShareURL, the ShareTitle and the ShareText that sharePage set, joined
        // by newlines.
        assertEquals(Arrays.asList(WEB + "/zh-HK/Offer/Detail/1003\n1003\nDeal"), TwitterStandIn.statuses);
        assertTrue(sent("/Share/Twitter/").startsWith("GET /en-US/Share/Twitter/1003?DeviceID="));
        assertEquals(1, StubServer.log.stream().filter(line -> line.contains("/Share/Twitter/")).count());
        // Facebook (its stand-in) signs in through the SDK's dialog, asking to publish, and posts the page.
        main.findViewById(R.id.share_facebook_button).performClick();
        facebookSignIn(0);
        settleUntil(() -> sent("/Share/Facebook/") != null);
        assertEquals(main.getString(R.string.shared_to_facebook), ShadowToast.getTextOfLatestToast());
        // The Facebook post's link is the page's ShareURL.
        assertEquals(WEB + "/zh-HK/Offer/Detail/1003", FacebookStandIn.posts.get(0).get("link").getAsString());
        assertTrue(sent("/Share/Facebook/").startsWith("GET /en-US/Share/Facebook/1003?DeviceID="));
        // Another page asks again for publish_actions, which the session lacks, and posts once it has it.
        sharePage(1001);
        main.findViewById(R.id.share_facebook_button).performClick();
        facebookSignIn(0);
        settleUntil(() -> sent("/Share/Facebook/1001") != null);
        assertTrue(FacebookStandIn.posts.stream().anyMatch(post -> post.get("link").getAsString().endsWith("/Detail/1001")));
    }

    @Test
    public void pageScriptShareInfoKeepsEncodedSigns() throws Exception {
        main = startMain();
        sharePage(1003);
        // The page script's bridge call below passes a query with a bare % in the title and an
        // encoded ampersand (%26) in the text.
        WebView web = (WebView) find(main.getContentFragment().getView(), WebView.class);
        ((JSInterface) shadowOf(web).getJavascriptInterface("AndroidFunction"))
                .SetShareInfo("NodeID=1003&NodeType=Offer&isShareEnabled=true&ShareTitle=100% off&ShareText=Fish %26 Chips");
        touch(R.id.scan_setting_button);
        main.findViewById(R.id.share_email_button).performClick();
        Intent mail = nextAfterThread();
        // The bare % stays literal while %26 becomes an ampersand, so the email subject and body
        // show what the page meant.
        assertEquals("100% off", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Fish & Chips"));
    }

    @Test
    public void settingsFromMenuAndPage() {
        main = startMain();
        main.findViewById(R.id.menu_setting_label).performClick();
        settle();
        // Font size b, night mode on and the tc language button are chosen. The language change
        // restarts main, which must come back on the settings screen.
        main.findViewById(R.id.button_font_size_b).performClick();
        main.findViewById(R.id.button_night_mode_on).performClick();
        main.findViewById(R.id.tc_lang_button).performClick();
        main = (MainActivity) settle();
        assertTrue(main.getContentFragment() instanceof SettingFragment);
        main.openBrowserFragment("/zh-HK/Offer/Detail/1001", true, false, true);
        settle();
        WebView web = (WebView) find(main.getContentFragment().getView(), WebView.class);
        // After the tc language choice, page URLs carry LCID=zh-HK.
        assertTrue(url().contains("&LCID=zh-HK&"));
        // When a page finishes, the app loads the stored font size into it as a javascript: URL;
        // size b gives fontSize(2).
        shadowOf(web).getWebViewClient().onPageFinished(web, url());
        assertEquals("javascript:fontSize(2)", shadowOf(web).getLastLoadedUrl());
        touch(R.id.scan_setting_button);
        // The panel's day mode icon loads nightMode(1) into the page and clears the app's night
        // mode flag.
        main.findViewById(R.id.icon_day_mode).performClick();
        assertEquals("javascript:nightMode(1)", shadowOf(web).getLastLoadedUrl());
        assertFalse(IMarkerApplication.isNightMode());
        // The page turns shareable: the panel's share tab is enabled again.
        touch(R.id.scan_setting_button);
        // The panel is closed by a touch, the page sends SETNODEINFO marking itself shareable, and
        // a second touch reopens the panel before tab 0 is checked.
        go("REQUEST::SETNODEINFO?NodeID=1001&NodeType=Offer&isShareEnabled=true&ShareText=Deal");
        touch(R.id.scan_setting_button);
        assertTrue(((CustomFragment) main.getContentFragment()).settingTabHost.getTabWidget().getChildTabViewAt(0).isEnabled());
        // Switching to English restarts main too, again on the settings screen.
        main.findViewById(R.id.lang_button_en).performClick();
        main = (MainActivity) settle();
        assertTrue(main.getContentFragment() instanceof SettingFragment);
        assertEquals("en-US", IMarkerApplication.changeReadableLanguage(main));
    }

    /** Opens an offer page whose script gives its share info. */
    private void sharePage(int node) {
        // Opening the page alone is not enough: sharing and likes need the page's SETNODEINFO
        // navigation, sent here with the node ID as ShareTitle and Deal as ShareText.
        main.openBrowserFragment("/zh-HK/Offer/Detail/" + node, true, false, true);
        settle();
        go("REQUEST::SETNODEINFO?NodeID=" + node + "&NodeType=Offer&isShareEnabled=true&ShareText=Deal&ShareTitle=" + node + "&NodeURL=" + WEB + "/zh-HK/Offer/Detail/" + node
                + "&ShareURL=" + WEB + "/zh-HK/Offer/Detail/" + node + "&ShareImage=" + WEB + "/img/share.png");
    }

    /** The Twitter button's sign-in dialog; the person follows its page's link, or one with another verifier. */
    private void twitterSignIn(String verifier) throws Exception {
        main.findViewById(R.id.share_twitter_button).performClick();
        // The dialog appears only after work off the main thread, so the test waits until it is
        // showing and holds the Twitter web view.
        settleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.twitter_webview) != null);
        WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.twitter_webview);
        String link = link(web, 0);
        // A given verifier replaces everything from oauth_verifier= to the end of the link.
        if (verifier != null) link = link.replaceFirst("oauth_verifier=.*", "oauth_verifier=" + verifier);
        // Passing the link to the web view client is how the page's navigation reaches the app.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        settle();
    }

    /** The Facebook SDK's sign-in dialog: the person follows its page's n-th link, and the SDK's result goes back to the app. */
    private String facebookSignIn(int n) throws Exception {
        // settle() returns the SDK's activity, whose latest dialog holds the sign-in web view.
        Activity sdk = settle();
        WebView web = (WebView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        String link = link(web, n);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        settleUntil(sdk::isFinishing); // a re-request is checked with the Graph API first
        // The SDK activity's result code and data are handed to main by hand so the app can finish
        // the session.
        shadowOf(main).receiveResult(sdk.getIntent(), shadowOf(sdk).getResultCode(), shadowOf(sdk).getResultIntent());
        settle();
        // Callers read the access token out of the returned link.
        return link;
    }

    /** The n-th link of the page that the web view loaded. */
    private static String link(WebView web, int n) throws Exception {
        // Fetches the page again from the last loaded URL and walks its href attributes in order;
        // n=0 is the first. With fewer than n+1 links, group(1) throws because the last find()
        // failed.
        String page = new String(new URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher link = Pattern.compile("href=\"([^\"]*)\"").matcher(page);
        for (int i = 0; i <= n; i++) link.find();
        return link.group(1);
    }

    /** Settles until the app's background threads have got as far as the condition. */
    private void settleUntil(BooleanSupplier done) {
        // Gives up after 30 settles without failing, so an unmet condition shows up as the next
        // assertion failing.
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++) settle();
    }

    private void menu(int row) {
        // Clicks the row by position, also passing the row number as its ID.
        main.mainMenuListFragment.getListView().performItemClick(null, row, row);
        settle();
    }

    private void login(Activity activity, String email, String password) {
        ((TextView) activity.findViewById(R.id.login_email)).setText(email);
        ((TextView) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        settle();
    }

    private void touch(int id) {
        // A lone ACTION_DOWN at (0,0) with no matching up event.
        main.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /** The content's page navigates to the URL; true if the app keeps the web view from loading it. */
    private boolean go(String url) {
        WebView web = (WebView) find(main.getContentFragment().getView(), WebView.class);
        // Calling the client directly only asks the app. A false result means the app let the URL
        // through, though the shadow web view loads nothing by itself.
        boolean kept = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        settle();
        return kept;
    }

    private String url() {
        // Includes the query, unlike a bare page comparison.
        return shadowOf((WebView) find(main.getContentFragment().getView(), WebView.class)).getLastLoadedUrl();
    }

    private Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private Intent nextAfterThread() throws InterruptedException {
        Intent intent = null;
        // Polls up to 100 times at 50 ms, about five seconds, and returns null if nothing was
        // started.
        for (int i = 0; i < 100 && intent == null; i++) {
            Thread.sleep(50);
            intent = next();
        }
        return intent;
    }

    private void button(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        settle();
    }

    private String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
