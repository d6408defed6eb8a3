/*
 * Shows the feedback form web page in a WebView under a fixed title; the page URL comes from the
 * loaded app config. Each navigation goes to IMWebViewClient first. If that does not handle it,
 * PIN pages load normally and three fixed URLs close the activity. Every other path through the
 * hook ends by returning true.
 */
package com.ralnozo.android.DDML;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralnozo.android.DDML.object.CustomWebView;
import com.belnovio.android.R;

public class FeedbackFormActivity extends Activity {		
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		 IMarkerApplication.checkConfig(this);

        setContentView(R.layout.activity_feedback_form);
        
		String callbackSuccess = "http://www.yahoo.com/";
		String callbackFail = "http://www.google.com";  
		
        TextView titleTextView = (TextView)findViewById(R.id.nav_menu_title);
        titleTextView.setText(R.string.feedback_form);
        
		CustomWebView webView = (CustomWebView)findViewById(R.id.acc_create_web_view);
	    webView.getSettings().setJavaScriptEnabled(true);    		
	    webView.getSettings().setLoadWithOverviewMode(true);
	    webView.setWebChromeClient(new WebChromeClient());
	    webView.setBackgroundColor(IMarkerApplication.bgColor);
	    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(new IMWebViewClient(this) {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    		Log.i("webViewurl", "webView... webView URL:" + url);
	        	
	        	// The checks below run only when the parent client leaves the URL unhandled.
	        	boolean result = super.shouldOverrideUrlLoading(view, url);
	        	
	    		if (!result) {	    		    	
	    	    	String verifyPin = "/ActivationVerifyPin.aspx";
	    	    	String verifyPinProcess = "/ActivationVerifyPinProcess.aspx";
	    	    	if (MainActivity.newMembershipAPI) {
	    	    		verifyPin = "/_LCID_/Membership/Activate";
	    	    		verifyPinProcess = "/_LCID_/Membership/VerifyPinProcess";
	    	    	}
	    	    	
	    	    	if (url.contains(verifyPinProcess) || url.contains(verifyPin)) {
	    	    		return false;
	    	    	}
	    	    	
		            // Unlike the PIN case, these branches fall through to return true after
		            // calling finish.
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
	    		}
	    		// Returning true tells the WebView not to load the URL itself, whether or not the
	    		// parent client or the checks above acted on it.
	    		return true;
	        }
		});
		// Reads the feedback URL from IMarkerApplication.config, so config must be non-null when
		// this runs.
		webView.loadUrlWithCallback(IMarkerApplication.config.getButton_urls().getFeedback_form(), callbackSuccess, callbackFail);
	}
	
	public void backButtonClick (View v) {
		finish();
	}
}
