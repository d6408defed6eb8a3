/*
 * An activity that shows the forgot-password PIN verification page in a CustomWebView and closes
 * itself when the page reaches the home, success or fail URL. onCreate checks the config, sets up
 * the WebView, installs a client that lets only the PIN pages load, and opens either the new
 * membership page or the legacy .aspx page together with the success and fail callback URLs.
 * onStart swaps in LoadingActivity when no config is loaded.
 */
package com.ralnozo.android.DDML;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ralnozo.android.DDML.object.CustomWebView;
import com.ralnozo.android.DDML.object.IMarkerConfig;
import com.belnovio.android.R;

public class ForgotPasswordVerifyPinActivity extends Activity {

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IMarkerApplication.checkConfig(this);
		setContentView(R.layout.forgot_password_verify_pin);

		// These two URLs are given to loadUrlWithCallback and are also matched literally in the
		// client below, so both places must change together.
		String callbackSuccess = "http://www.yahoo.com/";
		String callbackFail = "http://www.google.com";
		
		CustomWebView webView = (CustomWebView) findViewById(R.id.forgot_password_verify_pin_web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setSavePassword(false);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setBackgroundColor(IMarkerApplication.bgColor);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(new IMWebViewClient(this) {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i("webViewurl", "webView... webView URL:" + url);
				boolean superReturn = super.shouldOverrideUrlLoading(view, url);
				if (!superReturn) {
					String ForgotPasswordVerifyPin = "/ForgotPasswordVerifyPin.aspx";
					String ForgotPasswordVerifyPinProcess = "/ForgotPasswordVerifyPinProcess.aspx";
					// Unlike the fragment, which matches the raw "/_LCID_/" token, this code runs
					// the new-API paths through IMarkerConfig.replaceTag before comparing.
					if(MainActivity.newMembershipAPI){
						ForgotPasswordVerifyPin = IMarkerConfig.replaceTag("/_LCID_/Membership/ForgotPassword");
						ForgotPasswordVerifyPinProcess = IMarkerConfig.replaceTag("/_LCID_/Membership/VerifyPinProcess");
					}
					// Only these two paths return false, so only they load inside the WebView.
					if (url.contains(ForgotPasswordVerifyPinProcess) || url.contains(ForgotPasswordVerifyPin)) {
						return false;
					} else if (url.contains("http://home.example/")) {
						Log.d("haha", "haha Create Acc Back");
						ForgotPasswordVerifyPinActivity.this.finish();
					} else if (url.contains("http://www.yahoo.com/")) {
						Log.d("haha", "haha Create Acc Success");
						ForgotPasswordVerifyPinActivity.this.finish();
					} else if (url.contains("http://www.google.com")) {
						Log.d("haha", "haha Create Acc Fail");
						ForgotPasswordVerifyPinActivity.this.finish();
					}
				}
				// Every other URL returns true and is not loaded here, including one the base
				// client already handled. The exit URLs also close the activity.
				return true;
			}
		});

		
		// The page matches the paths that the URL checks above let load.
		if(MainActivity.newMembershipAPI)
			webView.loadUrlWithCallback(AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL + "/_LCID_/Membership/ForgotPassword", callbackSuccess, callbackFail);
		else
			webView.loadUrlWithCallback(AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL + "/ForgotPasswordVerifyPin.aspx", callbackSuccess, callbackFail);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// When the application config is null, this screen closes and LoadingActivity is started
		// in its place.
		if(IMarkerApplication.config == null){
			this.finish();
			Intent intent = new Intent(ForgotPasswordVerifyPinActivity.this, LoadingActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * Closes the activity; the View argument is not used.
	 */
	public void backButtonClick(View v) {
		finish();
	}
}
