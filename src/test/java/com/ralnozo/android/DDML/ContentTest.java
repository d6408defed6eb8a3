/*
 * Exercises MainActivity's content screens end to end against StubServer. Each test starts on the
 * main screen through startMain. It then acts by tapping texts, clicking views, handing page links
 * to the web view's client and calling the page's script interface. Finally it checks what is
 * shown, the URL loaded or the request lines StubServer logged. Tests that change the static
 * StubServer.data put it back in a finally block, and tests that stop the server restart it the
 * same way, because later tests share both.
 */
package com.ralnozo.android.DDML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.android.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralnozo.android.DDML.menuFragment.BaseFragment;
import com.ralnozo.android.DDML.menuFragment.CategoriesPagerFragment;
import com.ralnozo.android.DDML.menuFragment.ListItemsFragment;
import com.ralnozo.android.DDML.menuFragment.NativeHomeFragment;
import com.ralnozo.android.DDML.object.CustomViewPager;
import com.ralnozo.android.DDML.object.SearchBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import start.AppHost;
import stubserver.StubServer;

/** Home grid, offers, merchants, merchant detail, search, pages, page commands, image viewer, full-screen pages. */
public class ContentTest extends AppTest {
    /**
     * Prefix of every page URL the web view loads here; assertions add the locale and path after
     * it.
     */
    private static final String PAGE = "http://webapp.appvendor.example/";
    /**
     * Set by each test from startMain and replaced after each recreate, so web() reads the live
     * activity.
     */
    private MainActivity main;

    /** The shown view with this text (or, for a ListView, the first shown list) in the current screen. */
    private static View find(View v, String text) {
        // Hidden views and their children never match, so text on a covered or gone screen is not
        // found.
        if (!v.isShown()) return null;
        // A null text picks the first shown ListView. Otherwise the TextView's whole text must
        // equal the string; containing it is not enough.
        if (text == null ? v instanceof ListView : v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private View find(String text) {
        return find(AppHost.current().getWindow().getDecorView(), text);
    }

    private void tap(String text) {
        View v = find(text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        settle();
    }

    private WebView web() {
        // Assumes the content fragment is a page; on a native screen the cast throws
        // ClassCastException.
        return ((BaseFragment) main.getContentFragment()).webView;
    }

    /** The current page follows a link, as its web view hands it to the app's client. */
    private void link(String url) {
        // Calls the client directly instead of loading the URL, so REQUEST:: links reach the app
        // without a network fetch. The returned boolean is not checked.
        shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), url);
        settle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * A negative offset drags the content left, towards the next page, as a leftward swipe by a
     * user would.
     */
    private static void swipe(CustomViewPager pager) {
        pager.beginFakeDrag();
        pager.fakeDragBy(-250);
        pager.endFakeDrag();
    }

    /**
     * Walks the home grid. A cell opens its page with nativeback and DeviceID parameters, and a
     * GO_TO_NATIVE link brings back a native home list. Two backs return to the grid, where Dining
     * sends NodeID 301 and lists its merchants. Two swipes then turn the grid to page 1 and hand
     * over to the offers pager. The home button and two recreations restore NativeHomeFragment.
     */
    @Test
    public void homeGridOpensCellsAndSwipesPastLastPageToOffers() {
        main = startMain();
        assertNotNull(find("Dining"));
        tap("Summer Campaign");
        // Only the prefix is compared, so the DeviceID value, which depends on the device, is left
        // unchecked.
        assertTrue(shadowOf(web()).getLastLoadedUrl().startsWith(PAGE + "en-US/Campaign/Summer?nativeback=1&DeviceID="));
        link("REQUEST::GO_TO_NATIVE?action=homelist/399"); // a node the server has no pages for
        // A non-null adapter shows the native home screen came back with its grid built.
        assertNotNull(((NativeHomeFragment) main.getContentFragment()).slideView.getAdapter());
        main.onBackPressed();
        settle();
        main.onBackPressed();
        settle();
        tap("Dining");
        // The request body is JSON, so the node id is matched with its key and quotes, as NodeID
        // "301".
        assertNotNull(sent("\"NodeID\":\"301\""));
        assertNotNull(find("Bean Coffee House"));
        main.onBackPressed();
        settle();
        assertNotNull(find("Sky Hotel"));
        CustomViewPager pager = ((NativeHomeFragment) main.getContentFragment()).slideView;
        swipe(pager);
        settle();
        // The first swipe moves from page 0 to page 1. The second swipe, from page 1, is the one
        // that switches to CategoriesPagerFragment, so page 1 is the last grid page for this data.
        assertEquals(1, pager.getCurrentItem());
        swipe(pager);
        settle();
        assertTrue(main.getContentFragment() instanceof CategoriesPagerFragment);
        assertNotNull(find("Latest Offers"));
        main.findViewById(R.id.nav_home_btn).performClick();
        settle();
        // Recreating twice checks that the home choice survives a second round of saved state, not
        // only the first.
        main = recreate(main);
        main = recreate(main);
        assertTrue(main.getContentFragment() instanceof NativeHomeFragment);
    }

    /**
     * Cuts the banners to one so that list positions are known. The first page asks for offset 0,
     * limit 50 and industry 1. Building the last row loads offset 50. A click on position 5 opens
     * offer 1005, a back returns to the list, and a recreate as a fresh process asks for the
     * industries again.
     */
    @Test
    public void offersTabsPageByOffsetAroundOneBanner() {
        JsonArray banners = StubServer.data.getAsJsonArray("banners");
        JsonArray one = new JsonArray();
        one.add(banners.get(0));
        // Puts a one-element array in place of the shared banners; the finally block restores the
        // original array.
        StubServer.data.add("banners", one);
        try {
            main = startMain();
            main.findViewById(R.id.nav_offers_btn).performClick();
            settle();
            assertNotNull(find("Travel"));
            // The trailing space ends the match at the query in the logged line, so industry=1
            // cannot also match a longer value such as industry=10.
            assertNotNull(sent("OfferListAPI?offset=0&limit=50&industry=1 "));
            ListView list = (ListView) find(null);
            // 50 offers, one extra row and one banner row. After the next page loads the count is
            // 60 + 1, so the extra row is gone once no further page follows.
            assertEquals(50 + 1 + 1, list.getCount());
            View first = list.getAdapter().getView(0, null, list);
            assertEquals("Harbour Dim Sum 10% Off", text(first, R.id.list_item_name));
            assertEquals(View.VISIBLE, first.findViewById(R.id.list_item_indicator).getVisibility());
            // Position 2 gets the first row as its convertView, so this also checks that a
            // recycled row has its indicator reset to GONE.
            assertEquals(View.GONE, list.getAdapter().getView(2, first, list).findViewById(R.id.list_item_indicator).getVisibility());
            assertEquals("Island Tours 10% Off", text(list.getAdapter().getView(5, null, list), R.id.list_item_name));
            assertEquals("Sky Hotel 10% Off", text(list.getAdapter().getView(6, null, list), R.id.list_item_name));
            // Building the last row is what asks for the next page, as scrolling to the end would.
            list.getAdapter().getView(list.getCount() - 1, null, list);
            settle();
            // The second page goes out with an empty industry value, not with 1.
            assertNotNull(sent("OfferListAPI?offset=50&limit=50&industry= "));
            assertEquals(60 + 1, list.getCount());
            // Position 5 is the Island Tours row checked above, and it opens offer 1005 under
            // zh-HK rather than en-US.
            list.performItemClick(null, 5, 5);
            settle();
            assertTrue(shadowOf(web()).getLastLoadedUrl().startsWith(PAGE + "zh-HK/Offer/Detail/1005?"));
            main.onBackPressed();
            settle();
            assertNotNull(find("Harbour Dim Sum 10% Off"));
            // Clearing the static activity and the log makes recreate act like a start in a new
            // process, so the IndustryAPI request must be logged again.
            MainActivity.activity = null; // as in a new process
            StubServer.log.clear();
            main = recreate(main);
            assertNotNull(sent("/Offer/IndustryAPI"));
        } finally {
            StubServer.data.add("banners", banners);
        }
    }

    /**
     * Adds one more banner, a repeat of the first, to a copy of the array. The first page still
     * counts 50 offers + 1 extra row + 2, so the added banner brings no row of its own.
     */
    @Test
    public void offersTabsCountOnlyTheBannersShown() {
        JsonArray banners = StubServer.data.getAsJsonArray("banners");
        JsonArray three = banners.deepCopy();
        three.add(banners.get(0));
        StubServer.data.add("banners", three);
        try {
            main = startMain();
            main.findViewById(R.id.nav_offers_btn).performClick();
            settle();
            assertEquals(50 + 1 + 2, ((ListView) find(null)).getCount());
        } finally {
            StubServer.data.add("banners", banners);
        }
    }

    /**
     * The waiting dialog must close in three cases. In the first, the user leaves for home before
     * the industries arrive. In the second, the industries reply holds a single empty object. In
     * the third, the reply reports failure because the data has no industries key.
     */
    @Test
    public void offersAndMerchantsTabsStopWaitingWhenIndustriesFailOrTheUserLeaves() {
        JsonArray industries = StubServer.data.getAsJsonArray("industries");
        try {
            main = startMain();
            main.findViewById(R.id.nav_offers_btn).performClick();
            // Runs the fragment transaction now, without idling the looper, so the waiting dialog
            // exists but the industries reply has not been handled yet.
            main.getSupportFragmentManager().executePendingTransactions();
            Dialog waiting = ShadowDialog.getLatestDialog();
            main.findViewById(R.id.nav_home_btn).performClick(); // before the industries come
            main.getSupportFragmentManager().executePendingTransactions();
            settle();
            assertFalse(waiting.isShowing());
            JsonArray noValue = new JsonArray();
            // One empty object: the reply has an industry entry, but the entry has no fields.
            noValue.add(new JsonObject());
            StubServer.data.add("industries", noValue);
            main.findViewById(R.id.nav_offers_btn).performClick();
            settle();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            StubServer.data.remove("industries"); // the server answers success false
            main.findViewById(R.id.nav_merchant_btn).performClick();
            settle();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            StubServer.data.add("industries", industries);
        }
    }

    /**
     * The merchants tab shows All Merchants and 6 rows. A row opens MerchantHomeFragment with that
     * merchant's name, and it still does when the merchant's offers request gets no answer.
     */
    @Test
    public void merchantsTabsListAndRowOpensDetail() {
        main = startMain();
        main.findViewById(R.id.nav_merchant_btn).performClick();
        settle();
        assertNotNull(find("All Merchants"));
        ListView list = (ListView) find(null);
        assertEquals(6, list.getCount());
        // With this data, position 1 opens Bean Coffee House and position 2 opens Peak Fashion.
        list.performItemClick(null, 1, 1);
        settle();
        assertTrue(main.getContentFragment() instanceof MerchantHomeFragment);
        assertEquals("Bean Coffee House", text(main.getWindow().getDecorView(), R.id.merchant_name));
        main.onBackPressed();
        settle();
        StubServer.stop(); // the merchant's offers get no answer
        try {
            ((ListView) find(null)).performItemClick(null, 2, 2);
            settle();
        } finally {
            // Restarted in finally so that the rest of this test, and later tests, have a server
            // again even if the click throws.
            StubServer.start();
        }
        // The name is shown even though the offers request for this merchant got no answer.
        assertEquals("Peak Fashion", text(main.getWindow().getDecorView(), R.id.merchant_name));
    }

    /**
     * A MERCHANT link with nodeId 203 opens Peak Fashion, logs OfferInMerchantAPI for that id and
     * lists 10 offers. An offer row and the merchant frame each open their page. A merchant link
     * from that page shows a second merchant, and two backs return to the first. After the static
     * selectedMerchant is cleared, a recreate still restores the merchant screen.
     */
    @Test
    public void merchantDetailFromPageLinkShowsOffersAndOpensPages() {
        main = startMain();
        tap("Summer Campaign");
        link("REQUEST::MERCHANT?nodeId=203");
        assertEquals("Peak Fashion", text(main.getWindow().getDecorView(), R.id.merchant_name));
        assertNotNull(sent("OfferInMerchantAPI?id=203"));
        ListView offers = (ListView) main.findViewById(R.id.offer_list);
        assertEquals(10, offers.getCount());
        // Clicks the built row view itself instead of using performItemClick; the page load that
        // follows shows the row has its own click listener.
        offers.getAdapter().getView(0, null, offers).performClick();
        settle();
        assertTrue(shadowOf(web()).getLastLoadedUrl().startsWith(PAGE + "zh-HK/Offer/Detail/1003?"));
        main.onBackPressed();
        settle();
        main.findViewById(R.id.merchant_frame).performClick();
        settle();
        assertTrue(shadowOf(web()).getLastLoadedUrl().startsWith(PAGE + "zh-HK/Merchant/Detail/203?"));
        link("REQUEST::MERCHANT?nodeId=201");
        assertEquals("Harbour Dim Sum", text(main.getWindow().getDecorView(), R.id.merchant_name));
        main.onBackPressed();
        settle();
        // The first back leaves Harbour Dim Sum, the second leaves the merchant page, landing on
        // Peak Fashion again.
        main.onBackPressed();
        settle();
        assertEquals("Peak Fashion", text(main.getWindow().getDecorView(), R.id.merchant_name));
        ListItemsFragment.selectedMerchant = null; // as in a new process
        main = recreate(main);
        assertTrue(main.getContentFragment() instanceof MerchantHomeFragment);
    }

    /**
     * An empty query logs no request containing Search. coffee gives 10 offers and 1 merchant. A
     * search that gets no answer runs with the server stopped. 10% off gives 6 offers and 0
     * merchants. Tapping the second history keyword runs coffee again.
     */
    @Test
    public void searchFillsBothTabsKeepsHistoryAndIgnoresEmptyQuery() {
        JsonObject config = StubServer.data.getAsJsonObject("config");
        // The config object is changed in place, so the finally block sets searchEnabled to true
        // again for later tests.
        config.addProperty("searchEnabled", false);
        try {
            main = startMain();
            main.findViewById(R.id.nav_search_btn).performClick();
            EditText query = (EditText) main.topSearchBar.findViewById(R.id.search_query);
            query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            settle();
            assertNull(sent("Search"));
            query.setText("coffee");
            query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            settle();
            assertNotNull(find("Offers count:10"));
            assertNotNull(find("Merchants count:1"));
            StubServer.stop(); // this search gets no answer
            try {
                query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
                settle();
            } finally {
                StubServer.start();
            }
            query.setText("10% off");
            query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            settle();
            assertNotNull(find("Offers count:6"));
            assertNotNull(find("Merchants count:0"));
            // Newest first, in five slots: 10% off, then coffee, then three empty strings.
            assertEquals("[10% off, coffee, , , ]", IMarkerApplication.getSearchHistory().toString());
            TextView keywords = new TextView(main);
            keywords.setText(IMarkerApplication.getSearchHistorySpannableString());
            Spanned spanned = (Spanned) keywords.getText();
            // Index 1 is the second span, which in the history order above is coffee; its onClick
            // searches again, giving 10 offers.
            spanned.getSpans(0, spanned.length(), SearchBar.SearchKeywordSpan.class)[1].onClick(keywords);
            settle();
            assertNotNull(find("Offers count:10"));
        } finally {
            config.addProperty("searchEnabled", true);
        }
    }

    /**
     * A guest opens the Summer Campaign page three times, and each URL ends in
     * LCID=en-US&isLogined=false. On the fourth tap the screen stays on NativeHomeFragment and
     * shows the login prompt. That prompt's positive button opens LoginActivity.
     */
    @Test
    public void pagesCarryParametersAndGuestsGetLoginPromptPastClickLimit() {
        main = startMain();
        for (int i = 0; i < 3; i++) {
            tap("Summer Campaign");
            assertTrue(shadowOf(web()).getLastLoadedUrl().endsWith("&LCID=en-US&isLogined=false"));
            // Back is a text on the page screen, tapped like a button, so each round starts again
            // from the grid.
            tap("Back");
        }
        tap("Summer Campaign");
        assertTrue(main.getContentFragment() instanceof NativeHomeFragment);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.login_required_msg), shadowOf(prompt).getMessage());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(LoginActivity.class, AppHost.current().getClass());
    }

    /**
     * Page commands reach the app. ALERT shows its decoded message. OPEN_IN_BLANK starts a view
     * intent, and a repeated one is dropped. TEL starts the dialer. A mail with an attachment at
     * this address ends in the share error toast. The script interface's SetShareInfo sends a
     * favourite request, and GO_TO_NATIVE passes typeName on.
     */
    @Test
    public void pageCommandsAndScriptReachTheApp() {
        main = startMain();
        tap("Summer Campaign");
        link("REQUEST::ALERT?message=Hello%20there");
        assertEquals("Hello there", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), "REQUEST::OPEN_IN_BLANK?target=www.example.org/x");
        assertEquals("http://www.example.org/x", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // A repeated link is dropped; the next command still runs, and a phone number opens the dialer.
        shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), "REQUEST::OPEN_IN_BLANK?target=www.example.org/x");
        shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), "REQUEST::TEL?target=12345678");
        // The repeated link started nothing, so the next queued intent is the dialer's. peek reads
        // it without consuming it.
        assertEquals(Intent.ACTION_DIAL, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getAction());
        link("REQUEST::MAILTO_WITH_ATTACHMENT?attachment=http://offline.example/menu.pdf&email=Menu&subject=Menu");
        // For this attachment address the expected result is the share_email_error toast.
        assertEquals(main.getString(R.string.share_email_error), ShadowToast.getTextOfLatestToast());
        ((JSInterface) shadowOf(web()).getJavascriptInterface("AndroidFunction")).SetShareInfo("NodeID=1001&NodeType=Offer&isShareEnabled=true&ShareText=Hi");
        // settle lets the request that SetShareInfo causes go out; its logged body carries NodeID
        // 1001 from the share string.
        settle();
        assertTrue(sent("/Api/GetFavorite.ashx").contains("\"NodeID\":\"1001\""));
        // The typeName from the link reaches the request body, and the Dining list then shows its
        // merchants.
        link("REQUEST::GO_TO_NATIVE?action=homelist/301&typeName=Dining");
        assertNotNull(sent("\"typeName\":\"Dining\""));
        assertNotNull(find("Bean Coffee House"));
    }

    /**
     * An OPEN_IMAGE link adds a viewer above the content, and both its close control and the back
     * key remove it. An https image URL ends in a drawable that is not the no_image placeholder.
     */
    @Test
    public void imageViewerCoversContentUntilClosedOrBack() {
        main = startMain();
        tap("Summer Campaign");
        // The viewer is added two levels above the content frame; the child count before the link
        // is the baseline.
        ViewGroup above = (ViewGroup) main.findViewById(R.id.content_frame).getParent().getParent();
        int views = above.getChildCount();
        link("REQUEST::OPEN_IMAGE?imgUrl=http://webapp.appvendor.example/img/o1001.png");
        // The viewer is appended, so it sits at index views. Its child 0 is the zoomable image and
        // child 1 is the close control.
        ViewGroup viewer = (ViewGroup) above.getChildAt(views);
        assertTrue(viewer.getChildAt(0) instanceof ImageViewTouch);
        viewer.getChildAt(1).performClick();
        assertEquals(views, above.getChildCount());
        link("REQUEST::OPEN_IMAGE?imgUrl=http://webapp.appvendor.example/img/o1002.png");
        // Back is pressed with no settle between, so the viewer must be removed at once.
        main.onBackPressed();
        assertEquals(views, above.getChildCount());
        link("REQUEST::OPEN_IMAGE?imgUrl=https://webapp.appvendor.example/img/o1003.png");
        ImageView image = (ImageView) ((ViewGroup) above.getChildAt(views)).getChildAt(0);
        // The image is compared by resource id against the placeholder, so any other drawable
        // passes.
        assertNotEquals(R.drawable.no_image, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    /**
     * A FULLSCREENWEBVIEW link opens a browser activity whose page carries the callbacks, and
     * loading the fail callback address finishes it. The feedback form, reached from the last menu
     * row, finishes on its success callback address.
     */
    @Test
    public void fullScreenBrowserAndFeedbackFormCloseOnMarkerUrls() {
        main = startMain();
        tap("Summer Campaign");
        link("REQUEST::FULLSCREENWEBVIEW?target=http://webapp.appvendor.example/en-US/Page/Full&callbackSuccess=http://www.yahoo.com/&callbackFail=http://www.google.com");
        Activity browser = AppHost.current();
        WebView page = (WebView) browser.findViewById(R.id.browser_web_view);
        // callbackSuccess is URL-encoded into the query, so : and / appear as %3A and %2F.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(PAGE + "en-US/Page/Full?callbackSuccess=http%3A%2F%2Fwww.yahoo.com%2F&"));
        // Handing the client the callbackFail address finishes the browser activity.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.google.com");
        assertTrue(browser.isFinishing());
        ListView menu = main.mainMenuListFragment.getListView();
        // The last row of the main menu is clicked; the feedback entry is then tapped by its
        // string.
        menu.performItemClick(null, menu.getCount() - 1, 0);
        settle();
        tap(main.getString(R.string.feedback_form));
        Activity form = AppHost.current();
        page = (WebView) form.findViewById(R.id.acc_create_web_view);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(PAGE + "en-US/Page/Feedback?callbackSuccess="));
        // The success callback address, as given in the first link, finishes the feedback form
        // too.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.yahoo.com/");
        assertTrue(form.isFinishing());
    }
}
