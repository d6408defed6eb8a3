// Stand-in for the Weibo SDK's com.weibo.sdk.android.WeiboDialogError: a failed sign-in page.
package com.weibo.sdk.android;

public class WeiboDialogError extends Exception {
}
