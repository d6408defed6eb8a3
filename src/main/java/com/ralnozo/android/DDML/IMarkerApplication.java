/*
 * Application-wide helpers for the app: state that lives for the whole process and utility methods
 * that screens call statically. onCreate must run first, because it sets the static context, the
 * GPS tracker and the "IMarker" preferences, and most helpers read those without a null check.
 * Preferences hold the language, login user JSON, night mode, font size, access count and search
 * history. The device, push and logout methods turn that state into parameter maps for
 * AsyncTaskAPI. Other helpers handle dialogs, rounded bitmaps, relative post dates, image loading
 * with progress logging and a five-slot search history rendered as spanned text.
 */
package com.ralnozo.android.DDML;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Debug;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnozo.android.DDML.object.CustomViewPager;
import com.ralnozo.android.DDML.object.IMarkerConfig;
import com.ralnozo.android.DDML.object.LoginUser;
import com.ralnozo.android.DDML.object.Merchant;
import com.ralnozo.android.DDML.object.Offer;
import com.ralnozo.android.DDML.object.SearchBar;
import com.google.gson.Gson;
import com.belnovio.android.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import opensource.DBAdapter;
import opensource.DeviceUniqueID;
import opensource.GPSTracker;
import opensource.UTCTime;

/**
 * Holds only static state besides the lifecycle overrides, so every static helper depends on an
 * instance having been created by the platform.
 */
public class IMarkerApplication extends Application {
	/**
	 * Prefix for the history preference keys, which become searchHistory0, searchHistory1 and so
	 * on.
	 */
	private static final String SEARCH_HISTORY = "searchHistory";
	public static final int retryInterval = 10000;
	public static final int retryTime = 1;
	public static final String  API_VERSION                 =    "3";
	public static final String  APP_VERSION                 =    "4.0.2";
	/**
	 * Set in onCreate; getContext returns null before then.
	 */
	private static IMarkerApplication context;
	private static GPSTracker gps;
	/**
	 * Null until onCreate; only the search history methods check for that, every other reader
	 * assumes it is set.
	 */
	public static SharedPreferences appSharedPrefs;
	/**
	 * While null, isTrustDomain returns false and checkConfig restarts the app at LoadingActivity.
	 */
	public static IMarkerConfig config = null;
	public static int bgColor = 1638452;
	/**
	 * Kept in memory only; setLogin(true) also resets the stored access count.
	 */
	private static boolean isLogin = false;
	/**
	 * Counters cleared in onTerminate.
	 */
	public static int imageLoaded=0;
	public static int dataUsed=0;
	
	public static Context getContext(){
		return IMarkerApplication.context;
	}
	
	/**
	 * Shared display options: the same placeholder shows while loading, on failure and for an
	 * empty URI, and loaded images fade in over 500 ms and are cached in memory and on disc.
	 * onCreate also installs them as the loader default.
	 */
	public static DisplayImageOptions options = new DisplayImageOptions.Builder()
	.showImageOnFail(R.drawable.default_no_pic)
	.showImageOnLoading(R.drawable.default_no_pic)
	.showImageForEmptyUri(R.drawable.default_no_pic)
	.displayer(new FadeInBitmapDisplayer(500))
	.cacheInMemory(true)
	.cacheOnDisc(true)
	.build();
	
	/**
	 * Resets the two static counters before the platform teardown.
	 */
	@Override
	public void onTerminate() {
	    imageLoaded=0;
	    dataUsed=0;
	    super.onTerminate();
	}
	
	/**
	 * Order matters: the static context is assigned first because GPSTracker and the preferences
	 * are built from it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		IMarkerApplication.context = this;
		IMarkerApplication.gps = new GPSTracker(IMarkerApplication.context);
		appSharedPrefs = context.getSharedPreferences("IMarker", Context.MODE_PRIVATE);
		
	    // This local config shadows the static IMarkerConfig field, which stays untouched.
	    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
	    .threadPoolSize(2)
	    .tasksProcessingOrder(QueueProcessingType.FIFO)
	    .defaultDisplayImageOptions(options)
        .build();
        // The image loader is initialised with two worker threads served FIFO; both caches are
        // then cleared, so each launch starts with empty image caches.
        ImageLoader.getInstance().init(config);
        ImageLoader.getInstance().clearDiscCache();
        ImageLoader.getInstance().clearMemoryCache();
        
		DBAdapter myDbHelper;
		// The database is created if needed and then opened; an IOException is only printed and
		// startup continues without a usable helper.
		try {
			myDbHelper = DBAdapter.getDBAdapterInstance(this);
			myDbHelper.createDataBase();
			myDbHelper.openDataBase();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes the whole stream as UTF-8 in 1024-char chunks; on a read error it returns whatever
	 * text was gathered so far, and an empty stream yields "". The input stream is closed in both
	 * cases.
	 */
	public static String convertStreamToString(InputStream is) {
		Writer writer = new StringWriter();

		char[] buffer = new char[1024];
		try {
			Reader reader = new BufferedReader(new InputStreamReader(is,
					"UTF-8"));
			int n; 
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
			reader.close();
		}catch (EOFException ex) { 
			Log.d("tag", ex.toString()); 
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Closing the StringWriter has no effect on its buffer, so toString below still returns
		// the collected text.
		try{
			is.close();
			writer.close();
		}catch (EOFException ex) { 
			Log.d("tag", ex.toString()); 
		} catch (IOException e) {
			e.printStackTrace();
		}

		return writer.toString();
	}
	
	/**
	 * Shows a one-button dialog with centred message text.
	 */
	public static void showAlert(String message, Context context){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message)
		.setPositiveButton("??????", null);
		// builder.show() already displays the dialog; the message view is only found after that,
		// so the gravity change comes after it.
		AlertDialog dialog = builder.show();
		TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
		dialog.show();
	}

	/**
	 * Compares dotted numeric versions part by part and returns the first nonzero Integer
	 * comparison. Example: "4.0.2" vs "4.1" differs at index 1 (0 vs 1) and gives a negative
	 * value.
	 */
	public static int compareVersions(String version1, String version2){
	    String[] components1 = version1.split("\\.");
	    String[] components2 = version2.split("\\.");
	    // Only the shared prefix is compared, so "1.2" vs "1.2.5" returns 0; a non-numeric part
	    // throws NumberFormatException.
	    int length = Math.min(components1.length, components2.length);

		int result;
	    for(int i = 0; i < length; i++) {
	        result = new Integer(components1[i]).compareTo(Integer.parseInt(components2[i]));
	        if(result != 0) {
	            return result;
	        }
	    }
	    result = 0;
	    return result;
	}

	  /**
	   * Works out the bitmap's size in density-independent units and passes it to the overload
	   * that scales back to pixels. Example: 300x300 at high density (1.5) becomes 200x200 here
	   * and 300x300 again there.
	   */
	  public static Bitmap getRoundedCornerBitmap(Context context,Bitmap bitmap, int color, int cornerDips) {
	    int width = bitmap.getWidth();
	    int height = bitmap.getHeight();
	    float scale = (float) 0;

	    // Low, medium and high density map to 0.75, 1 and 1.5; every other density, including
	    // higher ones, uses 2.
	    switch (context.getResources().getDisplayMetrics().densityDpi) 
	          {      
	          case DisplayMetrics.DENSITY_LOW:    
	              scale = (float) 0.75;   
	              break;   
	          case DisplayMetrics.DENSITY_MEDIUM:
	        	  scale = (float) 1;   
	        	  break;   
	          case DisplayMetrics.DENSITY_HIGH:
	        	  scale = (float) 1.5;   
	        	  break;   
	          default:
	        	  scale = (float) 2;   
	        	  break;
	         }

	    // The int cast truncates: 301 px at scale 1.5 becomes 200, which scales back to 300, one
	    // pixel short.
	    width=(int) (width/scale);
	    height=(int) (height/scale);

	    return getRoundedCornerBitmap(context, bitmap, color, cornerDips, width, height);
	}
	    
	  /**
	   * Takes width, height and corner radius in density-independent units, scales them to pixels
	   * with the same density table as the overload above, and draws the resized bitmap clipped to
	   * a rounded rectangle.
	   */
	  public static Bitmap getRoundedCornerBitmap(Context context,Bitmap bitmap, int color, int cornerDips, int width, int height) {
	    float scale = (float) 0;
	    Log.d("hehe", "hehe: width:"+bitmap.getWidth()+" height:"+bitmap.getHeight());
	    switch (context.getResources().getDisplayMetrics().densityDpi) 
	          {      
	          case DisplayMetrics.DENSITY_LOW:    
	              scale = (float) 0.75;   
	              break;   
	          case DisplayMetrics.DENSITY_MEDIUM:
	        	  scale = (float) 1;   
	        	  break;   
	          case DisplayMetrics.DENSITY_HIGH:
	        	  scale = (float) 1.5;   
	        	  break;   
	          default:
	        	  scale = (float) 2;   
	        	  break;
	         }

	    // convert int pixels to actual pixels
	    cornerDips=(int) (cornerDips*scale);
	        // With cornerDips 10 at scale 1.5 the radius becomes 15 px, and a 200x200 request
	        // becomes a 300x300 bitmap.
	        width=(int) (width*scale);
	        height=(int) (height*scale);
	        Bitmap scaleBitmap = Bitmap.createScaledBitmap (bitmap,width,height,true);
	        Bitmap output = Bitmap.createBitmap(width, height,
	                Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(output);

	        final float cornerRadius = cornerDips;
	        final Paint paint = new Paint();
	        final Rect rect = new Rect(0, 0, width, height);
	        final RectF rectF = new RectF(rect);

	        paint.setAntiAlias(true);

	        // Clears the ARGB_8888 output to fully transparent, so the corners outside the rounded
	        // shape stay transparent.
	        canvas.drawARGB(0, 0, 0, 0);

	        // prepare canvas for transfer
	        paint.setColor(color);
	        // The rounded rectangle acts as the mask; only its alpha matters for the next draw,
	        // not its RGB.
	        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);

	        // draw bitmap
	        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	        // With SRC_IN the scaled bitmap keeps its own colours but only shows where the rounded
	        // mask was painted; source and destination rects are both the full output, so no
	        // further scaling happens.
	        canvas.drawBitmap(scaleBitmap, rect, rect, paint);

	        return output;
	    }
	    
	    /**
	     * Applies a language code to the activity's resources and stores it under "language" for
	     * later calls to changeReadableLanguage.
	     */
	    public static void changeLocale(Activity activity, String lang){
	    	Resources res = activity.getResources();
            // Change locale settings in the app.
            DisplayMetrics dm = res.getDisplayMetrics();
            android.content.res.Configuration conf = res.getConfiguration();
            // A null or empty code falls back to the device default locale, but the raw value is
            // still stored below.
            if(lang == null || lang.length() == 0){
            	conf.locale = Locale.getDefault();
            }else if(lang.indexOf('-') != -1){
            	// Codes such as "zh-rTW" split into "zh" and "rTW"; dropping the first char of the
            	// region gives Locale("zh", "TW"). A code with a dash but nothing after it would
            	// throw here.
            	String[] langSet = lang.split("-");
            	conf.locale = new Locale(langSet[0],langSet[1].substring(1));
            }else {
            	conf.locale = new Locale(lang);
            }
            // Only this activity's resources change; other activities pick it up when checkConfig
            // reapplies the configuration.
            res.updateConfiguration(conf, dm);
            
            SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
            prefsEditor.putString("language", lang);
            prefsEditor.commit();
	    }
	    
	    /**
	     * Maps the stored resource-style code to the tag sent to the server: "zh-rCN" becomes
	     * "zh-CN", "zh-rTW" becomes "zh-HK", and anything else, including the "EN" default,
	     * becomes "en-US".
	     */
	    public static String changeReadableLanguage(Context context){
	    	String rtn = "";
	    	
	    	rtn = appSharedPrefs.getString("language", "EN");
	    	
	    	if(rtn.equalsIgnoreCase("zh-rCN")){
	    		rtn = "zh-CN";
	    	}
	    	else if(rtn.equalsIgnoreCase("zh-rTW")){
	    		rtn = "zh-HK";
	    	}else{
	    		rtn = "en-US";
	    	}
	    	
	    	return rtn;
	    }
	    
	    
	    /**
	     * Sends device details to the SendDeviceInfo endpoint through AsyncTaskAPI. The context
	     * must be an Activity because the screen size is read from its window manager.
	     */
	    public static void regDeviceInfo(Context context, final AsyncTaskAPICallback callBack){
	    	String screenSize = "";
	    	// The first-opening time is taken from preferences and only generated when absent; it
	    	// is saved below, so later calls always report the first value.
	    	String firstOpeningTime = appSharedPrefs.getString("firstOpeningTime", null);
	    	if(firstOpeningTime == null)
	    		firstOpeningTime = UTCTime.GetLocalDateTimeString();
	    	
	    	String deviceLocalTime = UTCTime.GetLocalDateTimeString();
	    	// Before HONEYCOMB_MR2 the display's width and height getters are used; newer versions
	    	// fill a Point through getSize. Both give "WIDTHxHEIGHT".
	    	if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
	    		Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
				screenSize = display.getWidth() + "x" + display.getHeight();
		    } else {
		    	Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
		    	Point size = new Point();
		    	display.getSize(size);
		    	screenSize = size.x + "x" + size.y;
		    }
	    	
	    	String udid = DeviceUniqueID.getDeviceUniqueID(context);
	    	HashMap<String, String> params = new HashMap<String, String>();
			params.put("APIVersion", API_VERSION);
			params.put("AppUILanguage", changeReadableLanguage(context));
			params.put("ScreenSize", screenSize);
			params.put("DeviceModelName", android.os.Build.MODEL);
			params.put("OSName", "Android");
			
			String version;
			try{
				// The version name comes from the installed package; APP_VERSION is the fallback
				// when the lookup fails.
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			    version = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			    e.printStackTrace();
			    version = APP_VERSION;
			}
			
			params.put("AppVersion", version);
			params.put("OSVersion", android.os.Build.VERSION.RELEASE);
			params.put("DeviceLocalTime", deviceLocalTime);
			params.put("DeviceID", udid);
			params.put("FirstOpeningTime", firstOpeningTime);
			
			// Stored before the request starts, so it persists even if the request fails.
			appSharedPrefs.edit().putString("firstOpeningTime", firstOpeningTime).commit();
			new AsyncTaskAPI(context, callBack, AsyncTaskAPI.CURRENT_API_URL, "/SendDeviceInfo.ashx", params, false)
			.execute();
	    }
	    
	    /**
	     * Registers a push token together with the device ID and language tag; this endpoint takes
	     * the API version under "Version" rather than "APIVersion".
	     */
	    public static void regPush(Context context, final AsyncTaskAPICallback callBack, String token){
	    	String udid = DeviceUniqueID.getDeviceUniqueID(context);
	    	
	    	HashMap<String, String> params = new HashMap<String, String>();
			params.put("Version", API_VERSION);
			params.put("DeviceID", udid);
			params.put("PushID", token);
			params.put("LCID", changeReadableLanguage(context));
			new AsyncTaskAPI(context, callBack, AsyncTaskAPI.CURRENT_API_URL, "/SendPushNotificationID.ashx", params, false)
			.execute();
	    }
	    
	    /**
	     * Sends a logout request built from the stored login user.
	     */
	    public static void logout(Context context,
				final AsyncTaskAPICallback callBack) {
			
			Gson gson = new Gson();
			// An empty stored value parses to null in Gson, so with nobody logged in only a debug
			// line is logged and no request is made.
			String json = appSharedPrefs.getString("loginUser", "");
			LoginUser user = gson.fromJson(json, LoginUser.class);
			
			if(user == null)
				Log.d("i-marker", "user not exist in logout function");
			else{
		    	HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("APIVersion", API_VERSION);
				params.put("UserID", user.getUserId());
				params.put("eToken", user.getToken());
				new AsyncTaskAPI(context, callBack, AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL, "/Api/Logout.ashx", params, false)
				.execute();
			}
		}
	    
	    /**
	     * Single-button form: the OK string is used as the left (negative) button with no
	     * listener, so tapping it just dismisses.
	     */
	    public static AlertDialog alert(Context context, String title, String message){
			return alert(context, title, message, context.getResources().getString(R.string.ok), null, null, null);
		}

		/**
		 * Builds but does not show a dialog; the caller must call show().
		 */
		public static AlertDialog alert(Context context, String title, String message, String leftButtonTitle, String rightButtonTitle, DialogInterface.OnClickListener leftListener, DialogInterface.OnClickListener rightListener){
			AlertDialog.Builder clBuilder = new AlertDialog.Builder(context);

			if(title != null)
				clBuilder.setTitle(title);
			
			// Not cancelable, so back or an outside tap will not dismiss it and a button must be
			// pressed.
			clBuilder.setCancelable(false);
			clBuilder.setMessage(message);
			clBuilder.setNegativeButton(leftButtonTitle, leftListener);
			// The right button appears only when a listener is given; a title without a listener
			// adds nothing.
			if(rightListener != null)
				clBuilder.setPositiveButton(rightButtonTitle, rightListener);
			return clBuilder.create();
		}

		public static boolean isLogin() {
			return isLogin;
		}

		/**
		 * Logging in also resets the access count to 0; logging out leaves it.
		 */
		public static void setLogin(boolean isLogin) {
			IMarkerApplication.isLogin = isLogin;
			if(isLogin)
				setAccessCount(0);
		}

		public String loadUrlQueryString(){
			return loadUrlQueryString(false);
		}
		
		/**
		 * Builds device, language and login parameters for appending to a URL. With hasQueryString
		 * true the string starts with "&", otherwise with "?", e.g.
		 * "?DeviceID=<id>&LCID=en-US&isLogined=false".
		 */
		public String loadUrlQueryString(boolean hasQueryString){
			String queryString;
			String udid = DeviceUniqueID.getDeviceUniqueID(this);
			String LCID = changeReadableLanguage(this);
			
			if(hasQueryString)
				queryString = "&DeviceID="+udid+"&LCID="+LCID;
			else
				queryString = "?DeviceID="+udid+"&LCID="+LCID;
			
			// The in-memory login flag decides which branch runs, not whether preferences hold a
			// user.
			if(isLogin() == false){
				queryString += "&isLogined=false";
			}
			else{
				// This branch expects a stored loginUser; getUserId and getToken are called on the
				// parsed object directly.
				String json = IMarkerApplication.appSharedPrefs.getString("loginUser", "");
				Gson gson = new Gson();
				LoginUser user = gson.fromJson(json, LoginUser.class);
				queryString += "&UserID="+user.getUserId()+"&eToken="+user.getToken()+"&isLogined=true";
			}
			
			return queryString;
		}
		
		/**
		 * Accepts a URL whose host equals a configured domain or is a subdomain of it. Example:
		 * with domain "example.com", "shop.example.com" matches but "badexample.com" does not,
		 * because a dot must precede the suffix.
		 */
		public static boolean isTrustDomain(String url){
			boolean isTrustDomain = false;
			if(config != null){
				String host = hostOf(url);
				ArrayList<String> domains = config.getTrust_domains();
				// A null host ends the loop at once and returns false.
				for(int i=0; host != null && i<domains.size(); i++){
					String domain = hostOf(domains.get(i));
					// Domains that reduce to empty or null are skipped, so an empty entry never
					// matches every host.
					if(domain != null && domain.length() > 0
							&& (host.equals(domain) || host.endsWith("." + domain))){
						isTrustDomain = true;
						break;
					}
				}
			}
			
			return isTrustDomain;
		}
		
		private static String hostOf(String value){
			if(value == null)
				return null;
			String s = value.trim();
			String host;
			// Only values with a scheme go through Uri; bare values are cut at the first '/', '?',
			// '#' or ':', which also drops a port.
			if(s.contains("://")){
				host = Uri.parse(s).getHost();
			}else{
				host = s.split("[/?#:]", 2)[0];
			}
			if(host == null)
				return null;
			// Leading dots are stripped so ".example.com" in the list compares like "example.com".
			while(host.startsWith("."))
				host = host.substring(1);
			return host.toLowerCase(Locale.US);
		}
		
		/**
		 * Called by screens on start: it reapplies the current resource configuration, and without
		 * a config it restarts at LoadingActivity.
		 */
		public static void checkConfig(Activity activity){
	        Resources res = activity.getResources();
	        // Pushes the configuration back into the resources, which reapplies any locale set
	        // through changeLocale.
	        res.updateConfiguration(res.getConfiguration(), res.getDisplayMetrics());
			
			Log.d("CHECK CONFIG", "CHECKED "+activity.getLocalClassName());
			// Finishes the activity, starts LoadingActivity and then kills the current process.
			if (config == null) {
				activity.finish();
				Intent intent = new Intent(activity,
						LoadingActivity.class);
				activity.startActivity(intent);
				android.os.Process.killProcess(android.os.Process.myPid());
			}else{
				// With a config present the screen is locked to portrait, either way up.
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		}
		
		/**
		 * Walks the tree depth-first and sets enabled on every descendant; vg itself is not
		 * changed.
		 */
		public static void enableViews(ViewGroup vg, boolean enabled) {
		      final int count = vg.getChildCount();
		      for (int i = 0; i < count; i++) {
		            final View v = vg.getChildAt(i);
		            if (v instanceof ViewGroup) {
		            	// Children of nested groups are handled before the group itself.
		            	enableViews((ViewGroup) v, enabled);
		            }
		            if(v instanceof CustomViewPager){
		            	CustomViewPager p = (CustomViewPager)v;
		            	p.setPagingEnabled(enabled);
		            }
		            // CustomViewPager instances also get paging toggled above, since setEnabled
		            // alone is not relied on to stop swiping.
		            v.setEnabled(enabled);
		      }
		}
		
		/**
		 * On stores nightMode(0) and off stores nightMode(1); isNightMode reads this back.
		 */
		public static void setNightMode(boolean turnOn){
			if(turnOn)
				appSharedPrefs.edit().putString("NightMode", "javascript:nightMode(0)").commit();
			else
				appSharedPrefs.edit().putString("NightMode", "javascript:nightMode(1)").commit();
		}
		
		/**
		 * True whenever the stored script lacks a "1", so the default "nightMode(0)" counts as
		 * night mode on.
		 */
		public static boolean isNightMode(){
			return !appSharedPrefs.getString("NightMode", "javascript:nightMode(0)").contains("1");
		}
		
		/**
		 * The size is stored inside a script string and parsed back by getFontSize.
		 */
		public static void setFontSize(String size){
			appSharedPrefs.edit().putString("FontSize", "javascript:fontSize("+size+")").commit();
		}
		
		/**
		 * Returns the first of the digits 0 to 4, checked in that order, found in the stored
		 * string; a size of "10" contains "0" and yields 0.
		 */
		public static int getFontSize(){
			int fontLevel = 0;
			// Any stored value with none of these digits also yields 0.
			if(appSharedPrefs.getString("FontSize", "javascript:fontSize(0)").contains("0"))
				fontLevel = 0;
			else if(appSharedPrefs.getString("FontSize", "javascript:fontSize(0)").contains("1"))
				fontLevel = 1;
			else if(appSharedPrefs.getString("FontSize", "javascript:fontSize(0)").contains("2"))
				fontLevel = 2;
			else if(appSharedPrefs.getString("FontSize", "javascript:fontSize(0)").contains("3"))
				fontLevel = 3;
			else if(appSharedPrefs.getString("FontSize", "javascript:fontSize(0)").contains("4"))
				fontLevel = 4;
			
			return fontLevel;
		}
		
		/**
		 * Reverse-geocodes the current GPS fix to a country code.
		 */
		public static String getCountryCode(){
		    Location location = gps.getLocation();
			// Returns "" when there is no fix or no geocoder, when no address comes back, or when
			// the lookup throws IOException.
			if (location != null && Geocoder.isPresent()) {
			    Geocoder geocoder = new Geocoder(context, Locale.getDefault());
	            try {
       		    	Log.d("Location", "Lat: "+location.getLatitude() + " Long: "+location.getLongitude());
	            	List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude() ,1);
	                // Only one result is requested, so the first address is the only candidate.
	                if (addresses.size() > 0) {
	                    Address address = addresses.get(0);
	                    return address.getCountryCode();
	                }
	            } catch (IOException e) {
	                Log.d("Location", e.getLocalizedMessage());
	            }
	        }
			
			return "";
		}
		
		/**
		 * Turns an offer's dd/MM/yyyy post date into a relative label. A null offer or an
		 * unparseable date leaves thatDay at now, so the label is "most recent".
		 */
		public static String compareTimeFunction(Offer offer){
			Calendar thatDay = Calendar.getInstance();
			Calendar today = Calendar.getInstance();
			
			if(offer != null ){
				SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
				Date d = null;
				try {
					d = formatter.parse(offer.getPostDateOriginal());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				if ( d != null )
					thatDay.setTime(d);
				
			}
			
			// The absolute difference is used, so future dates are labelled like past ones.
			long diff = Math.abs(today.getTimeInMillis() - thatDay.getTimeInMillis());
			
			int seconds = (int) (diff / 1000);
			int minutes = seconds / 60;
			int hours = minutes / 60;
			int days = hours / 24;
			// Months are 30-day blocks and years are 12 of those (360 days). Example: 45 days
			// gives months=1, so "1 month ago"; 400 days gives years=1.
			int months = days / 30;
			int years = months / 12;

			if ( years > 0 ) {
				if ( years > 1 ){
					return years+" "+context.getString(R.string.years_ago);
				} else{
					return years+" "+context.getString(R.string.year_ago);
				}
			} else if ( months > 0 ) {
				if ( months > 1 ){
					return months+" "+context.getString(R.string.months_ago);
				} else{
					return months+" "+context.getString(R.string.month_ago);
				}
			} else if ( days > 0 ) {
				// One to three days still counts as most recent; from four days the count is
				// shown.
				if ( days > 3 ){
					return days+" "+context.getString(R.string.days_ago);
				} else{
					return context.getString(R.string.most_recent);
				}
			} else if ( hours > 0 ) {
				return context.getString(R.string.most_recent);
			} else if ( minutes > 0 ) {
				return context.getString(R.string.most_recent);
			} else if ( seconds > 0 ) {
				return context.getString(R.string.most_recent);
			} else {
				return context.getString(R.string.most_recent);
			}
		}
		
		/**
		 * Same labelling as the Offer overload, reading the merchant offer's post date instead.
		 */
		public static String compareTimeFunction(Merchant.Offer offer){
			Calendar thatDay = Calendar.getInstance();
			Calendar today = Calendar.getInstance();
			
			if(offer != null ){
				SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
				Date d = null;
				try {
					d = formatter.parse(offer.getPostdate());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				if ( d != null )
					thatDay.setTime(d);
				
			}
			
			long diff = Math.abs(today.getTimeInMillis() - thatDay.getTimeInMillis());
			
			int seconds = (int) (diff / 1000);
			int minutes = seconds / 60;
			int hours = minutes / 60;
			int days = hours / 24;
			int months = days / 30;
			int years = months / 12;

			if ( years > 0 ) {
				if ( years > 1 ){
					return years+" "+context.getString(R.string.years_ago);
				} else{
					return years+" "+context.getString(R.string.year_ago);
				}
			} else if ( months > 0 ) {
				if ( months > 1 ){
					return months+" "+context.getString(R.string.months_ago);
				} else{
					return months+" "+context.getString(R.string.month_ago);
				}
			} else if ( days > 0 ) {
				if ( days > 3 ){
					return days+" "+context.getString(R.string.days_ago);
				} else{
					return context.getString(R.string.most_recent);
				}
			} else if ( hours > 0 ) {
				return context.getString(R.string.most_recent);
			} else if ( minutes > 0 ) {
				return context.getString(R.string.most_recent);
			} else if ( seconds > 0 ) {
				return context.getString(R.string.most_recent);
			} else {
				return context.getString(R.string.most_recent);
			}
		}

		/**
		 * Stored in preferences and reset whenever setLogin(true) runs.
		 */
		public static void setAccessCount(int newCount){
			appSharedPrefs.edit().putInt("accessCount", newCount).commit();
		}
		
		public static int getAccessCount(){
			return appSharedPrefs.getInt("accessCount", 0);
		}
		
		/**
		 * Picks one of twenty background colour resources with equal chance.
		 */
		public static int randomColorResId(){
			Random rand = new Random();
			// nextInt(20) gives 0..19, so num is 1..20 and matches one case.
			int num = rand.nextInt(20)+1;
			switch(num){
				case 1:
					return R.color.bg_1;
				case 2:
					return R.color.bg_2;
				case 3:
					return R.color.bg_3;
				case 4:
					return R.color.bg_4;
				case 5:
					return R.color.bg_5;
				case 6:
					return R.color.bg_6;
				case 7:
					return R.color.bg_7;
				case 8:
					return R.color.bg_8;
				case 9:
					return R.color.bg_9;
				case 10:
					return R.color.bg_10;
				case 11:
					return R.color.bg_11;
				case 12:
					return R.color.bg_12;
				case 13:
					return R.color.bg_13;
				case 14:
					return R.color.bg_14;
				case 15:
					return R.color.bg_15;
				case 16:
					return R.color.bg_16;
				case 17:
					return R.color.bg_17;
				case 18:
					return R.color.bg_18;
				case 19:
					return R.color.bg_19;
				case 20:
					return R.color.bg_20;
			}
			return R.color.bgColor;
		}
		
		/**
		 * Loads imgUrl into imgView with the shared options and hides loadingView when loading
		 * completes, fails or is cancelled. A null loadingView is allowed.
		 */
		public static void reloadOriginalImage(String imgUrl,final ImageView imgView, final ProgressBar loadingView){
			ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
			// Nothing happens on start, so the progress bar is left in whatever state the caller
			// set.
			imageLoader.displayImage(imgUrl, imgView, IMarkerApplication.options, new ImageLoadingListener(){
				@Override
				public void onLoadingCancelled(String arg0, View arg1) {
					if(loadingView != null){
						loadingView.setVisibility(View.GONE);
					}
				}

				@Override
				public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
					if(loadingView != null){
						loadingView.setVisibility(View.GONE);
					}
				}

				@Override
				public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
					if(loadingView != null){
						loadingView.setVisibility(View.GONE);
					}
				}

				@Override
				public void onLoadingStarted(String arg0, View arg1) {
					
				}}, getProgressListener("reload"));
		}
		
		
		/**
		 * Each call makes a new listener with its own flag, so the log and memory check run once
		 * per display request using it.
		 */
		public static ImageLoadingProgressListener getProgressListener(final String caller){
		    ImageLoadingProgressListener listener = new ImageLoadingProgressListener() {
		        // Only this listener instance reads it.
		        boolean showed = false;
		  
		        @Override
		        public void onProgressUpdate(String imageUri, View view, int current, int total) {
		            // log the download size only once per image
		            if(!showed){
		            	Log.d("ApiLog", "Size: " + total+" file: "+imageUri+" caller: "+caller);	
			            showed = true;
			  
		            	calculateFreeMemory();
		            }
		        }
		    };
		  
		    return listener;
		}
		
		
		/**
		 * Logs and returns the free native heap in bytes.
		 */
		public static long calculateFreeMemory(){
	    	long nativeHeapFreeSize = Debug.getNativeHeapFreeSize();
			Log.d("FreeMemory", "Native Heap Free Size = "+nativeHeapFreeSize);
	    	
	    	return nativeHeapFreeSize;
	    }
		
		/**
		 * Inserts keyword at the front of the five stored history slots unless it already appears
		 * there, ignoring case. A duplicate returns early without moving to the front.
		 */
		public static void addSearchHistory(String keyword){		
			if(appSharedPrefs != null){				
				ArrayList<String> keywords = new ArrayList<String>();
				for(int i=0; i<5; i++){
					String oldKeyword = appSharedPrefs.getString(IMarkerApplication.SEARCH_HISTORY+i, "");
					// Empty slots read as "", so adding "" while any slot is empty changes
					// nothing.
					if(oldKeyword.equalsIgnoreCase(keyword)){
						return;
					}
					else{
						keywords.add(i,oldKeyword);
					}
				}
				
				// The loop above always adds exactly five entries, so the list holds five here.
				if(keywords.size() > 5)
					keywords.remove(5);
				// After this insert the list holds six entries; the one pushed to index 5 is
				// written below but getSearchHistory reads only slots 0 to 4, so it drops out of
				// view.
				keywords.add(0,keyword);	
				
				// Each slot is committed separately, newest first.
				for(int j=0; j<keywords.size(); j++){
					String newKeyword = keywords.get(j);
					appSharedPrefs.edit().putString(IMarkerApplication.SEARCH_HISTORY+j, newKeyword).commit();
				}

				
			}
				
		}
		
		/**
		 * Always returns five entries, using "" for unused slots; without preferences the list is
		 * empty.
		 */
		public static ArrayList<String> getSearchHistory(){
			ArrayList<String> keywordsArr = new ArrayList<String>();
			
			if(appSharedPrefs != null){				
				for(int i=0; i<5; i++){
					String keyword = appSharedPrefs.getString(IMarkerApplication.SEARCH_HISTORY+i, "");
					keywordsArr.add(keyword);
				}
					
				return keywordsArr;
			}
			
			return keywordsArr;				
		}
		
		/**
		 * Joins non-empty history entries with five spaces and marks each with a
		 * SearchKeywordSpan.
		 */
		public static SpannableString getSearchHistorySpannableString(){
			ArrayList<String> keywordsArr = getSearchHistory();
            
            if(keywordsArr != null){
            	// Example: ["ab", "", "cd"] becomes "ab     cd".
            	String keywordsStr = "";
                for(int i=0; i<keywordsArr.size(); i++){
                	String keyword = keywordsArr.get(i);
                	if(keyword.length()>0){
                		if(keywordsStr.length()>0){                		
                    		keywordsStr += "     ";
                    	}
                    	keywordsStr += keyword;
                	}
                	
                }
               
                // Spans are added in a second pass because the text must exist before span offsets
                // can point into it.
                SpannableString spannableString = new SpannableString(keywordsStr);
                
                int length = 0;
                for(int i=0; i<keywordsArr.size(); i++){
                	String keyword = keywordsArr.get(i);
                	if(keyword.length()>0){
                		SearchBar.SearchKeywordSpan textSpan = new SearchBar.SearchKeywordSpan();
                        spannableString.setSpan(textSpan, length, length + keyword.length(), 0);    
                	
                		// Advancing by length plus the five separator chars keeps offsets in step
                		// with the join: in the example the spans cover 0 to 2 and 7 to 9.
                		length =  length + keyword.length() + 5;
                	}
                }
                
                return spannableString;
           }
            
            return null;
		}
		
}
