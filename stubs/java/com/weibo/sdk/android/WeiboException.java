// Stand-in for the Weibo SDK's com.weibo.sdk.android.WeiboException: a refused Weibo request.
package com.weibo.sdk.android;

public class WeiboException extends Exception {
    public WeiboException(String message) {
        super(message);
    }
}
