/*
 * Shows the home screen: the MainActivity top bar in home mode, a web view loading the configured
 * home menu URL, and a slide pager. The pager is filled from /_LCID_/Home/List. A web view that
 * outlives an earlier view is reused with its history cleared. It is restored from saved state
 * when there is any, and its state is saved along with the fragment's.
 */
package com.ralnozo.android.DDML.menuFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnozo.android.DDML.IMarkerApplication;
import com.ralnozo.android.DDML.MainActivity;
import com.ralnozo.android.DDML.MainActivity.MENU_TOP_BAR;
import com.ralnozo.android.DDML.object.CustomViewPager;
import com.ralnozo.android.DDML.object.CustomWebView;
import com.belnovio.android.R;

public class HomeFragment extends CustomFragment {

	public HomeFragment() {
		this(-1);
	}

	public HomeFragment(int resouceId) {
		super(resouceId);
	}

	public HomeFragment(int resouceId, String nodeId) {
		super(resouceId, nodeId);
	}

	public HomeFragment(int resouceId, String nodeId, String typeName) {
		super(resouceId, nodeId, typeName);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Replaces the constructor's resource id before the superclass call, so every instance
		// runs with native_slide_fragment.
		mResourceId = R.layout.native_slide_fragment;
		View v = super.onCreateView(inflater, container, savedInstanceState, true);

		((MainActivity)getActivity()).setMenuTopBar(MENU_TOP_BAR.MENU_TOP_BAR_HOME, null);

		if (webView == null) {
			webView = (CustomWebView)v.findViewById(R.id.scan_web_view);
		} else {
			webView.clearHistory();
		}
		if ((webView != null) && (webView.getVisibility() == View.VISIBLE)) {
			setupWebView();
			// Saved state takes the place of a fresh load; on a fresh start with no config the
			// page stays blank.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				if (IMarkerApplication.config != null) {
					String url = IMarkerApplication.config.getButton_urls().getMenu_home();
					webView.loadUrl(url);
				}
			}
		}

		slideView = (CustomViewPager) v.findViewById(R.id.slide_content);
		// Passes an empty type name, not null, whatever the constructor received.
		setupSlideView(currentNodeId, "/_LCID_/Home/List", "");

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (webView != null) {
			webView.saveState(outState);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}
