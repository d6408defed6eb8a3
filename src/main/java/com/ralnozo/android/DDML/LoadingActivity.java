/*
 * Runs the startup sequence behind a loading screen: it fetches remote configuration, points the
 * static base URLs of AsyncTaskAPI at a server set, checks the installed version against a
 * required and a latest version, may renew the stored login token, and then opens the main or
 * terms screen. Every request is an AsyncTaskAPI with this activity as callback, and each response
 * arrives in returnResult, which branches on the request's api path. With newConfig true the chain
 * is GetNewConfig, versionCheck, readyToGoMainActivity, checkIfExpire (with an optional RenewToken
 * request), then GoToMainActivity. With newConfig false it is GetServerTarget, GetVersionCheck,
 * startGetConfig, the versioned AppConfig request, checkIfExpire, then GoToMainActivity. Steps
 * share IMarkerApplication.config, the AsyncTaskAPI URL fields and the shared-preference keys
 * savedLatestVersion, savedCurrentVersion and loginUser.
 */
package com.ralnozo.android.DDML;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnozo.android.DDML.object.CustomWebView;
import com.ralnozo.android.DDML.object.IMarkerConfig;
import com.ralnozo.android.DDML.object.LoginUser;
import com.ralnozo.android.DDML.object.PersistentCookies;
import com.google.gson.Gson;
import com.belnovio.android.R;
import com.belnovio.encrypt.AES256Cipher;
import com.belnovio.encrypt.AESObject;
import com.belnovio.encrypt.IMCryptoWrapper;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import opensource.DeviceUniqueID;
import opensource.XButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the callback for every request it starts, so returnResult must tell responses apart by
 * the api string the task was built with.
 */
public class LoadingActivity extends Activity implements DialogInterface.OnCancelListener, AsyncTaskAPICallback {

    /**
     * Each request kind keeps its own task field; renewTokenAPI is only created by checkIfExpire,
     * and the server-target, version-check and config tasks only by the chain used when newConfig
     * is false.
     */
    AsyncTaskAPI serverTargetTaskAPI, versionCheckTaskAPI, newConfigTaskAPI;
    AsyncTaskAPI configTaskAPI, renewTokenAPI;
    /**
     * Set by the first GoToMainActivity call so that any later call skips starting a second
     * activity.
     */
    boolean isGoingToOtherActivity = false;

    private String appVersion;
    /**
     * When true these flags overwrite version values in the checks below (app version "2.8",
     * latest version "3.3", saved version "3.0") so the dialogs appear on demand.
     */
    private boolean testReminder = false, testForceUpdate = false;
    /**
     * Chooses which startup chain onCreate begins; it is initialised to true and not reassigned in
     * this class.
     */
    private boolean newConfig = true;
    /**
     * Number of whole days after the stored token expiry during which checkIfExpire renews the
     * token instead of logging the user out.
     */
    private int expiryDay = 30;
    /**
     * Static so the value set from the config's feature page stays reachable after this activity
     * is gone.
     */
    public static String newFeatureUrl;
    /**
     * Set true on a first run or after an upgrade; nothing in this class sets it back to false.
     */
    public static boolean showNewFeature = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the session key before any request of this run is made.
        AsyncTaskAPI.sessionKey = "";
        final Intent intent = getIntent();
        // The launch URI's host is only logged and does not change the startup path.
        final Uri data = intent.getData();
        if (data != null) {
            final String host = data.getHost();
            Log.d("haha", "haha host = " + host);
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setContentView(R.layout.loading);

        // newConfig is initialised to true and not reassigned in this class, so the GetNewConfig
        // branch is the one that runs.
        if (newConfig) {
            // Uses a fixed common storage base because the server URLs are not chosen until this
            // response is handled in returnResult.
            newConfigTaskAPI = new AsyncTaskAPI(this, this, "http://storage.appvendor.example/apps/Common", "/Android/GetNewConfig.json", new HashMap<String, Object>(), false);
            newConfigTaskAPI.execute();
        } else {
            serverTargetTaskAPI = new AsyncTaskAPI(this, this, "http://storage.appvendor.example/apps/Common", "/Android/GetServerTarget.json", new HashMap<String, Object>(), false);
            serverTargetTaskAPI.execute();
        }
    }

    /**
     * Cancelling a dialog has no effect on the startup sequence.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
    }

    /**
     * Returns true only when a RenewToken request was started; the caller then leaves navigation
     * to the RenewToken branch of returnResult. A false result means nothing was sent, or the user
     * was logged out, and the caller navigates itself.
     */
    private boolean checkIfExpire() {
        boolean bRenew = false;
        // When MainActivity.mustCallRenewToken is set the whole check is skipped and false is
        // returned.
        if (!MainActivity.mustCallRenewToken) {
            Gson gson = new Gson();
            String json = IMarkerApplication.appSharedPrefs.getString("loginUser", "");
            LoginUser user = gson.fromJson(json, LoginUser.class);
            // With no stored user there is nothing to check and false is returned.
            if (user != null) {
                Calendar now = Calendar.getInstance();
                Calendar expiry = Calendar.getInstance();
                // Without a stored expiry the calendar stays at now, so the day difference is 0
                // and neither renewal nor logout happens.
                if (user.getExpiryDateTime() != null)
                    expiry.setTimeInMillis(Long.parseLong(user.getExpiryDateTime()));
                // Whole days since expiry, truncated by integer division; negative or 0 while the
                // token is still valid or expired less than a day. Example: expired 36 hours ago
                // gives 129600000 / 86400000 = 1.
                int expiryDay = (int) ((now.getTimeInMillis() - expiry.getTimeInMillis()) / (1000 * 60 * 60 * 24));
                Log.d("expiry date vs now", "" + expiryDay);
                // From 1 to expiryDay (30) days past expiry a renewal request is sent with the
                // stored user id and token.
                if (expiryDay > 0 && expiryDay <= this.expiryDay) {
                    HashMap<String, Object> input = new HashMap<String, Object>();
                    input.put("APIVersion", "3");
                    input.put("DeviceID", DeviceUniqueID.getDeviceUniqueID(this));
                    input.put("UserID", user.getUserId());
                    input.put("eToken", user.getToken());
                    renewTokenAPI = new AsyncTaskAPI(this, this, AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL, "/Api/RenewToken.ashx", input, false);
                    renewTokenAPI.execute();
                    bRenew = true;
                } else if (expiryDay > this.expiryDay) {
                    IMarkerApplication.logout(this, null);
                }
            }
        }
        return bRenew;
    }

    /**
     * Returns true when cloud is a newer version than current. Each string needs at least two
     * dot-separated integer parts; a third part counts as the fix number and is 0 when absent, and
     * a fourth or later part leaves it at 0. Fewer than two parts or a non-numeric part throws.
     */
    private boolean isOlderVersion(String current, String cloud) {
        String[] cloud_splits = cloud.split("\\.");

        String cloud_major = cloud_splits[0];
        String cloud_minor = cloud_splits[1];
        int cloud_int_major = Integer.parseInt(cloud_major);
        int cloud_int_minor = Integer.parseInt(cloud_minor);

        int cloud_int_fix = 0;
        if (cloud_splits.length == 3) {
            String cloud_fix = cloud_splits[2];
            cloud_int_fix = Integer.parseInt(cloud_fix);
        }

        String[] current_splits = current.split("\\.");

        String current_major = current_splits[0];
        String current_minor = current_splits[1];
        int current_int_major = Integer.parseInt(current_major);
        int current_int_minor = Integer.parseInt(current_minor);

        int current_int_fix = 0;
        if (current_splits.length == 3) {
            String current_fix = current_splits[2];
            current_int_fix = Integer.parseInt(current_fix);
        }

        // Compares major, then minor, then fix as integers. Example: current "3.2", cloud "3.2.1"
        // gives fix 1 > 0, so true; current "3.9", cloud "3.10" gives minor 10 > 9, so true.
        if (cloud_int_major > current_int_major ||
                (cloud_int_major == current_int_major && cloud_int_minor > current_int_minor) ||
                (cloud_int_major == current_int_major && cloud_int_minor == current_int_minor && cloud_int_fix > current_int_fix)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Works from IMarkerApplication.config, which the GetNewConfig branch loads and which must be
     * set along with appVersion before this runs. A required version newer than the app shows a
     * forced-update alert; otherwise a newer latest version may show a reminder page, and every
     * other route ends in readyToGoMainActivity.
     */
    private void versionCheck() {

        final String update_version = IMarkerApplication.config.least_version;
        final String reminder_page = IMarkerConfig.replaceTag(IMarkerApplication.config.reminder_page);
        // Stored in the static field for use after this screen; replaceTag is applied to both page
        // URLs before they are used.
        newFeatureUrl = IMarkerConfig.replaceTag(IMarkerApplication.config.feature_page);
        String latest_version = null;
        String saved_latest_version = null;

        if (testForceUpdate) {
            appVersion = "2.8";
        }

        final String updatePath = IMarkerApplication.config.update_path;

        // No least_version means no forced update. In this branch nothing calls
        // readyToGoMainActivity, so the app stays on the loading screen.
        if (update_version != null && isOlderVersion(appVersion, update_version)) {

            // force user to update
            Dialog dialog = IMarkerApplication.alert(this, null, getString(R.string.app_update), getString(R.string.update), null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Opens the store listing for the package id taken from the config's
                    // update_path.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + updatePath)));
                }
            }, null);
            dialog.show();

        } else {
            latest_version = IMarkerApplication.config.latest_version;
            saved_latest_version = IMarkerApplication.appSharedPrefs.getString("savedLatestVersion", null);

            if (testReminder) {
                latest_version = "3.3";
            }

            // Only a latest version newer than the installed one can lead to a reminder.
            if (latest_version != null && isOlderVersion(appVersion, latest_version)) {

                boolean bAskForUpdate = false;

                // The reminder appears once per new latest version. Example: saved "3.2", latest
                // "3.3" shows it; the next launch finds "3.3" saved and skips it.
                if (saved_latest_version == null || (saved_latest_version != null && isOlderVersion(saved_latest_version, latest_version))) {
                    bAskForUpdate = true;
                }

                // Saved before the dialog is shown, so a reminder that is closed or fails still
                // counts as seen.
                IMarkerApplication.appSharedPrefs.edit().putString("savedLatestVersion", latest_version).commit();

                if (bAskForUpdate) {
                    // A non-cancellable dialog cannot be closed with back or an outside touch,
                    // only by the ways handled below.
                    final Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    dialog.setContentView(R.layout.webview_dialog);
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    // However the reminder closes (close button, http://close link, load error), the app goes on.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface d) {
                            readyToGoMainActivity();
                        }
                    });
                    // The dialog is shown before its web view is set up and loaded.
                    dialog.show();
                    CustomWebView webView = (CustomWebView) dialog.findViewById(R.id.dialog_webview);

                    // The client catches two kinds of URL from the reminder page: a close signal
                    // and a store link.
                    webView.setWebViewClient(new WebViewClient() {

                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            if (url.contains("http://close")) {
                                dialog.dismiss();
                            } else if (url.contains("market://")) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + updatePath)));
                            } else {
                                super.onPageStarted(view, url, favicon);
                            }
                        }

                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            // A load error dismisses the dialog so startup is not blocked by a
                            // page that fails to load.
                            super.onReceivedError(view, errorCode, description, failingUrl);
                            dialog.dismiss();
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            if (url.contains("http://close")) {
                                dialog.dismiss();
                            } else if (url.contains("market://")) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + updatePath)));
                            } else {
                                view.loadUrl(url);
                            }
                            return true;
                        }

                    });
                    // The reminder page runs with JavaScript enabled.
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.loadUrl(reminder_page);

                    XButton close_btn = (XButton) dialog.findViewById(R.id.close_button);
                    close_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                } else {
                    readyToGoMainActivity();
                }
            } else {
                readyToGoMainActivity();
            }
        }
    }

    /**
     * Records the running version, decides whether to show the new-feature page, registers device
     * info and starts the token check, going on to navigation only when no renewal was sent.
     */
    private void readyToGoMainActivity() {

        String saved_version = IMarkerApplication.appSharedPrefs.getString("savedCurrentVersion", null);

        if (testReminder) {
            saved_version = "3.0";
        }

        // First run (nothing saved) or an upgrade sets showNewFeature. Example: saved "3.0",
        // running "3.1" gives true.
        if (saved_version == null || (saved_version != null && isOlderVersion(saved_version, appVersion))) {
            showNewFeature = true;
        }

        // Written after the comparison, so the next launch with the same version finds no upgrade.
        IMarkerApplication.appSharedPrefs.edit().putString("savedCurrentVersion", appVersion).commit();

        MainActivity.searchEnable = IMarkerApplication.config.searchEnabled;

        // Passes this activity as both context and callback.
        IMarkerApplication.regDeviceInfo(this, this);

        // When a renewal was sent, navigation waits for the RenewToken response in returnResult.
        if (!checkIfExpire()) {
            GoToMainActivity();
        }
    }

    /**
     * A null response matches no branch, so nothing happens and the loading screen stays.
     * Otherwise the branch is chosen by the task's api path; an AppConfig path is matched with
     * contains because it embeds the version.
     */
    @Override
    public void returnResult(final AsyncTaskAPI task, final JSONObject data) {

        if (data != null) {
            if (task.api.equals("/Android/GetNewConfig.json")) {

                Gson gson = new Gson();
                // Replaces the whole application config with the parsed response.
                IMarkerApplication.config = gson.fromJson(data.toString(), IMarkerConfig.class);

                try {

                    // The installed version name is the key looked up in server_target and is the
                    // appVersion used by versionCheck.
                    appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    IMarkerConfig.PathsList paths_list = IMarkerApplication.config.server_paths_list;

                    // A listed version selects prod or uat (matched ignoring case), with any other
                    // target falling to dev; an unlisted version gets the fixed dev URLs.
                    if (IMarkerApplication.config.server_target.containsKey(appVersion)) {
                        String serverTarget = IMarkerApplication.config.server_target.get(appVersion);

                        if (serverTarget.equalsIgnoreCase("prod")) {
                            AsyncTaskAPI.CURRENT_CLOUD_STORAGE_URL = paths_list.prod.getSTORAGE();
                            AsyncTaskAPI.CURRENT_API_URL = paths_list.prod.getAPI();
                            AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL = paths_list.prod.getMEMBERSHIP();
                            AsyncTaskAPI.CURRENT_WEBAPP_URL = paths_list.prod.getWEBAPP();
                        } else if (serverTarget.equalsIgnoreCase("uat")) {
                            AsyncTaskAPI.CURRENT_CLOUD_STORAGE_URL = paths_list.uat.getSTORAGE();
                            AsyncTaskAPI.CURRENT_API_URL = paths_list.uat.getAPI();
                            AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL = paths_list.uat.getMEMBERSHIP();
                            AsyncTaskAPI.CURRENT_WEBAPP_URL = paths_list.uat.getWEBAPP();
                        } else {
                            AsyncTaskAPI.CURRENT_CLOUD_STORAGE_URL = paths_list.dev.getSTORAGE();
                            AsyncTaskAPI.CURRENT_API_URL = paths_list.dev.getAPI();
                            AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL = paths_list.dev.getMEMBERSHIP();
                            AsyncTaskAPI.CURRENT_WEBAPP_URL = paths_list.dev.getWEBAPP();
                        }
                    } else {
                        AsyncTaskAPI.CURRENT_CLOUD_STORAGE_URL = "http://storage.appvendor.example/apps/dev";
                        AsyncTaskAPI.CURRENT_API_URL = "http://mobileapidev.appvendor.example";
                        AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL = "https://membershipdev.appvendor.example";
                        AsyncTaskAPI.CURRENT_WEBAPP_URL = "http://webappdev.appvendor.example";
                    }

                    // From here on the API base URL is the web app URL; the API value chosen above
                    // is replaced.
                    AsyncTaskAPI.CURRENT_API_URL = AsyncTaskAPI.CURRENT_WEBAPP_URL;

                    // With MainActivity.newMembershipAPI set, membership requests also go to the
                    // web app base URL.
                    if (MainActivity.newMembershipAPI) {
                        AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL = AsyncTaskAPI.CURRENT_WEBAPP_URL;
                    }

                    PersistentCookies.init(this);

                    // Runs after appVersion and the URLs are set above, since the checks and later
                    // requests depend on both.
                    versionCheck();

                } catch (PackageManager.NameNotFoundException e) {
                    // If the package info lookup fails, only the stack trace is printed and
                    // versionCheck is not reached, so startup halts here.
                    e.printStackTrace();
                }

            } else if (task.api.equals("/Android/GetServerTarget.json")) {

                // Dev URLs are set first as defaults, so a response without this version, or with
                // an unknown target, leaves the dev set in place.
                try {
                    appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

                    AsyncTaskAPI.CURRENT_CLOUD_STORAGE_URL = "http://storage.appvendor.example/apps/dev";
                    AsyncTaskAPI.CURRENT_API_URL = "http://mobileapidev.appvendor.example";
                    AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL = "https://membershipdev.appvendor.example";
                    AsyncTaskAPI.CURRENT_WEBAPP_URL = "http://webappdev.appvendor.example";


                    @SuppressWarnings("unchecked")
                    Iterator<String> iter = data.keys();
                    // Keys are compared to the version name ignoring case; the first match decides
                    // and the loop stops.
                    while (iter.hasNext()) {
                        String key = iter.next();

                        if (key.equalsIgnoreCase(appVersion)) {
                            String target_server = (String) data.get(key);

                            // A target other than prod, uat or dev leaves the dev defaults
                            // unchanged.
                            if (target_server.equalsIgnoreCase("prod")) {
                                AsyncTaskAPI.CURRENT_CLOUD_STORAGE_URL = "http://storage.appvendor.example/apps/prod";
                                AsyncTaskAPI.CURRENT_API_URL = "http://mobileapi.appvendor.example";
                                AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL = "https://membership.appvendor.example";
                                AsyncTaskAPI.CURRENT_WEBAPP_URL = "http://webapp.appvendor.example";
                            } else if (target_server.equalsIgnoreCase("uat")) {
                                AsyncTaskAPI.CURRENT_CLOUD_STORAGE_URL = "http://storage.appvendor.example/apps/uat";
                                AsyncTaskAPI.CURRENT_API_URL = "http://mobileapiuat.appvendor.example";
                                AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL = "https://membershipuat.appvendor.example";
                                AsyncTaskAPI.CURRENT_WEBAPP_URL = "http://webappuat.appvendor.example";
                            } else if (target_server.equalsIgnoreCase("dev")) {
                                AsyncTaskAPI.CURRENT_CLOUD_STORAGE_URL = "http://storage.appvendor.example/apps/dev";
                                AsyncTaskAPI.CURRENT_API_URL = "http://mobileapidev.appvendor.example";
                                AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL = "https://membershipdev.appvendor.example";
                                AsyncTaskAPI.CURRENT_WEBAPP_URL = "http://webappdev.appvendor.example";
                            }
                            break;
                        }
                    }

                    // The version check is fetched from the storage base chosen above.
                    versionCheckTaskAPI = new AsyncTaskAPI(this, this, AsyncTaskAPI.CURRENT_CLOUD_STORAGE_URL, "/Android/GetVersionCheck.json", new HashMap<String, Object>(), false);
                    versionCheckTaskAPI.execute();
                    return;

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (task.api.equals("/Android/GetVersionCheck.json")) {
                try {
                    // getString throws JSONException when a key is missing; it is caught below and
                    // startup does not continue.
                    String update_version = data.getString("least_version");

                    appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

                    String reminder_page = IMarkerConfig.replaceTag(data.getString("reminder_page"));
                    // The "_APP_" placeholder in the feature page URL is replaced with the
                    // installed version name.
                    newFeatureUrl = IMarkerConfig.replaceTag(data.getString("feature_page")).replace("_APP_", appVersion);

                    String latest_version = null;
                    String saved_latest_version = null;

                    if (testForceUpdate) {
                        appVersion = "2.8";
                    }

                    final String update_path = data.getString("update_path");

                    // Versions are compared as floats, so each must parse as a single number.
                    // Example: "3.1" < "3.2" forces an update, while a value such as "3.2.1"
                    // throws NumberFormatException and lands in the catch below.
                    if (update_version != null && Float.parseFloat(appVersion) < Float.parseFloat(update_version)) {

                        // force user to update
                        Dialog dialog = IMarkerApplication.alert(this, null, getString(R.string.app_update), getString(R.string.update), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + update_path)));
                            }
                        }, null);
                        dialog.show();
                    } else {
                        // A reminder is considered only when no forced update is needed.
                        latest_version = data.getString("latest_version");
                        saved_latest_version = IMarkerApplication.appSharedPrefs.getString("savedLatestVersion", null);

                        if (testReminder) {
                            latest_version = "3.3";
                        }

                        if (latest_version != null && Float.parseFloat(appVersion) < Float.parseFloat(latest_version)) {

                            boolean bAskForUpdate = false;

                            // Same once-per-latest-version rule as in versionCheck, using float
                            // comparison.
                            if (saved_latest_version == null || (saved_latest_version != null && Float.parseFloat(saved_latest_version) < Float.parseFloat(latest_version))) {
                                bAskForUpdate = true;
                            }

                            // Saved before any dialog is shown, as in versionCheck.
                            IMarkerApplication.appSharedPrefs.edit().putString("savedLatestVersion", latest_version).commit();

                            if (bAskForUpdate) {
                                final Dialog dialog = new Dialog(this);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dialog.setContentView(R.layout.webview_dialog);
                                dialog.setCancelable(false);
                                dialog.setCanceledOnTouchOutside(false);
                                // This dialog has no dismiss listener: only the close button calls
                                // startGetConfig, while the close link or a load error dismisses
                                // it without continuing.
                                dialog.show();
                                CustomWebView webView = (CustomWebView) dialog.findViewById(R.id.dialog_webview);

                                webView.setWebViewClient(new WebViewClient() {

                                    @Override
                                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                        if (url.contains("http://close")) {
                                            dialog.dismiss();
                                        } else if (url.contains("market://")) {
                                            // A store link opens the listing for update_path and
                                            // leaves the dialog open.
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + update_path)));
                                        } else {
                                            super.onPageStarted(view, url, favicon);
                                        }
                                    }

                                    @Override
                                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                        super.onReceivedError(view, errorCode, description, failingUrl);
                                        // A load error closes the reminder without starting the
                                        // config request.
                                        dialog.dismiss();
                                    }

                                    @Override
                                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                        if (url.contains("http://close")) {
                                            dialog.dismiss();
                                        } else if (url.contains("market://")) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + update_path)));
                                        } else {
                                            view.loadUrl(url);
                                        }
                                        return true;
                                    }

                                });
                                webView.getSettings().setJavaScriptEnabled(true);
                                webView.loadUrl(reminder_page);
                                XButton close_btn = (XButton) dialog.findViewById(R.id.close_button);
                                close_btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The config request is started before the dialog is
                                        // dismissed.
                                        startGetConfig(appVersion);
                                        dialog.dismiss();
                                    }
                                });
                            } else {
                                // An already-seen reminder goes straight to the config request.
                                startGetConfig(appVersion);
                            }
                        } else {
                            startGetConfig(appVersion);
                        }
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (task.api.contains("/Android/AppConfig/")) {
                Gson gson = new Gson();
                IMarkerApplication.config = gson.fromJson(data.toString(), IMarkerConfig.class);

                if (IMarkerApplication.config != null && IMarkerApplication.config.getServer_paths() != null) {
                    IMarkerConfig.Paths paths = IMarkerApplication.config.getServer_paths();
                    AsyncTaskAPI.CURRENT_CLOUD_STORAGE_URL = paths.getSTORAGE();
                    AsyncTaskAPI.CURRENT_API_URL = paths.getAPI();
                    AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL = paths.getMEMBERSHIP();
                    AsyncTaskAPI.CURRENT_WEBAPP_URL = paths.getWEBAPP();
                }

                MainActivity.searchEnable = IMarkerApplication.config.searchEnabled;

                // Passes this activity as both context and callback, as readyToGoMainActivity
                // does.
                IMarkerApplication.regDeviceInfo(this, this);

                // As in readyToGoMainActivity, navigation waits for the RenewToken response when a
                // renewal was sent.
                if (!checkIfExpire()) {
                    GoToMainActivity();
                }

            } else if (task.api.equals("/Api/RenewToken.ashx")) {
                // Only a "SUCCESS" result, matched ignoring case, updates the stored user; the
                // listed exceptions are printed, and either way GoToMainActivity is called at the
                // end of the branch.
                try {
                    String result = data.getString("Result");
                    if (result.equalsIgnoreCase("SUCCESS")) {
                        {
                            Gson gson = new Gson();
                            String json = IMarkerApplication.appSharedPrefs.getString("loginUser", "");
                            // Reloads the user saved before the request so the new token and
                            // expiry replace only those two fields.
                            LoginUser user = gson.fromJson(json, LoginUser.class);
                            String eTokenDB = data.getString("Token");

                            // store the new token encrypted with a key derived from the device id
                            String deviceId = DeviceUniqueID.getDeviceUniqueID(this);
                            byte[] bDeviceID = IMCryptoWrapper.get32BytesAsciiKey(deviceId);
                            AESObject obj;
                            // The token's ASCII bytes are encrypted with AES-256 using the 32-byte
                            // key derived from the device id.
                            obj = AES256Cipher.encrypt(null, bDeviceID, eTokenDB.getBytes("US-ASCII"));
                            // The stored token is the IV result joined directly to the ciphertext
                            // result, so code that reads it back must split it the same way.
                            user.setToken(obj.getIv() + obj.getResult());
                            // The new expiry becomes the base for the next checkIfExpire day
                            // count.
                            user.setExpiryDateTime(data.getString("ExpiryDateTime"));
                            SharedPreferences.Editor prefsEditor = IMarkerApplication.appSharedPrefs.edit();
                            json = gson.toJson(user);
                            prefsEditor.putString("loginUser", json);
                            // commit writes synchronously, so the updated user is saved before
                            // navigation starts.
                            prefsEditor.commit();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (NoSuchPaddingException e) {
                    e.printStackTrace();
                } catch (InvalidAlgorithmParameterException e) {
                    e.printStackTrace();
                } catch (IllegalBlockSizeException e) {
                    e.printStackTrace();
                } catch (BadPaddingException e) {
                    e.printStackTrace();
                }
                GoToMainActivity();
            }
        }
    }

    /**
     * Chooses the UI language and opens the next screen. A saved language wins; otherwise a device
     * language containing "zh" becomes zh-rTW for TW or HK and zh-rCN for other countries, and any
     * other language becomes EN. Example: zh with HK gives zh-rTW.
     */
    private void GoToMainActivity() {
        //Set Lang before start main activity.
        String lang = IMarkerApplication.appSharedPrefs.getString("language", null);

        if (lang == null) {
            String deviceLang = Locale.getDefault().getLanguage();
            String deviceCountry = Locale.getDefault().getCountry();

            if (deviceLang.contains("zh")) {
                if (deviceCountry.contains("TW") || deviceCountry.contains("HK")) {
                    lang = "zh-rTW";
                } else {
                    lang = "zh-rCN";
                }
            } else {
                lang = "EN";
            }
        }

        // Change to correct String
        IMarkerApplication.changeLocale(this, lang);

        // Users who have not agreed to the terms (false when never stored) are sent to TNCActivity
        // instead of MainActivity.
        boolean bAgreeTNC = IMarkerApplication.appSharedPrefs.getBoolean("bAgreeTNC", false);
        // Only the first call starts an activity; the flag is set after either outcome.
        if (!isGoingToOtherActivity) {
            if (bAgreeTNC) {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, TNCActivity.class);
                startActivity(intent);
            }
        }
        isGoingToOtherActivity = true;

    }

    /**
     * Only delegates to the superclass; no tasks are cancelled here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Used by the chain started when newConfig is false: records the version like
     * readyToGoMainActivity, but compares versions as floats, then requests the config for this
     * version. Example: saved "3.0", version "3.1" gives 3.1 > 3.0, so showNewFeature is set.
     */
    private void startGetConfig(final String _appVersion) {

        String saved_version = IMarkerApplication.appSharedPrefs.getString("savedCurrentVersion", null);
        if (testReminder) {
            saved_version = "3.0";
        }

        if (saved_version == null || (saved_version != null && Float.parseFloat(_appVersion) > Float.parseFloat(saved_version))) {
            LoadingActivity.showNewFeature = true;
        }

        // Written after the comparison so the next launch with the same version finds no upgrade.
        IMarkerApplication.appSharedPrefs.edit().putString("savedCurrentVersion", _appVersion).commit();

        // The version is embedded in the path, for example "3.1" gives
        // "/Android/AppConfig/v3.1/GetConfig.json", which returnResult matches by its
        // "/Android/AppConfig/" part.
        configTaskAPI = new AsyncTaskAPI(this, this, AsyncTaskAPI.CURRENT_CLOUD_STORAGE_URL, "/Android/AppConfig/v" + _appVersion + "/GetConfig.json", new HashMap<String, Object>(), false);
        configTaskAPI.execute();

    }

}
