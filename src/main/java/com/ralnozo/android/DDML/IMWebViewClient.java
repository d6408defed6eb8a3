/*
 * A WebViewClient shared by the app's web screens. It shows a loading indicator, watches for
 * stalled pages, shows error dialogs with a retry option, sends URLs that have no host to external
 * apps and blocks CustomWebView callback URLs. The indicator, the timeout thread and the counters
 * are static, so all instances share one indicator and one timeout watcher. onPageStarted shows
 * the indicator and starts a TimeOutThread, while onPageFinished or onReceivedError hides it.
 * Every 10 s the thread checks progress on the UI thread, and a stalled load gets either a timeout
 * dialog or a reload.
 */
package com.ralnozo.android.DDML;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ralnozo.android.DDML.menuFragment.CustomFragment;
import com.ralnozo.android.DDML.object.CustomWebView;
import com.ralnozo.android.DDML.object.PersistentCookies;
import com.belnovio.android.R;

import opensource.ProgressHUD;

@SuppressWarnings("deprecation")
public class IMWebViewClient extends WebViewClient implements DialogInterface.OnCancelListener {
	/**
	 * Used for dialogs, intents and runOnUiThread, so it must not be null.
	 */
	Activity activity;
	/**
	 * Set only by the two-argument constructor. When present, onPageStarted passes URLs from a new
	 * folder to CheckPageControl.
	 */
	CustomFragment fragment;
	private static ProgressHUD progressHUD;
	private static TimeOutThread timeOutThread;
	/**
	 * Counts calls to showLoading minus calls to hideLoading; hideLoading sets it back to 0
	 * whenever it drops to zero or below.
	 */
	private static int progressCount = 0;
	private static boolean isSameArticle = false;
	/**
	 * Limits retries to one reload. It is reset to 0 whenever the indicator is fully hidden or
	 * cancelled.
	 */
	private static int hasRetried = 0;	
	public IMWebViewClient(Activity activity){
		this.activity = activity;
	}

	public IMWebViewClient(Activity activity, CustomFragment fragment) {
		this.activity = activity;
		this.fragment = fragment;
	}

	/**
	 * hideLoading runs first and decrements the count. Starting from 0 or 1, the count drops to 0,
	 * the old HUD is dismissed, and the count ends at 1 after the increment.
	 */
	public void showLoading(){
		hideLoading();  //in case the previous loading indicator was not hidden
	    	if(!activity.isFinishing()){
	    		// The HUD can be cancelled, and this client is its cancel listener, so cancelling
	    		// it calls onCancel and resets the counters.
	    		progressHUD = ProgressHUD.show(activity, "", true, true, this);
	    	}
	    progressCount++;
	    Log.d("client", "show: " + progressCount);
	}
	public static void hideLoading(){
		progressCount--;
		Log.d("client", "hide: " + progressCount);
		// When the count reaches zero, the running timeout thread is stopped through its flag, the
		// HUD is dropped and retries start over.
		if(progressCount <= 0){
			if(timeOutThread != null){
				timeOutThread.isTimeOut = false;
				timeOutThread = null;
			}
			progressCount = 0;
			if(progressHUD != null && progressHUD.isShowing()){
				progressHUD.dismiss();
				progressHUD = null;
			}
			hasRetried = 0;
		}
	}
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    		String webAppCookies = CookieManager.getInstance().getCookie(AsyncTaskAPI.CURRENT_WEBAPP_URL);
    		Log.d("getClientCookies", "onPageStarted: " + webAppCookies + " url: " + url);
        showLoading();
        // CheckIsSameArticle also records the current folder, so it runs exactly once per page
        // start.
        isSameArticle = CheckIsSameArticle(url);
        if(!isSameArticle){
//        		Clear data from previous load
        		view.clearCache(true);
        }
        if(fragment != null && !isSameArticle)
        		fragment.CheckPageControl(url);
        else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
        		shouldOverrideUrlLoading(view, url);
        }
        Log.i("webViewurl", "webView URL: with parameters " + url);
        // Clearing isTimeOut ends the previous watcher's loop and its pending check, and a new
        // watcher for this URL takes its place.
        if(timeOutThread != null){
        		timeOutThread.isTimeOut = false;
        		timeOutThread = null;
        }
        timeOutThread = new TimeOutThread(true, (CustomWebView) view, url);
        timeOutThread.start();
        super.onPageStarted(view, url, favicon);
    }
	
	@Override
    public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
		// hasRetried is still 0 on the first error, so the error page and dialog are shown. The
		// reload branch only runs once hasRetried is 1 or more.
		if(hasRetried < 1){
			hideLoading();
			view.loadUrl("file:///android_asset/error.html");
			Log.d("Error from WebView Client", "" + errorCode);
			if (errorCode == ERROR_FILE_NOT_FOUND || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT) {
				//server error
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						IMarkerApplication.alert(activity, activity.getResources().getString(R.string.server_error_title),
								activity.getResources().getString(R.string.server_error), activity.getResources().getString(R.string.cancel),
								activity.getResources().getString(R.string.retry), new OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}, new OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										view.loadUrl(failingUrl);
									}
								}).show();
					}
				});
			} else if (errorCode == ERROR_HOST_LOOKUP) {
				//connection lost
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						IMarkerApplication.alert(activity, activity.getResources().getString(R.string.server_error_title),
								activity.getResources().getString(R.string.no_internet), activity.getResources().getString(R.string.cancel),
								activity.getResources().getString(R.string.retry), new OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}, new OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										view.loadUrl(failingUrl);
									}
								}).show();
					}
				});
			} else if (errorCode == ERROR_UNSUPPORTED_SCHEME) {
				// Moves two entries back in the WebView history.
				view.goBackOrForward(-2);
			}
		}else{
			hasRetried++;
			Log.d("OnReceivedError", "reload()");
			view.reload();
		}
    }
	
	@Override
	public void onPageFinished(final WebView view, String url) {
		String webAppCookies = CookieManager.getInstance().getCookie(AsyncTaskAPI.CURRENT_WEBAPP_URL);
		Log.d("getClientCookies", "onPageFinished: " + webAppCookies + " url: " + url);
		hideLoading();
		Log.d("onPageFinished", "onPageFinished: " + url);
		
		if(view instanceof CustomWebView)
			((CustomWebView)view).resetRequest();
		
		if(MainActivity.activity != null){
			// Each stored preference is a javascript: URL that runs in the page. If none is
			// stored, nightMode(0) and fontSize(0) are run. This step only happens while
			// MainActivity.activity is set.
			view.loadUrl(IMarkerApplication.appSharedPrefs.getString("NightMode", "javascript:nightMode(0)"));
			view.loadUrl(IMarkerApplication.appSharedPrefs.getString("FontSize", "javascript:fontSize(0)"));		
		}
		// One second later, any view that has a background is set to white.
		new Handler().postDelayed(new Runnable() {
		    public void run() {
		    	if(view != null && view.getBackground() != null)
		    		view.setBackgroundColor(Color.WHITE);
		    }
		}, 1000);

		super.onPageFinished(view, url);
		// Cookies are read from the WebView after every finished page.
		PersistentCookies.getCookiesFromWebView();
	}
	
	@Override
	public void onReceivedHttpAuthRequest(WebView view,
			HttpAuthHandler handler, String host, String realm) {
		if (host.contains("192.168.1.169")) {
			handler.proceed("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER");
		}
	}
	
    @Override
    public void onLoadResource(WebView view, String url) {
    		super.onLoadResource(view, url);
    		if(view instanceof CustomWebView){
    			CustomWebView customWebView = (CustomWebView) view;
    			// Loading stops as soon as a resource URL matches the view's callback URL.
    			if(customWebView.checkIsCallback(url)) view.stopLoading();
    		}
    }
	
	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) 
    {
		Log.i("webViewurl", "webView... webView URL:" + url);
		// Callback URLs return true, so they never load.
		if(view instanceof CustomWebView && ((CustomWebView)view).checkIsCallback(url))
			return true;
		
        Uri uri = Uri.parse(url);
		// URLs without a host, such as mailto: or tel:, are handed to an external app.
		String host = uri.getHost();
        if(host == null){
	    	try{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		    	activity.startActivity(intent);
	    	}catch(final ActivityNotFoundException e){
	    		activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
				}
			});
	    	}
	    	return true;
        }
        // URLs with a host return false, and the WebView loads them itself.
        return false;
    }
	
	private boolean CheckIsSameArticle(String url){
		boolean result = false;
		String urlFolder = "";
		String[] urlArray = url.split("/");
		for(int i = 0; i < urlArray.length - 1; i++)
			urlFolder += urlArray[i] + '/';
		if(CustomWebView.currentUrlFolder != null && urlFolder.equalsIgnoreCase(CustomWebView.currentUrlFolder))
			result = true;
		CustomWebView.currentUrlFolder = urlFolder;
		return result;
	}
	
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel(); // refuse pages with invalid SSL certificates
	}
    @Override
    public void onCancel(DialogInterface dialog) {
    		// Cancelling the indicator zeroes both counters, so the next showLoading starts from a
    		// clean count.
    		progressCount = 0;
    		hasRetried = 0;
	}
    /**
     * An inner class that reads the outer activity and the static hasRetried, and calls
     * hideLoading.
     */
    private class TimeOutThread extends Thread{
    		/**
    		 * The progress value seen at the last check. It starts at 0.
    		 */
    		private int progress = 0;
    		private boolean isTimeOut;
    		private boolean done = false;
    		private CustomWebView view;
    		private String currentUrl;
    		
		public TimeOutThread(boolean isTimeOut, CustomWebView view, String currentUrl){
			this.isTimeOut = isTimeOut;
			this.view = view;
			this.currentUrl = currentUrl;
		}
        public void run() {
        		// The loop sleeps 10 s and then posts a check. It ends when done is set or when
        		// hideLoading or onPageStarted clears isTimeOut.
        		while(!done && isTimeOut){
        			try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
        			activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						int currentProgress = view.getProgress();
		            		// A load counts as stalled when progress has not moved since the last
		            		// check and is below 100. For example, 30 at one check and 30 again 10
		            		// s later triggers the timeout. A reading of 0 at the first check also
		            		// matches the starting 0.
		            		if(isTimeOut && !Thread.interrupted() && progress == currentProgress && currentProgress < 100){
				        		// On a stall with no retries yet, the thread ends, loading stops
				        		// and a dialog is shown. Choosing Retry reloads currentUrl, and
				        		// onPageStarted then starts a new watcher.
				        		if(hasRetried < 1){
					            	done = true;
					            	view.stopLoading();
					            	hideLoading();
					            	if(activity != null && !view.isDestroyed)
						            	IMarkerApplication.alert(activity, activity.getResources().getString(R.string.webview_timeout_title),
						                		activity.getResources().getString(R.string.webview_timeout), activity.getResources().getString(R.string.cancel),
						                        activity.getResources().getString(R.string.retry), new OnClickListener() {
						                            @Override
						                            public void onClick(DialogInterface dialog, int which) {
						                                dialog.dismiss();
						                            }
						                        }, new OnClickListener() {
						                            @Override
						                            public void onClick(DialogInterface dialog, int which) {
						                            		view.loadUrl(currentUrl);
						                            }
						                        }).show();
				        		}else{
				        			hasRetried++;
				        			Log.d("OnReceivedError", "reload()");
				        			view.reload();
				        		}
					        }else{
		            			progress = currentProgress;
		            		}
					}
				});
        		}
        }
	}
}
