// Stand-in for the Weibo SDK's com.weibo.sdk.android.net.RequestListener: the answer to a Weibo API request.
package com.weibo.sdk.android.net;

import com.weibo.sdk.android.WeiboException;

import java.io.IOException;

public interface RequestListener {
    void onComplete(String response);

    void onIOException(IOException e);

    void onError(WeiboException e);
}
