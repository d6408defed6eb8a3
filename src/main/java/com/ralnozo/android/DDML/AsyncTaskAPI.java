/*
 * An Android AsyncTask sends one HTTP request to a server endpoint off the UI thread, turns the
 * reply into a JSONObject and hands it to a callback on the UI thread. The string constants are
 * host roots and endpoint paths; a caller passes a base URL and a path, and preLoadList joins
 * them. The call order is onPreExecute, which shows a progress HUD shared by all tasks, then
 * doInBackground, which checks connectivity and runs openHttpConnection and parseJSONFile, then
 * onPostExecute, which checks the "result" flag, calls the callback and hands failures to
 * showError. Static state shared by every instance (taskCount, hasRetried, mProgressHUD,
 * sessionKey) controls when the HUD hides and how many automatic retries happen. The ASP.NET
 * session cookie is copied from the web view or storage into each GET and POST client, and the
 * cookies the client holds afterwards are saved back.
 */
package com.ralnozo.android.DDML;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;

import com.ralnozo.android.DDML.object.PersistentCookies;
import com.google.gson.Gson;
import com.belnovio.android.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import opensource.ProgressHUD;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

/**
 * Implementing OnCancelListener lets the shared HUD cancel the task that created it. With Void as
 * the input, progress and result types, nothing is passed in or returned, so the parsed reply
 * travels from doInBackground to onPostExecute through the returnObject field.
 */
public class AsyncTaskAPI extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener{

	/* default API URLs for dev, uat and production */
	public static final String API_PROD_URL = "http://mobileapi.apphost.example";
	public static final String API_UAT_URL = "http://mobileapiuat.apphost.example";
	public static final String API_DEV_URL = "http://mobileapidev.apphost.example";
	public static final String WEBAPP_PROD_URL = "http://webapp.apphost.example";
	public static final String WEBAPP_UAT_URL = "http://webappuat.apphost.example";
	public static final String WEBAPP_DEV_URL = "http://webappdev.apphost.example";
	/* membership api url */
	public static final String MEMBERSHIP_API_PROD_URL = "https://membership.apphost.example";
	public static final String MEMBERSHIP_API_UAT_URL = "https://membershipuat.apphost.example";
	public static final String MEMBERSHIP_API_DEV_URL = "https://membershipdev.apphost.example";

	public static String CURRENT_API_URL;
	public static String CURRENT_WEBAPP_URL;
	public static String CURRENT_MEMBERSHIP_API_URL;
	/* cloud storage url */
	public static final String CLOUD_STORAGE_PROD_URL = "http://storage.apphost.example/apps/prod";
	public static final String CLOUD_STORAGE_UAT_URL = "http://storage.apphost.example/apps/uat";
	public static final String CLOUD_STORAGE_DEV_URL = "http://storage.apphost.example/apps/dev";
	public static final String CLOUD_STORAGE_COMMON_URL = "http://storage.apphost.example/apps/Common";
	public static String CURRENT_CLOUD_STORAGE_URL;
	
	/* list API*/

	public static final String CHECK_INBOX = "/My/CheckMail";
	/**
	 * preLoadList appends api to baseUrl unchanged, and the _LCID_ token in this path and the
	 * others is not replaced anywhere in this class.
	 */
	public static final String MY_FAVOURITE_BAR = "/Api/_LCID_/MyFavouriteBar.ashx";
	
	public static final String MERCHANT_LIST_API = "/zh-HK/Merchant/MerchantListAPI";
	public static final String MERCHANT_BY_ID_API = "/zh-HK/Merchant/MerchantAPI";
	
	public static final String OFFER_LIST_API = "/zh-HK/Offer/OfferListAPI";
	public static final String MERCHANT_OFFER_API = "/zh-HK/Offer/OfferInMerchantAPI";
	
	public static final String SEARCH_API = "/_LCID_/Home/Search";
	
	public static final String CATEGORY_LIST_API = "/_LCID_/Offer/IndustryAPI";
	
	public static final String FAVOURITES_API = "/zh-HK/My/FavouritesAPI";
	
	public static final String STATISTICS = "/UpdateStatisticService.ashx";
	public static final String UPDATE_UI_LANGUAGE = "/UpdateUILanguageService.ashx";
	public static final String PUSH_NOTIFICATION = "/SendPushNotificationID.ashx";
	/**
	 * parseJSONFile checks api against this constant and always parses this endpoint's reply
	 * directly as JSON, skipping the plain-status wrapping used for other endpoints.
	 */
	public static final String DIRECTORY_SERVICES = "/DirectoryService.ashx";
	public static final String REGISTER_DEVICE_INFO = "/SendDeviceInfo.ashx";
	public static final String GET_PAGE_BY_QR = "/GetPageByQR.ashx";
	public static final String GET_PAGE_BY_IMARKER = "/GetPageByImarker.ashx";
	
	public static final String SEARCH_MERCHANT_API = "/zh-HK/Merchant/SearchMerchant";
	public static final String SEARCH_OFFER_API = "/zh-HK/Offer/SearchOffer";
	
	public static final String LOG_SHARE_TO_SNS = "/Api/LogShareToSNS.ashx";
	
	public static final String GET_CONFIG = "/Android/AppConfig/";							
	
	/* prefix for content api */
	public static final String CONTENT_HOME_INDEX="/_LCID_/Home/Index2";						
	public static final String CONTENT_ARTICLE_LIST="/_LCID_/Article/List2";
	public static final String CONTENT_MERCHANT_LIST="/_LCID_/Merchant/List2";
	public static final String CONTENT_CAMPAIGN_LIST="/_LCID_/Campaign/List2";
	
	/* new membership api */
	public static final String NEW_MEMBERSHIP_ACTIVATION_VERIFY_PIN = "/_LCID_/Membership/Activate";
	public static final String NEW_MEMBERSHIP_VERIFY_PIN_PROCESS = "/_LCID_/Membership/VerifyPinProcess";
	public static final String NEW_MEMBERSHIP_REGISTER = "/_LCID_/Membership/Registration";
	public static final String NEW_MEMBERSHIP_MY_PROFILE = "/_LCID_/Membership/MyProfile";
	public static final String NEW_MEMBERSHIP_RENEW_TOKEN = "/_LCID_/Membership/RenewToken";
	public static final String NEW_MEMBERSHIP_FORGOT_PASSWORD = "/_LCID_/Membership/ForgotPassword";
	
	/* old membership api */
	public static final String MEMBERSHIP_REQUEST_LOGIN = "/Api/Login.ashx";
	public static final String MEMBERSHIP_REQUEST_WEIBO_LOGIN = "/Api/LoginByWeibo.ashx";
	public static final String MEMBERSHIP_REQUEST_FACEBOOK_LOGIN = "/Api/LoginByFB.ashx";
	public static final String MEMBERSHIP_REQUEST_RESET_PASSWORD = "/Api/ForgotPassword.ashx";
	public static final String MEMBERSHIP_REQUEST_LOGOUT = "/Api/Logout.ashx";
	public static final String MEMBERSHIP_REQUEST_RESEND_ACTIVATE_MAIL ="/Api/ResendActivation.ashx";
	public static final String MEMBERSHIP_GET_FAVOURITE = "/Api/GetFavorite.ashx";
	public static final String MEMBERSHIP_SET_FAVOURITE = "/Api/SetFavorite.ashx";	
	/*
	 * Category Favourite API 
	 */
	public static final String CONTENT_FAVOURITE_NEWS 		= "/Api/_LCID_/MyFavourite/News.ashx";
	public static final String CONTENT_FAVOURITE_ARTICLES 	= "/Api/_LCID_/MyFavourite/Articles.ashx";
	public static final String CONTENT_FAVOURITE_PRODUCTS 	= "/Api/_LCID_/MyFavourite/Products.ashx";
	public static final String CONTENT_FAVOURITE_MERCHANTS 	= "/Api/_LCID_/MyFavourite/Merchants.ashx";
	
	public static final String CONTENT_GENERAL				= "/_LCID_/Home/List";
	public static final String MEMBERSHIP_RENEW_TOEKN =  "/Api/RenewToken.ashx";
	/* config api url without params */
	public static final String GET_SERVER_TARGET = "/Android/GetServerTarget.json";
	/**
	 * Any URL containing ".json" takes the plain GET route in openHttpConnection, which sends no
	 * cookies and no params. showError also treats GET_NEW_CONFIG as the only endpoint that is
	 * retried when showProgress is false.
	 */
	public static final String GET_NEW_CONFIG = "/Android/GetNewConfig.json";
	public static final String VERSION_CHECK = "/Android/GetVersionCheck.json";
	/* membership page url without params */
	public static final String MEMBERSHIP_REGISTER = "/Registration.aspx";
	public static final String MEMBERSHIP_ACTIVATION_VERIFY_PIN = "/ActivationVerifyPin.aspx";
	public static final String MEMBERSHIP_ACTIVATION_VERIFY_PIN_PROCESS = "/ActivationVerifyPinProcess.aspx";
	public static final String MEMBERSHIP_FORGET_PASSWORD_VERIFY_PIN = "/ForgotPasswordVerifyPin.aspx";
	public static final String MEMBERSHIP_FORGET_PASSWORD_VERIFY_PIN_PROCESS = "/ForgotPasswordVerifyPinProcess.aspx";
	
	
	/**
	 * This tag is used for the response-length log lines written after a GET or POST.
	 */
	public static final String logTag = "ApiLog";

	/**
	 * The endpoint path is joined to baseUrl. It also names the request in logs and decides which
	 * branches parseJSONFile and showError take.
	 */
	public String api;
	/**
	 * This value is static and is overwritten by every getAppCookies call that finds a session
	 * cookie, so it holds the last session id seen by any task and stays "" until one is found.
	 */
	public static String sessionKey = "";
	
	/**
	 * The HUD is shared by all tasks, so concurrent requests show one spinner instead of stacking
	 * several.
	 */
	private static ProgressHUD mProgressHUD;
	/**
	 * This counts tasks with showProgress that have not finished. The constructors increment it,
	 * and onPostExecute and showError decrement it. hideLoading only dismisses the HUD when the
	 * count is zero or below.
	 */
	public static int taskCount = 0;
	/**
	 * This counter is static, so the one automatic retry is shared by all tasks. It resets to 0
	 * after any successful onPostExecute or when a retry button is pressed.
	 */
	private static int hasRetried = 0;
	
	/**
	 * parseJSONFile writes this on the background thread and onPostExecute reads it. It stays null
	 * when there is no network, when the connection fails or when the reply cannot be parsed.
	 */
	JSONObject returnObject;
	String baseUrl;
	/**
	 * For GET, makeParamString casts each value to String and URL-encodes it into the query. For
	 * POST, Gson serializes the whole map as the JSON body.
	 */
	HashMap<String, ?> params;
	
	/**
	 * The default is true, so the first constructor always counts itself in taskCount and shows
	 * the HUD.
	 */
	boolean showProgress = true;
	boolean useGetRequest = false;
	/**
	 * This is set only when the reply parses and its "result" is false. showError then runs even
	 * though returnObject is not null.
	 */
	boolean bError;
	/**
	 * A new client is built for every request, so no connection or cookie state is kept on it
	 * between calls; cookies persist only through the save in openHttpConnection.
	 */
	private DefaultHttpClient client;
	/**
	 * This is per instance and stops one failed task from opening a second error dialog.
	 */
	private boolean errorIsShown = false;

	/**
	 * This constructor keeps the defaults: progress shown and a JSON POST. Worked example: if
	 * earlier decrements left taskCount at -1, it is reset to 0 and then incremented to 1, so the
	 * HUD logic counts this task.
	 */
	public AsyncTaskAPI(Context context, AsyncTaskAPICallback callback, String baseUrl, String api, HashMap<String,?> params) {
    	this.context = context;
    	this.callback = callback;
    	this.api = api;
    	this.baseUrl = baseUrl;
    	this.params = params;
    	this.bError = false;
    	
    	if(showProgress)
    	{
    		if(taskCount < 0)
    			taskCount = 0;
    		taskCount++;
    	}
    }

    /**
     * Passing showProgress false keeps the task out of taskCount, so a silent request never holds
     * the HUD open.
     */
    public AsyncTaskAPI(Context context, AsyncTaskAPICallback callback, String baseUrl, String api, HashMap<String,?> params, boolean showProgress) {
    	this.context = context;
    	this.callback = callback;
    	this.api = api;
    	this.baseUrl = baseUrl;
    	this.params = params;
    	this.showProgress = showProgress;
    	this.bError = false;
    	
    	if(showProgress)
    	{
    		if(taskCount < 0)
    			taskCount = 0;
    		taskCount++;
    	}
    }
    
    /**
     * The retry paths in showError use this constructor to copy every setting of the failed task.
     */
    public AsyncTaskAPI(Context context, AsyncTaskAPICallback callback, String baseUrl, String api, HashMap<String,?> params, boolean showProgress, boolean useGetRequest) {
    	this.context = context;
    	this.callback = callback;
    	this.api = api;
    	this.baseUrl = baseUrl;
    	this.params = params;
    	this.showProgress = showProgress;
    	this.useGetRequest = useGetRequest;
    	this.bError = false;
    	
    	if(showProgress)
    	{
    		if(taskCount < 0)
    			taskCount = 0;
    		taskCount++;
    	}
    }
	
	
	/**
	 * The first pair gets "?" and each later pair gets "&". Keys are added raw and values are
	 * URL-encoded as UTF-8. Example: {"id":"5","q":"a b"} gives "?id=5&q=a+b" or "?q=a+b&id=5",
	 * because HashMap order is not fixed. A null or empty map gives "". A value that is not a
	 * String throws ClassCastException, which the catch here does not handle.
	 */
	public static String makeParamString(HashMap<String, ?> getParams) { 

		String paramString="";
		
		if(getParams != null)
		{
			boolean isFirstKey = true;
			for (String key : getParams.keySet()) {
				
				if(isFirstKey)
				{
					isFirstKey = false;
					paramString += "?";
				}
				else
					paramString += "&";
				
				try {
					paramString += key + "=" + URLEncoder.encode((String)getParams.get(key), "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}	
		
		return paramString;
	}
	
	/**
	 * Pairs are split on "&" and then on "=", keeping only the part before and the part after the
	 * first "=". Example: "a=1&b=&c" gives {a=1, b="", c=""}, and "x=1=2" gives x=1. Values are
	 * not URL-decoded, a leading "?" stays part of the first key, and with a repeated key the
	 * later one wins.
	 */
	public static HashMap<String, String> getQueryMap(String query){  
	    String[] params = query.split("&");  
	    HashMap<String, String> map = new HashMap<String, String>();  
	    for ( String param : params ) {  
	    	String name = param.split("=")[0];  
	        String value = param.split("=").length > 1 ? param.split("=")[1] : "";  
	        map.put(name, value);  
	    }  
	    
	    return map;  
	}
	
	private void getAppCookies(DefaultHttpClient client){
		
		// read the web view cookies for the web app
		CookieManager cookieManager_web = CookieManager.getInstance(); 
		String webCookies = cookieManager_web.getCookie(CURRENT_WEBAPP_URL);
		Log.d("getClientCookies", "CookieManager: " + (webCookies != null ? "present" : "none") + " api: " + api);
		HashMap<String, ?> cookieParams = null;
		
		if(webCookies != null)
			cookieParams = PersistentCookies.getAllCookiesParamsFromString(webCookies);
		else
			// fall back to the stored cookies
			cookieParams = PersistentCookies.getAllCookiesParamsFromStorage();
		
		Log.d("getClientCookies", "getAppCookies: " + (cookieParams != null ? cookieParams.keySet() : null) + " api: " + api);
		
		if(cookieParams!=null&&cookieParams.containsKey("ASP.NET_SessionId")){
			
			sessionKey = (String) cookieParams.get("ASP.NET_SessionId");
			// An empty session value is skipped, so no blank session cookie is sent.
			if(sessionKey.length() > 0) {
				// copy the session cookie into the http client
				CookieStore cookieStore = client.getCookieStore();
				BasicClientCookie asp = new BasicClientCookie("ASP.NET_SessionId", sessionKey);
				asp.setDomain(CURRENT_WEBAPP_URL.replace("http://", ""));
				asp.setPath("/");
				cookieStore.addCookie(asp);
				client.setCookieStore(cookieStore);
			}
		}
		
		
		List<Cookie> cookies = client.getCookieStore().getCookies();
		Log.d("getClientCookies", "before HttpClient: " + (cookies != null ? cookies.size() : 0) + " cookies api: " + api);
	}
	
	/**
	 * One of three routes is chosen: a plain GET for ".json" URLs, a cookie-carrying GET with a
	 * query string, or a cookie-carrying JSON POST. Each buffers the whole reply in memory before
	 * returning the stream. On the ".json" route an IOException reaches preLoadList. On the other
	 * routes any exception is caught here and null is returned.
	 */
	public InputStream openHttpConnection(String strURL) throws IOException{
		
		InputStream inputStream = null;
		
		Log.d("API call", api);
		
		// This route sets 10-second connect and read timeouts but attaches no params or cookies
		// and saves no cookies afterwards.
		if (strURL.contains(".json"))
		{
			HttpGet request = new HttpGet(strURL);
			HttpParams httpParameters = new BasicHttpParams();
	
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	
			client = new DefaultHttpClient(httpParameters);

			HttpResponse response = client.execute(request);
			HttpEntity responseEntity = response.getEntity();
			// Buffering reads the entire body now, so the returned stream can still be read after
			// the client call finishes.
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(responseEntity);
			inputStream = bufHttpEntity.getContent();	
		}
		else
		{
			try {
				
				Log.d("checkConnectionTime", "Start Open Connection : " + strURL);
				Log.d("download", "download: OpenHttpConnection " + strURL);
			
				if (useGetRequest == true) {

					/***** using Get *****/
					
					strURL += makeParamString(params);
					// params are appended here, so any query already in strURL would end up with a
					// second "?".
					Log.d("asynctask", "using Get: " + strURL);
					
					HttpGet request = new HttpGet(strURL);
					HttpParams httpParameters = new BasicHttpParams();

					// Set the timeout in milliseconds until a connection is established.
					int timeoutConnection = 10000;
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					// Set the default socket timeout (SO_TIMEOUT) 
					// in milliseconds which is the timeout for waiting for data.
					int timeoutSocket = 10000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

					client = new DefaultHttpClient(httpParameters);
					// Cookies must be added before execute, or the request goes out without the
					// session id.
					getAppCookies(client);
					HttpResponse response = client.execute(request);
					HttpEntity responseEntity = response.getEntity();
					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(responseEntity);
					inputStream = bufHttpEntity.getContent();	
					Log.d(logTag, "Length: " + bufHttpEntity.getContentLength() + " API: " + api);
					
					List<Cookie> cookies = client.getCookieStore().getCookies();
					Log.d("getClientCookies", "HttpClient: " + (cookies != null ? cookies.size() : 0) + " cookies api: " + api);
					
					// keep the client cookies for later requests
					PersistentCookies.updateCookiesFromList(cookies);
				}
				else {
					/***** using Post *****/
					
					HttpPost httpRequest = new HttpPost(strURL);
					// The JSON headers match the Gson body built below.
					httpRequest.setHeader("Content-Type", "application/json");
					httpRequest.setHeader("Accept", "application/json");
					// The timeouts go to the client through httpParameters. The HTTP/1.1 version
					// and UTF-8 charset in httpParams go only to the connection manager.
					HttpParams httpParameters = new BasicHttpParams();

					// Set the timeout in milliseconds until a connection is established.
					int timeoutConnection = 10000;
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					// Set the default socket timeout (SO_TIMEOUT) 
					// in milliseconds which is the timeout for waiting for data.
					int timeoutSocket = 10000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

					/* register http and https schemes */
					SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

					HttpParams httpParams = new BasicHttpParams();
					HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
					HttpProtocolParams.setContentCharset(httpParams, "UTF-8");

					// http is mapped to port 80 and https to port 443 with the default SSL socket
					// factory, so URLs of either scheme resolve.
					SchemeRegistry registry = new SchemeRegistry();
					registry.register(new Scheme("http", PlainSocketFactory
							.getSocketFactory(), 80));
					registry.register(new Scheme("https", sf, 443));

					ClientConnectionManager ccm = new ThreadSafeClientConnManager(
							httpParams, registry);

					// Create an HttpClient with the ThreadSafeClientConnManager.
					// This connection manager must be used if more than one thread will
					// be using the HttpClient.
					client = new DefaultHttpClient(ccm, httpParameters);
					getAppCookies(client);
					String requestJson = new Gson().toJson(params);
					// An empty map serializes to "{}", which has a length of 2, so no body is
					// attached in that case.
					if(requestJson.length() > 2) {
						
						Log.d("post encryptString", "encryptString json length: " + requestJson.length() + " api: " + api);
						httpRequest.setEntity(new StringEntity(requestJson, "UTF-8"));
					}
					
					HttpResponse response = client.execute(httpRequest);
					HttpEntity responseEntity = response.getEntity();
					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(responseEntity);
					inputStream = bufHttpEntity.getContent();	

					Log.d(logTag, "Length: " + bufHttpEntity.getContentLength() + " API: " + api);
					
					List<Cookie> cookies = client.getCookieStore().getCookies();
					Log.d("getClientCookies", "HttpClient: " + (cookies != null ? cookies.size() : 0) + " cookies api: " + api);
					
					// keep the client cookies for later requests
					PersistentCookies.updateCookiesFromList(cookies);
				}
				
				Log.d("checkConnectionTime", "Finished Open Connection : " + strURL);
				Log.d("download", "download OpenHttpConnection end");                    
			} catch (Exception ex) {
				Log.d("DEBUG", "OpenHttpConnection Error: " + ex.toString());
			}			
		}
		
		return inputStream;
	}
	
	Context context;
	AsyncTaskAPICallback callback;
	

    @Override
    protected void onPreExecute() {
    	
    	// This runs on the UI thread before doInBackground, so the HUD is visible before any
    	// network work starts.
    	showLoading();
    }

	@Override
	protected Void doInBackground(Void... args) {
		
		// All network access and parsing happen here, off the UI thread.
		preLoadList();
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void args) {
		// A reply with "result" false sets bError. A missing key or a null returnObject throws, is
		// logged and leaves bError false, and the null case still reaches showError below. The
		// message is read but not used.
		try {
			boolean bResult = returnObject.getBoolean("result");
			if (!bResult){
				
				bError = true;
				returnObject.getString("message");
			}				
		} catch (Exception e) {
			
			Log.d("DEBUG", "parseJSONFile Exception Error:" + e.toString());
		}
		
		// The callback receives null on failure, so callers must handle a null object. With no
		// callback the reply is only logged.
		if (callback != null)
			callback.returnResult(this, returnObject);
		else
		{
			if(returnObject != null)
				Log.d("AsyncTaskAPI", returnObject.toString());
		}
		
		if(returnObject == null || bError == true)
		{
			showError();
		}
		else
		{
			// A success resets the shared counter, so the next failure of any task gets its
			// automatic retry again.
			hasRetried = 0;
		}
		
    	if (showProgress) {
			// The decrement comes before hideLoading so that the last running task to finish
			// dismisses the HUD.
			taskCount--;
		}
    	hideLoading();
	}

	/**
	 * With no active connected network, no request is made and returnObject stays null. The
	 * dialog's close button kills the app process, and its retry button resets hasRetried and
	 * starts LoadingActivity.
	 */
	protected void preLoadList() {
		
		try {
			
			InputStream in;
			// check the network state
			ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = conMgr.getActiveNetworkInfo();

			if (info != null && info.isConnected()) {
				
				String url = baseUrl + api;
				Log.d ("DEBUG", "url:" + url);
				
				in = openHttpConnection(url);
				
				parseJSONFile(in);
				in.close();
			} else {
				IMarkerApplication.alert(context,
						context.getResources().getString(R.string.server_error_title),
						context.getResources().getString(R.string.server_error),
						context.getResources().getString(R.string.close),
						context.getResources().getString(R.string.retry),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								hasRetried = 0;
								Intent intent = new Intent(context, LoadingActivity.class);
								context.startActivity(intent);
							}
						}).show();
			}
		} catch (Exception e) {
			Log.d("DEBUG", "preLoadList Error: " + e.toString());
		}
		
	}

	/**
	 * Lines are read and each is followed by "\n". Except for DIRECTORY_SERVICES, a reply with no
	 * ":" is taken as a bare status: "OK" becomes {"result":true} and "ERROR" becomes
	 * {"result":false}. A reply containing ":" must parse as a JSONObject, or returnObject stays
	 * null.
	 */
	private void parseJSONFile(final InputStream in) {
		
		StringBuilder jsontext;
		
		try {
			
			if (in == null){
				
				// Throwing sends a null stream to the catch below, which leaves returnObject
				// untouched.
				throw new Exception();
			}			
			
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			// line data
			String line;
			jsontext = new StringBuilder();
			while( ( line = br.readLine() ) != null  )
				jsontext.append(line + "\n");
			br.close();
			
			Log.d("DEBUG", "jsontext:" + jsontext);
			
			String jsontextResult = jsontext.toString();
			
			if(api == AsyncTaskAPI.DIRECTORY_SERVICES)
				returnObject = new JSONObject(jsontext.toString());
			else
			{
				if(!jsontextResult.contains(":"))
				{
					// wrap json string into json format
					HashMap<String, Boolean> params = new HashMap<String, Boolean>();
					if(jsontextResult.contains("OK"))
					{
						params.put("result", true);
						returnObject = new JSONObject(params);
					}
					else
					{
						params.put("result", false);
						returnObject = new JSONObject(params);
					}
				}
				else
					returnObject = new JSONObject(jsontext.toString());
			}
		} 
		catch (Exception e) {
			
			Log.d("DEBUG", "parseJSONFile Exception Error:" + e.toString());
		}
	}

	/**
	 * The shared HUD is reused if it exists and is shown again if hidden. Otherwise a new one is
	 * created with this task passed as its OnCancelListener, so only the task that created it is
	 * cancelled through onCancel.
	 */
	public void showLoading()
    {
    	if (showProgress)
		{
	    	if(mProgressHUD != null && !mProgressHUD.isShowing())
	    		mProgressHUD.show();
	    	else if(mProgressHUD == null)
	    	{
	    		mProgressHUD = ProgressHUD.show(context, "", true, true, this);
	    	}
		}
    }
    
    public void hideLoading(){
    	
    	Log.d("AsyncTaskAPI", "task count: " + taskCount);
		// The HUD is dismissed only when no counted task remains. The reference is then cleared,
		// so the next showLoading builds a fresh one.
		if(mProgressHUD != null && 
				mProgressHUD.isShowing() &&
				taskCount <= 0)
		{
			mProgressHUD.dismiss();
			mProgressHUD = null;
		}
    }

    private void showError()
    {
    	// This decrement is in addition to the one in onPostExecute, which runs after showError
    	// returns.
    	taskCount--;
    	if (!this.errorIsShown)
		{
	    	if (this.showProgress) 
	    	{
	    		// During app loading a failure is fatal: close kills the process, and retry
	    		// restarts LoadingActivity rather than repeating this request.
	    		if (context instanceof LoadingActivity)
	    		{
	    			this.errorIsShown = true;
	    			
	    			IMarkerApplication.alert(context,
	    								context.getResources().getString(R.string.server_error_title),
	    								context.getResources().getString(R.string.server_error),
	    								context.getResources().getString(R.string.close),
	    								context.getResources().getString(R.string.retry),
	    								new DialogInterface.OnClickListener() {
	    									// close button
	    									@Override
	    									public void onClick(DialogInterface dialog, int which) {
	    										android.os.Process.killProcess(android.os.Process.myPid());
	    									}
	    								}, new DialogInterface.OnClickListener() {
	    										// retry button
	    										@Override
	    										public void onClick(DialogInterface dialog, int which) {
	    											hasRetried = 0;
	    											Intent intent = new Intent(context, LoadingActivity.class);
	    											context.startActivity(intent);
	    										}
	    								}).show();
	    		}
	    		else {
					Log.d("AsyncTask error", api);
					
					// Example: the first failure sees hasRetried 0 and retries silently, setting
					// it to 1. If that retry also fails it sees 1 and shows the cancel/retry
					// dialog.
					if(hasRetried < 1)
					{
						// hideLoading runs before the new task exists. If no other task is
						// counted, the HUD is dismissed, and the retry's onPreExecute creates a
						// new one.
						hideLoading();
						AsyncTaskAPI taskAPI = new AsyncTaskAPI(context, callback, baseUrl, api, params, showProgress, useGetRequest);
						hasRetried++;
			    		taskAPI.execute();
					}
					else 
					{
						String errorMsg = context.getResources().getString(R.string.server_error);
						this.errorIsShown = true;
						
						IMarkerApplication.alert(context,
											context.getResources().getString(R.string.server_error_title),
											errorMsg,
											context.getResources().getString(R.string.cancel),
											context.getResources().getString(R.string.retry),
											new DialogInterface.OnClickListener() {
												// cancel button
												@Override
												public void onClick(DialogInterface dialog, int which) {
													/* remove progress bar */
											    	hideLoading();
											    	dialog.dismiss();
												}
											}, new DialogInterface.OnClickListener() {
													// retry button
													@Override
													public void onClick(DialogInterface dialog, int which) {
										    	    	hideLoading();
										    	    	
														// A manual retry resets the shared counter, so that
														// request gets its own automatic retry again.
														AsyncTaskAPI taskAPI = new AsyncTaskAPI(context, callback, baseUrl, api, params, showProgress, useGetRequest);
														hasRetried = 0;
											    		taskAPI.execute();
													}
											}).show();
					}
				}
			}
			else if (api.equals(AsyncTaskAPI.GET_NEW_CONFIG)) 
			{
				// 如果Get Config失敗，再retry 一次
				if (hasRetried < 1) 
				{
					hideLoading();
					// Building the retry with showProgress false keeps it out of taskCount and the
					// HUD. useGetRequest is not copied, so this retry is always a POST unless the
					// URL contains ".json".
					AsyncTaskAPI taskAPI = new AsyncTaskAPI(context, callback, baseUrl, api, params, false);
					hasRetried++;
		    		taskAPI.execute();
				}
				else 
				{
					// Once the one config retry is used up, the same fatal close-or-restart dialog
					// as the loading path is shown.
					this.errorIsShown = true;
					
					IMarkerApplication.alert(context,
											context.getResources().getString(R.string.server_error_title),
											context.getResources().getString(R.string.server_error),
											context.getResources().getString(R.string.close),
											context.getResources().getString(R.string.retry),
											new DialogInterface.OnClickListener() {
												// close button
												@Override
												public void onClick(DialogInterface dialog, int which) {
													android.os.Process.killProcess(android.os.Process.myPid());
												}
											}, new DialogInterface.OnClickListener() {
													// retry button
													@Override
													public void onClick(DialogInterface dialog, int which) {
														hasRetried = 0;
														Intent intent = new Intent(context, LoadingActivity.class);
														context.startActivity(intent);
													}
											}).show();
				}
			}
		}
    }
    
	@Override
	public void onCancel(DialogInterface dialog) {
		// For a cancelled AsyncTask onPostExecute does not run, so this task never calls its
		// callback or makes the onPostExecute decrement of taskCount.
		cancel(true);
		mProgressHUD.dismiss();
	}
}
