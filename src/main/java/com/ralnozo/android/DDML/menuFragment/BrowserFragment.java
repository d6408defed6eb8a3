/*
 * Hosts a web page in a fragment, with the URL and display options set through setters before the
 * view is created. onCreateView picks the control mode from showTopMenu, builds the view, and
 * finds and sets up the web view. It then loads the URL normally or, with superLoad, through a
 * plain client and loadUrlWithoutParams. onResume updates the merchant top navigation or the main
 * title bar. nativeBackAction routes back presses to the activity given to the constructor.
 */
package com.ralnozo.android.DDML.menuFragment;

import android.app.Activity;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnozo.android.DDML.AsyncTaskAPI;
import com.ralnozo.android.DDML.MainActivity;
import com.ralnozo.android.DDML.MainActivity.MENU_TOP_BAR;
import com.ralnozo.android.DDML.MerchantHomeActivity;
import com.ralnozo.android.DDML.object.CustomWebView;
import com.belnovio.android.R;

public class BrowserFragment extends CustomFragment {
	
	private boolean fromNative = false;
	private boolean superLoad = false;
	private String url;
	private boolean showTopMenu = false;
	/**
	 * Cleared when showTopMenu is true, so onCreateView then leaves the MainActivity top bar as it
	 * is.
	 */
	private boolean resetTopBar = true;
	private String title = null;

	private View contentView;
	/**
	 * Set only by the three-argument constructor; when null, back handling falls to the
	 * superclass.
	 */
	private Activity activity;

	public BrowserFragment(int resouceId) {
		super(resouceId);
		
	}

	public BrowserFragment(int resouceId, Activity activity, boolean showTopMenu){
		super(resouceId);
		this.activity = activity;
		this.showTopMenu = showTopMenu;
		if (showTopMenu) resetTopBar = false;
	}
	
	public BrowserFragment(int resouceId, boolean showTopMenu){
		super(resouceId);
		this.showTopMenu = showTopMenu;
		if (showTopMenu) resetTopBar = false;
	}

	public BrowserFragment() {
		this(-1);
	}
	
	public void setSuperLoad(boolean b){
		superLoad = b;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		if(activity instanceof MerchantHomeActivity){
			((MerchantHomeActivity)activity).showTopNav(showTopMenu);
		}
		if(title != null){
			MainActivity.activity.showTopMenu(true);
			MainActivity.activity.setMenuTopBar(MENU_TOP_BAR.MENU_TOP_BAR_NONE, title, false);
		}
		
	}
	
	@Override
	public void nativeBackAction(){
		if(activity != null) activity.onBackPressed();
		else	super.nativeBackAction();	
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if(showTopMenu){
			setNoControl();
		}else{
			setHasControl();
		}
		
		contentView = super.onCreateView(inflater, container, savedInstanceState, true);
		if(getActivity() instanceof MainActivity && resetTopBar)((MainActivity)getActivity()).setMenuTopBar(MENU_TOP_BAR.MENU_TOP_BAR_NONE, null);
		webView = (CustomWebView)contentView.findViewById(R.id.browser_web_view);
		setupWebView(showTopMenu, activity);
		// The suffix is written into the url field itself, for example /page becomes
		// /page?nativeback=1, and the flag is cleared so it is added once.
		if(fromNative){
			url = url+"?nativeback=1";
			fromNative = false;
		}
		if(superLoad){	
			Log.d("Browser", "super load");		
			// Replaces the client installed by setupWebView, so it must come after that call; on
			// any SSL error the load is cancelled.
			webView.setWebViewClient(new WebViewClient() {
				    	@Override
				    	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				    		 handler.cancel();
				    	}
				    });
			webView.loadUrlWithoutParams(url);
		}else
			webView.loadUrl(url);
		
		
		return contentView;
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
	    // Relative paths get the web app base prefixed, so /Shop/List becomes CURRENT_WEBAPP_URL
	    // followed by /Shop/List. The http test also matches https, and a null argument throws.
	    this.url = url.startsWith("http") ? url : AsyncTaskAPI.CURRENT_WEBAPP_URL + url;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public void setFromNative(boolean value){
		this.fromNative = value;
	}
}
