/*
 * Fragment version of the account registration screen, shown inside MainActivity. It loads the
 * registration page for the current membership API and updates MainActivity's top bar title as
 * each page starts loading. When the page reaches one of three fixed URLs, it leaves through
 * MainActivity's back handling. Unlike the activity version, its URL hook returns the parent
 * client's answer unchanged after its own checks.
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

import com.ralnozo.android.DDML.menuFragment.BaseFragment;
import com.ralnozo.android.DDML.object.CustomWebView;
import com.belnovio.android.R;

public class CreateAccountFragment extends BaseFragment {		
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
    @Override
    public void onResume() {
        super.onResume();
   
        // Resets the title on each resume, since onPageStarted may have switched it to the
        // verification title.
        MainActivity.activity.setMenuTopBar(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_NONE, getString(R.string.create_account), true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.create_acc, null);
        
		String callbackSuccess = "http://www.yahoo.com/";
		String callbackFail = "http://www.google.com";    
		
		// webView is not declared in this class, so it is a field inherited from BaseFragment.
		webView = (CustomWebView) v.findViewById(R.id.acc_create_web_view);
		
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
			webView.getSettings().setSavePassword(false);			
		}
	    webView.getSettings().setJavaScriptEnabled(true);    		
	    webView.getSettings().setLoadWithOverviewMode(true);
	    webView.setWebChromeClient(new WebChromeClient());
	    webView.setBackgroundColor(IMarkerApplication.bgColor);
	    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// A fragment is not a Context, so MainActivity.activity is passed where the activities
		// pass themselves.
		webView.setWebViewClient(new IMWebViewClient(MainActivity.activity) {
			@Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
	            super.onPageStarted(view, url, favicon);
	    	
		    	// Removing the placeholder gives Membership/Activate, so the check below matches
		    	// whatever locale segment sits in front, for example a path of
		    	// /xx/Membership/Activate.
		    	String verifyPin = "/_LCID_/Membership/Activate".replace("/_LCID_/", "");
		    	
		    	// The title changes to account verification while an activation page (new or old
		    	// API) is loading, and back otherwise.
		    	if (url.contains(verifyPin) || url.contains("/ActivationVerifyPin.aspx")) {
		    		MainActivity.activity.setMenuTopBar(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_NONE, getString(R.string.account_verification), true);
		    	}
	            else {
	        		MainActivity.activity.setMenuTopBar(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_NONE, getString(R.string.create_account), true);
	            }
	    	}

	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	// The parent client runs first; the checks below apply only when it returned
	        	// false.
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
	    	    	
		            if(url.contains("http://photo-app.example/")) {
		            	Log.d("haha", "haha Create Acc Back");
		            	// Leaving goes through MainActivity's back handling, since a fragment
		            	// cannot finish itself.
		            	backButtonClick(view);
		            	return true;
		            }
		            else if (url.contains("http://www.yahoo.com/")) {
		            	Log.d("haha", "haha Create Acc Success");
		            	backButtonClick(view);
		            	return true;
		            }
		            else if (url.contains("http://www.google.com")) {
		            	Log.d("haha", "haha Create Acc Fail");
		            	backButtonClick(view);
		            	return true;
		            }
	    		}
	    		// A URL not matched above keeps the parent's answer, so a false result here lets
	    		// the WebView load it.
	    		return result;
	        }
		});
		if (MainActivity.newMembershipAPI) {
			webView.loadUrlWithCallback(AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL + "/_LCID_/Membership/Registration", callbackSuccess, callbackFail);
		}
		else {
			webView.loadUrlWithCallback(AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL + "/Registration.aspx", callbackSuccess, callbackFail);
		}
	    
		return v;
    }
	
	public void backButtonClick (View v) {
		MainActivity.activity.onBackPressed();
	}
}
