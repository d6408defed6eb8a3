// Stand-in for the Weibo SDK's com.weibo.sdk.android.WeiboAuthListener: the outcome of Weibo.authorize.
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {
    /** values: access_token, expires_in (seconds), uid. */
    void onComplete(Bundle values);

    void onError(WeiboDialogError e);

    void onCancel();

    void onWeiboException(WeiboException e);
}
