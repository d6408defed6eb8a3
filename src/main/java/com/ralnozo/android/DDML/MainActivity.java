/*
 * Runs the app's main screen: a content frame above a sliding menu, driven by a
 * MainMenuListFragment, and a top bar whose mode fields (currentMode, previousMode) decide which
 * tab is selected and which bar variant shows. Scanner results, push requests and in-page native
 * requests all reach the server through AsyncTaskAPI calls whose replies come back to
 * returnResult, which opens browser or merchant fragments or shows alerts. switchContent keeps
 * mContent, the support back stack and the static fragmentStack in step, and onBackPressed unwinds
 * them. Static fields (activity, result, loginCallback) carry state across activity results and
 * lifecycle callbacks, and first-run tutorials are gated by shared-preference flags.
 */
package com.ralnozo.android.DDML;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.ralnozo.android.DDML.menuFragment.BaseFragment;
import com.ralnozo.android.DDML.menuFragment.BrowserFragment;
import com.ralnozo.android.DDML.menuFragment.CategoriesPagerFragment;
import com.ralnozo.android.DDML.menuFragment.CustomFragment;
import com.ralnozo.android.DDML.menuFragment.ImageViewerFragment;
import com.ralnozo.android.DDML.menuFragment.ListItemsFragment;
import com.ralnozo.android.DDML.menuFragment.NativeHomeFragment;
import com.ralnozo.android.DDML.menuFragment.SettingFragment;
import com.ralnozo.android.DDML.object.CustomWebView;
import com.ralnozo.android.DDML.object.LoginUser;
import com.ralnozo.android.DDML.object.Merchant;
import com.ralnozo.android.DDML.object.PersistentCookies;
import com.ralnozo.android.DDML.object.SearchBar;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.client.android.CaptureActivity;
import com.belnovio.android.R;
import com.belnovio.encrypt.IMSimpleIntegerCipher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import opensource.DeviceUniqueID;
import opensource.XButton;

import org.json.JSONException;
import org.json.JSONObject;

// Main activity hosting the content fragments and the sliding menu
public class MainActivity extends BaseActivity implements AsyncTaskAPICallback {

    // Constant flag
    public static final boolean demoGrid = false;
    public static final boolean demoPager = true;
    public static final boolean TryOptimizeLayout = false;
    public static final boolean demoHomeOffer = false;
    public static final boolean demoSearch = true;
    public static final boolean demoWeatherAndMarkSix = false;
    public static final boolean pointToCustom = false;
    public static final boolean pointToDev = false;
    public static final boolean isUsingPager = true;
    public static final boolean loadingCancellabe = true;
    public static final boolean inboxEnabled = false;
    public static final boolean testInbox = false;

    /**
     * Parallel list of the fragments that switchContent replaced while adding a back-stack entry.
     * onBackPressed reads it to restore mContent when it pops the stack. switchContent sets it to
     * null when history is cleared, and onCreate sets it to null too.
     */
    private static ArrayList<Fragment> fragmentStack;

    // One instance of the activity
    public static MainActivity activity;

    // for scan
    public static final int SCAN_ACTIVITY = 100;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. A return
     * with DOWNLOAD_DOCUMENT deletes CustomWebView.currentFile. A finished login is not matched by
     * LOGIN_ACTIVITY but by the LoginActivity.LOGIN_RESULT result code.
     */
    public static final int DOWNLOAD_DOCUMENT = 103;
    public static final int SCAN_ACTIVITY_FROM_WEBVIEW = 102;
    public static final int LOGIN_ACTIVITY = 101;
    /**
     * Scanned text waiting to be processed. onActivityResult sets it, onResume calls scanAction
     * while it is non-null, and the scan reply handlers or their dialogs set it back to null so
     * the next resume does not send the same scan again.
     */
    public static String result;
    /**
     * Chooses the path in scanAction: true means result holds a numeric marker id, false means it
     * is a QR string.
     */
    public static boolean isImarker = false;
    public static String scanCallback;
    /**
     * URL to open after a login. A non-empty value is opened or loaded and an empty one refreshes
     * the current page (see loginSuccess and onResume). Both places reset it to null afterwards.
     */
    public static String loginCallback;
    public static boolean mustCallRenewToken = true;
    public static boolean enableAdvancedSearch = false;
    public static boolean newMembershipAPI = true;
    public static boolean enableAd = true;
    public static boolean demoAd = false;
    public static final String dateTimeFormat = "dd/MM/yyyy";
    /**
     * When true, showMenuTutorial moves the tutorial arrow down by 50dp.
     */
    public static boolean searchEnable = false;
    public static boolean demoWeatherAndMarkSixIsAdded = false;
    /**
     * Gates both the reload of a stored push notification in onResume and the alert shown by
     * notificationAlert.
     */
    public static boolean notificationEnable = true;

    // Boolean to check whether current activity is in foreground or background
    public static boolean isInForeground = false;

    /**
     * While true, the top-bar button handlers ignore taps. setShowTutorial sets it only if the
     * main tutorial has never been shown, and it is cleared 500 ms after the main tutorial popup
     * is touched.
     */
    private boolean showTutorial = false;
    /**
     * Set in onResume and cleared by either showMainTutorial overload. The delayed check in
     * onResume therefore shows the tutorial only if the immediate check in the same resume did not
     * already show it.
     */
    private boolean readyToShowTutorial = false;

    /**
     * Push text and detail taken from the launch intent. They are mirrored in activity preferences
     * so they survive a cold start, reloaded in onResume, and cleared once handled.
     */
    public String notificationMsg = null;
    public String notificationDetail = null;

    /**
     * One-shot flag: the next switchContent applies the slide animation and then resets it to
     * false.
     */
    public boolean useAnimation = false;

    // The constants representing the top menu status
    public enum MENU_TOP_BAR {MENU_TOP_BAR_NONE, MENU_TOP_BAR_HOME, MENU_TOP_BAR_MERCHANT, MENU_TOP_BAR_CAMPAIGN, MENU_TOP_BAR_OFFERS, MENU_TOP_BAR_SEARCH, MENU_TOP_BAR_SCAN};

    // This holds the current top menu
    public MENU_TOP_BAR currentMode;

    // This holds the previous top menu (this is used for back button purpose)
    public MENU_TOP_BAR previousMode;

    // The top menu view
    public ViewGroup topMenu;
    /**
     * setMenuTopBar shows exactly one of these two, chosen by its hasBackButton argument.
     */
    ImageButton menuBackButton, menuButton;
    TextView navTitle;
    ImageButton homeButton, merchantButton, offersButton, scanButton, searchButton, campaignButton;
    Button countIcon;
    /**
     * Background thread that may sleep for 5 seconds before posting the offers tutorial. It is
     * kept here so that stopOffersTutorial can interrupt it.
     */
    private Thread offersTutorialThread;

    /**
     * Root view inflated in onCreate. It holds the content frame and top bar, anchors every
     * tutorial popup, and is disabled as a whole while a tutorial is up.
     */
    private ViewGroup aboveView;
    /**
     * View added directly to aboveView by openImageViewer. onBackPressed finds it by identity and
     * removes it before doing any other back navigation.
     */
    private View imageViewer;
    /**
     * Kept as a field so that onBackPressed can dismiss the menu tutorial if it is still showing.
     */
    private PopupWindow menuPopup;
    /**
     * Fragment currently in R.id.content_frame. onSaveInstanceState stores it under "mContent" and
     * onCreate restores it from there.
     */
    private Fragment mContent;

    private SearchBar searchBar;
    public ViewGroup topSearchBar;
    public ViewGroup topNormalBar;
    public ViewGroup topNormalTitleBar;

    // holds the advanced search menu view group
    public ViewGroup advancedSearchMenu;

    // This is the current main menu fragment state
    public MainMenuListFragment mainMenuListFragment;

    private float originalTitleSize = 0;

    AsyncTaskAPI logoutAsyncTaskAPI;

    // The handler for GCM Push Notification
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                // Only logs each "gcm.DISPLAY_MESSAGE" broadcast and reads no extras. registerGCM
                // registers it and onDestroy unregisters it.
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.i("i-marker", "BroadcastReceiver onReceive");
                }
            };

    /**
     * Returns the constant isUsingPager (true), so the one-argument openBrowserFragment adds a
     * back-stack entry by default.
     */
    public static boolean isUsingNative() {
        return isUsingPager;
    }

    public Fragment getContentFragment() {
        return mContent;
    }

    /**
     * Looks up the page for a scanned marker. It sends the encrypted id with the device id,
     * language, login state and stored credentials to GetPageByImarker.ashx, and returnResult
     * handles the reply.
     */
    public void openImarkerTag(String encryptMarkerId) {

        // Get device id.
        String deviceID = DeviceUniqueID.getDeviceUniqueID(this);

        // Get LoginUser.
        Gson gson = new Gson();
        // An empty stored "loginUser" makes Gson return null, so a logged-out user sends empty
        // UserID and eToken values.
        String json = IMarkerApplication.appSharedPrefs.getString("loginUser", "");
        LoginUser user = gson.fromJson(json, LoginUser.class);

        // Send the encrypted marker id to web API to process and get the results.
        String api = "/GetPageByImarker.ashx";

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("APIVersion", "3");
        params.put("DeviceID", deviceID);
        params.put("LCID", IMarkerApplication.changeReadableLanguage(this));
        params.put("isLogined", Boolean.toString(IMarkerApplication.isLogin()));

        if (user != null) {
            params.put("UserID", user.getUserId());
            params.put("eToken", user.getToken());
        } else {
            params.put("UserID", "");
            params.put("eToken", "");
        }

        params.put("eImarkerID", encryptMarkerId);

        // Stored in scanAsyncTaskAPI with this activity as the callback. returnResult recognises
        // the reply by its api path, clears the field, and opens a "URL" result with free access.
        scanAsyncTaskAPI = new AsyncTaskAPI(this, this, AsyncTaskAPI.CURRENT_API_URL, api, params);
        scanAsyncTaskAPI.execute();
    }

    /**
     * Sends a QR string to GetPageByQR.ashx. A trusted-domain string is opened at once; any other
     * string waits for the server's reply in returnResult.
     */
    public void scanQRString(String QRString) {

        // returnResult reads the scanned text from the static result, so a QR string that does
        // not come from the scanner (a push or page scan action) is recorded there too.
        result = QRString;
        // The text is a QR string, not a marker id, so a later scanAction must not try to parse it
        // as an integer.
        isImarker = false;

        // Get device id.
        String deviceID = DeviceUniqueID.getDeviceUniqueID(this);

        // Get LoginUser.
        Gson gson = new Gson();
        String json = IMarkerApplication.appSharedPrefs.getString("loginUser", "");
        LoginUser user = gson.fromJson(json, LoginUser.class);

        // Send QR string to web API to process and get the results.
        String api = "/GetPageByQR.ashx";

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("APIVersion", "3");
        params.put("LCID", IMarkerApplication.changeReadableLanguage(this));
        params.put("DeviceID", deviceID);
        params.put("isLogined", Boolean.toString(IMarkerApplication.isLogin()));

        if (user != null) {
            params.put("UserID", user.getUserId());
            params.put("eToken", user.getToken());
        } else {
            params.put("UserID", "");
            params.put("eToken", "");
        }

        params.put("QRString", QRString);

        // The URL opens straight away, and the lookup is still sent but with a null callback, so
        // returnResult never sees its reply. result is cleared at once so that onResume does not
        // send the scan a second time.
        if (IMarkerApplication.isTrustDomain(QRString)) {
            // Trusted domains are opened directly; the API call gets no callback
            openBrowserFragment(QRString);
            AsyncTaskAPI qrScanTask = new AsyncTaskAPI(this, null, AsyncTaskAPI.CURRENT_API_URL, api, params);
            qrScanTask.execute();
            result = null;
        } else {
            // Any other string goes through returnResult, which either opens the URL the server
            // returns, shows its alert, or falls back to the raw text in result.
            scanAsyncTaskAPI = new AsyncTaskAPI(this, this, AsyncTaskAPI.CURRENT_API_URL, api, params);
            scanAsyncTaskAPI.execute();
        }
    }

    /**
     * Works from the static result and isImarker fields set by onActivityResult; onResume passes
     * that same result as the argument.
     */
    public void scanAction(String resultString) {
        if (isImarker) {

            // result must be a decimal integer here: Integer.parseInt throws NumberFormatException
            // on anything else, and the encrypted text is trimmed before it is sent.
            IMSimpleIntegerCipher simpleIntegerCipher = new IMSimpleIntegerCipher(3);
            String encryptMarkerId = simpleIntegerCipher.encrypt(Integer.parseInt(result)).trim();

            this.openImarkerTag(encryptMarkerId);
        } else {
            this.scanQRString(result);
        }
    }

    // Catch the return data from the scan activity
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Android delivers this before onResume. The scan branches therefore only record result
        // and isImarker, and the lookup itself starts in onResume through scanAction.
        super.onActivityResult(requestCode, resultCode, intent);

        // Show the content
        showContent();

        Log.d("Activity Result", "requestCode: " + requestCode);

        // Hands the sign-in authorisation result to the Session library's active session.
        if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, intent);
        }

        if (requestCode == DOWNLOAD_DOCUMENT) {

            // The downloaded document's temporary file is deleted once the activity that showed it
            // returns, and the reference is cleared.
            if (CustomWebView.currentFile != null) {
                CustomWebView.currentFile.delete();
                CustomWebView.currentFile = null;
            }
        }

        if (requestCode == SCAN_ACTIVITY) {

            // openScanner switched the bar to SCAN, so this puts back the bar that was showing
            // before. setMenuTopBar also shifts the mode fields. Example: from HOME, openScanner
            // leaves previous=HOME and current=SCAN; this call then leaves previous=SCAN and
            // current=HOME.
            setMenuTopBar(previousMode, this.navTitle.getText().toString());

            // A cancelled scan returns a null intent, which leaves result and isImarker unchanged.
            if (intent != null) {

                Bundle extras = intent.getExtras();
                result = extras.getString("result");
                isImarker = extras.getBoolean("isImarker");
            }

        } else if (requestCode == SCAN_ACTIVITY_FROM_WEBVIEW) {

            setMenuTopBar(previousMode, this.navTitle.getText().toString());

            if (intent != null) {

                Bundle extras = intent.getExtras();
                result = extras.getString("result");
                isImarker = extras.getBoolean("isImarker");
            }
        }

        // A login result is detected by its result code, whatever request code started the
        // activity.
        if (resultCode == LoginActivity.LOGIN_RESULT) {
            loginSuccess();
        }
    }

    /**
     * Runs before onResume on a login result. Clearing loginCallback here keeps onResume from
     * loading the same URL again into the current fragment.
     */
    public void loginSuccess() {
        // Rebuilds the menu list, presumably so that entries depending on login state change.
        mainMenuListFragment.resetAdapter();
        if (loginCallback != null && loginCallback.length() > 0)
            openBrowserFragment(loginCallback);
        else
            goToHomePage();
        loginCallback = null;
    }

    /**
     * Creates the fragment object but calls its onCreateView directly and adds the returned view
     * to aboveView. The viewer therefore stays outside the FragmentManager, and back navigation
     * removes it by view identity.
     */
    public void openImageViewer(String imgUrl) {
        ImageViewerFragment imageViewerFragment = new ImageViewerFragment(imgUrl, this);
        imageViewer = imageViewerFragment.onCreateView(this.getLayoutInflater(), null, null);
        this.aboveView.addView(imageViewer);
    }

    public void openLoginPage(boolean addBack) {
        this.mainMenuListFragment.openLoginPage(addBack);
    }

    /**
     * Uses isUsingNative() (true) for addBack, and the four-argument overload then shows no top
     * bar and counts the open against the access limit.
     */
    public void openBrowserFragment(String urlString) {
        this.openBrowserFragment(urlString, MainActivity.this.isUsingNative());
    }

    public void openBrowserFragment(String urlString, boolean addBack) {
        this.openBrowserFragment(urlString, addBack, false, false);
    }

    /**
     * Guards page opens for logged-out users. Each open without freeAccess increments the stored
     * access count, and once the count reaches config.click_limit a login prompt replaces the
     * page. Example with click_limit 3: stored counts 0, 1 and 2 open the page and become 1, 2 and
     * 3; the next call sees 3, fails the 3 < 3 test and shows the prompt. A null URL also leads to
     * the prompt.
     */
    public void openBrowserFragment(String urlString, boolean addBack, boolean showTopBar, boolean freeAccess) {

        int count = IMarkerApplication.getAccessCount();

        if (urlString != null && (IMarkerApplication.isLogin() == true || count < IMarkerApplication.config.click_limit || freeAccess)) {

            // Logged-in users and free-access opens do not use up the count.
            if (IMarkerApplication.isLogin() == false && freeAccess == false) {
                count++;
                IMarkerApplication.setAccessCount(count);
                Log.d("Access control", count + "");
            }

            BrowserFragment browserFragment = new BrowserFragment(R.layout.browser, MainActivity.this, showTopBar);
            browserFragment.setUrl(urlString);

            // Only back-stacked pages are marked as opened from native screens.
            if (addBack) {
                browserFragment.setFromNative(true);
            }

            mainMenuListFragment.switchFragment(browserFragment, addBack);

        } else {

            // The login button starts LoginActivity for a result. onActivityResult then sees
            // LoginActivity.LOGIN_RESULT and calls loginSuccess.
            IMarkerApplication
                    .alert(MainActivity.this, this.getString(R.string.login_now),
                            this.getString(R.string.login_required_msg), this.getString(R.string.cancel),
                            this.getString(R.string.login), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                    startActivityForResult(intent, LOGIN_ACTIVITY);
                                }
                            }).show();
        }
    }

    public void showSearchResult(String searchText, boolean needToggle) {

        // For all the searching purpose, there are 2 possible cases:
        // 1. If the search fragment is the current content
        // In this case, I just need to execute the search function for the fragment.
        //
        // 2. If the search fragment is not the current content,
        // then I need to create a new fragment and switch to it.

        hideSoftKeyboard(this.aboveView);

        // The menu is toggled only when the existing search fragment is reused, and only if the
        // caller asks for it. nativeSearch passes false.
        if (mContent instanceof CategoriesPagerFragment && (((CategoriesPagerFragment) mContent).isSearchMode())) {

            if (needToggle == true) {
                // Hide the menu
                toggle();
            }

            // Just call the search
            ((CategoriesPagerFragment) mContent).searchAll(searchText);

        } else {

            // Create a new fragment
            CategoriesPagerFragment searchFragment = new CategoriesPagerFragment(CategoriesPagerFragment.MODE.SEARCH);

            // Set the search text first and then switch to that fragment
            searchFragment.searchText = searchText;

            // Use the main menu list frame to switch to the new fragment
            mainMenuListFragment.switchFragment(searchFragment, -1, true);
        }
    }

    /**
     * After the base toggle, the menu fragment is told whether the menu is now open so it can show
     * or hide its scrollbar.
     */
    public void toggle() {
        super.toggle();
        mainMenuListFragment.triggerScrollbar(getSlidingMenu().isMenuShowing());
    }

    /**
     * Every showMenu call may show the one-time menu tutorial, which checks its own preference
     * flag.
     */
    public void showMenu() {
        super.showMenu();
        showMenuTutorial();
    }

    //Make the advaned search menu visible/invisible
    public void showSearchMenu(boolean showMenu) {

        // The layout might not contain the advanced search menu, so a null reference is ignored.
        if (this.advancedSearchMenu != null) {
            if (showMenu == true) {
                this.advancedSearchMenu.setVisibility(View.VISIBLE);
            } else {
                this.advancedSearchMenu.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        /* Check for notification data first, for cold boot */
        Bundle extras = this.getIntent().getExtras();

        // The push extras are written to preferences before anything else because onResume reloads
        // notificationMsg and notificationDetail from preferences, overwriting the fields.
        if (extras != null) {
            notificationMsg = extras.getString("notification_message");
            notificationDetail = extras.getString("notification_detail");
            getPreferences(Context.MODE_PRIVATE).edit().putString("notification_message", notificationMsg).commit();
            getPreferences(Context.MODE_PRIVATE).edit().putString("notification_detail", notificationDetail).commit();
        }

        IMarkerApplication.checkConfig(this);

        super.onCreate(savedInstanceState);

        // requestWindowFeature must be called before setContentView, which comes later in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Static handle used by hideSoftKeyboard, showSoftKeyboard and other code, so it is valid
        // only after onCreate has run.
        activity = MainActivity.this;
        // A new main screen (a restart after logout or a language change) has no back history.
        fragmentStack = null;

        // Each new main screen starts with a zero inbox badge count.
        IMarkerApplication.appSharedPrefs.edit().putInt("inboxCount", 0).commit();

        // GCMRegistrar.checkDevice throws UnsupportedOperationException on devices without the
        // messaging service. The toast is shown at most once, tracked by the "gcmError" flag,
        // which defaults to true in activity preferences.
        try {
            /* Register GCM */
            registerGCM();
        } catch (UnsupportedOperationException e) {
            boolean notShown = this.getPreferences(Context.MODE_PRIVATE).getBoolean("gcmError", true);
            if (notShown) {
                Toast.makeText(this, R.string.gcm_not_supported, Toast.LENGTH_LONG).show();
                this.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("gcmError", false).commit();
            }
        }

        // Restore the content fragment
        if (savedInstanceState != null)
            mContent = this.getSupportFragmentManager().getFragment(savedInstanceState, "mContent");

        // If there is no previous fragment state, use the default one
        if (mContent == null) {
            // A "landing" extra equal to "setting" opens the settings page first; anything else,
            // or no extra, opens the native home page.
            mContent = "setting".equals(getIntent().getStringExtra("landing")) ? new SettingFragment() : new NativeHomeFragment(true);
        }

        this.aboveView = (ViewGroup) this.getLayoutInflater().inflate(R.layout.content_frame, null);

        // The content fragment is attached only after aboveView, which contains
        // R.id.content_frame, becomes the content view.
        setContentView(aboveView);
        // set the Above View
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent).commit();

        /*
         * Look for top menu, this is the main menu on every fragment
         */
        this.topMenu = (ViewGroup) aboveView.findViewById(R.id.top_menu);
        // The top bar has three variants: the search bar, the tab bar and the title-only bar.
        // setMenuTopBar shows exactly one of them.
        this.topSearchBar = (ViewGroup) aboveView.findViewById(R.id.nav_search);

        this.topNormalBar = (ViewGroup) aboveView.findViewById(R.id.nav_normal);
        this.topNormalTitleBar = (ViewGroup) aboveView.findViewById(R.id.nav_normal_title);

        this.advancedSearchMenu = (ViewGroup) aboveView.findViewById(R.id.menu_advanced_search);

        // The search bar is built against the content fragment that exists at creation time.
        this.searchBar = new SearchBar(mContent, this.topSearchBar);

        // Hide the advanced search menu by default
        if (this.advancedSearchMenu != null) {
            this.advancedSearchMenu.setVisibility(View.GONE);
        }

        // Set the main menu fragment
        mainMenuListFragment = new MainMenuListFragment();

        // set the Behind View
        setBehindContentView(R.layout.menu_frame);
        // The menu fragment goes into the sliding menu's behind view, and most navigation below
        // goes through it.
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, mainMenuListFragment).commit();

        this.countIcon = (Button) aboveView.findViewById(R.id.count_icon);

	    /*
         * Bind the menu buttons to event handlers
		 */

        this.menuBackButton = (ImageButton) topMenu.findViewById(R.id.nav_back_btn);
        this.menuButton = (ImageButton) topMenu.findViewById(R.id.nav_menu_btn);
        // In search mode the menu button acts as Back: it leaves a search-mode pager through
        // onBackPressed, or else puts back the previous top bar. In every other mode it opens or
        // closes the sliding menu.
        this.menuButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                checkInboxCount();

                // Passing false cancels a pending offers tutorial without marking it as shown, so
                // it can still appear later.
                stopOffersTutorial(false);
                // Taps are ignored while the main tutorial holds showTutorial.
                if (!showTutorial) {

                    if (currentMode == MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_SEARCH) {

                        hideSoftKeyboard(MainActivity.this.aboveView);

                        if (mContent instanceof CategoriesPagerFragment && ((CategoriesPagerFragment) mContent).isSearchMode()) {
                            MainActivity.this.onBackPressed();
                        } else
                            setMenuTopBar(previousMode, MainActivity.this.navTitle.getText().toString());

                    } else {
                        toggle();
                        showMenuTutorial();
                    }

                }

            }
        });

        this.navTitle = (TextView) topMenu.findViewById(R.id.nav_title);

        this.homeButton = (ImageButton) topMenu.findViewById(R.id.nav_home_btn);
        this.homeButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Read here but not used further in this handler.
                boolean demo = IMarkerApplication.config.demoNativeGrid;

                checkInboxCount();

                if (!showTutorial) {

                    // goToHomePage always replaces the content with a new home fragment, even when
                    // home is already showing.
                    goToHomePage();
                }
            }
        });

        this.merchantButton = (ImageButton) topMenu.findViewById(R.id.nav_merchant_btn);

        this.merchantButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                checkInboxCount();

                if (!showTutorial)
                    goToMerchantsPage();
            }
        });

        this.offersButton = (ImageButton) topMenu.findViewById(R.id.nav_offers_btn);
        this.offersButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                checkInboxCount();

                if (!showTutorial)
                    goToOffersPage();
            }
        });

        this.scanButton = (ImageButton) topMenu.findViewById(R.id.nav_scan_btn);
        this.scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // openScanner first checks for a camera, then starts the capture activity for
                // SCAN_ACTIVITY.
                if (!showTutorial) {

                    // Start a scan intent and get the result later
                    openScanner();
                }
            }
        });

        this.searchButton = (ImageButton) topMenu.findViewById(R.id.nav_search_btn);

        this.searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (!showTutorial) {

                    switchToSearchMode();
                }
            }
        });

    }

    // Stop the thread which wait 5 seconds and then show the offers tutorial
    public void stopOffersTutorial(boolean shown) {

        // Interrupting the thread during its sleep throws InterruptedException inside it, so the
        // tutorial is never posted. If the UI runnable has already been posted, the interrupt no
        // longer stops it.
        if (offersTutorialThread != null) {

            offersTutorialThread.interrupt();
            offersTutorialThread = null;
        }

        // With true, the "hasShownOffersTutorial" flag is saved so showOffersTutorial never starts
        // the thread again.
        if (shown == true) {

            IMarkerApplication.appSharedPrefs.edit().putBoolean("hasShownOffersTutorial", true).commit();
        }
    }

    /**
     * Sets the HOME bar first so the home tab is selected and disabled, then switches to a new
     * home fragment at the menu's home position.
     */
    private void goToHomePage() {
        setMenuTopBar(MENU_TOP_BAR.MENU_TOP_BAR_HOME, null);
        mainMenuListFragment.switchFragment(new NativeHomeFragment(true), MainMenuListFragment.POS_HOME);
    }

    /**
     * Opening offers by the user's own action counts as having seen the offers tutorial, so it is
     * cancelled and marked as shown.
     */
    private void goToOffersPage() {

        // We need to stop the five second delay
        stopOffersTutorial(true);

        setMenuTopBar(MENU_TOP_BAR.MENU_TOP_BAR_OFFERS, null);
        mainMenuListFragment.switchFragment(new CategoriesPagerFragment(CategoriesPagerFragment.MODE.OFFERS), MainMenuListFragment.POS_OFFERS);
    }

    /**
     * Also marks the offers tutorial as shown, like goToOffersPage does.
     */
    private void goToMerchantsPage() {

        // Stop the offer tutorial
        stopOffersTutorial(true);

        setMenuTopBar(MENU_TOP_BAR.MENU_TOP_BAR_MERCHANT, null);
        mainMenuListFragment.switchFragment(new CategoriesPagerFragment(CategoriesPagerFragment.MODE.MERCHANTS), MainMenuListFragment.POS_MERCHANT);
    }

    /**
     * Without advanced search, only the top bar changes: the search bar shows and its input gets
     * focus. With it, a search-mode pager fragment is pushed with a back entry.
     */
    public void switchToSearchMode() {
        stopOffersTutorial(false);

        if (!enableAdvancedSearch) {
            setMenuTopBar(MENU_TOP_BAR.MENU_TOP_BAR_SEARCH, null);
            if (this.searchBar != null) {
                this.searchBar.focusInputField();
            }
        } else {
            mainMenuListFragment.switchFragment(new CategoriesPagerFragment(CategoriesPagerFragment.MODE.SEARCH), true);
        }

    }

    /**
     * Opens the history pager on top of the current page with a back entry.
     */
    public void goToBrowsingHistory() {
        mainMenuListFragment.switchFragment(new CategoriesPagerFragment(CategoriesPagerFragment.MODE.HISTORY), true);
    }

    /**
     * Starts the scanner only on devices with a camera. The bar switches to SCAN first, and
     * onActivityResult later puts back previousMode.
     */
    public void openScanner() {
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

            setMenuTopBar(MENU_TOP_BAR.MENU_TOP_BAR_SCAN, null);
            Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
            startActivityForResult(intent, SCAN_ACTIVITY);
        } else {
            // Without a camera, a fixed message with one neutral button is shown and nothing else
            // changes.
            AlertDialog.Builder clBuilder = new AlertDialog.Builder(MainActivity.this);
            clBuilder.setMessage("此裝置不支援鏡頭");
            clBuilder.setNeutralButton("確定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int item) {

                    dialog.dismiss();
                }
            });

            AlertDialog clAlert = clBuilder.create();
            clAlert.show();
        }
    }

    Dialog dialog;

    private void showNewFeature() {
        if (LoadingActivity.newFeatureUrl != null) {
            final Dialog dialog = new Dialog(MainActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.webview_dialog);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            CustomWebView webview = (CustomWebView) dialog.findViewById(R.id.dialog_webview);
            webview.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // The close URL is recognised as soon as it starts loading, so it never
                    // renders.
                    if (url.contains("http://close")) {
                        dialog.dismiss();
                    } else {
                        super.onPageStarted(view, url, favicon);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    dialog.dismiss();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.contains("http://close")) {
                        dialog.dismiss();
                    } else {
                        // Every other link loads in the same web view, and returning true stops
                        // the system from opening it elsewhere.
                        view.loadUrl(url);
                    }
                    return true;
                }
            });
            webview.getSettings().setJavaScriptEnabled(true);
            webview.loadUrlWithoutParams(LoadingActivity.newFeatureUrl);

            ((XButton) dialog.findViewById(R.id.close_button)).setVisibility(View.GONE);
        }
    }

    /**
     * Ensures a reference is not null. If it is, throws {@link NullPointerException}.
     */
    private void checkNotNull(Object reference, String name) {
        if (reference == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Registers the GCM broadcast receiver, then either asks GCMRegistrar for a registration id
     * or, if one already exists, sends it to the app server through IMarkerApplication.regPush.
     */
    private void registerGCM() {

        checkNotNull("YOUR_GCM_SENDER_ID", "SENDER_ID");

        // Make sure the device has the proper dependencies.
        GCMRegistrar.checkDevice(this);

        // Make sure the manifest was properly set
        GCMRegistrar.checkManifest(this);

        // Registered before the registration lookup, so onDestroy's unregister matches it. If
        // checkDevice or checkManifest throws first, it is never registered.
        registerReceiver(mHandleMessageReceiver, new IntentFilter("gcm.DISPLAY_MESSAGE"));

        final String regId = GCMRegistrar.getRegistrationId(this);

        Log.d("PushID", regId);

        // GCMRegistrar returns an empty id when the device is not registered yet. The new id then
        // arrives asynchronously, outside this method.
        if (regId.isEmpty()) {
            GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
        } else {
            // Device is already registered on GCM, check server.
            IMarkerApplication.regPush(this, this, regId);
            // The "registered on server" flag is local to GCMRegistrar. This task only sets it and
            // sends nothing more to the server.
            if (!GCMRegistrar.isRegisteredOnServer(this)) {
                final Context activity = this;
                mRegisterTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        // Mark the device as registered on the server
                        GCMRegistrar.setRegisteredOnServer(activity, true);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        mRegisterTask = null;
                    }

                };
                mRegisterTask.execute(null, null, null);
            }
        }
    }

    /**
     * Kept so that onDestroy can cancel the task if it is still running, and cleared by the task
     * when it finishes.
     */
    AsyncTask<Void, Void, Void> mRegisterTask;

    public void onDestroy() {

        if (mRegisterTask != null)
            mRegisterTask.cancel(true);

        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, as happens when registerGCM failed before registering. The exception is
        // caught so super.onDestroy still runs.
        try {
            unregisterReceiver(mHandleMessageReceiver);
            GCMRegistrar.onDestroy(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Depth-first: each nested group is handled before its own enabled state is set, and the root
     * is set last. The tutorials use it to block or restore input across the whole content tree.
     */
    public static void setViewGroupEnabled(ViewGroup view, boolean enabled) {
        int childern = view.getChildCount();
        for (int i = 0; i < childern; i++) {
            View child = view.getChildAt(i);
            if (child instanceof ViewGroup) {
                setViewGroupEnabled((ViewGroup) child, enabled);
            }
            child.setEnabled(enabled);
        }
        view.setEnabled(enabled);
    }

    /**
     * Only ever turns showTutorial on; touching the main tutorial popup turns it off.
     */
    public void setShowTutorial() {
        boolean hasShownMainTutorial = IMarkerApplication.appSharedPrefs.getBoolean("hasShownMainTutorial", false);
        if (!hasShownMainTutorial) this.showTutorial = true;
    }

    public boolean getReadyToShowTutorial() {
        return readyToShowTutorial;
    }

    /**
     * On first run it disables the content, shows the main tutorial popup, then layers the web
     * help over it. Later runs show the new-feature dialog once if LoadingActivity asks for it, or
     * else start the offers tutorial with its 5 second delay. Either way the ready flag is cleared
     * so onResume's delayed check does not repeat this.
     */
    public void showMainTutorial() {

        boolean hasShownMainTutorial = IMarkerApplication.appSharedPrefs.getBoolean("hasShownMainTutorial", false);

        if (!hasShownMainTutorial) {

            setViewGroupEnabled(aboveView, false);

            showPopupTutorial();

            showWebHelp();
        } else {

            if (LoadingActivity.showNewFeature) {
                showNewFeature();
                LoadingActivity.showNewFeature = false;
            } else
                showOffersTutorial(true);
        }

        readyToShowTutorial = false;
    }

    /**
     * Same first-run sequence, but driven by the argument rather than the stored flag, and without
     * the new-feature or offers follow-up.
     */
    public void showMainTutorial(boolean show) {
        if (show) {

            setViewGroupEnabled(aboveView, false);

            showPopupTutorial();

            showWebHelp();
        }
        readyToShowTutorial = false;
    }

    private void showWebHelp() {

        final PopupWindow popup = new PopupWindow(this);
        popup.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        CustomWebView helpWebView = new CustomWebView(this);
        String url = IMarkerApplication.config.getHelp();
        helpWebView.getSettings().setJavaScriptEnabled(true);
        helpWebView.getSettings().setLoadWithOverviewMode(true);
        helpWebView.setWebChromeClient(new WebChromeClient());
        helpWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (url.contains("http://close")) {
                    popup.dismiss();

                    if (LoadingActivity.showNewFeature) {
                        showNewFeature();
                        LoadingActivity.showNewFeature = false;
                    }
                } else {
                    super.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                popup.dismiss();

                if (LoadingActivity.showNewFeature) {
                    showNewFeature();
                    LoadingActivity.showNewFeature = false;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("http://close")) {
                    popup.dismiss();

                    if (LoadingActivity.showNewFeature) {
                        showNewFeature();
                        LoadingActivity.showNewFeature = false;
                    }
                } else {
                    view.loadUrl(url);
                }
                return true;
            }
        });
        helpWebView.setBackgroundColor(0x90000000);

        // setLayerType exists only from API 11 onward, so the software layer is applied only
        // there.
        if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
            helpWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        helpWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        helpWebView.loadUrl(url);
        popup.setContentView(helpWebView);
        popup.setBackgroundDrawable(new ColorDrawable(0x10000000));
        // Anchored at the top-left of aboveView. Shown after showPopupTutorial, so it sits above
        // the main tutorial.
        popup.showAtLocation(aboveView, Gravity.NO_GRAVITY, 0, 0);
        popup.update(100, 100);
    }

    /**
     * Does nothing once the offers tutorial flag is saved. Otherwise a thread optionally waits
     * 5000 ms and then, on the UI thread, disables the content and shows the popup.
     * stopOffersTutorial can cancel it during the wait.
     */
    public void showOffersTutorial(final boolean sleep) {
        boolean hasShownOffersTutorial = IMarkerApplication.appSharedPrefs.getBoolean("hasShownOffersTutorial", false);

        if (!hasShownOffersTutorial) {

            // Create a thread and pause for 5 seconds
            offersTutorialThread = new Thread(new Runnable() {
                public void run() {

                    try {

                        if (sleep == true) {
                            Thread.sleep(5000);
                        }

                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                setViewGroupEnabled(aboveView, false);

                                showOffersTutorialAction();
                            }
                        });

                    } catch (InterruptedException e) {
                        // Reached when stopOffersTutorial interrupts the sleep; the tutorial is
                        // skipped.
                        e.printStackTrace();
                    }
                }
            });
            offersTutorialThread.start();
        }
    }

    /**
     * Tapping the overlay or its close button dismisses the popup and re-enables the content, and
     * tapping the bubble image also opens the offers page. The image depends on the readable
     * language: "HK" is checked before "CN", and any other language keeps the layout's own image.
     * The flag is saved as soon as the popup shows.
     */
    private void showOffersTutorialAction() {

        final PopupWindow popup = new PopupWindow(this);
        popup.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        View tutorial = this.getLayoutInflater().inflate(R.layout.offer_tutorial, null);
        popup.setContentView(tutorial);
        View.OnClickListener dismissAction = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                setViewGroupEnabled(aboveView, true);
            }
        };
        tutorial.setOnClickListener(dismissAction);

        Button closeBtn = (Button) tutorial.findViewById(R.id.close_offer_tutorial);
        closeBtn.setOnClickListener(dismissAction);

        ImageView contentImg = (ImageView) tutorial.findViewById(R.id.img_offer_tutorial);

        if (IMarkerApplication.changeReadableLanguage(activity).contains("HK")) {
            contentImg.setImageResource(R.drawable.bubble_more_offer_tc);
        } else if (IMarkerApplication.changeReadableLanguage(activity).contains("CN")) {
            contentImg.setImageResource(R.drawable.bubble_more_offer_sc);
        }

        contentImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                setViewGroupEnabled(aboveView, true);
                goToOffersPage();
            }
        });

        popup.setOutsideTouchable(true);
        popup.setTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(0x70000000));
        popup.showAtLocation(aboveView, Gravity.NO_GRAVITY, 0, 0);
        popup.update(100, 100);
        IMarkerApplication.appSharedPrefs.edit().putBoolean("hasShownOffersTutorial", true).commit();
    }

    /**
     * Overlay for the main tutorial. The first touch event of any kind re-enables the content and
     * dismisses it. 500 ms later showTutorial is cleared and the offers tutorial starts with its 5
     * second delay. The shown flag is saved on display, so a process killed mid-tutorial will not
     * show it again.
     */
    private void showPopupTutorial() {

        final PopupWindow popup = new PopupWindow(this);
        popup.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        View tutorial = this.getLayoutInflater().inflate(R.layout.main_tutorial, null);
        popup.setContentView(tutorial);
        popup.setOutsideTouchable(true);
        popup.setTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(0x40000000));
        popup.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                setViewGroupEnabled(aboveView, true);
                popup.dismiss();
                // The Handler is created on the UI thread here, so the delayed runnable also runs
                // there.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showTutorial = false;
                        showOffersTutorial(true);
                    }
                }, 500);
                return true;
            }

        });
        popup.showAtLocation(aboveView, Gravity.NO_GRAVITY, 0, 0);
        popup.update(100, 100);
        IMarkerApplication.appSharedPrefs.edit().putBoolean("hasShownMainTutorial", true).commit();
    }

    /**
     * Shown once, and only to logged-out users, over the menu fragment's view. When searchEnable
     * is set, the arrow's top margin grows by 50dp converted to pixels. Example: a 20px margin at
     * density 2.0 becomes 20 + 100 = 120px.
     */
    public void showMenuTutorial() {
        boolean hasShownMenuTutorial = IMarkerApplication.appSharedPrefs.getBoolean("hasShownMenuTutorial", false);
        if (!hasShownMenuTutorial && !IMarkerApplication.isLogin()) {
            menuPopup = new PopupWindow(this);
            menuPopup.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            View tutorial = this.getLayoutInflater().inflate(R.layout.menu_tutorial, null);
            ImageView arrow = (ImageView) tutorial.findViewById(R.id.menu_arrow);
            if (MainActivity.searchEnable) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) arrow.getLayoutParams();
                params.topMargin = (int) (params.topMargin + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, this.getResources().getDisplayMetrics()));
            }
            menuPopup.setContentView(tutorial);
            menuPopup.setOutsideTouchable(true);
            menuPopup.setTouchable(true);
            menuPopup.setBackgroundDrawable(new ColorDrawable(0x40000000));
            // Any touch dismisses the popup and clears the field, so onBackPressed has nothing
            // left to dismiss.
            menuPopup.setTouchInterceptor(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    menuPopup.dismiss();
                    menuPopup = null;
                    return true;
                }

            });
            menuPopup.showAtLocation(mainMenuListFragment.getView(), Gravity.NO_GRAVITY, 0, 0);
            menuPopup.update(100, 100);
            IMarkerApplication.appSharedPrefs.edit().putBoolean("hasShownMenuTutorial", true).commit();
        }
    }

    /**
     * Back first hides the advanced search menu and any menu tutorial. It then takes the first
     * case that applies: close the fragment's setting options, let the search bar consume it,
     * remove an image viewer inside MerchantHomeFragment, remove the activity's image viewer, go
     * back in the fragment's web history, pop the fragment back stack, and finally offer to exit.
     */
    public void onBackPressed() {

        showSearchMenu(false);

        if (menuPopup != null) {
            menuPopup.dismiss();
            menuPopup = null;
        }

        // Handles any settings menu
        if (mContent instanceof CustomFragment && ((CustomFragment) mContent).settingMenuIsShown()) {
            ((CustomFragment) mContent).hideSettingOptions();
        } else if (mContent instanceof CustomFragment && ((CustomFragment) mContent).checkSearchBar(false)) {
            // The search bar has handled the back press
        } else {

            // Whether the above view is shown or not, this view still has to remove all over again
            if (mContent instanceof MerchantHomeFragment) {

                MerchantHomeFragment merchantHomeFragment = (MerchantHomeFragment) mContent;

                // The merchant page's image viewer lives in the fragment's own content view, so it
                // is searched for and removed there, and the back press ends.
                int count = merchantHomeFragment.contentView.getChildCount();

                for (int i = 0; i < count; i++) {

                    View view = merchantHomeFragment.contentView.getChildAt(i);

                    if (view.equals(merchantHomeFragment.imageViewer)) {
                        merchantHomeFragment.contentView.removeViewAt(i);
                        merchantHomeFragment.imageViewer = null;
                        return;
                    }
                }

            }

            boolean foundImageViewer = false;

            int i = 0;
            // On a match, the loop breaks with i at the viewer's index, which is then reused by
            // removeViewAt.
            for (i = 0; i < this.aboveView.getChildCount(); i++) {

                View view = this.aboveView.getChildAt(i);

                if (view.equals(imageViewer)) {
                    // We need to remove the image viewer instead
                    foundImageViewer = true;
                    break;
                }
            }

            if (foundImageViewer == true) {
                // Just hide the image viewer
                aboveView.removeViewAt(i);
                imageViewer = null;
                return;
            } else if (mContent instanceof BaseFragment && ((BaseFragment) mContent).webView != null && ((BaseFragment) mContent).webView.canGoBack()) {
                ((BaseFragment) mContent).webView.goBack();
            } else {

                // count is the support back-stack size, and the exit prompt appears only when it
                // is zero.
                int count = getSupportFragmentManager().getBackStackEntryCount();
                String urlString = null;
                if (count > 0) {
                    if (mContent instanceof CustomFragment && ((CustomFragment) mContent).webView != null) {

                        urlString = ((CustomFragment) mContent).webView.getUrl();

                        // These pages are not returned to from history; the home button's click
                        // handler is run instead, which still respects the showTutorial guard.
                        if (urlString != null && (urlString.contains("/ShellHome/Index") || urlString.contains("/TermsAndCondition"))) {
                            // This should not come back, should go home instead
                            homeButton.performClick();
                            return;
                        }
                    }

                    activity.showTopMenu(true);

                    // The fragment at index count-1 is taken as the one under the top of the back
                    // stack. This relies on switchContent adding one list entry for each
                    // back-stack entry. Example: after two back-stacked switches, count is 2 and
                    // index 1 holds the fragment replaced by the second switch.
                    if (fragmentStack != null && fragmentStack.size() > 0) {
                        mContent = fragmentStack.get(count - 1);
                        fragmentStack.remove(count - 1);
                        super.onBackPressed();
                    } else {
                        // Without the parallel list, a new home fragment replaces the content
                        // without a back entry instead of popping.
                        mainMenuListFragment.switchFragment(new NativeHomeFragment(true), MainMenuListFragment.POS_HOME, false);
                    }
                } else {

                    // Confirming exit finishes the activity and also kills the process.
                    IMarkerApplication
                            .alert(this, null, this.getString(R.string.exit_msg), this.getString(R.string.cancel),
                                    this.getString(R.string.exit), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                            android.os.Process.killProcess(android.os.Process.myPid());
                                        }
                                    }).show();
                }
            }
        }
    }


    /**
     * Shows the top bar, reloads any stored push, marks the activity as in the foreground, and
     * arms the tutorials. It then processes a pending scan result or login callback and refreshes
     * the session cookie.
     */
    protected void onResume() {

        Log.d("LIFE CYCLE", "Main Resume");

        activity.showTopMenu(true);

        /* To see if there is stored notfication after reboot */
        if (MainActivity.notificationEnable) {
            // Stored values replace the fields set in onCreate. A push saved there and not yet
            // cleared is picked up here.
            notificationMsg = this.getPreferences(Context.MODE_PRIVATE).getString("notification_message", null);
            notificationDetail = this.getPreferences(Context.MODE_PRIVATE).getString("notification_detail", null);
        }

        // Set process activity is in foreground
        isInForeground = true;

        showContent();

        // Ready to show the tutorial at any time.
        readyToShowTutorial = true;

        // Set by a delayed check in an earlier resume, so the tutorial shows at once when the user
        // comes back.
        if (showTutorial) {

            showMainTutorial();
        }

        // After one second, the tutorial flag is decided from preferences, the tutorial is shown
        // if this resume has not shown it yet, and then any stored push is handled.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                setShowTutorial();

                if (getReadyToShowTutorial())
                    showMainTutorial();

                showNotificationAlert();
            }
        }, 1000);

        super.onResume();

        if (this.countIcon != null)
            this.countIcon.bringToFront();

        // A scan delivered by onActivityResult is sent to the server here. Its handlers clear
        // result once the reply is dealt with.
        if (result != null) {
            scanAction(result);
        }

        // Only a callback that loginSuccess did not already consume gets here. A non-empty URL is
        // loaded into the current CustomFragment and an empty one reloads its page; other fragment
        // types ignore it.
        if (loginCallback != null) {

            if (mContent instanceof CustomFragment) {
                CustomFragment.needRefresh = true;

                if (loginCallback.length() > 0) {
                    ((CustomFragment) mContent).loadUrl(loginCallback);
                } else {
                    ((CustomFragment) mContent).refreshWebView();
                }

            }

            loginCallback = null;
        }

        PersistentCookies.refreshSessionId(this);
    }

    protected void onPause() {

        // Set process activity is moved to background
        isInForeground = false;

        super.onPause();
    }

    /**
     * Stored under the same "mContent" key that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getSupportFragmentManager().putFragment(outState, "mContent", mContent);
    }

    public void switchContent(Fragment fragment) {

        switchContent(fragment, false);
    }

    /**
     * Replaces the content fragment. With addBack, the outgoing fragment is kept in the back stack
     * and in fragmentStack; without it, all history is cleared. The sliding menu is closed 200 ms
     * later.
     */
    public void switchContent(Fragment fragment, boolean addBack) {

        showContent();

        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        // The animation applies only to the transaction that follows useAnimation being set, since
        // the flag is reset here.
        if (useAnimation) {
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
            useAnimation = false;
        }

        if (addBack) {

            boolean avoid = false;

            // A browser page whose URL contains "shellTC.html" is replaced without being kept in
            // history.
            if (mContent instanceof BrowserFragment) {

                String url = ((BrowserFragment) mContent).getUrl();
                if (url.contains("shellTC.html")) {
                    avoid = true;
                }
            }

            if (avoid == false) {
                // The entry is named after the stack size before it is added, so the first entry
                // is "0", the next "1", and so on.
                ft.addToBackStack("" + getSupportFragmentManager().getBackStackEntryCount());

                if (fragmentStack == null)
                    fragmentStack = new ArrayList<Fragment>();

                fragmentStack.add(mContent);
            }
        } else {
            // Pops every entry, so back from the new fragment ends at the exit prompt. The
            // parallel list is dropped to match.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentStack = null;
        }

        ft.replace(R.id.content_frame, fragment);
        // mContent changes before the commit, so code running right after this call already sees
        // the new fragment.
        mContent = fragment;
        ft.commit();
        // show the Above View
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getSlidingMenu().showContent();
            }
        }, 200);
    }

    /**
     * Setting button
     */
    public void settingButtonClick(View view) {
        Fragment newContent = new SettingFragment();
        if (newContent != null) {
            mainMenuListFragment.switchFragment(newContent);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // handle back press
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The scan request still waiting for its reply; returnResult clears it when the reply arrives.
     */
    AsyncTaskAPI scanAsyncTaskAPI;

    /**
     * Callback for every AsyncTaskAPI started with this activity as its listener. It dispatches on
     * the request's api path: scan lookups, the merchant list and the single-merchant lookup. A
     * null reply only shows a server error toast.
     */
    public void returnResult(AsyncTaskAPI asyncTaskAPI, JSONObject jsonObject) {

        if (jsonObject == null) {

            Toast.makeText(this, this.getString(R.string.server_error), Toast.LENGTH_LONG).show();
            return;
        }

        if (asyncTaskAPI.api.equals("/GetPageByImarker.ashx") || asyncTaskAPI.api.equals("/GetPageByQR.ashx")) {

            scanAsyncTaskAPI = null;

            try {

                // "Type" selects the outcome: "URL" opens the returned content, "ALERT" shows it,
                // and any other type falls back to the raw scanned text in result.
                String resultType = jsonObject.getString("Type");

                if (resultType != null) {

                    if (resultType.equalsIgnoreCase("URL")) {

                        String content = jsonObject.getString("Content");

                        // Marker pages open with free access, which skips the click limit, and
                        // with a back entry. QR pages use the default path, which counts against
                        // the limit.
                        if (asyncTaskAPI.api.equals("/GetPageByImarker.ashx")) {
                            this.openBrowserFragment(content, true, false, true);
                        } else {
                            this.openBrowserFragment(content, MainActivity.this.isUsingNative());
                        }

                        result = null;

                    } else if (resultType.equalsIgnoreCase("ALERT")) {

                        String content = jsonObject.getString("Content");
                        AlertDialog messageDialog = IMarkerApplication
                                .alert(MainActivity.this, getString(R.string.scan_title), content, getResources()
                                        .getString(R.string.ok), null, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int item) {
                                        dialog.dismiss();
                                        // result is cleared only when the alert is dismissed
                                        // through its button.
                                        result = null;
                                    }
                                }, null);
                        messageDialog.show();

                    } else {

                        // Scanned text that looks like a URL is offered for opening in an external
                        // app; other text gets a disclaimer dialog.
                        if (validateUrlPath(MainActivity.result) == true) {
                            AlertDialog undefinedDialog = IMarkerApplication
                                    .alert(MainActivity.this, getString(R.string.scan_title), result,
                                            getString(R.string.scan_close), getString(R.string.scan_open),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    result = null;
                                                }
                                            }, new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    String url = result;

                                                    if (!url.startsWith("https://") && !url.startsWith("http://"))
                                                        url = "http://" + url;

                                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                                    i.setData(Uri.parse(url));
                                                    startActivity(i);
                                                    result = null;
                                                }
                                            });
                            undefinedDialog.show();
                        } else {
                            AlertDialog undefinedDialog = IMarkerApplication
                                    .alert(MainActivity.this, getString(R.string.scan_title), result,
                                            getString(R.string.scan_disclaimer), getString(R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent(MainActivity.this, QRDisclaimerActivity.class);
                                                    startActivity(intent);
                                                }
                                            }, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                            undefinedDialog.show();

                            // Cleared right after showing, because neither button of this dialog
                            // clears it.
                            result = null;
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (asyncTaskAPI.api.equalsIgnoreCase("/zh-HK/Merchant/MerchantListAPI")) {

            try {

                boolean success = jsonObject.getBoolean("success");

                if (success == true) {

                    Gson gson = new Gson();

                    // The full merchant list is cached for
                    // CategoriesPagerFragment.getMerchantByNodeId. The detail lookup then uses the
                    // node id that nativeMerchant stored on its placeholder selectedMerchant.
                    CategoriesPagerFragment.merchants = gson.fromJson(jsonObject.getString("results"), new TypeToken<ArrayList<Merchant>>() {
                    }.getType());

                    goToMerchantDetail(ListItemsFragment.selectedMerchant.getNodeId());
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (asyncTaskAPI.api.contains("/zh-HK/Merchant/MerchantAPI")) {

            try {
                boolean success = jsonObject.getBoolean("success");

                if (success == true) {

                    ArrayList<Merchant> merchants;
                    Gson gson = new Gson();
                    merchants = gson.fromJson(jsonObject.getString("results"), new TypeToken<ArrayList<Merchant>>() {
                    }.getType());

                    // The first merchant in the reply becomes the selection. An empty list shows a
                    // toast and opens nothing.
                    if (merchants.size() > 0) {

                        ListItemsFragment.selectedMerchant = merchants.get(0);

                        MainActivity.this.goToMerchantDetail();

                    } else {
                        Toast.makeText(MainActivity.activity, MainActivity.activity.getString(R.string.no_selected_merchant), Toast.LENGTH_LONG).show();
                    }

                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Any text starting with "http" passes without further checks. Other text must match the
     * pattern as a whole: an optional scheme, a host with at least one dotted label, and an
     * optional path, with surrounding spaces allowed. Example: "shop.example.com/x?y=1" matches,
     * while "hello world" and "localhost" fail for lack of a dotted label.
     */
    public static boolean validateUrlPath(String result) {

        boolean ret = false;

        if (result.startsWith("http")) {
            ret = true;
        } else {
            final String URI_REGEX =
                    "^" +
                            "\\s*" +                            // Leading spaces is allowed.
                            "((http|https)://)?" +              // Scheme prefix is optional - default scheme is HTTP if no scheme prefix specified.
                            "[\\w\\-_]+" +                      // Host.
                            "(" +
                            "\\.[\\w\\-_]+" +                   // Multi-level domain supported.
                            ")+" +
                            "([\\w\\-\\.,@?^=%&:\\/~\\+#]*" +   // Path is optional.
                            "[\\w\\-\\@?^=%&\\/~\\+#])?" +      // Path is optional.
                            "\\s*" +                            // Trailing spaces is allowed.
                            "$";
            Pattern p = Pattern.compile(URI_REGEX);
            Matcher m = p.matcher(result);
            ret = m.matches();
        }

        return ret;
    }

    /**
     * Reapplies the current mode and title. It also sets previousMode to currentMode, so the
     * earlier previous mode is lost.
     */
    public void resetMenuTopBar() {
        this.setMenuTopBar(this.currentMode, this.navTitle.getText().toString());
    }

    /**
     * A null mode changes nothing, not even the mode fields. Otherwise the menu or back button is
     * chosen, the old mode moves into previousMode, and the case for the new mode sets the tab
     * selection and which bar variant shows. The active tab is disabled, so tapping it again does
     * nothing.
     */
    public void setMenuTopBar(MENU_TOP_BAR menuTopBar, String title, boolean hasBackButton) {

        if (menuTopBar != null) {

            if (hasBackButton == false) {
                this.menuButton.setImageResource(R.drawable.btn_menu);
                this.menuButton.setVisibility(View.VISIBLE);
                this.menuBackButton.setVisibility(View.INVISIBLE);
            } else {
                this.menuButton.setVisibility(View.INVISIBLE);
                this.menuBackButton.setVisibility(View.VISIBLE);
            }

            this.previousMode = this.currentMode;
            this.currentMode = menuTopBar;

            switch (menuTopBar) {
                case MENU_TOP_BAR_NONE:

                    // NONE with a title shows the title-only bar with the text in upper case. NONE
                    // without a title shows the tab bar with no tab selected and every tab
                    // enabled.
                    if (title != null && title.isEmpty() == false) {

                        this.topNormalBar.setVisibility(View.GONE);
                        this.topNormalTitleBar.setVisibility(View.VISIBLE);
                        this.topSearchBar.setVisibility(View.GONE);
                        this.navTitle.setText(title.toUpperCase());

                        // Only the English account-verification title is set at 20sp; every other
                        // title is set at 24sp.
                        if (IMarkerApplication.changeReadableLanguage(MainActivity.this).contains("en") &&
                                title.equalsIgnoreCase(this.getString(R.string.account_verification))) {

                            this.navTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

                        } else {
                            this.navTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                        }
                    } else {

                        this.topNormalBar.setVisibility(View.VISIBLE);
                        this.homeButton.setSelected(false);
                        this.offersButton.setSelected(false);
                        this.merchantButton.setSelected(false);
                        this.searchButton.setSelected(false);
                        this.homeButton.setEnabled(true);
                        this.offersButton.setEnabled(true);
                        this.merchantButton.setEnabled(true);
                        this.searchButton.setEnabled(true);

                        this.topNormalTitleBar.setVisibility(View.GONE);
                        this.topSearchBar.setVisibility(View.GONE);
                        this.navTitle.setText("");
                    }

                    break;
                case MENU_TOP_BAR_HOME:
                    this.homeButton.setSelected(true);
                    this.offersButton.setSelected(false);
                    this.merchantButton.setSelected(false);
                    this.searchButton.setSelected(false);
                    this.homeButton.setEnabled(false);
                    this.offersButton.setEnabled(true);
                    this.merchantButton.setEnabled(true);
                    this.searchButton.setEnabled(true);

                    this.topNormalBar.setVisibility(View.VISIBLE);
                    this.topNormalTitleBar.setVisibility(View.GONE);
                    this.topSearchBar.setVisibility(View.GONE);

                    break;
                case MENU_TOP_BAR_MERCHANT:
                    this.homeButton.setSelected(false);
                    this.offersButton.setSelected(false);
                    this.merchantButton.setSelected(true);
                    this.searchButton.setSelected(false);
                    this.homeButton.setEnabled(true);
                    this.offersButton.setEnabled(true);
                    this.merchantButton.setEnabled(false);
                    this.searchButton.setEnabled(true);

                    this.topNormalBar.setVisibility(View.VISIBLE);
                    this.topNormalTitleBar.setVisibility(View.GONE);
                    this.topSearchBar.setVisibility(View.GONE);
                    break;
                case MENU_TOP_BAR_CAMPAIGN:
                    this.homeButton.setSelected(false);
                    this.campaignButton.setSelected(true);
                    this.merchantButton.setSelected(false);
                    this.searchButton.setSelected(false);
                    this.homeButton.setEnabled(true);
                    this.campaignButton.setEnabled(false);
                    this.merchantButton.setEnabled(true);
                    this.searchButton.setEnabled(true);

                    this.topNormalBar.setVisibility(View.VISIBLE);
                    this.topNormalTitleBar.setVisibility(View.GONE);
                    this.topSearchBar.setVisibility(View.GONE);
                    break;
                // Unlike HOME or MERCHANT, this also makes the top bar visible and leaves
                // fullscreen.
                case MENU_TOP_BAR_OFFERS:
                    showTopMenu(true);

                    this.homeButton.setSelected(false);
                    this.offersButton.setSelected(true);
                    this.merchantButton.setSelected(false);
                    this.searchButton.setSelected(false);
                    this.homeButton.setEnabled(true);
                    this.offersButton.setEnabled(false);
                    this.merchantButton.setEnabled(true);
                    this.searchButton.setEnabled(true);

                    this.topNormalBar.setVisibility(View.VISIBLE);
                    this.topNormalTitleBar.setVisibility(View.GONE);
                    this.topSearchBar.setVisibility(View.GONE);
                    break;
                case MENU_TOP_BAR_SEARCH:

                    // The menu button gets the back-arrow icon, and its click handler treats it as
                    // Back while currentMode is SEARCH. The next call with hasBackButton false
                    // puts the menu icon back.
                    this.menuButton.setImageResource(R.drawable.btn_menu_back);

                    showTopMenu(true);

                    this.homeButton.setSelected(false);
                    this.offersButton.setSelected(false);
                    this.merchantButton.setSelected(false);
                    this.searchButton.setSelected(true);
                    this.homeButton.setEnabled(true);
                    this.offersButton.setEnabled(true);
                    this.merchantButton.setEnabled(true);
                    this.searchButton.setEnabled(false);

                    this.topNormalBar.setVisibility(View.GONE);
                    this.topNormalTitleBar.setVisibility(View.GONE);
                    this.topSearchBar.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }

    public void setMenuTopBar(MENU_TOP_BAR menuTopBar, String title) {
        setMenuTopBar(menuTopBar, title, false);
    }

    /* Blindly show popup from notification when the app boots up */
    private void showNotificationAlert() {

        Log.d("Notification Alert", "check right after loading");

        // A logged-in user with a stored push detail is taken to the inbox. Otherwise any stored
        // push is discarded and the badge count reset.
        if (notificationDetail != null && IMarkerApplication.isLogin()) {
            goInboxFromPush();
        } else {
            clearSavedNotification();
            checkInboxCount();
        }
    }

    /**
     * Posts to the UI thread so it can be called from other threads. The open button hands the
     * detail to checkIsPushRequest.
     */
    public void notificationAlert(final String message, final String detail) {
        if (MainActivity.notificationEnable) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IMarkerApplication
                            .alert(activity, MainActivity.this.getString(R.string.inbox), message, MainActivity.this
                                            .getString(R.string.cancel), MainActivity.this.getString(R.string.scan_open),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            checkIsPushRequest(detail);
                                        }
                                    }).show();
                }
            });
        }

    }

    /**
     * The inbox fragment becomes mContent before the switch.
     */
    private void goInboxFromPush() {
        mContent = mainMenuListFragment.inboxSetup();
        mainMenuListFragment.switchFragment(mContent, 3);
        /* Only need to be done once for each push */
        clearSavedNotification();
    }

    private void clearSavedNotification() {
        /* Destroy saved notification */
        this.notificationMsg = null;
        this.notificationDetail = null;
        // putString with a null value removes the key, so later reads in onResume return their
        // null defaults.
        this.getPreferences(Context.MODE_PRIVATE).edit().putString("notification_message", notificationMsg).commit();
        this.getPreferences(Context.MODE_PRIVATE).edit().putString("notification_detail", notificationDetail).commit();
    }

    /**
     * Handles "REQUEST::PUSH?action=…&target=…" details. The part after the marker and its
     * optional "?" is parsed as a query. For example, "REQUEST::PUSH?action=url&target=…" opens
     * the target in a browser fragment. Actions need a target: "alert" shows it, "url" opens it in
     * a browser fragment, "pop_url" opens it in the fullscreen BrowserActivity, and "scan" sends
     * it as a QR string. The stored push is cleared in all cases, matched or not.
     */
    private void checkIsPushRequest(String url) {

        if (url.contains("REQUEST::PUSH")) {
            // REQUEST::PUSH?action=(alert|url|pop_url|scan)&target=(text|url)
            String[] req = url.split("REQUEST::PUSH\\??");
            HashMap<String, String> urlMap = CustomWebView.getQueryMap(req[1]);

            String action = urlMap.get("action");
            if (action != null) {
                if (urlMap.get("target") != null) {
                    String target = urlMap.get("target");
                    if (action.equalsIgnoreCase("alert")) {
                        IMarkerApplication
                                .alert(activity, null, target, activity.getString(R.string.ok), null, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, null).show();
                    } else if (action.equalsIgnoreCase("url")) {
                        openBrowserFragment(target);
                    } else if (action.equalsIgnoreCase("pop_url")) {
                        Intent intent = new Intent(activity, BrowserActivity.class);
                        intent.putExtra("target", target);
                        activity.startActivityForResult(intent, BrowserActivity.FULLSCREEN_WEB);
                    } else if (action.equalsIgnoreCase("scan")) {
                        scanQRString(target);
                    }
                }
            }
        }
        /* Only need to be done once for each push */
        this.notificationMsg = null;
        this.notificationDetail = null;
        this.getPreferences(Context.MODE_PRIVATE).edit().putString("notification_message", notificationMsg).commit();
        this.getPreferences(Context.MODE_PRIVATE).edit().putString("notification_detail", notificationDetail).commit();
    }

    /**
     * Both login states end in resetInboxCount, which zeroes the stored count and hides the badge.
     */
    public void checkInboxCount() {

        if (IMarkerApplication.isLogin()) {
            resetInboxCount();
        } else {

            resetInboxCount();
        }
    }

    public void resetInboxCount() {

        IMarkerApplication.appSharedPrefs.edit().putInt("inboxCount", 0).commit();
        this.hideInboxCount();
    }

    private void hideInboxCount() {

        if (this.countIcon != null) {
            this.countIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Static, so it relies on the activity field set in onCreate. The keyboard is hidden for
     * whatever window owns the given view.
     */
    public static void hideSoftKeyboard(View view) {

        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSoftKeyboard(View view) {

        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Shows a merchant's detail page. If the request came from a merchant page, it clears that
     * flag and goes back instead. Otherwise it looks the merchant up in the cached list, or asks
     * MerchantAPI for it, and returnResult then calls goToMerchantDetail().
     */
    public void goToMerchantDetail(String nodeId) {

        if (MerchantHomeFragment.isFromMerchantHome) {
            MerchantHomeFragment.isFromMerchantHome = false;
            this.onBackPressed();
            return;
        }

        // The selection is replaced by the cached merchant, or set to null when the node id is not
        // in the list.
        ListItemsFragment.selectedMerchant = CategoriesPagerFragment.getMerchantByNodeId(nodeId);

        if (ListItemsFragment.selectedMerchant != null) {
            MerchantHomeFragment newFragment = new MerchantHomeFragment();
            mainMenuListFragment.switchFragment(newFragment, true);
        } else {

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("id", nodeId);

            // The reply comes back to returnResult, which selects the first merchant returned.
            AsyncTaskAPI getMerchantByIdAPI =
                    new AsyncTaskAPI(this, this, AsyncTaskAPI.CURRENT_WEBAPP_URL, "/zh-HK/Merchant/MerchantAPI", params, true, true);
            getMerchantByIdAPI.execute();
        }
    }

    /**
     * Like the overload with a node id, but uses the already selected merchant and fetches nothing
     * when there is none.
     */
    public void goToMerchantDetail() {

        if (MerchantHomeFragment.isFromMerchantHome) {
            MerchantHomeFragment.isFromMerchantHome = false;
            this.onBackPressed();
            return;
        }

        if (ListItemsFragment.selectedMerchant != null) {
            MerchantHomeFragment newFragment = new MerchantHomeFragment();
            mainMenuListFragment.switchFragment(newFragment, true);
        }
    }

    /**
     * Showing the bar also forces the window out of fullscreen. Hiding it only hides the bar and
     * leaves the window flags unchanged.
     */
    public void showTopMenu(boolean show) {
        int visibility = View.GONE;
        if (show) {
            visibility = View.VISIBLE;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        this.topMenu.setVisibility(visibility);
    }

    public void backButtonClick(View view) {
        this.onBackPressed();
    }

    /*
     * Handle the request to route any native call back to native side
     */
    public boolean checkGotoNative(String detailUrl) {

        boolean request = false;

        if (detailUrl.contains("REQUEST::GO_TO_NATIVE")) {
            request = true;

            String[] req = detailUrl.split("REQUEST::GO_TO_NATIVE\\??");
            HashMap<String, String> urlMap = CustomWebView.getQueryMap(req[1]);

            if (urlMap.get("action") != null) {

                String action[] = urlMap.get("action").split("/");
                String typeName = urlMap.get("typeName");
                String value = urlMap.get("value");

                if (action[0].toLowerCase().contains("back")) {
                    this.onBackPressed();
                } else if (action[0].toLowerCase().equals("homelist")) {

                    if (action.length > 1) {
                        nativeGeneral(action[1], typeName);
                    } else {
                        nativeGeneral(null, typeName);
                    }
                } else if (action[0].toLowerCase().equals("search")) {
                    nativeSearch(value);
                } else if (action[0].toLowerCase().equals("merchant")) {
                    nativeMerchant(value);
                }
            }
        }

        return request;
    }


    /**
     * The native home fragment opens for the given node and type, at the home position with a back
     * entry.
     */
    private void nativeGeneral(String nodeId, String typeName) {
        mainMenuListFragment.switchFragment(new NativeHomeFragment(nodeId, typeName), MainMenuListFragment.POS_HOME, true);
    }

    /**
     * A missing value only switches to search mode; a value runs the search without toggling the
     * menu.
     */
    private void nativeSearch(String queryString) {

        if (queryString == null) {
            switchToSearchMode();
        } else {
            this.showSearchResult(queryString, false);
        }
    }

    /**
     * A null node id is ignored. If the merchant list is not cached yet, a placeholder merchant
     * carrying only the node id is selected and the full list is requested; returnResult then
     * opens the detail for that id.
     */
    private void nativeMerchant(String nodeId) {

        if (nodeId != null) {
            if (CategoriesPagerFragment.merchants == null) {

                ListItemsFragment.selectedMerchant = new Merchant();
                ListItemsFragment.selectedMerchant.setNodeId(nodeId);

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("industry", "");

                AsyncTaskAPI getMerchantsAPI =
                        new AsyncTaskAPI(activity, activity, AsyncTaskAPI.CURRENT_WEBAPP_URL, "/zh-HK/Merchant/MerchantListAPI", params);
                getMerchantsAPI.execute();
            } else {
                goToMerchantDetail(nodeId);
            }
        }
    }
}
