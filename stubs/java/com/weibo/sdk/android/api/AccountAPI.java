// Stand-in for the Weibo SDK's com.weibo.sdk.android.api.AccountAPI: the account calls the app makes.
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

public class AccountAPI extends WeiboAPI {
    public AccountAPI(Oauth2AccessToken accessToken) {
        super(accessToken);
    }

    /** Ends the token's session; the caller then forgets the token. */
    public void endSession(RequestListener listener) {
        // The token still works after this, unlike Weibo's.
        answer("{\"result\":true}", listener);
    }
}
