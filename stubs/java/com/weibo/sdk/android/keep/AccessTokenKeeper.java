// Stand-in for the Weibo SDK's com.weibo.sdk.android.keep.AccessTokenKeeper: the Weibo token kept in preferences.
package com.weibo.sdk.android.keep;

import android.content.Context;
import android.content.SharedPreferences;

import com.weibo.sdk.android.Oauth2AccessToken;

public class AccessTokenKeeper {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("weibo_token", Context.MODE_PRIVATE);
    }

    public static void keepAccessToken(Context context, Oauth2AccessToken token) {
        prefs(context).edit().putString("token", token.getToken()).putLong("expiresTime", token.getExpiresTime()).commit();
    }

    /** The kept token, or one with an empty token string when none is kept. */
    public static Oauth2AccessToken readAccessToken(Context context) {
        SharedPreferences prefs = prefs(context);
        long expiresIn = (prefs.getLong("expiresTime", 0) - System.currentTimeMillis()) / 1000;
        return new Oauth2AccessToken(prefs.getString("token", ""), String.valueOf(expiresIn));
    }

    public static void clear(Context context) {
        prefs(context).edit().clear().commit();
    }
}
