// Stand-in for the Weibo SDK's com.weibo.sdk.android.api.WeiboAPI: the base of the API calls, which need a valid token.
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

public abstract class WeiboAPI {
    protected final Oauth2AccessToken accessToken;

    public WeiboAPI(Oauth2AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    /** Answers the listener with response, or with an error when the token is not valid. */
    protected void answer(String response, RequestListener listener) {
        // Unlike the SDK, answers synchronously on the caller's thread.
        if (accessToken == null || !accessToken.isSessionValid())
            listener.onError(new WeiboException("invalid access token"));
        else
            listener.onComplete(response);
    }
}
