/*
 * Runs a content screen whose layout comes from a resource id, optionally wrapped in a bottom
 * toolbar with a draggable floating button and a tabbed settings menu for sharing, text size,
 * night mode and language. Pages call setShareInfo to describe the node on show; it decides
 * whether sharing is allowed and which mode setupPageControl applies. That mode starts a favourite
 * lookup, and returnResult, on the GetFavorite response, enables the like button. The share
 * buttons read the same shareInfo map on worker threads, post through Facebook, Twitter, Weibo or
 * an intent, and report shares with a GET to the web app's Share path. onCreateView must run
 * first, because the toolbar views are only looked up there; before that a chosen mode is only
 * recorded.
 */
package com.ralnozo.android.DDML.menuFragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.model.GraphUser;
import com.ralnozo.android.DDML.AsyncTaskAPI;
import com.ralnozo.android.DDML.AsyncTaskAPICallback;
import com.ralnozo.android.DDML.BrowserActivity;
import com.ralnozo.android.DDML.IMWebViewClient;
import com.ralnozo.android.DDML.IMarkerApplication;
import com.ralnozo.android.DDML.JSInterface;
import com.ralnozo.android.DDML.LoginActivity;
import com.ralnozo.android.DDML.MainActivity;
import com.ralnozo.android.DDML.object.CustomViewPager;
import com.ralnozo.android.DDML.object.LoginUser;
import com.ralnozo.android.DDML.object.Offer;
import com.ralnozo.android.DDML.object.SearchBar;
import com.ralnozo.android.DDML.object.SlideGridAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belnovio.android.R;
import com.infteh.comboseekbar.ComboSeekBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.AccountAPI;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.keep.AccessTokenKeeper;
import com.weibo.sdk.android.net.RequestListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import opensource.DeviceUniqueID;
import opensource.ProgressHUD;
import opensource.XButton;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class CustomFragment extends BaseFragment implements AsyncTaskAPICallback, View.OnTouchListener
{
    /**
     * Request codes for the email and generic share intents. onActivityResult matches them to
     * delete the downloaded image and log the share.
     */
    private static final int SHARE_BY_EMAIL=150;
    private static final int SHARE_BY_OTHERS=151;

	/**
	 * Views from the bottom-bar layout inflated in onCreateView. They stay null when the fragment
	 * is built without the toolbar, which is why most toolbar methods check menuButtons,
	 * contentLayout or settingMenu first.
	 */
	ViewGroup menuButtons;
    ViewGroup contentLayout;
    ViewGroup mContent;
	ViewGroup fakecontentLayout;
    ViewGroup parentLayout;
    ViewGroup settingMenu;
    /**
     * Holds three tabs added in setupTabBar: index 0 is share, index 1 is content and index 2 is
     * language. showSettingOptions and disableSharing address the share tab by index 0.
     */
    public TabHost settingTabHost;
	protected ImageButton mainButton;
	/**
	 * Screen size measured in onCreateView, used to keep the dragged floating button inside the
	 * screen.
	 */
	int screenWidth;
	int screenHeight;
	/**
	 * Touch states for the floating button. ACTION_DOWN sets CLICK, moving after dragTime changes
	 * it to DRAGGING, and ACTION_UP sets STOP_DRAGGING.
	 */
	private static final int STOP_DRAGGING = 1;
	private static final int DRAGGING = 2;
	private static final int CLICK = 0;
	long startTime;
	/**
	 * Milliseconds a press must last before a move counts as a drag.
	 */
	long dragTime = 200;
	int status;
	/**
	 * Wrap-content params with no alignment rules, put on the floating button only once it is
	 * dragged; its left and top margins then hold the position.
	 */
	RelativeLayout.LayoutParams layoutParams;
	/**
	 * Layout resource inflated into the content area. It is written by onSaveInstanceState and
	 * read back in onCreateView, so a recreated fragment inflates the same layout.
	 */
	int mResourceId = -1;
	
	/**
	 * Static flag that onResume clears on every resume.
	 */
	public static boolean needRefresh = false;
	/**
	 * Progress dialog created by startLoading and dismissed and nulled by hideLoading.
	 */
	public ProgressHUD mProgressHUD;
	public String currentUrl = "";
	public String currentNodeId;
	public String currentTypeName;

	private AsyncTaskAPI addFavoriteAPI;
	private AsyncTaskAPI removeFavoriteAPI;
	private AsyncTaskAPI getFavouriteAPI;
    /**
     * Temporary image file downloaded for the current share. Each share path deletes it and sets
     * it back to null when it finishes or fails; worker threads and callbacks all write this one
     * field.
     */
    private File uploadImage;
	
	/**
	 * Last page-control mode. It stays null until setHasControl, setNoControl or setupPageControl
	 * sets it; onCreateView uses NO_CONTROL when it is still null.
	 */
	private PAGE_CONTROL currentMode = null;
	/**
	 * Whether the shown node is a favourite. GetFavorite overwrites it and each successful
	 * SetFavorite flips it.
	 */
	private boolean favourite = false;
	/**
	 * Set only by setShareInfo. When false, showSettingOptions disables the share tab.
	 */
	private boolean shareable = false;
	/**
	 * False from the start of setShareInfo until its UI-thread step has applied the page control;
	 * clearShareInfo waits for it to become true.
	 */
	private boolean pageIsSet = false;
	/**
	 * True while a Facebook post is in progress, so further taps on the button are ignored until
	 * the post completes or the user lookup fails.
	 */
	private boolean sharingOnFacebook = false;
	
	/**
	 * Keys read in this class: ShareURL, ShareTitle, ShareText, ShareImage, NodeID, NodeType,
	 * NodeURL and isShareEnabled. NodeID is parsed with Integer.parseInt wherever a share is
	 * logged.
	 */
	protected HashMap<String, String> shareInfo; //Store share info for content.
	/**
	 * Facebook session chosen or built by the share button; publishOnFacebook posts the feed
	 * request with this field.
	 */
	private Session currentSession;
	
	/**
	 * The callback URL is passed when a request token is fetched and is then intercepted in the
	 * auth dialog's WebViewClient, which reads the verifier parameter from it.
	 */
	public static final String URL_TWITTER_OAUTH_VERIFIER = "oauth_verifier";
	public static final String URL_TWITTER_OAUTH_TOKEN = "oauth_token";
	public static final String TWITTER_CALLBACK_URL = "oauth://twitter_login";
	/**
	 * Static, so they outlive the fragment. requestToken bridges fetching the authorization URL
	 * and exchanging the verifier, and once accessToken is set every later Twitter share skips the
	 * login dialog.
	 */
	private static RequestToken requestToken = null;
	private static AccessToken accessToken = null;
	
	/**
	 * Node id recorded just before an email or other-app share starts. onActivityResult prefers it
	 * over shareInfo's NodeID, and logShareInfo resets it to -1 once its request has been
	 * attempted.
	 */
	private static int shareNodeID = -1;

	/**
	 * NO_CONTROL hides the toolbar buttons. CONTROL_WITHOUT_FAVOURITE shows the toolbar with a
	 * disabled like button and starts the favourite lookup. CONTROL_WITH_FAVOURITE is applied once
	 * that lookup answers and enables the like button.
	 */
	public enum PAGE_CONTROL
	{
		NO_CONTROL,
		CONTROL_WITH_FAVOURITE,
		CONTROL_WITHOUT_FAVOURITE;
	}
	
	/**
	 * Each target becomes a path segment in logShareInfo's request URL.
	 */
	private enum SHARE_TARGET
	{
		FACEBOOK,
		WEIBO,
		TWITTER,
		EMAIL,
		OTHERS;
	}
	
	/**
	 * Every other constructor chains here. setRetainInstance keeps this instance and its fields
	 * across activity recreation; onSaveInstanceState still saves mResourceId for the case where
	 * the fragment is recreated.
	 */
	public CustomFragment(int resouceId, String nodeId, String typeName)
	{
		mResourceId = resouceId;
		setRetainInstance(true);
		currentNodeId = nodeId;
		currentTypeName = typeName;
	}
	
	/**
	 * Only records the mode; onCreateView applies it later through setupPageControl.
	 */
	public void setHasControl(){
		currentMode = CustomFragment.PAGE_CONTROL.CONTROL_WITHOUT_FAVOURITE;
		Log.d("Page Control", "setHasControl");
	}

	public void setNoControl(){
		currentMode = CustomFragment.PAGE_CONTROL.NO_CONTROL;
		Log.d("Page Control", "setNoControl");
	}
	
	/**
	 * Uses resource id -1. onCreateView inflates mResourceId, so a real layout id has to be passed
	 * or restored from saved state before the view is built.
	 */
	public CustomFragment() {
		this(-1);
	}
	
	public CustomFragment(int resouceId) {
		this(resouceId, null);
	}
	
	public CustomFragment(int resouceId, String nodeId) {
		this(resouceId, nodeId, null);
	}

	/**
	 * Shows or hides the top menu, then configures the web view against MainActivity.activity.
	 */
	protected void setupWebView(boolean showTopMenu) 
	{
		MainActivity.activity.showTopMenu(showTopMenu);	
		setupWebView(MainActivity.activity);		
	}

	/**
	 * The top menu is always toggled on MainActivity.activity; only the web view setup uses the
	 * given activity.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	protected void setupWebView(boolean showTopMenu, Activity activity) 
	{
		MainActivity.activity.showTopMenu(showTopMenu);	
		setupWebView(activity);
	}

	/**
	 * Wires the inherited webView to the activity and to this fragment. It enables JavaScript,
	 * installs IMWebViewClient and exposes a JSInterface to page scripts under the name
	 * AndroidFunction. Does nothing beyond the config check when webView is null; a null activity
	 * falls back to MainActivity.activity.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	protected void setupWebView(Activity activity) 
	{
		// set up server and language in application
		if (activity == null)
			activity = MainActivity.activity;
		// Server and language config must be in place before the web view client is created.
		IMarkerApplication.checkConfig(activity);

		if (webView != null) 
		{
				webView.setActivity(activity);				
				webView.setFragment(this);
				webView.requestFocus(View.FOCUS_DOWN);

				// Enable javascript
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.getSettings().setSavePassword(false);

				// for alert and other web stuff
				webView.setWebChromeClient(new WebChromeClient());
				webView.setWebViewClient(new IMWebViewClient(activity, this)); 
				webView.addJavascriptInterface(new JSInterface(this), "AndroidFunction");
				
				webView.setBackgroundColor(IMarkerApplication.bgColor);
					
				webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
				webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			
			// The listener consumes every long press and long clicking is also turned off, so the
			// page gets no long-press behaviour such as text selection.
			webView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
			
			// Workaround to get rid of long clicks.
			webView.setLongClickable(false);
			
			String ua = webView.getSettings().getUserAgentString();
			Log.d("WebView UA", "user agent: "+ua);
						
		}
	}
	
	/**
	 * Runs the config check, then the Activity overload, which checks the config again.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	protected void setupWebView() {
		// set up server and language in application
		IMarkerApplication.checkConfig(MainActivity.activity);
		setupWebView(MainActivity.activity);
	}
	
	private CirclePageIndicator circleIndicator;
	public CustomViewPager slideView;
	private ComboSeekBar mNightModeBar, mTextSizeBar;
	private SlideGridAdapter slideAdapter;
	private SearchBar searchBar;
	
	private ArrayList<Offer> offers;
	public static ArrayList<SlideGridAdapter.Page> offerPages;
	
	/**
	 * Binds the dots indicator to slideView, so slideView needs its adapter before this call.
	 */
	private void initPageIndicator(){
		circleIndicator.setViewPager(slideView);
	}
	
	/**
	 * Does nothing when slideView is null. On first use there is no adapter, so it clears the
	 * image loader's disc and memory caches and asks getGridLayout for the grid data. When an
	 * adapter already exists it is reattached, the pager returns to the first page and the
	 * indicator and page number are reset.
	 */
	protected void setupSlideView(String nodeId, String apiPath, String typeName)
	{
		if (slideView != null)
		{
			// Keeps up to three pages on each side of the current page alive.
			slideView.setOffscreenPageLimit(3);
			slideView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				// Pager positions are zero-based and updatePageNumber takes one-based numbers, so
				// position 0 becomes page 1.
				public void onPageSelected(int page) {
					updatePageNumber(page + 1);
				}

				// Also updates during a swipe, so the number follows the page whose left edge is
				// on screen.
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					updatePageNumber(position + 1);
				}

				public void onPageScrollStateChanged(int state) {

				}
			});

			if (slideAdapter == null) {
				// set up server and language in application
				IMarkerApplication.checkConfig(MainActivity.activity);
				
				// clean cache
				ImageLoader.getInstance().clearDiscCache();
				ImageLoader.getInstance().clearMemoryCache();

				getGridLayout(apiPath, nodeId, typeName);
				
				
			} else {
					slideView.setAdapter(slideAdapter);
					slideView.setCurrentItem(0);
					
					initPageIndicator();
					updatePageNumber(1);
			}
		}
	}

	/**
	 * Each time the fragment returns it resets the top bar, re-attaches a search bar that is still
	 * attached, hides the top menu and clears needRefresh.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		MainActivity.activity.resetMenuTopBar();
		checkSearchBar(true);
		MainActivity.activity.showTopMenu(false);	
		
		if (webView != null && webView.getUrl() != null)
			Log.d("CustomFragment Resume", webView.getUrl());
		
		needRefresh = false;
	}

	/**
	 * Releases the bitmaps held by the search bar and the slide adapter before the fragment is
	 * destroyed.
	 */
	@Override
	public void onDestroy()
	{
		Log.d("CustomFragment", "destroyed");
		
		if (searchBar != null)
			searchBar.recycleBitmap();
		if (slideAdapter != null)
			slideAdapter.recycleBitmap();
		super.onDestroy();
	}

	/**
	 * A full-screen browser result may carry a callback URL, which the web view loads. Email and
	 * other-app results delete the temporary image and log the share. shareNodeID is used when
	 * set; otherwise shareInfo's NodeID is parsed, which throws if shareInfo is null or the id is
	 * not a number.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == BrowserActivity.FULLSCREEN_WEB && data != null)
		{
			String callbackUrl = data.getStringExtra("callback");
			if (callbackUrl != null && webView != null)
			{
				webView.loadUrl(callbackUrl);
			}
		}
		
		if (requestCode == SHARE_BY_EMAIL)
		{
			if (uploadImage != null){
				uploadImage.delete();
				uploadImage = null;
			}
			if (shareNodeID != -1)
			{
				logShareInfo(SHARE_TARGET.EMAIL, shareNodeID);
			}
			else
			{
				logShareInfo(SHARE_TARGET.EMAIL, Integer.parseInt(shareInfo.get("NodeID")));
			}
		}

		if (requestCode == SHARE_BY_OTHERS)
		{
			if (uploadImage != null){
				uploadImage.delete();
				uploadImage = null;
			}
			if (shareNodeID != -1)
			{
				logShareInfo(SHARE_TARGET.OTHERS, shareNodeID);
			}
			else
			{
				logShareInfo(SHARE_TARGET.OTHERS, Integer.parseInt(shareInfo.get("NodeID")));
			}
		}
	}
	
	/**
	 * Makes every tab indicator unfocusable. It runs after the tabs are built and after the menu
	 * is hidden.
	 */
	private void tabbarRemoveFocus()
	{
		if (settingTabHost != null)
		{
			int cnt = settingTabHost.getTabWidget().getChildCount();
			for (int i=0; i<cnt; i++)
			{
				settingTabHost.getTabWidget().getChildAt(i).setFocusable(false);
			}
		}
	}
	
	/**
	 * Tabs are added in the order share, content, language, and other methods depend on those
	 * indices. setup() must be called before addTab for a TabHost looked up by id instead of
	 * hosted by a TabActivity.
	 */
	private void setupTabBar()
	{
		settingTabHost = (TabHost)contentLayout.findViewById(android.R.id.tabhost);
		if (settingTabHost != null)
		{
			settingTabHost.setup();

			LayoutInflater inflater = MainActivity.activity.getLayoutInflater();
			
			TabHost.TabSpec tabSpec = settingTabHost.newTabSpec("share");
			tabSpec.setContent(R.id.tab_share);
			
			View v = inflater.inflate(R.layout.setting_tab, null);
			TextView labelText =  (TextView) v.findViewById(R.id.tab_title);
			labelText.setText(R.string.setting_tab_share);
			
			tabSpec.setIndicator(v);
			settingTabHost.addTab(tabSpec);
			
			tabSpec = settingTabHost.newTabSpec("content");
			tabSpec.setContent(R.id.tab_content);
			
			v = inflater.inflate(R.layout.setting_tab, null);
			labelText =  (TextView) v.findViewById(R.id.tab_title);
			labelText.setText(R.string.setting_tab_content);
			
			tabSpec.setIndicator(v);
			settingTabHost.addTab(tabSpec);
			
			tabSpec = settingTabHost.newTabSpec("language");
			tabSpec.setContent(R.id.tab_language);
			
			v = inflater.inflate(R.layout.setting_tab, null);
			labelText =  (TextView) v.findViewById(R.id.tab_title);
			labelText.setText(R.string.setting_tab_language);
			
			tabSpec.setIndicator(v);
			settingTabHost.addTab(tabSpec);

			tabbarRemoveFocus();
		}
	}
	
	/**
	 * Not the framework callback: the extra canShowToolBar flag means callers invoke it
	 * themselves. It inflates content_fragment, pins the floating button to the top-right with 20
	 * px margins and measures the screen. With the toolbar, the resource layout goes into the
	 * toolbar layout's main_content; without it, the layout is added straight to content_layout.
	 * It ends by applying the recorded page-control mode.
	 */
	@SuppressWarnings("deprecation")
	public View onCreateView(
			LayoutInflater inflater, 
			ViewGroup container, 
			Bundle savedInstanceState,
			boolean canShowToolBar)
	{
		// Set up the path for web content
		IMarkerApplication.checkConfig(MainActivity.activity);

		// A recreated fragment takes its layout id from the saved state.
		if(savedInstanceState != null)
		{
			mResourceId = savedInstanceState.getInt("mResourceId");
		}

        // Inflating with a non-null root attaches to that root and returns it, so view is the new
        // RelativeLayout.
        RelativeLayout relativeLayout = new RelativeLayout(MainActivity.activity);
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.content_fragment, relativeLayout);
        parentLayout =  (ViewGroup)view.findViewById(R.id.content_layout);

		mainButton = (ImageButton) view.findViewById(R.id.main_button);
		mainButton.setDrawingCacheEnabled(true);
		mainButton.setOnTouchListener(this);
        RelativeLayout.LayoutParams mainButtonParams =(RelativeLayout.LayoutParams) mainButton.getLayoutParams();
        mainButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mainButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mainButtonParams.setMargins(20,20,20,20);
		layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		

		// Display.getSize exists only from HONEYCOMB_MR2, so older versions use the deprecated
		// getWidth and getHeight.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			Display display = MainActivity.activity.getWindowManager().getDefaultDisplay();
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}
		else {
			Display display = MainActivity.activity.getWindowManager().getDefaultDisplay();
			Point displaySize = new Point();
			display.getSize(displaySize);
			screenWidth = displaySize.x;
			screenHeight = displaySize.y;
		}


		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		if (canShowToolBar)
		{
			// The bottom bar layout supplies main_content, the settings menu and the toolbar
			// buttons, and all toolbar features depend on these lookups.
			contentLayout = (ViewGroup) MainActivity.activity.getLayoutInflater().inflate(R.layout.bottom_bar_with_share, null);
            parentLayout.addView(contentLayout);
			mContent = (ViewGroup)contentLayout.findViewById(R.id.main_content);

			
			settingMenu = (ViewGroup) contentLayout.findViewById(R.id.bottom_share_menu);
			menuButtons = (ViewGroup) contentLayout.findViewById(R.id.bottom_menu_buttons);
			
			View v = inflater.inflate(mResourceId, null);	
			
			FrameLayout.LayoutParams fragmentParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			v.setLayoutParams(fragmentParams);
			mContent.addView(v);

			// Needs contentLayout, settingMenu and menuButtons from the lines above, because it
			// wires their children.
			setBottomBar();
			
			// The floating button starts hidden in both branches; hideMenuBar is the only place
			// that shows it.
			mainButton.setVisibility(View.INVISIBLE);

			setupTabBar();
		}
		else
		{
			mainButton.setVisibility(View.INVISIBLE);
			View v = inflater.inflate(mResourceId, null);			
			parentLayout.addView(v, params);
		}

		// Now that the views exist, the mode from setHasControl, setNoControl or an earlier
		// setupPageControl call takes effect.
		if (currentMode== null)
			setupPageControl(CustomFragment.PAGE_CONTROL.NO_CONTROL);
		else
			setupPageControl(currentMode);
		
		return view;
	}
	
	public boolean settingMenuIsShown()
	{
		return (settingMenu != null && settingMenu.getVisibility() == View.VISIBLE);
	}
	
	/**
	 * Reports a share on a new thread. The GET goes to CURRENT_WEBAPP_URL, the readable language,
	 * Share, the target name and the node id, followed by the app's query string; for example
	 * EMAIL and node 42 give .../Share/Email/42 plus the query. Failures are only printed, and
	 * shareNodeID is reset afterwards either way.
	 */
	private void logShareInfo(final SHARE_TARGET shareTarget, int node_id)
	{
		Thread thread = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				String targetStr="";
				switch (shareTarget) {
				case EMAIL:
					targetStr = "Email";
					break;
				case FACEBOOK:
					targetStr = "Facebook";
					break;
				case OTHERS:
					targetStr = "Others";
					break;
				case TWITTER:
					targetStr = "Twitter";
					break;
				case WEIBO:
					targetStr = "Weibo";
					break;

				default:
					break;
				}
				try {
					URL u = new URL(AsyncTaskAPI.CURRENT_WEBAPP_URL+"/"+IMarkerApplication.changeReadableLanguage(MainActivity.activity)+"/Share/"+targetStr+"/"+node_id+((IMarkerApplication)IMarkerApplication.getContext()).loadUrlQueryString(false));
					HttpURLConnection conn = (HttpURLConnection)u.openConnection();
					conn.setConnectTimeout(20000);
					conn.setRequestMethod("GET");
					// Reading the response code sends the request and waits for the reply; the
					// body is never read.
					conn.getResponseCode();
					conn.disconnect();
					
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				shareNodeID=-1;
				
			}
		});
		thread.start();
	}
	
	/**
	 * Must run on the UI thread, because it creates a dialog.
	 */
	private void startLoading(){
		
		mProgressHUD = ProgressHUD.show(MainActivity.activity, "", true, true, null);
	}
	
	/**
	 * Nulls the reference after dismissing it, so a second call does nothing.
	 */
	private void hideLoading(){
		if (mProgressHUD != null && mProgressHUD.isShowing()){
			mProgressHUD.dismiss();
			mProgressHUD = null;
		}
	}
	
	/**
	 * Does nothing without an access token. It starts the spinner on the UI thread and builds the
	 * status on a worker thread: link, a newline, the title, then the first paragraph of ShareText
	 * if the status is not empty. For link u, title T and text A followed by a blank line and B,
	 * the status is u, T and A on three lines.
	 */
	public void publishOnTwitter(final Twitter twitter, final AccessToken accessToken){
        if (accessToken != null)
        {
        	MainActivity.activity.runOnUiThread(new Runnable() {
				      public void run() {
				    	  startLoading();
				      }
				    });
            Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					String link = shareInfo.get("ShareURL");
					if (link == null){
						link = "";
					}
					String title = shareInfo.get("ShareTitle");
					if (title == null) {
						title = "";
					}
					
					// Concat title and link
					String statusStr = link;
					if (statusStr.length() > 0)
						statusStr += "\n";
					statusStr += title;
					
					// Concat the first sentence of content if possible
					String content = shareInfo.get("ShareText").split("\n\n")[0];
					
					if (statusStr.length() > 0 && content != null && content.length() > 0)
						statusStr += "\n" + content;
					// Need to truncate the status because the max length is 140
					if (statusStr.length() > 140)
						statusStr = statusStr.substring(0, 139);
					StatusUpdate statusObj = new StatusUpdate(statusStr);
					
					// The image is attached only if it downloaded and the file exists and can be
					// read; otherwise the status goes out as text only.
					uploadImage = downloadImageAttachment(shareInfo.get("ShareImage"));
					if (uploadImage != null && uploadImage.exists() && uploadImage.canRead())
					{
						InputStream is;
						try {
							is = new BufferedInputStream(new FileInputStream(uploadImage));
							statusObj.setMedia(uploadImage.getName(), is);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}
					
					// The share is logged only when updateStatus succeeds. The spinner is hidden
					// on both outcomes and the temporary image is deleted after the attempt.
					boolean error = false;
					try {
						twitter.updateStatus(statusObj);
						logShareInfo(SHARE_TARGET.TWITTER, Integer.parseInt(shareInfo.get("NodeID")));
					} catch (final TwitterException e) {
						e.printStackTrace();
						error = true;
						MainActivity.activity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(MainActivity.activity, e.getErrorMessage(), Toast.LENGTH_LONG).show();
							}
						});
					}
					
					final boolean final_error = error;
					MainActivity.activity.runOnUiThread(new Runnable() {
						public void run() {
							if (final_error == false)
								Toast.makeText(MainActivity.activity, getString(R.string.shared_to_twittwer), Toast.LENGTH_LONG).show();
							hideLoading();
						}
					});

					if (uploadImage != null){
						uploadImage.delete();
						uploadImage = null;
					}
				}
			});           
            t.start();
        }
	}
	
	/**
	 * Taps while a post is running are ignored. It fetches the user for the session, then on a
	 * worker thread posts the share fields to that user's feed using currentSession. When no user
	 * comes back, the spinner and the in-progress flag are reset right away.
	 */
	private void publishOnFacebook(final Session session)
	{
		if (sharingOnFacebook){
			// ignore repeated taps while a share is in progress
		}
		else{
			sharingOnFacebook = true;
		
			startLoading();
		
			Request.executeMeRequestAsync(session, new Request.GraphUserCallback() 
			{
				@Override
				public void onCompleted(GraphUser user, Response response)
				{
					if (user != null)
					{
						Thread thread = new Thread(new Runnable() 
						{
							@Override
							public void run() 
							{
								Bundle params = new Bundle();
								// Each field is sent only when its key exists. ShareText is sent
								// as both description and message.
								if (shareInfo.containsKey("ShareTitle"))
									params.putString("name", shareInfo.get("ShareTitle"));
								if (shareInfo.containsKey("ShareText"))
									params.putString("description", shareInfo.get("ShareText"));
								if (shareInfo.containsKey("ShareText"))
									params.putString("message", shareInfo.get("ShareText"));
								if (shareInfo.containsKey("ShareURL"))
									params.putString("link", shareInfo.get("ShareURL"));
								if (shareInfo.containsKey("ShareImage"))
									params.putString("picture", shareInfo.get("ShareImage"));
								
								Request request = new Request(
										currentSession,
										user.getId() + "/feed",
										params,
										HttpMethod.POST,
										new Request.Callback() 
										{
											@Override
											public void onCompleted(Response response) 
											{
												// The share is logged and a toast shown whether or
												// not the post failed; the toast is the error
												// message or the success string. The spinner and the
												// in-progress flag are cleared from this callback.
												Log.d("Facebook Share", response.toString());
												final FacebookRequestError error = response.getError();
												if (error != null) 
												{
													Log.d("FACEBOOK", error.getErrorMessage());
												}
												
												MainActivity.activity.runOnUiThread(new Runnable() 
												{
													@Override
													public void run() 
													{
														logShareInfo(SHARE_TARGET.FACEBOOK, Integer.parseInt(shareInfo.get("NodeID")));
														
														if (error != null)
														{
															Toast.makeText(MainActivity.activity, error.getErrorMessage(), Toast.LENGTH_LONG).show();
														}
														else
														{
															Toast.makeText(MainActivity.activity, MainActivity.activity.getString(R.string.shared_to_facebook), Toast.LENGTH_LONG).show();
														}
													}
												});
												hideLoading();
												sharingOnFacebook = false;
											}
										});
								
								// Blocks the worker thread until the request and its callback have
								// run.
								request.executeAndWait();
							}
						});
						
						thread.start();
					}
					else
					{
						hideLoading();
						sharingOnFacebook = false;
					}
				}
			});
		}
	}
	
	/**
	 * Posts a status through the Weibo statuses API. The listener logs the share and toasts on
	 * success, or toasts the error message; in every case it deletes the temporary image and hides
	 * the spinner. The status is built on a worker thread and the spinner starts right after that
	 * thread is launched.
	 */
	private void publishOnWeibo(Oauth2AccessToken accessToken)
	{		
		final StatusesAPI weiboApi = new StatusesAPI(accessToken);
		
		final RequestListener shareListener = new RequestListener()
		{
			@Override
			public void onComplete(final String response)
			{
				Log.d("Weibo post", response);
				MainActivity.activity.runOnUiThread(new Runnable(){
					public void run(){
						logShareInfo(SHARE_TARGET.WEIBO, Integer.parseInt(shareInfo.get("NodeID")));
						Toast.makeText(MainActivity.activity, getString(R.string.shared_to_weibo), Toast.LENGTH_LONG).show();
					}
				});
				
				if (uploadImage != null){
					uploadImage.delete();
					uploadImage = null;
				}

				hideLoading();
			}
			
			@Override
			public void onError(final WeiboException e)
			{
				e.printStackTrace();
				MainActivity.activity.runOnUiThread(new Runnable() 
				{
					@Override
					public void run()
					{
						Toast.makeText(MainActivity.activity, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				});
				
				if (uploadImage != null){
					uploadImage.delete();
					uploadImage = null;
				}
				
				hideLoading();
			}
			
			@Override
			public void onIOException(final IOException e)
			{
				e.printStackTrace();
				MainActivity.activity.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						Toast.makeText(MainActivity.activity, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				});
				
				if (uploadImage != null){
					uploadImage.delete();
					uploadImage = null;
				}
				
				hideLoading();
			}
		};
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				String link = shareInfo.get("ShareURL");

				// Without a ShareURL the node's own URL is used as the link.
				if (link == null) {
					link = shareInfo.get("NodeURL");
				}
				
				String content = shareInfo.get("ShareText");
				if (content == null) {
					content = "";
				}

				// Concat title and link
				String statusStr = shareInfo.get("ShareTitle");
				if (statusStr == null)
					statusStr = "";
				else
					statusStr += " ";
				
				statusStr += link;
						
				if (statusStr.length() > 0)
					statusStr += " ";
				
				statusStr += content;
				
				String imageUrl = shareInfo.get("ShareImage");
				// With an image that downloads, upload sends the file path along with the status;
				// if there is no image or the download fails, a text-only update is sent.
				if (imageUrl != null)
				{
					uploadImage = downloadImageAttachment(imageUrl);
					if (uploadImage != null){				
						weiboApi.upload(statusStr, uploadImage.getPath(), "0.0", "0.0", shareListener);
					}
					else
					{
						weiboApi.update(statusStr, "0.0", "0.0", shareListener);
					}
				}
				else
				{
					weiboApi.update(statusStr, "0.0", "0.0", shareListener);
				}
			}
		});
		
		thread.start();
		startLoading();
	}
	
	/**
	 * Each button restarts the app in its language. The selected button comes from the stored
	 * language preference, which defaults to EN; any value other than the two Chinese codes
	 * selects EN.
	 */
	private void setupLanguageButton()
	{
		final ViewGroup enButton = (ViewGroup) settingMenu.findViewById(R.id.lang_button_en);
		enButton.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View view) {
				changeLanguage("EN");
			}
		});
		
		final ViewGroup tcButton = (ViewGroup) settingMenu.findViewById(R.id.lang_button_tc);
		tcButton.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View view) {
				changeLanguage("zh-rTW");
			}
		});
		
		final ViewGroup scButton = (ViewGroup) settingMenu.findViewById(R.id.lang_button_sc);
		scButton.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View view) {
				changeLanguage("zh-rCN");
			}
		});
		
		
		String langString = IMarkerApplication.appSharedPrefs.getString("language", "EN");
		
		if (langString.equalsIgnoreCase("zh-rCN"))
		{
			scButton.setSelected(true);
			tcButton.setSelected(false);
			enButton.setSelected(false);
		}
		else if (langString.equalsIgnoreCase("zh-rTW"))
		{
			scButton.setSelected(false);
			tcButton.setSelected(true);
			enButton.setSelected(false);
		}
		else
		{
			scButton.setSelected(false);
			tcButton.setSelected(false);
			enButton.setSelected(true);
		}
	}

	// Switch content, display content setting options.
	private void setupContentButton()
	{
		/* set up seek bar */
		mTextSizeBar = (ComboSeekBar) settingMenu.findViewById(R.id.seekbar_size);
		// The text-size bar runs 0 to 40 and snaps to multiples of 20, which map to fontSize 0, 2
		// and 4 in the page and in the stored setting. The snapping setProgress fires this
		// listener again; that nested call sees an unchanged value and returns, while the outer
		// call goes on to apply the size.
		if (mTextSizeBar != null)
		{
			mTextSizeBar.setMax(40);

			List<String> seekBarStep = Arrays.asList("", "", "", "", "", "");
			mTextSizeBar.setAdapter(seekBarStep);
			mTextSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) 
				{
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) 
				{
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Snap the progress to the nearest step of 20
					float ratio = (float)(progress / 20.0);
					// The int cast truncates ratio + 0.5, which rounds to the nearest step:
					// progress 27 gives 1.35 + 0.5 = 1.85, truncated to 1 and multiplied to 20;
					// progress 9 gives 0.95, which becomes 0.
					int finalProg = (int)(float)(ratio + 0.5) * 20;
					
					if (mTextSizeBar.getProgress() != finalProg)
					{
						mTextSizeBar.setProgress(finalProg);
					}
					else
					{
						mTextSizeBar.setProgress(finalProg);
						return;
					}

					
	                String javascript = null;
	                switch (finalProg) {
					case 0:
						javascript = "javascript:fontSize(0)";
						IMarkerApplication.setFontSize("0");
						break;
					case 10:
						javascript = "javascript:fontSize(1)";
						IMarkerApplication.setFontSize("1");
						break;
					case 20:
						javascript = "javascript:fontSize(2)";
						IMarkerApplication.setFontSize("2");
						break;
					case 30:
						javascript = "javascript:fontSize(3)";
						IMarkerApplication.setFontSize("3");
						break;
					case 40:
						javascript = "javascript:fontSize(4)";
						IMarkerApplication.setFontSize("4");
						break;
					default:
						// Set default value to normal
						javascript = "javascript:fontSize(2)";
						IMarkerApplication.setFontSize("2");
						break;
					}
	                
	                if (javascript != null && webView != null)
	                {
	                	webView.loadUrl(javascript);
	                }
				}
			});

			// Stored sizes 0, 2 and 4 become progress 0, 20 and 40.
			int fontSize = IMarkerApplication.getFontSize();
			mTextSizeBar.setProgress(fontSize * 10);
		}
				
		// Step the font size down and up with the small and big font buttons.
		final ImageView smallFontButton = (ImageView) settingMenu.findViewById(R.id.icon_font_small);
		// The small and big font buttons step the stored size by 2 within 0 to 4, for example 4 to
		// 2 to 0, and move the bar to match. At either end the press changes nothing.
		smallFontButton.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View view) 
			{
                String javascript = null;
				int fontSize = IMarkerApplication.getFontSize();

                switch (fontSize) 
                {
				case 2:
					javascript = "javascript:fontSize(0)";
					IMarkerApplication.setFontSize("0");
					mTextSizeBar.setProgress(0);
					break;
				case 4:
					javascript = "javascript:fontSize(2)";
					IMarkerApplication.setFontSize("2");
					mTextSizeBar.setProgress(20);
					break;
				default:
					break;
				}
                
                if (javascript != null && webView != null)
                {
                	webView.loadUrl(javascript);
                }
			}
		});
		
		final ImageView bigFontButton = (ImageView) settingMenu.findViewById(R.id.icon_font_big);
		bigFontButton.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View view) 
			{
                String javascript = null;
                int fontSize = IMarkerApplication.getFontSize();
                switch (fontSize) 
                {
				case 0:
					javascript = "javascript:fontSize(2)";
					IMarkerApplication.setFontSize("2");
					mTextSizeBar.setProgress(20);
					break;
				case 2:
					javascript = "javascript:fontSize(4)";
					IMarkerApplication.setFontSize("4");
					mTextSizeBar.setProgress(40);
					break;
				default:
					break;
				}
                
                if (javascript != null && webView != null)
                {
                	webView.loadUrl(javascript);
                }
			}
		});
		
		/* set up night seek bar */
		//Set the default view of night mode when initialized.
		mNightModeBar = (ComboSeekBar) settingMenu.findViewById(R.id.seekbar_night);
		// The day and night icons are also the buttons wired below; their images show which mode
		// is active.
		final ImageView dayMode = (ImageView) settingMenu.findViewById(R.id.icon_day_mode);
		final ImageView nightMode = (ImageView) settingMenu.findViewById(R.id.icon_night_mode);
		
		// Progress of 20 or more means night mode and snaps the bar to 40; anything lower means
		// day and snaps it to 0. Only a change from the stored mode swaps the icons, calls
		// nightMode(0) for night or nightMode(1) for day in the page, and stores the new mode.
		if (mNightModeBar != null)
		{
			final Drawable dayOn = this.getResources().getDrawable(R.drawable.feature_ico_day_on);
			final Drawable dayOff = this.getResources().getDrawable(R.drawable.feature_ico_day_off);
			final Drawable nightOn = this.getResources().getDrawable(R.drawable.feature_ico_nig_on);
			final Drawable nightOff = this.getResources().getDrawable(R.drawable.feature_ico_nig_off);			
			
			mNightModeBar.setMax(40);
			List<String> seekBarStep = Arrays.asList("", "", "", "", "", "");
			mNightModeBar.setAdapter(seekBarStep);
			mNightModeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
			{
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) 
				{
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) 
				{
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					boolean curNightMode = progress >= 20 ? true: false;
					if (curNightMode != IMarkerApplication.isNightMode())
					{
						String javascript;
						if (curNightMode)
						{
							mNightModeBar.setProgress(40);
							// Modify text icon status
							dayMode.setImageDrawable(dayOff);
							nightMode.setImageDrawable(nightOn);
							// Call javascript in webpage to set night mode.
							javascript = "javascript:nightMode(0)";
							IMarkerApplication.setNightMode(true);
						}
						else
						{
							mNightModeBar.setProgress(0);
							dayMode.setImageDrawable(dayOn);
							nightMode.setImageDrawable(nightOff);
							javascript = "javascript:nightMode(1)";
							IMarkerApplication.setNightMode(false);
						}
						
						if (webView != null)
						{
		                	webView.loadUrl(javascript);
						}
					}
					else //Night mode didn't change.
					{
						if (curNightMode)
						{
							mNightModeBar.setProgress(40);
						}
						else
						{
							mNightModeBar.setProgress(0);
						}
					}
				}
			});
			
			// Initialize image view on default settings menu for night mode
			if(IMarkerApplication.isNightMode())
			{
				mNightModeBar.setProgress(40);
				dayMode.setImageResource(R.drawable.feature_ico_day_off);
				nightMode.setImageResource(R.drawable.feature_ico_nig_on);
			}
			else
			{
				mNightModeBar.setProgress(0);
				dayMode.setImageResource(R.drawable.feature_ico_day_on);
				nightMode.setImageResource(R.drawable.feature_ico_nig_off);
			}
		}
		
		// set up night mode button.
		final ImageView nightModeButton = (ImageView) settingMenu.findViewById(R.id.icon_night_mode);
		// The night and day icons force their mode directly, even when that mode is already
		// active, and also move the bar.
		nightModeButton.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View view) 
			{
				mNightModeBar.setProgress(40);
				dayMode.setImageResource(R.drawable.feature_ico_day_off);
				nightMode.setImageResource(R.drawable.feature_ico_nig_on);
				String javascript = "javascript:nightMode(0)";
				IMarkerApplication.setNightMode(true);
                
                if (webView != null)
                {
                	webView.loadUrl(javascript);
                }
			}
		});
		
		final ImageView dayModeButton = (ImageView) settingMenu.findViewById(R.id.icon_day_mode);
		dayModeButton.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View view) 
			{
				mNightModeBar.setProgress(0);
				dayMode.setImageResource(R.drawable.feature_ico_day_on);
				nightMode.setImageResource(R.drawable.feature_ico_nig_off);
				String javascript = "javascript:nightMode(1)";
				IMarkerApplication.setNightMode(false);
                
                if (webView != null)
                {
                	webView.loadUrl(javascript);
                }
			}
		});
	}
	
	/**
	 * The share tab is disabled when there is no share info or it is not shareable. Otherwise it
	 * is re-enabled at full opacity, since an earlier call may have dimmed it.
	 */
	private void showSettingOptions()
	{
		if (settingMenu != null)
		{
			settingMenu.setVisibility(View.VISIBLE);
			if (shareInfo == null || shareable == false)
			{
				disableSharing();
			}
			else
			{
				settingTabHost.getTabWidget().getChildTabViewAt(0).setEnabled(true);
				settingTabHost.getTabWidget().getChildTabViewAt(0).setAlpha(1.0f);
			}
		}
	}
	
	public void hideSettingOptions()
	{
		if (settingMenu != null)
		{
			settingMenu.setVisibility(View.GONE);
			tabbarRemoveFocus();			
		}
	}
	
	/**
	 * Returns true for an empty subset; otherwise every element must be contained in the superset.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset)
	{
		for (String element : subset)
		{
			if (!superset.contains(element))
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Wires the five share buttons. Each touch listener recolours its label on press and release
	 * and returns false, so the click listener still fires. Each click first closes the settings
	 * menu.
	 */
	private void setupShareOptions()
	{
		final ViewGroup facebookBtn = (ViewGroup) settingMenu.findViewById(R.id.share_facebook_button);
		facebookBtn.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View view, MotionEvent event) 
			{				
				TextView label = (TextView) view.findViewById(R.id.share_facebook_label);
				
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					label.setTextColor(Color.parseColor("#D1D1D1"));
				}
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					label.setTextColor(Color.parseColor("#666666"));
				}
				return false;
			}
		});
		
		// With an open session that already has publish_actions, it posts right away. With an open
		// session without it, it asks for that permission and posts from a one-time callback. With
		// no open session, it builds a session backed by the shared-preferences token cache and
		// opens it for publishing in the web login dialog.
		facebookBtn.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View view) 
			{
				hideSettingOptions();

				// Find the active session which can only be used if it is open
				currentSession = Session.getActiveSession();
				if (currentSession != null && currentSession.isOpened())
				{
					// 1. Check if app has right to post on facebook
					List<String> requiredPermissions = Arrays.asList("publish_actions");
					boolean hasPermission = true;
					List<String> permissions = currentSession.getPermissions();
					if (!isSubsetOf(requiredPermissions, permissions)) 
					{
						hasPermission = false;
					}
					
					// 2. Post on facebook timeline if has right
					if (hasPermission)
					{
						publishOnFacebook(currentSession);
					}
					// 3. Request for post rights on your behalf if doesn't has right
					else
					{
						// The callback removes itself after its first call, so later session
						// changes do not post again; it posts only if the permission was granted.
						currentSession.addCallback(new Session.StatusCallback() 
						{
							@Override
							public void call(Session session, SessionState sessionState, Exception e) 
							{
								if (session.getPermissions().contains("publish_actions"))
								{
									publishOnFacebook(currentSession);
								}
								currentSession.removeCallback(this);
							}
						});
						Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(MainActivity.activity, requiredPermissions) ;
						currentSession.requestNewPublishPermissions(newPermissionsRequest);
					}
				}
				else
				{
					currentSession = new Session.Builder(MainActivity.activity)
						.setTokenCachingStrategy(new SharedPreferencesTokenCachingStrategy(MainActivity.activity))
						.build();

					String token = currentSession.getAccessToken();
					// A cached token is cleared and the session rebuilt, so the open request
					// always starts a fresh login.
					if (token.length() > 0)
					{
						currentSession.closeAndClearTokenInformation();

						currentSession = new Session.Builder(MainActivity.activity)
							.setTokenCachingStrategy(new SharedPreferencesTokenCachingStrategy(MainActivity.activity))
							.build();
					}

					Session.OpenRequest openRequest = new Session.OpenRequest(MainActivity.activity);
					openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
					openRequest.setRequestCode(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE);
					ArrayList<String> permissions = new ArrayList<String>();
					permissions.add("publish_stream");
					openRequest.setPermissions(permissions);
					openRequest.setCallback(new Session.StatusCallback() 
					{
						@Override
						public void call(final Session session, SessionState sessionState, final Exception exception) 
						{
							if (session.isOpened())
							{
								publishOnFacebook(session);
							}
							if (exception != null && isAdded())
							{
				    			MainActivity.activity.runOnUiThread(new Runnable() {
				    				
				    				public void run() {
				    					Toast.makeText(MainActivity.activity, exception.toString(), Toast.LENGTH_LONG).show();
				    				}
				    			});
							}
						}
					});
					
					// Setting it as the active session before opening lets the next tap find it
					// through getActiveSession.
					Session.setActiveSession(currentSession);
					currentSession.openForPublish(openRequest);
				}
			}
		});
		
		final ViewGroup twitterBtn = (ViewGroup) settingMenu.findViewById(R.id.share_twitter_button);
		twitterBtn.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View view, MotionEvent event) 
			{
				TextView label = (TextView) view.findViewById(R.id.share_twitter_label);
				
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					label.setTextColor(Color.parseColor("#D1D1D1"));
				}
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					label.setTextColor(Color.parseColor("#666666"));
				}
				return false;
			}
		});

		// The Twitter client uses the consumer key and secret from resources, plus the cached
		// access token when there is one. With that token it posts at once from a worker thread.
		// Without it, it fetches a request token and shows a dialog whose WebView loads the
		// authorization page.
		twitterBtn.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View view) 
			{
				
				hideSettingOptions();
				
				ConfigurationBuilder cb = new ConfigurationBuilder();
				cb.setDebugEnabled(true)
				  .setOAuthConsumerKey(getString(R.string.twitter_consumer_key))
				  .setOAuthConsumerSecret(getString(R.string.twitter_consumer_secret));
				if (accessToken != null)
				{
					cb.setOAuthAccessToken(accessToken.getToken());
					cb.setOAuthAccessTokenSecret(accessToken.getTokenSecret());
				}
				TwitterFactory tf = new TwitterFactory(cb.build());
		        final Twitter twitter = tf.getInstance();

		        Thread thread = new Thread(new Runnable(){
		            String authorizationURL;

					@Override
		            public void run() {
		            	if (accessToken != null)
		                {
		                	 publishOnTwitter(twitter, accessToken);
		                }
		                else
		                {
				            try{
				            	requestToken = twitter.getOAuthRequestToken(TWITTER_CALLBACK_URL);
		                        authorizationURL = requestToken.getAuthorizationURL();

		                        MainActivity.activity.runOnUiThread(new Runnable() {
		              			      public void run() {
		              			    	final Dialog twitterDialog = new Dialog(MainActivity.activity);
		              			    	twitterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		              			    	twitterDialog.setContentView(R.layout.twitter_auth_dialog);
		              					twitterDialog.setCancelable(true);
		              					twitterDialog.setCanceledOnTouchOutside(true);	
		              					twitterDialog.show();						
		              					final WebView webview = (WebView) twitterDialog.findViewById(R.id.twitter_webview); 
		              					WebViewClient wvClient=new WebViewClient() {
		              			            @Override
		              			            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
		              			            	// Every navigation in the dialog passes through
		              			            	// here: URLs containing the callback end the flow
		              			            	// and close the dialog, and any other URL is loaded
		              			            	// in the same view. Returning true keeps the WebView
		              			            	// from handling the URL itself.
		              			            	if (url.contains(TWITTER_CALLBACK_URL)) 
		              			            	{
		              			            		final Uri uri = Uri.parse(url);
		              			            		final String verifier = uri.getQueryParameter(URL_TWITTER_OAUTH_VERIFIER);

		              			            		// Without a verifier the dialog closes and nothing
		              			            		// is posted.
		              			            		if (verifier != null) 
		              			            		{
		              			            			Log.d("Twitter", "Login complete");
	              			            				Thread thread = new Thread(new Runnable() 
		              			            			{
		              			            				@Override
		              			            				public void run() 
		              			            				{
		              			            					try {				
		              			            							
		              			    							ConfigurationBuilder cb = new ConfigurationBuilder();
		              			    							cb.setDebugEnabled(true)
		              			    							  .setOAuthConsumerKey(getString(R.string.twitter_consumer_key))
		              			    							  .setOAuthConsumerSecret(getString(R.string.twitter_consumer_secret));
		              			    							TwitterFactory tf = new TwitterFactory(cb.build());
		              			    					        Twitter twitter = tf.getInstance();
		              			    							// The exchange uses a new client holding only the
		              			    							// consumer credentials. The resulting token is kept
		              			    							// in the static field, so later shares skip this
		              			    							// dialog.
		              			    							accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
		              			   
		              			    					        Log.e("Twitter OAuth Token", "> received");
		              			    					        publishOnTwitter(twitter, accessToken);
		              			            				} catch (Exception e1) {
		              			    							Log.e("Twitter Login Error", "> " + e1.getMessage());
		              			    						}
		              			            				}
		              			 
		              			            			});
		              			            			thread.start();
		              			            		}
		              			            		twitterDialog.dismiss();
		              			            	}
		              			            	else {
		              		                        view.loadUrl(url);
		              		                    }
		              			            	return true;
		              			            }
		              					};
		              					webview.setWebViewClient(wvClient);
		              					webview.loadUrl(authorizationURL);
		              			      }
		              			    });


				            } catch (final TwitterException e) {
				                e.printStackTrace();
				                MainActivity.activity.runOnUiThread(new Runnable() {
				          			public void run() 
				          			{
				          				if (isAdded())
				          				{
				          					Toast.makeText(MainActivity.activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				          				}
				          			}
				          		});
				            }
		                }
		            }
		        });

		        thread.start();
			}
		});
		
		final ViewGroup weiboBtn = (ViewGroup) settingMenu.findViewById(R.id.share_weibo_button);
		weiboBtn.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View view, MotionEvent event) 
			{				
				TextView label = (TextView) view.findViewById(R.id.share_weibo_label);
				
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					label.setTextColor(Color.parseColor("#D1D1D1"));
				}
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					label.setTextColor(Color.parseColor("#666666"));
				}
				return false;
			}
		});
		
		// Cookies are turned off before authorising and back on in every auth outcome, or at once
		// when the stored token is still valid. A valid token posts directly. An expired but
		// non-empty token first ends the server session, clears the stored token and then
		// re-authorises. No token goes straight to authorisation.
		weiboBtn.setOnClickListener(new View.OnClickListener() 
		{            
			@Override
			public void onClick(View v) 
			{
				hideSettingOptions();

				final Weibo mWeibo = Weibo.getInstance(getString(R.string.wb_app_id), getString(R.string.wb_redirect_url));
				Oauth2AccessToken accessToken = mWeibo.accessToken;
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.setAcceptCookie(false);
				
				if (accessToken != null && accessToken.isSessionValid())
				{
					cookieManager.setAcceptCookie(true);
					publishOnWeibo(accessToken);
				}
				else if (accessToken != null && accessToken.getToken().length() != 0)
				{
					AccountAPI accountAPI = new AccountAPI(accessToken);
					accountAPI.endSession(new RequestListener() {
						// A session that cannot be ended (e.g. its token has expired) is forgotten all the same
						@Override
						public void onIOException(IOException e) {
							e.printStackTrace();
							onComplete(e.toString());
						}
						
						@Override
						public void onError(WeiboException e) {
							e.printStackTrace();
							onComplete(e.toString());
						}
						
						@Override
						public void onComplete(String response) {
							Log.d("Weibo Logout", response);
							AccessTokenKeeper.clear(MainActivity.activity);
							MainActivity.activity.runOnUiThread(new Runnable() 
							{							
								@Override
								public void run() {
									mWeibo.authorize(MainActivity.activity, new AuthDialogListener());
								}
							});
						}
					});	
				}
				else
				{
					mWeibo.authorize(MainActivity.activity, new AuthDialogListener());
				}
			}
		});
		
		final ViewGroup emailBtn  = (ViewGroup) settingMenu.findViewById(R.id.share_email_button);
		emailBtn.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				TextView label = (TextView) view.findViewById(R.id.share_email_label);
				
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					label.setTextColor(Color.parseColor("#D1D1D1"));
				}
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					label.setTextColor(Color.parseColor("#666666"));
				}
				return false;
			}
		});
		
		// Builds the body on a worker thread as HTML paragraphs, a link then the text; URL u and
		// text t give <p><a href='u'>u</a></p><p>t</p> before Html.fromHtml converts it. The title
		// becomes the subject and the image, if it downloads, is attached as a stream.
		emailBtn.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View view) 
			{
				hideSettingOptions();
				
				
				Thread thread = new Thread(new Runnable() {
					
					@Override
					public void run() {

						String message="";
						if (shareInfo.containsKey("ShareURL")){
							String url = shareInfo.get("ShareURL");
							message+="<p><a href='"+url+"'>"+url+"</a></p>";
						}
						
						if (shareInfo.containsKey("ShareText")){
							message+="<p>"+shareInfo.get("ShareText")+"</p>";
						}
						
						String subject=shareInfo.get("ShareTitle");
						
				    	Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
				        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(""+message));

						if (shareInfo.containsKey("ShareImage"))
						{
							uploadImage = downloadImageAttachment(shareInfo.get("ShareImage"));
							if (uploadImage != null && uploadImage.exists() && uploadImage.canRead()){
							  intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(uploadImage));
							}
						}

				        intent.setType("message/rfc822");
				        try
				        {
					        // shareNodeID is stored before the activity starts, so
					        // onActivityResult can log the share.
					        shareNodeID = Integer.parseInt(shareInfo.get("NodeID"));
				        	startActivityForResult(intent, SHARE_BY_EMAIL);
				        }
				        catch (ActivityNotFoundException e)
				        {
				        	// No app on the device can handle the intent
				        	if (uploadImage != null){
				        		uploadImage.delete();
				        		uploadImage = null;
				        	}
				    			MainActivity.activity.runOnUiThread(new Runnable() 
				    			{
				    				public void run() 
				    				{
				    					Toast.makeText(MainActivity.activity, getString(R.string.share_email_error), Toast.LENGTH_SHORT).show();
				    				}
				    			});
				        }
					}
				});
				thread.start();
			}
		});
		
		final ViewGroup otherBtn  = (ViewGroup) settingMenu.findViewById(R.id.share_others_button);
		otherBtn.setOnTouchListener(new View.OnTouchListener() 
		{			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				TextView label = (TextView) v.findViewById(R.id.share_others_label);
				
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					label.setTextColor(Color.parseColor("#D1D1D1"));
				}
				if (event.getAction() == MotionEvent.ACTION_UP){
					label.setTextColor(Color.parseColor("#666666"));
				}
				return false;
			}
		});
		
		// Same body, subject and attachment as the email button, but typed text/plain and tagged
		// SHARE_BY_OTHERS. It shows the same error toast when no app handles the intent.
		otherBtn.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View view) 
			{
				hideSettingOptions();
				
				
				Thread thread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						String message="";
						if (shareInfo.containsKey("ShareURL")){
							String url = shareInfo.get("ShareURL");
							message+="<p><a href='"+url+"'>"+url+"</a></p>";
						}
						
						if (shareInfo.containsKey("ShareText")){
							message+="<p>"+shareInfo.get("ShareText")+"</p>";
						}
						
						String subject=shareInfo.get("ShareTitle");
						
				    	Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
				        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(""+message));

						if (shareInfo.containsKey("ShareImage")){
							uploadImage = downloadImageAttachment(shareInfo.get("ShareImage"));
							if (uploadImage != null && uploadImage.exists() && uploadImage.canRead()){
							  intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(uploadImage));
							}
						}

				        intent.setType("text/plain");
				        try
				        {
					        shareNodeID = Integer.parseInt(shareInfo.get("NodeID"));
				        	startActivityForResult(intent, SHARE_BY_OTHERS);
				        }
				        catch (ActivityNotFoundException e)
				        {
				        	// No app on the device can handle the intent
				        	if (uploadImage != null){
				        		uploadImage.delete();
				        		uploadImage = null;
				        	}
				    			MainActivity.activity.runOnUiThread(new Runnable() {
				    				  public void run() {
				    					    Toast.makeText(MainActivity.activity, getString(R.string.share_email_error), Toast.LENGTH_SHORT).show();
				    				  }
				    			});
				        }


					}
				});
				thread.start();
			}
		});
	}
	
	/**
	 * Returns null for a null URL or any failure. The file goes in the external storage root and
	 * is named imarker_share_img. plus everything after the URL's last dot, so .../pic.jpg becomes
	 * imarker_share_img.jpg. Every share uses that one file name, so each download overwrites the
	 * last one with the same extension.
	 */
	private File downloadImageAttachment(String url)
	{
		File result = null;
		if (url != null)
		{
			try
			{
			  URL u = new URL(url);
			  URLConnection c = u.openConnection();
			  c.connect();
			  InputStream is = new BufferedInputStream(u.openStream());
			  File sdCard = Environment.getExternalStorageDirectory();
			  String[] components = url.split("\\.");
			  String fileName = "imarker_share_img." + components[components.length-1];
			  result = new File(sdCard, fileName);
			  
			  // FileOutputStream truncates an existing file, so leftover bytes from a previous
			  // download do not remain.
			  if(!result.exists()){
				  result.createNewFile();
			  }
			  
			  OutputStream fos = new FileOutputStream(result);
			  
			  // Buffer for read and write data to file
			  byte[] buf = new byte[1024];
			  int read = 0;
			  
			  while ( (read = is.read(buf)) != -1 ){
				  
				  fos.write(buf, 0, read);
			  }
			  fos.flush();
			  // Close file
			  fos.close();
			  // Close connection to server.
			  is.close();
			}
			catch(Exception e)
			{
				Log.d("Download error", "" + e.getMessage());
				result = null;
			}
		}
		
		return result;
	}
	
	/**
	 * Turns cookies back on whatever the outcome. On success it builds a token from the returned
	 * access_token and expires_in values, stores it through AccessTokenKeeper and posts.
	 */
	private class AuthDialogListener implements WeiboAuthListener
	{
		CookieManager cookieManager = CookieManager.getInstance();
		
		@Override
		public void onComplete(Bundle values)
		{
			cookieManager.setAcceptCookie(true);
			
            String token = values.getString("access_token");
            String expires_in = values.getString("expires_in");
            Oauth2AccessToken accessToken = new Oauth2AccessToken(token, expires_in);
            AccessTokenKeeper.keepAccessToken(MainActivity.activity, accessToken);
            publishOnWeibo(accessToken);
		}
		
		@Override
		public void onError(WeiboDialogError e) 
		{
			cookieManager.setAcceptCookie(true);
		}
		
		@Override
		public void onCancel()
		{
			cookieManager.setAcceptCookie(true);
		}
		
		@Override
		public void onWeiboException(WeiboException e)
		{
			cookieManager.setAcceptCookie(true);
		}
	};
	
	/**
	 * Switches between FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN, clearing one before adding
	 * the other. Does nothing while the fragment is detached.
	 */
	private void setScreenMode(boolean isFullScreen)
	{
		if (isAdded())
		{
			if (isFullScreen) 
			{
				MainActivity.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				MainActivity.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} 
			else 
			{
				MainActivity.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				MainActivity.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			}
		}
	}
	
	/**
	 * Only with the toolbar: hides the floating button and leaves full screen, without showing the
	 * toolbar buttons.
	 */
	public void initMenuBar()
	{
		if (menuButtons != null)
		{
			mainButton.setVisibility(View.INVISIBLE);
			setScreenMode(false);
		}
	}

	/**
	 * Shows the toolbar and leaves full screen. The stored isShowToolBar flag is written false
	 * here and true in hideMenuBar, and setupPageControl reads it the same way, so false means the
	 * toolbar is shown.
	 */
	public void showMenuBar()
	{
		if (menuButtons != null)
		{
			menuButtons.setVisibility(View.VISIBLE);			
			mainButton.setVisibility(View.INVISIBLE);
			setScreenMode(false);
			
			if(isAdded())
			{
				SharedPreferences.Editor prefsEditor = IMarkerApplication.appSharedPrefs.edit();
				prefsEditor.putBoolean("isShowToolBar", false);
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Enters full screen, hides the toolbar and any open settings menu, records the hidden state
	 * and shows the floating button so the toolbar can be brought back.
	 */
	public void hideMenuBar()
	{
		if (menuButtons != null)
		{
			setScreenMode(true);
			menuButtons.setVisibility(View.GONE);
			if (settingMenu != null && settingMenu.getVisibility() == View.VISIBLE)
			{
				settingMenu.setVisibility(View.GONE);
			}
			
			SharedPreferences.Editor prefsEditor = IMarkerApplication.appSharedPrefs.edit();
			prefsEditor.putBoolean("isShowToolBar", true);
			prefsEditor.commit();
			
			mainButton.setVisibility(View.VISIBLE);
		}
	}
		
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
	    super.onSaveInstanceState(savedInstanceState);
	    savedInstanceState.putInt("mResourceId", mResourceId);
	}

	
	/**
	 * A press released before it becomes a drag counts as a tap and shows the toolbar. A move at
	 * least dragTime ms after the press starts dragging, and then the button follows the finger:
	 * left = rawX - width/2, top = rawY - height, clamped to the screen. For example, width 100,
	 * screen width 1080 and rawX 1070 give 1020, clamped to 980. Returns false so other handling
	 * still runs.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{		
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
				status = CLICK;
				startTime = System.currentTimeMillis();
		}
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			if(status == CLICK)
				showMenuBar();
			status = STOP_DRAGGING;
			Log.i("Drag", "Stopped Dragging");
		} 
		else if(event.getAction() == MotionEvent.ACTION_MOVE)
		{
			if((status == CLICK && (System.currentTimeMillis() - startTime >= dragTime)) || status == DRAGGING)
			{
				status = DRAGGING;

				int x_cord = (int)event.getRawX()-mainButton.getWidth()/2;
				int y_cord = (int)event.getRawY()-mainButton.getHeight();

				if(x_cord < 0)
					x_cord = 0;
				else if(x_cord > screenWidth-mainButton.getWidth())
					x_cord = screenWidth-mainButton.getWidth();
				if(y_cord < 0)
					y_cord = 0;
				else if(y_cord > screenHeight-mainButton.getHeight())
					y_cord = screenHeight-mainButton.getHeight();

				layoutParams.setMargins(x_cord, y_cord, 0, 0);
				// The new params have no parent-alignment rules, so from the first drag on the
				// margins position the button from the top-left.
				mainButton.setLayoutParams(layoutParams);		
				mainButton.invalidate();
			}
		} 
		return false;
	}	
	
	public void refreshWebView() 
	{
		if (webView != null) 
		{
			webView.reload();
		}
	}
	
	/**
	 * Sorts responses by API path; a null result is ignored and JSON errors are only printed.
	 * SetFavorite success flips favourite, and both outcomes rebuild the like button from
	 * favourite, which reverts its optimistic selection on failure. GetFavorite stores the flag
	 * and enables the like button unless the mode is NO_CONTROL. Logout clears the stored user and
	 * restarts MainActivity. The offer list is parsed with Gson when success is true.
	 */
	@Override
    public void returnResult(AsyncTaskAPI task, JSONObject result)
	{
		try 
		{
			if (result != null)
			{
				if (task.api.equals("/Api/SetFavorite.ashx"))
				{
					if (result.getString("Result").equalsIgnoreCase("SUCCESS"))
					{
						favourite = (favourite == true) ? false : true;
						setupLikeButton(true);
					}
					else
					{
						String error = result.getString("Message");
						Toast.makeText(MainActivity.activity, error, Toast.LENGTH_LONG).show();

						setupLikeButton(true);
					}
				} 
				else if (task.api.equals("/Api/GetFavorite.ashx"))
				{
					try 
					{
						Log.d("page control", "page control: get favourite");
						favourite = result.getBoolean("Favorite");
						if (currentMode != CustomFragment.PAGE_CONTROL.NO_CONTROL)
							setupPageControl(CustomFragment.PAGE_CONTROL.CONTROL_WITH_FAVOURITE);
					} 
					catch (JSONException e) 
					{
						e.printStackTrace();
					}
				}
				else if (task.api.equals("/Api/Logout.ashx"))
				{
					MainActivity.activity.finish();
					SharedPreferences.Editor prefsEditor = IMarkerApplication.appSharedPrefs.edit();
					prefsEditor.putString("loginUser", null);
					prefsEditor.commit();
					
					Intent intent = new Intent(MainActivity.activity, MainActivity.class);
					startActivity(intent);
				} 
				else if (task.api.equalsIgnoreCase("/zh-HK/Offer/OfferListAPI"))
				{
					boolean success = result.getBoolean("success");
					
					
					if(success){

						Gson gson = new Gson();
						offers = gson.fromJson(result.getString("results"), new TypeToken<ArrayList<Offer>>(){ }.getType());
					}
					
					// Runs even when success is false, rebuilding the pages from whatever offers
					// were kept before.
					changeOfferToPage();
				}
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces the static offerPages with a fresh list of one-by-one pages, one per offer; with no
	 * offers it stays empty. Every 110. in an image URL becomes 330., so .../a_110.jpg becomes
	 * .../a_330.jpg.
	 */
	private void changeOfferToPage(){
		
		offerPages = new ArrayList<SlideGridAdapter.Page>();
		
		if(offers != null){

			for(int i=0;i<offers.size();i++){
				
				Offer offer = offers.get(i);
				SlideGridAdapter.Page page = new SlideGridAdapter.Page();
				page.setColspan(1);
				page.setRowspan(1);
				page.setDetailUrl(offer.getLink());
				
				page.setImgUrl(offer.getPostImage().replace("110.", "330."));
				page.setNodeId(offer.getNodeId());
				page.setTitle(offer.getTitle());

				offerPages.add(page);
		}}
	}
	
	/**
	 * Runs only when shareInfo has NodeType and NodeID and the fragment is attached. When no login
	 * user is stored it sends empty UserID and eToken. The last constructor argument is false, the
	 * position getGridLayout uses for canShowLoading.
	 */
	public void getFavourite()
	{
		if (shareInfo != null && shareInfo.containsKey("NodeType") && shareInfo.containsKey("NodeID") && isAdded())
		{
			Gson gson = new Gson();
			String json = IMarkerApplication.appSharedPrefs.getString("loginUser", "");
			LoginUser loginUser = gson.fromJson(json, LoginUser.class);
	
			Context context = MainActivity.activity;
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("APIVersion", "3");
			params.put("NodeType", shareInfo.get("NodeType"));
			params.put("NodeID", shareInfo.get("NodeID"));
			params.put("isLogined", Boolean.toString(IMarkerApplication.isLogin()));
			if (loginUser != null) 
			{
				params.put("UserID", loginUser.getUserId());
				params.put("eToken", loginUser.getToken());
			} 
			else 
			{
				params.put("UserID", "");
				params.put("eToken", "");
			}
			params.put("DeviceID", DeviceUniqueID.getDeviceUniqueID(context));
			params.put("LCID", IMarkerApplication.changeReadableLanguage(context));
			
			getFavouriteAPI = new AsyncTaskAPI(MainActivity.activity, 
					this,
					AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL,
					"/Api/GetFavorite.ashx",
					params, false);
			getFavouriteAPI.execute();
		}
	}
	
	private boolean isFavourite()
	{
		return favourite;
	}
	
	/**
	 * Needs a logged-in user and reads the stored user, expecting it to be present. Both this and
	 * removeMyFavorite call SetFavorite, differing only in the SetFavorite value, and returnResult
	 * flips favourite on either success.
	 */
	private void addMyFavorite()
	{
		if (IMarkerApplication.isLogin())
		{
			Gson gson = new Gson();
			String json = IMarkerApplication.appSharedPrefs.getString("loginUser", "");
			LoginUser loginUser = gson.fromJson(json, LoginUser.class);
	
			Context context = MainActivity.activity;
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("APIVersion", "3");
			params.put("NodeType", shareInfo.get("NodeType"));
			params.put("NodeID", shareInfo.get("NodeID"));
			params.put("isLogined", "true");
			params.put("UserID", loginUser.getUserId());
			params.put("eToken", loginUser.getToken());
			params.put("DeviceID", DeviceUniqueID.getDeviceUniqueID(context));
			params.put("LCID", IMarkerApplication.changeReadableLanguage(context));
	
			params.put("SetFavorite", "true");
			addFavoriteAPI = new AsyncTaskAPI(MainActivity.activity,
					this,
					AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL,
					"/Api/SetFavorite.ashx", 
					params);
			addFavoriteAPI.execute();
		}
		else
		{
			IMarkerApplication.alert(MainActivity.activity, null, this.getString(R.string.login_required_msg)).show();
		}
	}
	
	private void removeMyFavorite()
	{
		if (IMarkerApplication.isLogin())
		{
			Gson gson = new Gson();
			String json = IMarkerApplication.appSharedPrefs.getString("loginUser", "");
			LoginUser loginUser = gson.fromJson(json, LoginUser.class);
	
			Context context = MainActivity.activity;
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("APIVersion", "3");
			params.put("NodeType", shareInfo.get("NodeType"));
			params.put("NodeID", shareInfo.get("NodeID"));
			params.put("isLogined", "true");
			params.put("UserID", loginUser.getUserId());
			params.put("eToken", loginUser.getToken());
			params.put("DeviceID", DeviceUniqueID.getDeviceUniqueID(context));
			params.put("LCID", IMarkerApplication.changeReadableLanguage(context));
	
			params.put("SetFavorite", "false");
			removeFavoriteAPI = new AsyncTaskAPI(MainActivity.activity, 
					this, 
					AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL, 
					"/Api/SetFavorite.ashx",
					params);
			removeFavoriteAPI.execute();
		}
		else
		{
			IMarkerApplication.alert(MainActivity.activity, null, this.getString(R.string.login_required_msg)).show();
		}
	}
	
	/**
	 * A worker thread spins until setShareInfo's UI step has set pageIsSet, then nulls shareInfo,
	 * so the clear lands after the pending page-control update instead of before it.
	 */
	public void clearShareInfo()
	{
		Thread thread = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				while (pageIsSet == false){}

				shareInfo = null;
				Thread.currentThread().interrupt();
			}
		});
		
		thread.start();
	}
	
	/**
	 * Disables the share tab and dims it to 0.3. From HONEYCOMB View.setAlpha is used; earlier
	 * versions hold the alpha with a zero-length AlphaAnimation using fillAfter. It then switches
	 * to tab 1, the content tab.
	 */
	private void disableSharing()
	{
		settingTabHost.getTabWidget().getChildTabViewAt(0).setEnabled(false);
		float alpha = 0.3f;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		settingTabHost.getTabWidget().getChildTabViewAt(0).setAlpha(alpha);
		}
		else {
		final AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
		animation.setDuration(0);
		animation.setFillAfter(true);
		settingTabHost.getTabWidget().getChildTabViewAt(0).startAnimation(animation);
		}
		settingTabHost.setCurrentTab(1);
	}
	
	/**
	 * Stores the map and changes it in place. It is shareable only if it has isShareEnabled and
	 * ShareText, isShareEnabled parses as true and ShareText is non-empty. A missing ShareURL, or
	 * one containing facebook.com//posts, is replaced by NodeURL. When attached, the UI thread
	 * picks CONTROL_WITHOUT_FAVOURITE if NodeID, NodeType and isShareEnabled exist, whatever
	 * isShareEnabled's value, and NO_CONTROL otherwise.
	 */
	public void setShareInfo(HashMap<String, String> shareInfo)
	{
		pageIsSet = false;
		this.shareInfo = shareInfo;
		shareable = false;
		
		if (this.shareInfo != null)
		{
			if (this.shareInfo.containsKey("isShareEnabled") && this.shareInfo.containsKey("ShareText"))
			{
				shareable = Boolean.parseBoolean(this.shareInfo.get("isShareEnabled"));
				if (shareable)
				{ 
					if (!this.shareInfo.containsKey("ShareURL"))
					{
						this.shareInfo.put("ShareURL", this.shareInfo.get("NodeURL"));
					}
					else if (this.shareInfo.get("ShareURL").contains("facebook.com//posts"))
					{
						this.shareInfo.put("ShareURL", this.shareInfo.get("NodeURL"));
					}
					
					if (this.shareInfo.get("ShareText").length() == 0)
					{
						shareable = false;
					}
				}
			}
		}
		
		if (isAdded())
		{
			MainActivity.activity.runOnUiThread(new Runnable() {
			      public void run() {
			    	  Log.d("page control", "page control: set share info");
			    	  if (CustomFragment.this.shareInfo != null && CustomFragment.this.shareInfo.containsKey("NodeID") && CustomFragment.this.shareInfo.containsKey("NodeType") && CustomFragment.this.shareInfo.containsKey("isShareEnabled"))
			    	  {
			    		  setupPageControl(CustomFragment.PAGE_CONTROL.CONTROL_WITHOUT_FAVOURITE);
			    	  }
			    	  else
			    	  {
			    		  
			    		  setupPageControl(CustomFragment.PAGE_CONTROL.NO_CONTROL);
			    	  }
			    	  pageIsSet = true;
			      }
			    });
		}
	}
	
	public void CheckPageControl(String url)
	{
	}
	
	/**
	 * Finishes the current activity, applies the new locale and restarts MainActivity with landing
	 * set to setting; a null code does nothing.
	 */
	private void changeLanguage(String languageCode)
	{
    	if (languageCode != null) 
    	{
    		MainActivity.activity.finish(); // kill current activity			
    		IMarkerApplication.changeLocale(MainActivity.activity, languageCode);
			Intent intent = new Intent(MainActivity.activity, MainActivity.class);
        	intent.putExtra("landing", "setting");
		    this.startActivity(intent);
    	}
	}
	
	/**
	 * Called once from onCreateView. It starts with the settings menu hidden, wires its share,
	 * language and content tabs, and wires the full-screen, back and refresh buttons. The setting
	 * and like buttons start with false.
	 */
	private void setBottomBar()
	{
		if (contentLayout != null)
		{
			if (settingMenu != null)
			{
				settingMenu.setVisibility(View.GONE);
				setupShareOptions();
				setupLanguageButton();
				setupContentButton();
				
				// Tapping the menu background closes it.
				settingMenu.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						hideSettingOptions();
					}
				});
			}
			
			contentLayout.findViewById(R.id.scan_full_screen_button).setOnClickListener(new View.OnClickListener() 
			{			
				@Override
				public void onClick(View view) 
				{
					if (settingMenuIsShown())
					{
						hideSettingOptions();
					}
					
					hideMenuBar();
				}
			});
			
			setupSettingButton(false);
			setupLikeButton(false);
				
			contentLayout.findViewById(R.id.scan_back_button).setOnClickListener(new View.OnClickListener() 
			{			
				@Override
				public void onClick(View view) 
				{
					if (settingMenuIsShown())
					{
						hideSettingOptions();
					}
					
					bottomBarBackAction();
				}
			});
			
			contentLayout.findViewById(R.id.scan_refresh_button).setOnClickListener(new View.OnClickListener() 
			{			
				@Override
				public void onClick(View view) 
				{
					if (settingMenuIsShown())
					{
						hideSettingOptions();
					}
					refreshWebView();
				}
			});
		}
	}

	/**
	 * On the UI thread, web history goes back first, clearing shareInfo because the previous page
	 * sets its own. With no history, or no web view, it falls back to the fragment back stack.
	 */
	public void bottomBarBackAction() {
		if (webView != null)
		{
			MainActivity.activity.runOnUiThread(new Runnable() {
				  public void run() {
					  if (webView.canGoBack()) 
						{
							shareInfo = null;
							webView.goBack();
						} 
						else 
						{
							nativeBackAction();
						}
				  }
				});
		}
		else
		{
			nativeBackAction();
		}
	}

	/**
	 * Toggles the settings menu on ACTION_DOWN instead of on click, and returns false so the touch
	 * is still delivered.
	 */
	private void setupSettingButton(boolean enabled)
	{
		final XButton button = (XButton) contentLayout.findViewById(R.id.scan_setting_button);
		button.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View view, MotionEvent event) 
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					if (settingMenu.getVisibility() != View.VISIBLE)
					{
						showSettingOptions();
					}
					else
					{
						hideSettingOptions();
					}
				}
				return false;
			}
		});
		
		// The setting button is always enabled.
		if (true)
		{
			button.getBackground().setAlpha(255);
			button.setEnabled(true);
		}
		else
		{
			button.getBackground().setAlpha(127);
			button.setEnabled(false);
		}
	}
	
	/**
	 * Sets the selected state from favourite and installs a new click listener on each call. A
	 * logged-in tap flips the selection at once and sends the request; returnResult later restores
	 * the real state. A logged-out tap offers to open LoginActivity. The button is enabled only
	 * when enabled is true and shareInfo has NodeID and NodeType; otherwise it is half transparent
	 * and unclickable.
	 */
	private void setupLikeButton(boolean enabled)
	{
		final ImageButton button  = (ImageButton) contentLayout.findViewById(R.id.scan_like_button);
		button.setSelected(favourite);
		button.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				if (IMarkerApplication.isLogin())
				{
					if (isFavourite())
					{
						button.setSelected(false);
						removeMyFavorite();
					}
					else
					{
						button.setSelected(true);
						addMyFavorite();
					}					
				}
				else
				{
					IMarkerApplication.alert(MainActivity.activity, 
							null, 
							CustomFragment.this.getString(R.string.login_required_msg),
							CustomFragment.this.getString(R.string.cancel),
							CustomFragment.this.getString(R.string.login_now),
							new DialogInterface.OnClickListener() {				
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							},
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(MainActivity.activity, LoginActivity.class);
						            startActivityForResult(intent, 1);
								}
							}).show();
				}
			}
		});
		
		if (enabled == true && (shareInfo != null && shareInfo.containsKey("NodeID") && shareInfo.containsKey("NodeType")))
		{
			// Before HONEYCOMB ImageView.setAlpha takes 0 to 255; from HONEYCOMB View.setAlpha
			// takes 0 to 1, so 127 and 0.5 are both half opacity.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
			{
				button.setAlpha(255);
			} 
			else 
			{
				button.setAlpha(1.0f);
			}
			button.setClickable(true);
			button.setSelected(isFavourite());
		}
		else
		{
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				button.setAlpha(127);
			} else {
				button.setAlpha(0.5f);
			}
			button.setClickable(false);
		}
	}
	
	/**
	 * Always records the mode but changes views only when the toolbar exists and the fragment is
	 * attached. The usual sequence is setShareInfo choosing CONTROL_WITHOUT_FAVOURITE, which
	 * starts getFavourite; its response in returnResult then applies CONTROL_WITH_FAVOURITE.
	 */
	private void setupPageControl(CustomFragment.PAGE_CONTROL mode)
	{
		currentMode = mode;
		
		if (contentLayout != null)
		{
			if (isAdded())
			{
				boolean isShowToolBar = IMarkerApplication.appSharedPrefs.getBoolean("isShowToolBar", false);
								
				switch (mode) 
				{
				case NO_CONTROL:
				{
					if (MainActivity.activity instanceof MainActivity)
						MainActivity.activity.showTopMenu(true);
					menuButtons.setVisibility(View.GONE);
					initMenuBar();
				}
					break;
				case CONTROL_WITH_FAVOURITE:
				{
					if (MainActivity.activity instanceof MainActivity)
						MainActivity.activity.showTopMenu(false);;
					setupSettingButton(true);
					setupLikeButton(true);
				}
					break;
				case CONTROL_WITHOUT_FAVOURITE:
				{
					if (MainActivity.activity instanceof MainActivity)
						MainActivity.activity.showTopMenu(false);;
					setupSettingButton(false);
					setupLikeButton(false);
					getFavourite();
					
					// The stored flag defaults to false, so the toolbar shows unless the user last
					// hid it.
					if(isShowToolBar == false) {
						showMenuBar();
					}
					else {
						hideMenuBar();
					}
					
				}
					break;
				}
			}		
		}
	}
	
	/**
	 * Acts only when the search bar view is attached. Hiding returns true; showing re-attaches it
	 * and returns false, as does the case with nothing attached.
	 */
	public boolean checkSearchBar(boolean show)
	{
		if (searchBar != null && searchBar.getView().getParent() != null)
		{
			if (show == false)
			{
				hideSearchBar();
				return true;
			}
			else
			{
				showSearchBar();
			}
		}
		return false;
	}
	
	/**
	 * Builds the search bar once, and only when search is enabled and the fragment is attached,
	 * then shows it.
	 */
	private void initSearchBar()
	{
		if (MainActivity.searchEnable)
		{
			if (searchBar == null && isAdded())
			{
				ViewGroup searchBarLayout = (ViewGroup) MainActivity.activity.getLayoutInflater().inflate(R.layout.search_bar_with_results, null);
				searchBar = new SearchBar(this, searchBarLayout);
			}
			showSearchBar();
		}
	}

	/**
	 * The view is detached from any current parent before being re-added, or given match-parent
	 * params the first time. The content under it is disabled before the search bar is added, so
	 * the search bar itself stays enabled.
	 */
	private void showSearchBar()
	{
		if (MainActivity.searchEnable)
		{
			if (searchBar != null)
			{
				if (searchBar.getView().getParent() == null)
				{
					searchBar.getView().setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				}
				else
				{
					((ViewGroup)searchBar.getView().getParent()).removeView(searchBar.getView());
				}

				IMarkerApplication.enableViews(mContent, false);
				
				mContent.addView(searchBar.getView());
				searchBar.checkWhenShowUp();
			}
			else
			{
				initSearchBar();
			}
		}
	}
	
	/**
	 * Removes the search bar and re-enables the content views that showSearchBar disabled.
	 */
	public void hideSearchBar()
	{
		if (MainActivity.searchEnable && searchBar != null)
		{
			mContent.removeView(searchBar.getView());
			IMarkerApplication.enableViews(mContent, true);
		}
	}
	
	public void loadUrl(String url)
	{
		if (webView != null) webView.loadUrl(url);
	}
	
	public void updateTopBar(String title)
	{
		// No top bar to update here.
	}
	
	/**
	 * Stores the zero-based page on the adapter. The top bar gets no title when the adapter path
	 * contains /Home/Index2 and no node id is set, and the page title otherwise.
	 */
	public void updatePageNumber(int pageNo) 
	{
		if (slideAdapter != null) 
		{
			slideAdapter.currentPage = pageNo-1;
			String currentPageUrl = slideAdapter.currentPath;
			
			// make it compatible with default URL
			if (currentPageUrl.contains("/_LCID_/Home/Index2".replace("/_LCID_", "")) && currentNodeId == null)
			{
				updateTopBar(null);
			}
			else 
			{
				updateTopBar(slideAdapter.pageTitle);
			}
		}
	}
	
	/**
	 * Goes back only when the fragment back stack has entries, so this path never closes the
	 * activity.
	 */
	public void nativeBackAction()
	{
		if (MainActivity.activity.getSupportFragmentManager().getBackStackEntryCount() > 0)
		{
			MainActivity.activity.onBackPressed();
		}
	}
	
	/**
	 * Defaults to the first page with the loading indicator shown.
	 */
	public void getGridLayout(String path, String currentNodeId, String typeName) {
		getGridLayout(path, currentNodeId, typeName, 0, true);
	} 
	
	
	public void getGridLayout(String path, String currentNodeId, String typeName, int page) {
		getGridLayout(path, currentNodeId, typeName, page, true);
	}	
	
	/**
	 * Runs only when slideView exists and the fragment is attached. _LCID_ in the path is replaced
	 * by the readable language, and CurrentPage is one-based, so page 0 is sent as 1. Login fields
	 * are added when a user is stored and typeName defaults to empty. The request goes to
	 * CURRENT_WEBAPP_URL with this fragment as the callback.
	 */
	public void getGridLayout(String path, String currentNodeId, String typeName, int page, boolean canShowLoading) {
		if (slideView != null && isAdded()) 
		{		
			String api = path.replace("_LCID_",IMarkerApplication.changeReadableLanguage(MainActivity.activity));
			
			Gson gson = new Gson();
			String json = IMarkerApplication.appSharedPrefs.getString("loginUser", "");
			LoginUser loginUser = gson.fromJson(json, LoginUser.class);
	 
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("APIVersion", "3");
			if (slideView != null)
				params.put("CurrentPage", "" + (page+1));
			if (currentNodeId != null)
				params.put("NodeID", currentNodeId);
			if (typeName != null)
				params.put("typeName", typeName);
			else
				params.put("typeName", "");
			
			if (loginUser != null) 
			{
				params.put("isLogined", "true");
				params.put("UserID", loginUser.getUserId());
				params.put("eToken", loginUser.getToken());
			} 
			else 
			{
				params.put("isLogined", "false");
			}
			params.put("DeviceID", DeviceUniqueID.getDeviceUniqueID(MainActivity.activity));
			params.put("LCID", IMarkerApplication.changeReadableLanguage(MainActivity.activity));

			AsyncTaskAPI asyncTaskAPI = new AsyncTaskAPI(MainActivity.activity,
					this,
					AsyncTaskAPI.CURRENT_WEBAPP_URL, 
					api, 
					params,
					canShowLoading);
			asyncTaskAPI.execute();
		}
	}
}
