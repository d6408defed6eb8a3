/*
 * Shows the data protection page: the superclass builds the view, and the web view is set up and
 * loads the configured data protection URL when a config exists. On each resume the top menu is
 * shown with the protection title through the static MainActivity reference.
 */
package com.ralnozo.android.DDML.menuFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnozo.android.DDML.IMarkerApplication;
import com.ralnozo.android.DDML.MainActivity;
import com.ralnozo.android.DDML.MainActivity.MENU_TOP_BAR;
import com.ralnozo.android.DDML.object.CustomWebView;
import com.belnovio.android.R;

public class DataProtectionFragment extends CustomFragment {

	public DataProtectionFragment() {
		this(-1);
	}

	public DataProtectionFragment(int resouceId) {
		super(resouceId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState, false);

		// Looked up afresh on every view creation, unlike the fragments that reuse a surviving web
		// view.
		webView = (CustomWebView)v.findViewById(R.id.data_protection_web_view);
		setupWebView();
		if (IMarkerApplication.config != null) {
			String url = IMarkerApplication.config.getButton_urls().getMenu_data_protection();
			webView.loadUrl(url);
		}

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		MainActivity.activity.showTopMenu(true);
		MainActivity.activity.setMenuTopBar(MENU_TOP_BAR.MENU_TOP_BAR_NONE, getString(R.string.protection), false);
	}

}
