/*
 * Password recovery screen with two modes, chosen by MainActivity.newMembershipAPI at creation.
 * With the new API it shows the recovery web page in a WebView, filtered like the registration
 * screens. With the old API it shows a native email form whose submit button posts the username,
 * device ID and language to the membership API. AsyncTaskAPI calls back into returnResult, and a
 * SUCCESS reply moves on to the PIN process screen carrying the entered email. onStart sends the
 * user to the loading screen whenever the app config is missing.
 */
package com.ralnozo.android.DDML;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnozo.android.DDML.object.CustomWebView;
import com.belnovio.android.R;

import java.util.HashMap;

import opensource.DeviceUniqueID;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends Activity implements AsyncTaskAPICallback {
	/**
	 * Email input; assigned only in the old-API form layout and left null in web mode.
	 */
	EditText email;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		 IMarkerApplication.checkConfig(this);

        // The flag is read once here, so the chosen layout stays for the life of this activity.
        if (MainActivity.newMembershipAPI) {
            setContentView(R.layout.create_acc);
            
    		CustomWebView webView = (CustomWebView)findViewById(R.id.acc_create_web_view);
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
    	        	
    	        	// The parent client decides first; the checks below run only when it returned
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
    	    		// Same final rule as the registration screen: the flag alone decides whether
    	    		// the WebView loads the URL.
    	    		if (MainActivity.newMembershipAPI) {
    	    			return false;
    	    		}
    	            else {
    	            	return true;
    	            }
    	        }
    		});
    		
    		// Plain loadUrl with no callbacks; the fixed URLs are still caught by the client
    		// above.
    		webView.loadUrl(AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL + "/_LCID_/Membership/ForgotPassword");
        }
        else {
	        setContentView(R.layout.forgot_password);
	        email = (EditText)findViewById(R.id.forgot_email);  
	        
	        TextView titleTextView = (TextView)findViewById(R.id.nav_menu_title);
	        titleTextView.setText(R.string.forgot_password);
        }
	}
	
	public void submitButtonClick (View v) {
		// An empty field shows an alert instead of sending a request.
		if (email.getText().length() > 0) {
			HashMap<String, String> params = new HashMap<String, String>(); 
			// Request parameters sent by AsyncTaskAPI; the reply comes back through returnResult
			// on this activity, which is passed as both context and callback.
			params.put("APIVersion", "3");                                                                         
			params.put("Username", email.getText().toString()); 
			params.put("DeviceID", DeviceUniqueID.getDeviceUniqueID(this)); 
			params.put("LCID", IMarkerApplication.changeReadableLanguage(this)); 

			if (MainActivity.newMembershipAPI) {
				// Both branches use the same base URL and differ only in the endpoint path.
				new AsyncTaskAPI(this, this, AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL, "/_LCID_/Membership/ForgotPassword", params).execute();
			}
			else {
				new AsyncTaskAPI(this, this, AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL, "/Api/ForgotPassword.ashx", params).execute();
			}
		}
		else {
			IMarkerApplication.alert(this, null, getResources().getString(R.string.cannot_find_email), getResources().getString(R.string.ok), null, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int item) {
	                dialog.dismiss();
	            }
	        }, null).show();	
		}
	}
	
	public void backButtonClick (View v) {
		finish();
	}
	
	public void verPinButtonClick (View v) {
		// Finishing first keeps this screen from staying under the PIN screen; finish takes effect
		// after this method returns, so the intent below still starts.
		finish();
		
		Intent intent = new Intent(this, ForgotPasswordVerifyPinActivity.class);
		startActivity(intent);
	}
	
	@Override
    protected void onStart() {
        super.onStart();

        // Checked on every start, including a return from the background, not only on creation.
        if (IMarkerApplication.config == null) {
        	finish();
        	
    		Intent intent = new Intent(this, LoadingActivity.class);
    		startActivity(intent);      	         
        }
    }

	@Override
	public void returnResult(AsyncTaskAPI api, JSONObject json) {
		// No reply: AsyncTaskAPI shows the server error.
		if (json == null)
			return;
		try {
			// getString throws if Result is missing, and the catch below only logs it. Matching
			// ignores case, so success also counts, and any value other than SUCCESS or FAIL does
			// nothing.
			String result = json.getString("Result");
			if (result.equalsIgnoreCase("SUCCESS")) {
				// success
				finish();
				
				Intent intent = new Intent(this, ForgotPasswordVerifyPinProcessActivity.class);
				// The entered email is passed on as Username for the next screen.
				intent.putExtra("Username", email.getText().toString());
				startActivity(intent);
			}
			else if (result.equalsIgnoreCase("FAIL")) {
				IMarkerApplication.alert(this, null, getResources().getString(R.string.cannot_find_email), getResources().getString(R.string.ok), null, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int item) {
		                dialog.dismiss();
		            }
		        }, null).show();	
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
