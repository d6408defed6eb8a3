/*
 * Shows an article list: a web view loading the configured home menu URL above a slide pager
 * filled from the /_LCID_/Article/List2 path. The superclass builds the view. The web view is then
 * found or reused, and the pager is set up with the node id and the type name given to the
 * constructor.
 */
package com.ralnozo.android.DDML.menuFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnozo.android.DDML.IMarkerApplication;
import com.ralnozo.android.DDML.object.CustomViewPager;
import com.ralnozo.android.DDML.object.CustomWebView;
import com.belnovio.android.R;

public class ArticleFragment extends CustomFragment {

	/**
	 * Set only by the four-argument constructor; with the other constructors null is passed to
	 * setupSlideView.
	 */
	private String typeName;

	public ArticleFragment() {
		this(-1);
	}

	public ArticleFragment(int resouceId) {
		super(resouceId);
	}

	public ArticleFragment(int resouceId, String nodeId) {
		super(resouceId, nodeId);
	}

	public ArticleFragment(int resouceId, String nodeId, String typeName) {
		super(resouceId, nodeId);
		this.typeName = typeName;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mResourceId = R.layout.native_slide_fragment;
		View v = super.onCreateView(inflater, container, savedInstanceState, true);

		// A web view kept from an earlier view creation is reused with its back history cleared
		// instead of being looked up in the new layout.
		if (webView == null) {
			webView = (CustomWebView)v.findViewById(R.id.scan_web_view);
		} else {
			webView.clearHistory();
		}
		if ((webView != null) && (webView.getVisibility() == View.VISIBLE)) {
			setupWebView();
			// State saved in onSaveInstanceState is restored in place of a fresh load, keeping the
			// page the user was on.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				if (IMarkerApplication.config != null) {
					String url = IMarkerApplication.config.getButton_urls().getMenu_home();
					webView.loadUrl(url);
				}
			}
		}

		slideView = (CustomViewPager)v.findViewById(R.id.slide_content);
		setupSlideView(currentNodeId, "/_LCID_/Article/List2", typeName);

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
