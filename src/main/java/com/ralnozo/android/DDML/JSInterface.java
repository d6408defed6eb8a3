package com.ralnozo.android.DDML;

import android.webkit.JavascriptInterface;

import com.ralnozo.android.DDML.menuFragment.CustomFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * Bridge object exposed to page JavaScript. Its methods run on a WebView background thread, not
 * the UI thread.
 */
public class JSInterface {
	CustomFragment fragment;
	public JSInterface (CustomFragment fragment) {
		this.fragment = fragment;
	}
	
    @SuppressWarnings("deprecation")
    @JavascriptInterface
    public void SetShareInfo(String value) {
		HashMap<String, String> queryMap = getQueryMap(value);
        if(fragment != null) fragment.setShareInfo(queryMap);
    }

	private HashMap<String, String> getQueryMap(String query)  {
		try {
			// The string is split on "&" and "=" before each name and value is decoded, so encoded
			// "&" or "=" stay inside a value.
			String[] params = query.split("&");
		    HashMap<String, String> map = new HashMap<String, String>();
		    for (String param : params) {
		        // Splits on every "=" and joins the pieces after the first, so "k=a=b" maps k to
		        // "a=b". Pairs with no "=" or an empty value are dropped.
		        String[] ele = param.split("=");
		        if(ele.length >= 2){
			        String name = ele[0];
			        String value = ele[1];
			        // if the value has "=" in it
			        for(int i = 2; i < ele.length; i++){
			        		value += "=" + ele[i];
			        }
			        try {
			        	map.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			        } catch (IllegalArgumentException e) {
			        	// not well encoded, e.g. a lone "%": kept as it is
			        	map.put(name, value);
			        }
		        }
		    }
		    return map;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Null is only returned when UTF-8 is unsupported, and setShareInfo then gets null.
		return null;
	}
}
