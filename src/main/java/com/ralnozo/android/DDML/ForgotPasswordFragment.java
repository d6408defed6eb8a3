/*
 * Shows the forgot-password web page in the fragment's WebView and leaves the screen when the page
 * goes to one of three exit URLs (home, success or fail). onCreateView sets up the inherited
 * webView field, attaches an IMWebViewClient subclass and loads the membership forgot-password
 * URL. onResume and onPageStarted keep the top bar title in step with the current page. Each
 * navigation is first offered to IMWebViewClient.shouldOverrideUrlLoading, and the PIN paths and
 * exit URLs are checked here only when that method returns false.
 */
package com.ralnozo.android.DDML;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import com.ralnozo.android.DDML.menuFragment.BaseFragment;
import com.ralnozo.android.DDML.object.CustomWebView;
import com.belnovio.android.R;

public class ForgotPasswordFragment extends BaseFragment {

	EditText email;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title is set again on every resume, so coming back to this fragment restores the
		// forgot-password title even if the last page had changed it.
		MainActivity.activity.setMenuTopBar(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_NONE, getString(R.string.forgot_password), true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated without a parent and returned, leaving it to the fragment
		// machinery to attach it.
		View layout = inflater.inflate(R.layout.create_acc, null);
	    webView = (CustomWebView) layout.findViewById(R.id.acc_create_web_view);
	    // Password saving is switched off only on API levels up to JELLY_BEAN_MR2 (18).
	    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
	    	webView.getSettings().setSavePassword(false);
	    
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setLoadWithOverviewMode(true);
	    webView.setWebChromeClient(new WebChromeClient());
	    webView.setBackgroundColor(IMarkerApplication.bgColor);
	    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	    // The client uses MainActivity.activity for dialogs, intents and UI-thread posts, so that
	    // static field must already be set when this view is created.
	    webView.setWebViewClient(new IMWebViewClient(MainActivity.activity){

	  		@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The replace call removes "/_LCID_/" and leaves "Membership/Activate", so any URL
				// containing that text gets the account verification title. Every other page gets
				// the forgot-password title back.
				if(url.contains("/_LCID_/Membership/Activate".replace("/_LCID_/", "")))
					MainActivity.activity.setMenuTopBar(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_NONE, getString(R.string.account_verification), true);
				else
					MainActivity.activity.setMenuTopBar(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_NONE, getString(R.string.forgot_password), true);
			}



			@Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) 
	        {
				// A true result means the base client has already dealt with the URL (a callback
				// URL or a URL with no host), and that true is returned unchanged.
				boolean superReturn = super.shouldOverrideUrlLoading(view, url);
				if(!superReturn){
					String ActivationVerifyPin = "/ActivationVerifyPin.aspx";
					String ActivationVerifyPinProcess = "/ActivationVerifyPinProcess.aspx";
					// The new-API paths keep the literal "/_LCID_/" token, so they only match URLs
					// that contain that token as written.
					if(MainActivity.newMembershipAPI){
						ActivationVerifyPin = "/_LCID_/Membership/Activate";
						ActivationVerifyPinProcess = "/_LCID_/Membership/VerifyPinProcess";
					}
					// Both PIN pages load inside this WebView.
					if(url.contains(ActivationVerifyPinProcess) || url.contains(ActivationVerifyPin)){
						return false;
					}else if(url.contains("http://home.example/")){
						Log.d("haha", "haha Create Acc Back");
						backButtonClick(view);
						return true;
					}else if(url.contains("http://www.yahoo.com/")){
						Log.d("haha", "haha Create Acc Success");
						backButtonClick(view);
						return true;
					}else if(url.contains("http://www.google.com")){
						Log.d("haha", "haha Create Acc Fail");
						backButtonClick(view);
						return true;
					}
				}
				// Other URLs return superReturn (false), so the WebView loads them.
				return superReturn;
	        }
	    });
	    
	    // The "/_LCID_/" token is passed to the server unchanged.
	    webView.loadUrl(AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL + "/_LCID_/Membership/ForgotPassword");
		return layout;
	}
	
	
    /**
     * The View argument is not used; the call goes to the activity's own back handling.
     */
    public void backButtonClick(View v){
    	MainActivity.activity.onBackPressed();
    }
}
