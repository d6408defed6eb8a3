// Stand-in for the Weibo SDK's com.weibo.sdk.android.Weibo: sign-in that grants this device an access token at once.
package com.weibo.sdk.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class Weibo {
    private static Weibo instance;

    /** The token of the last authorize, null before it. */
    public Oauth2AccessToken accessToken;

    public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
        if (instance == null)
            instance = new Weibo();
        return instance;
    }

    /** Signs this device's user in: uid kept per device, a new token valid for a day, through listener.onComplete. */
    public void authorize(Context context, WeiboAuthListener listener) {
        SharedPreferences prefs = context.getSharedPreferences("weibo_standin", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = String.valueOf(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
            prefs.edit().putString("uid", uid).commit();
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        accessToken = new Oauth2AccessToken(token, "86400");

        Bundle values = new Bundle();
        values.putString("access_token", token);
        values.putString("expires_in", "86400");
        values.putString("uid", uid);
        // No sign-in page opens, so unlike the SDK, onCancel and onError never come.
        listener.onComplete(values);
    }
}
