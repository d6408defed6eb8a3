/*
 * Shows a web page in a full-screen WebView, taking the page address and two optional callback
 * URLs from the intent extras. With both callbacks present, a custom client checks each
 * navigation. Activation PIN pages load normally, three fixed URLs close the screen, a callback
 * match goes back, and any other URL is loaded into the same view. Without both callbacks, a plain
 * IMWebViewClient just loads the target.
 */
package com.ralnozo.android.DDML;

import android.app.Activity;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ralnozo.android.DDML.object.CustomWebView;
import com.belnovio.android.R;

public class BrowserActivity extends Activity {
	private CustomWebView webView;
	
	/**
	 * Set from the extras; stays null when the intent has no extras or lacks the key.
	 */
	private String target;
	private String callbackSuccess;
	private String callbackFail;
	public static final int FULLSCREEN_WEB = 2000;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		 IMarkerApplication.checkConfig(this);

        Bundle b = getIntent().getExtras();
        if (b != null) {
	        target = b.getString("target");
	        callbackSuccess = b.getString("callbackSuccess");
	        callbackFail = b.getString("callbackFail");
        }

        setContentView(R.layout.browser);
        
		webView = (CustomWebView)findViewById(R.id.browser_web_view);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
	    webView.getSettings().setJavaScriptEnabled(true);    		
	    webView.getSettings().setLoadWithOverviewMode(true);
	    webView.setWebChromeClient(new WebChromeClient());
	    
	    // Both callbacks must be set; if either is missing, the plain client branch is used.
	    if (callbackSuccess != null && callbackFail != null) {
			webView.setWebViewClient(new IMWebViewClient(this) {
		        @Override
		        public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        	String verifyPin = "/ActivationVerifyPin.aspx";
		        	String verifyPinProcess = "/ActivationVerifyPinProcess.aspx";
		        	if (MainActivity.newMembershipAPI) {
		        		verifyPin = "/_LCID_/Membership/Activate";
		        		verifyPinProcess = "/_LCID_/Membership/VerifyPinProcess";
		        	}
		        	
		        	// Returning false lets the WebView load PIN pages itself. Example: with the
		        	// new API flag on, a URL containing /_LCID_/Membership/Activate stops here.
		        	if (url.contains(verifyPinProcess) || url.contains(verifyPin)) {
		        		return false;
		        	}
		        	
		            // The fixed URLs are checked before the callbacks, so a callback equal to one
		            // of them finishes the activity instead of going back.
		            if(url.contains("http://photo-app.example/")) {
		            	Log.d("haha", "haha Create Acc Back");
		            	finish();
		            }
		            else if (url.contains("http://www.yahoo.com/")) {
		            	Log.d("haha", "haha Create Acc Success");
		            	finish();
		            }
		            else if (url.contains("http://www.google.com")) {
		            	Log.d("haha", "haha Create Acc Fail");
		            	finish();
		            }
		            else if (url.equalsIgnoreCase(callbackFail)) {
		            	// callback if login failed
		            	backToCallback(callbackFail);
		            }
		            else if (url.equalsIgnoreCase(callbackSuccess)) {
		            	// callback if login success
		            	backToCallback(callbackSuccess);
		            }
		            else {
		            	// Loading the URL here and returning true keeps every other link inside
		            	// this WebView.
		            	view.loadUrl(url);
		            }
		            return true;
		        }
		        
		        @Override
		        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		        	// Any SSL error cancels the load.
		        	handler.cancel();
		        }		        
		    });
			
			webView.loadUrlWithCallback(target, callbackSuccess, callbackFail);
	    }
	    else {
			webView.setWebViewClient(new IMWebViewClient(this));
			
			webView.loadUrl(target);
	    }
	}
	
	/**
	 * Goes back through the default back handling, which finishes this activity.
	 */
	private void backToCallback(String callback) {
		super.onBackPressed();
	}

}
