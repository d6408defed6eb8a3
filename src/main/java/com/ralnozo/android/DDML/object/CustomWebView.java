/*
 * A WebView subclass that catches page-issued pseudo URLs containing "REQUEST::" and turns them
 * into native actions instead of loading them. Each loadUrl call applies PersistentCookies first.
 * For paths MainActivity.validateUrlPath accepts, it then replaces tags and appends the app query
 * string before checkIsCallback decides whether the URL is a command. Commands are dispatched by
 * marker, and getQueryMap decodes their parameters. A remembered path prefix, cleared by a
 * background thread after three seconds, turns a second command from the same path into a repeat.
 * Downloads run in AsyncTask subclasses that write to the public Downloads folder; the document
 * variant then hands the file to a mail app.
 */
package com.ralnozo.android.DDML.object;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.ralnozo.android.DDML.AsyncTaskAPI;
import com.ralnozo.android.DDML.BrowserActivity;
import com.ralnozo.android.DDML.CreateAccountFragment;
import com.ralnozo.android.DDML.IMWebViewClient;
import com.ralnozo.android.DDML.IMarkerApplication;
import com.ralnozo.android.DDML.MainActivity;
import com.ralnozo.android.DDML.MerchantHomeActivity;
import com.ralnozo.android.DDML.TNCActivity;
import com.ralnozo.android.DDML.menuFragment.CategoriesPagerFragment;
import com.ralnozo.android.DDML.menuFragment.CustomFragment;
import com.ralnozo.android.DDML.menuFragment.ListItemsFragment;
import com.google.gson.Gson;
import com.google.zxing.client.android.CaptureActivity;
import com.belnovio.android.R;
import com.belnovio.encrypt.AES256Cipher;
import com.belnovio.encrypt.AESObject;
import com.belnovio.encrypt.IMCryptoWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import opensource.DeviceUniqueID;
import opensource.ProgressHUD;

@SuppressLint("SetJavaScriptEnabled") public class CustomWebView extends WebView {
	/**
	 * Static and shared by all instances; DownloadDocumentTask sets it to the file attached to the
	 * last mail intent and clears it when no mail app accepts the intent.
	 */
	public static File currentFile;
	/**
	 * Static, so destroy on any instance clears it for every instance.
	 */
	public static String currentUrlFolder;
	/**
	 * Path prefix of the last command URL, everything up to and including its last slash; empty
	 * means nothing is remembered.
	 */
	private String currentRequest = "";
	private boolean isSameRequest = false;
	/**
	 * Timer that clears currentRequest; a newer command interrupts the older timer, so only the
	 * latest one resets the prefix.
	 */
	private Thread thread;
	/**
	 * Host used for intents, dialogs and toasts; it is taken from an Activity context or from
	 * setActivity, and stays null otherwise.
	 */
	private Activity activity;
	public boolean isDestroyed = false;
	/**
	 * Optional; it receives SETNODEINFO data, is passed to logout, and holds the progress HUD for
	 * document downloads.
	 */
	private CustomFragment fragment;
	/**
	 * Each constructor keeps the context as the host activity only when it is an Activity.
	 */
	public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (context instanceof Activity)
			activity = (Activity) context;
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (context instanceof Activity)
			activity = (Activity) context;
	}

	public CustomWebView(Context context) {
		super(context);

		if (context instanceof Activity)
			activity = (Activity) context;
	}

	public void setActivity(Activity act) {
		activity = act;
	}
	
	public void setFragment(CustomFragment frag) {
		fragment = frag;
	}

	@Override
	public void destroy() {
		// Set first, because loadUrl ignores calls once this is true and stopLoading becomes a
		// no-op.
		isDestroyed = true;
		// Goes through loadUrlWithoutParams because loadUrl would now skip the load.
		loadUrlWithoutParams("about:blank");
		IMWebViewClient.hideLoading();
		Log.d("CustomWebView", "Destroyed");
		currentUrlFolder = "";
		super.destroy();
	}

	@SuppressLint("DefaultLocale") @Override
	public void reload() {
		super.reload();
	}

	@Override
	public void stopLoading() {
		// Calls arriving after destroy are ignored.
		if(!isDestroyed){
			super.stopLoading();
		}
	}

	@SuppressLint("DefaultLocale") @Override
	public void loadUrl(String url) {
		PersistentCookies.setCookiesToWebView();
		if(!isDestroyed){
			// Only app paths get tag replacement and the query string; other URLs go straight to
			// the command check unchanged.
			if(MainActivity.validateUrlPath(url)){
				url = IMarkerConfig.replaceTag(url);
	
				url = addQueryString(url);
			}
	
			// A new non-javascript load clears the remembered prefix, so a command carried by it
			// is not counted as a repeat.
			if(!url.contains("javascript:"))
				resetRequest();
			// Only URLs the command check leaves unhandled reach the WebView.
			if(!checkIsCallback(url))
				super.loadUrl(url);
		}

	}

	/**
	 * Skips the destroyed check, tag replacement, the query string and command handling; destroy
	 * depends on this.
	 */
	public void loadUrlWithoutParams(String url) {
		PersistentCookies.setCookiesToWebView();
		super.loadUrl(url);

	}

	/**
	 * Always joins with "?". For example, url "page" with callbacks "ok()" and "fail()" becomes
	 * "page?callbackSuccess=ok%28%29&callbackFail=fail%28%29", which then takes the normal loadUrl
	 * path.
	 */
	public void loadUrlWithCallback(String url, String callbackSuccess, String callbackFail) {
		try {
			url += "?callbackSuccess=" + URLEncoder.encode(callbackSuccess, "UTF-8") + "&callbackFail="
					+ URLEncoder.encode(callbackFail, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If encoding fails, url is left without the callbacks and is loaded as it was.
			e.printStackTrace();
		}
		loadUrl(url);
	}

	private String addQueryString(String url) {
		Uri uri = Uri.parse(url);
		String queryString = uri.getEncodedQuery();

		if (!(url.startsWith("file:///"))) {
			if (queryString == null) {
				url += ((IMarkerApplication) IMarkerApplication.getContext()).loadUrlQueryString(false);
			} else
				url += ((IMarkerApplication) IMarkerApplication.getContext()).loadUrlQueryString(true);
		}

		return url;
	}

	private boolean checkIsSameRequest(String url) {
		isSameRequest = false;
		if (url != null && url.contains("/")) {
			String request = "";
			String[] array = url.split("/");
			for (int i = 0; i < array.length - 1; i++) {
				request += array[i] + "/";
			}

			if (request != null && request.equalsIgnoreCase(currentRequest))
				isSameRequest = true;
			else
				isSameRequest = false;

			// An interrupted timer returns without clearing, so it cannot wipe the prefix stored
			// below.
			if (thread != null) {
				thread.interrupt();
				thread = null;
			}

			// Forget the remembered request after 3 seconds
			thread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
					// Runs on the timer thread, not the UI thread.
					currentRequest = "";
				}
			});
			thread.start();

			Log.d("haha", "haha request:" + request + " currentRequest:" + currentRequest + " isSame:" + isSameRequest);

			// Stored only after the comparison, so the check above sees the previous prefix.
			currentRequest = request;
		}
		return isSameRequest;
	}

	public void resetRequest() {
		currentRequest = "";
	}

	/**
	 * Returns true for any URL containing "REQUEST::", so such URLs are never loaded, even repeats
	 * or unknown markers. Markers are tested with contains in a fixed order and the first match
	 * wins. That is why MAILTO_WITH_ATTACHMENT is checked before MAILTO, whose text it contains.
	 * Parameters are read from the text after the marker and an optional "?".
	 */
	public boolean checkIsCallback(String url) {
		destroyDrawingCache();
		boolean handled = false;
		if (url.contains("REQUEST::")) {
			handled = true;

			if (!checkIsSameRequest(url)) {
				if (url.contains("REQUEST::REGISTER")) {
					// Uses the static MainActivity.activity, not this view's host.
					MainActivity.activity.switchContent(new CreateAccountFragment(), true);

					return handled;
				}

				if (url.contains("REQUEST::LOGIN")) {
					MainActivity.loginCallback = url.split("\\??REQUEST::LOGIN\\??")[0];

					// One fixed address clears the stored callback to null before the login page
					// opens.
					if (MainActivity.loginCallback.equalsIgnoreCase("http://webapp.sample-app.example/")) {
						MainActivity.loginCallback = null;
					}

					MainActivity.activity.openLoginPage(true);

					return handled;
				}

				if (url.contains("REQUEST::FORCE_LOGIN_AND_QUIT")) {
					// Index 1 needs text after the marker; a bare marker gives a one-element
					// array, and reading index 1 throws. The other handlers read their parameters
					// the same way.
					String query = url.split("REQUEST::FORCE_LOGIN_AND_QUIT\\??")[1];
					HashMap<String, String> urlMap = getQueryMap(query);
					String encryptedToken = urlMap.get("Token");
					String udid = DeviceUniqueID.getDeviceUniqueID(activity);
					byte[] bDeviceID = IMCryptoWrapper.get32BytesAsciiKey(udid);
					try {
						// The host is finished before the token is handled; a new MainActivity
						// starts only once the user has been saved.
						activity.finish();

						// The URL token is encrypted with a 32-byte key derived from this device's
						// id, with null as the first argument. The stored token is the IV text
						// followed by the result text.
						AESObject aesObject = AES256Cipher.encrypt(null, bDeviceID, encryptedToken.getBytes("US-ASCII"));
						LoginUser loginUser = new LoginUser();
						loginUser.setUserId(urlMap.get("UserID"));
						loginUser.setUserName(urlMap.get("Username"));
						String tokenWithIv = aesObject.getIv() + aesObject.getResult();
						loginUser.setToken(tokenWithIv);
						loginUser.setExpiryDateTime(urlMap.get("ExpiryTime"));
						loginUser.setLoginType(1);
						// Stored as JSON under "loginUser" with commit, which writes synchronously
						// before MainActivity starts.
						SharedPreferences.Editor prefsEditor = IMarkerApplication.appSharedPrefs.edit();
						Gson gson = new Gson();
						String json = gson.toJson(loginUser);
						prefsEditor.putString("loginUser", json);
						prefsEditor.commit();
						Intent intent = new Intent(activity, MainActivity.class);
						activity.startActivity(intent);

					} catch (InvalidKeyException e1) {
						e1.printStackTrace();
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					} catch (NoSuchAlgorithmException e1) {
						e1.printStackTrace();
					} catch (NoSuchPaddingException e1) {
						e1.printStackTrace();
					} catch (InvalidAlgorithmParameterException e1) {
						e1.printStackTrace();
					} catch (IllegalBlockSizeException e1) {
						e1.printStackTrace();
					} catch (BadPaddingException e1) {
						e1.printStackTrace();
					}

					return handled;
				}

				if (url.contains("REQUEST::SCAN")) {
					// Without a camera only an alert is shown and no scanner starts.
					if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
						IMarkerApplication.alert(activity, null, activity.getResources().getString(R.string.device_no_camera),
								activity.getResources().getString(R.string.ok), null, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int item) {
										dialog.dismiss();
									}
								}, null).show();

						return handled;
					}

					String query = url.split("REQUEST::SCAN\\??")[1];
					HashMap<String, String> urlMap = getQueryMap(query);
					// The callback name is kept statically on MainActivity for the scan result,
					// which returns under SCAN_ACTIVITY_FROM_WEBVIEW.
					MainActivity.scanCallback = urlMap.get("callback");
					Intent intent = new Intent(activity, CaptureActivity.class);
					activity.startActivityForResult(intent, MainActivity.SCAN_ACTIVITY_FROM_WEBVIEW);

					return handled;
				}

				// Consumed with no action.
				if (url.contains("REQUEST::STATISTIC")) {

					return handled;
				}

				if (url.contains("REQUEST::ALERT")) {
					String query = url.split("REQUEST::ALERT\\??")[1];
					HashMap<String, String> urlMap = getQueryMap(query);

					// Without a message nothing is shown.
					if (urlMap.get("message") != null) {
						IMarkerApplication.alert(activity, null, urlMap.get("message"),
								activity.getResources().getString(R.string.ok), null, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int item) {
										dialog.dismiss();
									}
								}, null).show();
					}

					return handled;
				}

				if (url.contains("REQUEST::OPEN_IN_BLANK")) {
					String query = url.split("REQUEST::OPEN_IN_BLANK\\??")[1];
					HashMap<String, String> urlMap = getQueryMap(query);

					if (urlMap.get("target") != null) {
						String targetUrl = urlMap.get("target");
						if (!targetUrl.contains("http://") && !targetUrl.contains("https://")) {
							targetUrl = "http://" + targetUrl;
						}

						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
						activity.startActivity(i);
					}

					return handled;
				}

				if (url.contains("REQUEST::TEL")) {
					TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

					// Devices with no phone radio get a toast instead of the dialer.
					if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
						Toast.makeText(activity, activity.getString(R.string.no_phone), Toast.LENGTH_LONG).show();
						return handled;
					}

					String query = url.split("REQUEST::TEL\\??")[1];
					HashMap<String, String> urlMap = getQueryMap(query);

					// ACTION_DIAL opens the dialer with the number filled in and does not place
					// the call.
					String targetUrl = "tel:" + urlMap.get("target");
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse(targetUrl));
					activity.startActivity(intent);

					return handled;
				}

				if (url.contains("REQUEST::DOWNLOAD_PHOTO")) {
					String query = url.split("REQUEST::DOWNLOAD_PHOTO\\??")[1];
					HashMap<String, String> urlMap = getQueryMap(query);

					if (urlMap.get("target") != null) {
						String targetUrl = urlMap.get("target");
						if (!targetUrl.contains("http://") && !targetUrl.contains("https://")) {
							targetUrl = "http://" + targetUrl;
						}

						// The download runs in the background, and its outcome is not reported to
						// the page.
						new DownloadImageTask().execute(targetUrl);
					}

					return handled;
				}

				if (url.contains("REQUEST::MAILTO_WITH_ATTACHMENT")) {
					String query = url.split("REQUEST::MAILTO_WITH_ATTACHMENT\\??")[1];
					HashMap<String, String> urlMap = getQueryMap(query);
					// The attachment URL is used as given, with no scheme prefixing. The map is
					// handed over because the subject and body are read from it once the download
					// ends.
					DownloadDocumentTask downloadDocumentTask = new DownloadDocumentTask();
					downloadDocumentTask.setUrlMap(urlMap);
					downloadDocumentTask.execute(urlMap.get("attachment"));

					return handled;
				}

				if (url.contains("REQUEST::MAILTO")) {
					String query = url.split("REQUEST::MAILTO\\??")[1];
					HashMap<String, String> urlMap = getQueryMap(query);

					Intent intent = new Intent(Intent.ACTION_SENDTO);
					intent.setData(Uri.parse("mailto:")); // only email apps should handle this
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] { urlMap.get("target") });
					intent.putExtra(Intent.EXTRA_SUBJECT, "sample-app Title");
					intent.putExtra(Intent.EXTRA_TEXT, "Testing");
					activity.startActivity(intent);

					return handled;
				}

				if (url.contains("REQUEST::PLAY_VIDEO")) {
					String query = url.split("REQUEST::PLAY_VIDEO\\??")[1];
					HashMap<String, String> urlMap = getQueryMap(query);

					Intent intent1 = new Intent(Intent.ACTION_VIEW);
					// The target is opened as MP4 video by whatever app handles that type.
					intent1.setDataAndType(Uri.parse(urlMap.get("target")), "video/mp4");
					activity.startActivity(intent1);

					return handled;
				}

				if (url.contains("REQUEST::TERMS")) {
					Intent intent = new Intent(activity, TNCActivity.class);
					// Opens the terms screen without its agree button.
					intent.putExtra("haveAgreeButton", false);
					activity.startActivity(intent);
					return handled;
				}

				if (url.contains("REQUEST::LOGOUT")) {
					IMarkerApplication.logout(activity, fragment);
					return handled;
				}
				
				if (url.contains("REQUEST::SETNODEINFO")) {
					HashMap<String, String> urlMap = getQueryMap(url.split("REQUEST::SETNODEINFO\\??")[1]);

					// Ignored when no fragment was set.
					if(fragment != null)
						fragment.setShareInfo(urlMap);
					
					return handled;
				}
				
				if (url.contains("REQUEST::HOWTOUSE")) {
					
					// Only a MainActivity host shows the tutorial.
					if(activity instanceof MainActivity)
					((MainActivity) activity).showMainTutorial(true);
					
					return handled;
				}
				
				if (url.contains("REQUEST::FULLSCREENWEBVIEW")) {
					HashMap<String, String> urlMap = getQueryMap(
							url.split("REQUEST::FULLSCREENWEBVIEW\\??")[1].replace("?", "&"));
					String target = urlMap.get("target");
					String callbackSuccess = urlMap.get("callbackSuccess");
					String callbackFail = urlMap.get("callbackFail");
					Intent intent = new Intent(activity, BrowserActivity.class);
					intent.putExtra("target", target);
					intent.putExtra("callbackSuccess", callbackSuccess);
					intent.putExtra("callbackFail", callbackFail);
					// The result comes back to the host under BrowserActivity.FULLSCREEN_WEB.
					activity.startActivityForResult(intent, BrowserActivity.FULLSCREEN_WEB);
					
					return handled;
				}

				if (url.contains("REQUEST::GOTO_IMARKER")) {
					HashMap<String, String> urlMap = getQueryMap(url.split("REQUEST::GOTO_IMARKER\\??")[1]);

					if (urlMap.get("target") != null) {
						String encrypted_imarker = urlMap.get("target");

						// Passed on only when MainActivity.activity exists.
						if (MainActivity.activity != null) {
							MainActivity.activity.openImarkerTag(encrypted_imarker);
						}
					}

					return handled;
				}

				if (url.contains("REQUEST::MERCHANT")) {
					HashMap<String, String> urlMap = getQueryMap(url.split("REQUEST::MERCHANT\\??")[1]);

					String nodeId = urlMap.get("nodeId");

					if (nodeId != null) {
						// If the merchant list is not loaded yet, the node id is parked in
						// ListItemsFragment.selectedMerchant and the list API is requested with an
						// empty industry. Otherwise the detail page opens directly.
						if (CategoriesPagerFragment.merchants == null) {
							ListItemsFragment.selectedMerchant = new Merchant();
							ListItemsFragment.selectedMerchant.setNodeId(nodeId);
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("industry", "");
							new AsyncTaskAPI(MainActivity.activity, MainActivity.activity, AsyncTaskAPI.CURRENT_WEBAPP_URL,
									"/zh-HK/Merchant/MerchantListAPI", params).execute();
						} else {
							MainActivity.activity.goToMerchantDetail(nodeId);
						}
					}

					return handled;
				}

				if (url.contains("REQUEST::OPEN_IMAGE")) {
					// Clears the prefix at once, so the same image link can be opened again
					// without waiting out the timer.
					resetRequest();
					HashMap<String, String> urlMap = getQueryMap(url.split("REQUEST::OPEN_IMAGE\\??")[1]);
					String imgUrl = urlMap.get("imgUrl");

					if (imgUrl != null) {
						// Only MainActivity and MerchantHomeActivity hosts open the viewer; for
						// other hosts the request is consumed with nothing shown.
						if (activity instanceof MainActivity) {
							((MainActivity) activity).openImageViewer(imgUrl);
						} else if (activity instanceof MerchantHomeActivity) {
							((MerchantHomeActivity) activity).openImageViewer(imgUrl);
						}
					}

					return handled;
				}

				// Unmatched commands get the push check and then MainActivity.checkGotoNative;
				// repeats get only the push check.
				checkIsPushRequest(url);

				MainActivity.activity.checkGotoNative(url);
			} else {
				checkIsPushRequest(url);
			}
			
		}

		return handled;
	}

	/**
	 * Acts only when both action and target are present, matching action while ignoring case.
	 * "alert" shows target as text. "url" loads it through loadUrl, so it gets the full processing
	 * and command check. "pop_url" opens it full screen, and "scan" passes it to scanQRString.
	 * Other actions do nothing.
	 */
	public void checkIsPushRequest(String url) {

		if (url.contains("REQUEST::PUSH")) {
			HashMap<String, String> urlMap = getQueryMap(url.split("REQUEST::PUSH\\??")[1]);

			String action = urlMap.get("action");

			if (action != null) {
				if (urlMap.get("target") != null) {
					String target = urlMap.get("target");
					if (action.equalsIgnoreCase("alert")) {
						IMarkerApplication.alert(activity, null, target, activity.getString(R.string.ok), null, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}, null).show();
					} else if (action.equalsIgnoreCase("url"))
						loadUrl(target);
					else if (action.equalsIgnoreCase("pop_url")) {
						Intent intent = new Intent(activity, BrowserActivity.class);
						intent.putExtra("target", target);
						activity.startActivityForResult(intent, BrowserActivity.FULLSCREEN_WEB);
					} else if (action.equalsIgnoreCase("scan")) {
						MainActivity.activity.scanQRString(target);
					}
				}
			}
		}

	}

	/**
	 * Splits on "&", then on "=". Pieces after the second are rejoined, so "a=b=c" maps "a" to
	 * "b=c". Pairs with no "=" or an empty value are dropped, since "a=" splits to a single
	 * element. Names and values are URL-decoded as UTF-8, so "+" becomes a space. A later
	 * duplicate key overwrites an earlier one.
	 */
	public static HashMap<String, String> getQueryMap(String query) {
		try {
			String[] params = query.split("&");
			HashMap<String, String> map = new HashMap<String, String>();
			for (String param : params) {
				String[] element = param.split("=");
				if (element.length >= 2) {
					String name = element[0];
					String value = element[1];
					for (int i = 2; i < element.length; i++) {
						value += "=" + element[i];
					}
					try {
						map.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
					} catch (IllegalArgumentException e) {
						// not well encoded, e.g. a lone "%": kept as it is
						map.put(name, value);
					}
				}
			}
			return map;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Saves one URL into the public Downloads folder, naming the file after the last path segment
	 * with spaces turned into underscores. fileName ends up null on an I/O failure. The returned
	 * stream is already closed, so only fileName shows the outcome.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, InputStream> {

		protected String fileName;

		public DownloadImageTask() {
		}

		protected InputStream doInBackground(String... url) {
			InputStream input = null;

			try {
				URL imageUrl = new URL(url[0].replaceAll(" ", "%20"));
				
				input = imageUrl.openStream();
				String[] pathArray = url[0].split("/");

				File storagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

				fileName = pathArray[pathArray.length - 1].replace(" ", "_");

				OutputStream output = new FileOutputStream(new File(storagePath, fileName));

				try {
					byte[] buffer = new byte[1024];
					int bytesRead = 0;
					// Copies until read returns -1; an existing file with the same name is
					// overwritten.
					while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
						output.write(buffer, 0, bytesRead);
					}
				} finally {
					output.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				fileName = null;
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return input;
		}

	}

	/**
	 * Performs the same download, then shows a progress HUD on the fragment while it runs and
	 * builds a mail intent that attaches the saved file. setUrlMap must come before execute,
	 * because onPostExecute reads the map without a null check.
	 */
	private class DownloadDocumentTask extends DownloadImageTask {
		HashMap<String, String> urlMap;

		public void setUrlMap(HashMap<String, String> urlMap) {
			this.urlMap = urlMap;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The HUD is shown only when both a fragment and an activity are set.
			if(fragment != null && activity != null){
				fragment.mProgressHUD = ProgressHUD.show(activity, "", true, true, null);
			}
			
		}
		@Override
		protected void onPostExecute(InputStream inputStream) {
			
			if(fragment != null && fragment.mProgressHUD != null && fragment.mProgressHUD.isShowing())
				fragment.mProgressHUD.dismiss();
			
			Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
			// The "email" parameter fills the message body, not the recipient.
			if (urlMap.containsKey("email"))
				intent.putExtra(Intent.EXTRA_TEXT, urlMap.get("email"));
			if (urlMap.containsKey("subject"))
				intent.putExtra(Intent.EXTRA_SUBJECT, urlMap.get("subject"));
			// The message/rfc822 type limits the candidates to mail clients.
			intent.setType("message/rfc822");

			File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			if (fileName == null) {
				// the download failed
				Toast.makeText(activity, activity.getString(R.string.share_email_error), Toast.LENGTH_SHORT).show();
				return;
			}
			currentFile = new File(root, fileName);
			// A missing or unreadable file ends here with no intent and no toast.
			if (currentFile.exists() && currentFile.canRead()) {
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(currentFile));
				try {
					// The result returns under MainActivity.DOWNLOAD_DOCUMENT with currentFile
					// still set.
					activity.startActivityForResult(intent, MainActivity.DOWNLOAD_DOCUMENT);
				} catch (ActivityNotFoundException ex) {
					// With no mail app, the downloaded file is deleted and the shared reference is
					// cleared.
					currentFile.delete();
					currentFile = null;
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(activity,	activity.getString(R.string.share_email_error), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}

		}
	}

}
