/*
 * Hosts the account registration web page in a WebView and closes itself when the page reaches one
 * of three fixed URLs. Two of those URLs are also passed as the success and fail callbacks. The
 * registration path and the activation PIN paths both switch on MainActivity.newMembershipAPI.
 * Each navigation goes through IMWebViewClient first, and the extra URL checks run only when it
 * did not handle the URL.
 */
package com.ralnozo.android.DDML;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ralnozo.android.DDML.object.CustomWebView;
import com.belnovio.android.R;

public class CreateAccountActivity extends Activity {		
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		 IMarkerApplication.checkConfig(this);

        setContentView(R.layout.create_acc);
        
		String callbackSuccess = "http://www.yahoo.com/";
		String callbackFail = "http://www.google.com";     
        
		CustomWebView webView = (CustomWebView)findViewById(R.id.acc_create_web_view);
		// Saving form passwords is turned off on API level 18 and below.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
			webView.getSettings().setSavePassword(false);			
		}
	    webView.getSettings().setJavaScriptEnabled(true);    		
	    webView.getSettings().setLoadWithOverviewMode(true);
	    webView.setWebChromeClient(new WebChromeClient());
	    webView.setBackgroundColor(IMarkerApplication.bgColor);
	    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(new IMWebViewClient(this) {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    		Log.i("webViewurl", "webView... webView URL:" + url);
	        	
	        	// The parent client decides first; a true result skips the checks below.
	        	boolean result = super.shouldOverrideUrlLoading(view, url);
	        	
	    		if (!result) {	    		    	
	    	    	String verifyPin = "/ActivationVerifyPin.aspx";
	    	    	String verifyPinProcess = "/ActivationVerifyPinProcess.aspx";
	    	    	if (MainActivity.newMembershipAPI) {
	    	    		verifyPin = "/_LCID_/Membership/Activate";
	    	    		verifyPinProcess = "/_LCID_/Membership/VerifyPinProcess";
	    	    	}
	    	    	
	    	    	// PIN pages return false, so the WebView loads them itself.
	    	    	if (url.contains(verifyPinProcess) || url.contains(verifyPin)) {
	    	    		return false;
	    	    	}
	    	    	
		            if(url.contains("http://photo-app.example/")) {
		            	Log.d("haha", "haha Create Acc Back");
		            	finish();
		            	return true;
		            }
		            else if (url.contains("http://www.yahoo.com/")) {
		            	Log.d("haha", "haha Create Acc Success");
		            	finish();
		            	return true;
		            }
		            else if (url.contains("http://www.google.com")) {
		            	Log.d("haha", "haha Create Acc Fail");
		            	finish();
		            	return true;
		            }
	    		}
	    		// The final answer depends only on the flag, not on result: with the new API the
	    		// WebView loads the URL, and with the old one it does not.
	    		if (MainActivity.newMembershipAPI) {
	    			return false;
	    		}
	            else {
	            	return true;
	            }
	        }
		});
		// The registration path differs between the new and old membership API; both use the same
		// base URL and fixed callbacks.
		if (MainActivity.newMembershipAPI) {
			webView.loadUrlWithCallback(AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL + "/_LCID_/Membership/Registration", callbackSuccess, callbackFail);
		}
		else {
			webView.loadUrlWithCallback(AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL + "/Registration.aspx", callbackSuccess, callbackFail);
		}
	}
	
	public void backButtonClick (View v) {
		finish();
	}
}
