/*
 * Base for fragments holding a CustomWebView, giving that web view focus on every resume when it
 * is set.
 */
package com.ralnozo.android.DDML.menuFragment;

import android.support.v4.app.Fragment;

import com.ralnozo.android.DDML.object.CustomWebView;

public class BaseFragment extends Fragment {

	public CustomWebView webView;

	public BaseFragment() {
		super();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (webView != null) {
			webView.requestFocus();
		}
	}
}
