/*
 * Callback that receives an AsyncTaskAPI request and its JSON reply.
 */
package com.ralnozo.android.DDML;

import org.json.JSONObject;

public interface AsyncTaskAPICallback {
	void returnResult (AsyncTaskAPI api, JSONObject json);
}
