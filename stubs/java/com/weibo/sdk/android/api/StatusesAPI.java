// Stand-in for the Weibo SDK's com.weibo.sdk.android.api.StatusesAPI: posting a status, answered with the posted status.
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;

public class StatusesAPI extends WeiboAPI {
    public StatusesAPI(Oauth2AccessToken accessToken) {
        super(accessToken);
    }

    /**
     * Ignores lat and lon, and answers only id and text, unlike Weibo.
     */
    public void update(String content, String lat, String lon, RequestListener listener) {
        answer("{\"id\":" + System.currentTimeMillis() + ",\"text\":" + JSONObject.quote(content) + "}", listener);
    }

    /** As update, with the picture file at file. */
    public void upload(String content, String file, String lat, String lon, RequestListener listener) {
        if (!new File(file).isFile())
            listener.onIOException(new FileNotFoundException(file));
        else
            answer("{\"id\":" + System.currentTimeMillis() + ",\"text\":" + JSONObject.quote(content) + ",\"pic\":" + JSONObject.quote(file) + "}", listener);
    }
}
