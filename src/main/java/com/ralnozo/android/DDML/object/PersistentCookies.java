/*
 * Keeps the web app's cookies in step across three places: an in-memory name-to-value map on one
 * shared instance, the web view's CookieManager, and a serialized map in a private file. init must
 * run first, since every static method reads the shared instance. It clears web view cookies and
 * asks the membership API to renew the session when no session key is held. Cookies then flow from
 * HTTP responses into the map and the file, and from the file into the web view. They flow back
 * from the web view into the map and AsyncTaskAPI.sessionKey, after which isReady is true.
 */
package com.ralnozo.android.DDML.object;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ralnozo.android.DDML.AsyncTaskAPI;
import com.ralnozo.android.DDML.AsyncTaskAPICallback;
import com.ralnozo.android.DDML.IMarkerApplication;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import opensource.DeviceUniqueID;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class PersistentCookies implements AsyncTaskAPICallback {

	/**
	 * Set only by init, which must run before any other static method here.
	 */
	private static PersistentCookies pCookies;

	private HashMap<String, String> cookiesDict = new HashMap<String, String>();
	/**
	 * Reset to false by init and set true by getCookiesFromWebView once the web view's cookies
	 * have been read back.
	 */
	public static boolean isReady = false;

	public static void init(Context context) {
		pCookies = new PersistentCookies();
		isReady = false;
		CookieSyncManager.createInstance(context);
		// Clears the web view's cookies before a new session is requested.
		CookieManager.getInstance().removeAllCookie();
		refreshSessionId(context);
	}

	/**
	 * Reloads the saved map, then adds the address under ForgotPasswordUserName, or removes that
	 * key when the address is null or empty. It replaces the in-memory map and pushes it to the
	 * web view. The file itself is written only by updateCookiesFromList.
	 */
	public static void updateForgotPasswordCookie(String userEmail) {
		// Get all the saved cookies from the saved file
		HashMap<String, String> dict = getAllCookiesParamsFromStorage();
		// Put the new forgot password cookie
		if (userEmail != null && userEmail.length() > 0) {
			dict.put("ForgotPasswordUserName", userEmail);
		} else {
			dict.remove("ForgotPasswordUserName");
		}

		pCookies.cookiesDict = dict;

		// Set it to the web view
		setCookiesToWebView();
	}

	/**
	 * Does nothing while a session key is held. Otherwise it sends RenewToken.ashx with the device
	 * ID and, when a saved login user exists, that user's ID and token. The call runs
	 * asynchronously, and its result reaches only returnResult, which logs it.
	 */
	public static void refreshSessionId(Context context) {
		// If AsyncTaskAPI.sessionKey is empty, call RenewToken.ashx to request a
		// new session
		if (AsyncTaskAPI.sessionKey.length() == 0) {
			Gson gson = new Gson();
			String json = IMarkerApplication.appSharedPrefs.getString("loginUser", "");
			// Gson yields null when nothing is saved, which selects the logged-out request below.
			LoginUser loginUser = gson.fromJson(json, LoginUser.class);

			HashMap<String, Object> renewTokenParams = new HashMap<String, Object>();
			renewTokenParams.put("APIVersion", "3");
			String deviceUID = DeviceUniqueID.getDeviceUniqueID(context);
			renewTokenParams.put("DeviceID", deviceUID);
			if (loginUser != null) {
				renewTokenParams.put("UserID", loginUser.getUserId());
				renewTokenParams.put("eToken", loginUser.getToken());
				renewTokenParams.put("isLogined", true);
			} else {
				renewTokenParams.put("isLogined", false);
			}
			AsyncTaskAPI renewTokenAPI = new AsyncTaskAPI(context, pCookies, AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL,
					"/Api/RenewToken.ashx", renewTokenParams, false);
			renewTokenAPI.execute();
		}
	}

	public static void setCookiesToWebView() {
		// Get all the cookies before trying to update the web view
		if (pCookies.cookiesDict == null || pCookies.cookiesDict.isEmpty()) {
			// Falls back to the saved file; if reading it fails, the storage method returns this
			// same map.
			pCookies.cookiesDict = getAllCookiesParamsFromStorage();
		}

		if (pCookies.cookiesDict != null) {
			CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
			CookieManager cookieManager = CookieManager.getInstance();

			// Save to web view
			cookieManager.setAcceptCookie(true);
			Set<String> keys = pCookies.cookiesDict.keySet();
			for (String k : keys) {
				String v = pCookies.cookiesDict.get(k);
				// Each pair is set as one name=value cookie on the web app URL, and sync
				// afterwards pushes the web view's cookies to its storage.
				cookieManager.setCookie(AsyncTaskAPI.CURRENT_WEBAPP_URL, k + "=" + v);
			}
			cookieSyncManager.sync();
		}
	}

	/**
	 * Replaces the in-memory map with whatever the web view holds for the web app URL, and copies
	 * ASP.NET_SessionId into AsyncTaskAPI.sessionKey. isReady becomes true even when the web view
	 * holds no cookies.
	 */
	public static void getCookiesFromWebView() {
		String cookieStr = CookieManager.getInstance().getCookie(AsyncTaskAPI.CURRENT_WEBAPP_URL);

		if (cookieStr != null) {
			pCookies.cookiesDict = getAllCookiesParamsFromString(cookieStr);
			// Make sure SessionID is updated by the cookie's session id
			// First, check if it contains sessionid
			if (pCookies.cookiesDict.containsKey("ASP.NET_SessionId")) {
				AsyncTaskAPI.sessionKey = pCookies.cookiesDict.get("ASP.NET_SessionId");
			}
		}
		isReady = true;
	}

	/**
	 * Splits on "; " and then on "=". "a=1; b=; c" maps a to 1 and maps b and c to "". For
	 * "t=x=y", only "x" is kept. A repeated name keeps its last value.
	 */
	public static HashMap<String, String> getAllCookiesParamsFromString(String cookieStr) {
		HashMap<String, String> dict = new HashMap<String, String>();

		String[] cookieKeyValues = cookieStr.split("; ");

		for (int i = 0; i < cookieKeyValues.length; i++) {
			String[] paramValue = cookieKeyValues[i].split("=");
			String key = paramValue[0];
			if (paramValue.length > 1) {
				String value = paramValue[1];
				dict.put(key, value);
			} else {
				dict.put(key, "");
			}
		}

		return dict;
	}

	/**
	 * Merges by name, so a response cookie replaces any existing value, then writes the whole map
	 * to the file.
	 */
	public static void updateCookiesFromList(List<Cookie> cookiesList) {
		for (int i = 0; i < cookiesList.size(); i++) {
			Cookie cookie = cookiesList.get(i);
			pCookies.cookiesDict.put(cookie.getName(), cookie.getValue());
		}
		saveCookiesToStorage(pCookies.cookiesDict);
	}

	/**
	 * Reads the Java-serialized map from im_cookies in the private data directory. On any failure,
	 * such as no file yet, it returns the in-memory map itself.
	 */
	public static HashMap<String, String> getAllCookiesParamsFromStorage() {
		HashMap<String, String> cookiesDict = new HashMap<String, String>();
		File cookiesFile = new File(IMarkerApplication.getContext().getDir("data", Context.MODE_PRIVATE),
				"im_cookies");
		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(cookiesFile));
			cookiesDict = (HashMap<String, String>) ois.readObject();
			ois.close();
		} catch (Exception e) {
			e.printStackTrace();
			cookiesDict = pCookies.cookiesDict;
		}

		return cookiesDict;
	}

	/**
	 * Overwrites im_cookies with the whole map. Errors are only printed and never reach the
	 * caller.
	 */
	private static void saveCookiesToStorage(HashMap<String, String> cookiesDict) {
		File cookiesFile = new File(IMarkerApplication.getContext().getDir("data", Context.MODE_PRIVATE),
				"im_cookies");
		try {
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(cookiesFile));
			oos.writeObject(cookiesDict);
			oos.flush();
			oos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void returnResult(AsyncTaskAPI api, JSONObject result) {
		Log.d("PersistentCookies", api.api + " is called");
	}
}
