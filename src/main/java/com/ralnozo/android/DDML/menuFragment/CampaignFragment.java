/*
 * Shows the campaign screen: a web view loading the configured top campaign list URL above a slide
 * pager. The pager is filled from /_LCID_/Home/List with the type name Campaign. The fragment
 * switches the MainActivity top bar to campaign mode and reuses or looks up the web view. It
 * restores saved web state when there is any and saves that state along with the fragment's.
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

public class CampaignFragment extends CustomFragment {

	public CampaignFragment() {
		this(-1);
	}

	public CampaignFragment(int resouceId) {
		super(resouceId);
	}

	public CampaignFragment(int resouceId, String nodeId) {
		super(resouceId, nodeId);
	}

	public CampaignFragment(int resouceId, String nodeId, String typeName) {
		super(resouceId, nodeId, typeName);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mResourceId = R.layout.native_slide_fragment;
        // Set before the superclass call and later passed to setupSlideView, so any type name
        // given to the constructor is replaced by Campaign.
        currentTypeName = "Campaign";
		View v = super.onCreateView(inflater, container, savedInstanceState, true);

		((MainActivity)getActivity()).setMenuTopBar(MENU_TOP_BAR.MENU_TOP_BAR_CAMPAIGN, null);

		// A web view surviving from an earlier view is reused with its history cleared; otherwise
		// it is found in the new layout.
		if (webView == null) {
			webView = (CustomWebView)v.findViewById(R.id.scan_web_view);
		} else {
			webView.clearHistory();
		}
		// Only a visible web view is set up and loaded; a hidden or missing one is left untouched.
		if ((webView != null) && (webView.getVisibility() == View.VISIBLE)) {
			setupWebView();
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				if (IMarkerApplication.config != null) {
					String url = IMarkerApplication.config.getButton_urls().getTop_campaign_list();
					webView.loadUrl(url);
				}
			}
		}

		slideView = (CustomViewPager)v.findViewById(R.id.slide_content);
		setupSlideView(currentNodeId, "/_LCID_/Home/List", currentTypeName);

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
