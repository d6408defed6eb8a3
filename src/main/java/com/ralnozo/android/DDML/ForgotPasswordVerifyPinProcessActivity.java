/*
 * An activity that opens the verify-PIN-process page for the username passed in the "Username"
 * intent extra. The username and the success and fail callback URLs are URL-encoded into a query
 * string. The client closes the activity on the home, success or fail URL, and it lets no link
 * load inside the WebView. Only the first page, loaded directly with loadUrl, appears. onStart
 * swaps in LoadingActivity when no config is loaded.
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
import com.belnovio.android.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ForgotPasswordVerifyPinProcessActivity extends Activity {

	String userName;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IMarkerApplication.checkConfig(this);
		setContentView(R.layout.forgot_password_verify_pin_process);
		// The extra must be present, because URLEncoder.encode is called on this value below.
		userName = getIntent().getStringExtra("Username");
				
		String params = "";
		// As an example, a username of "a b" becomes "a+b", and the ':' and '/' in the callback
		// URLs become %3A and %2F.
		try {
			// Username and the callback URLs are encoded. If the UTF-8 encoding fails, params
			// stays empty.
			params = "?Username=" + URLEncoder.encode(userName, "UTF-8") + "&callbackSuccess=" + URLEncoder.encode("http://www.yahoo.com/", "UTF-8") + "&callbackFail=" + URLEncoder.encode("http://www.google.com", "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		CustomWebView webView = (CustomWebView) findViewById(R.id.forgot_password_verify_pin_process_web_view);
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
				// The exit URLs are checked only when the base client returned false for the URL.
				if (!superReturn) {
					if (url.contains("http://home.example/")) {
						Log.d("haha", "haha Create Acc Back");
						ForgotPasswordVerifyPinProcessActivity.this.finish();
					} else if (url.contains("http://www.yahoo.com/")) {
						Log.d("haha", "haha Create Acc Success");
						ForgotPasswordVerifyPinProcessActivity.this.finish();
					} else if (url.contains("http://www.google.com")) {
						Log.d("haha", "haha Create Acc Fail");
						ForgotPasswordVerifyPinProcessActivity.this.finish();
					}
				}
				// True is returned in every case, so clicked links never load here. The page
				// opened by loadUrl below does not pass through this method.
				return true;
			}
		});

		// The new API also needs Type=ForgotPassword, which is appended after the other values,
		// for example "?Username=a&callbackSuccess=...&callbackFail=...&Type=ForgotPassword".
		if(MainActivity.newMembershipAPI){
			params += "&Type=" + "ForgotPassword";
			webView.loadUrl(AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL + "/_LCID_/Membership/VerifyPinProcess" + params);
		}else
			webView.loadUrl(AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL + "/ForgotPasswordVerifyPinProcess.aspx" + params);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// When the application config is null, this screen closes and LoadingActivity is started
		// in its place.
		if(IMarkerApplication.config == null){
			this.finish();
			Intent intent = new Intent(ForgotPasswordVerifyPinProcessActivity.this, LoadingActivity.class);
			startActivity(intent);
		}
	}
	
	public void backButtonClick(View v) {
		finish();
	}
}
