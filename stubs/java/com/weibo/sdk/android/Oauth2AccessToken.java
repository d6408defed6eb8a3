// Stand-in for the Weibo SDK's com.weibo.sdk.android.Oauth2AccessToken: a token and when it expires.
package com.weibo.sdk.android;

public class Oauth2AccessToken {
    private final String token;
    private final long expiresTime;

    /** expiresIn: seconds from now. */
    public Oauth2AccessToken(String token, String expiresIn) {
        this.token = token == null ? "" : token;
        this.expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
    }

    public String getToken() {
        return token;
    }

    public long getExpiresTime() {
        return expiresTime;
    }

    public boolean isSessionValid() {
        return token.length() > 0 && System.currentTimeMillis() < expiresTime;
    }
}
