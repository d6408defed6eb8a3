/*
 * Shows the terms page in a web view loaded from the terms URL in the app configuration.
 */
package com.ralnozo.android.DDML.menuFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnozo.android.DDML.IMarkerApplication;
import com.ralnozo.android.DDML.MainActivity;
import com.ralnozo.android.DDML.object.CustomWebView;
import com.belnovio.android.R;

public class TNCFragment extends CustomFragment {

	public TNCFragment() {
		// The no-argument constructor passes -1 as the resource id to the other constructor.
		this(-1);
	}

	public TNCFragment(final int resourceId) {
		super(resourceId);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState, false);

		((MainActivity) getActivity()).setMenuTopBar(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_NONE, null);

		webView = (CustomWebView) v.findViewById(R.id.data_protection_web_view);
		// setupWebView runs before loadUrl; when there is no config, the web view stays empty.
		setupWebView();
		if (IMarkerApplication.config != null) {
			webView.loadUrl(IMarkerApplication.config.getTerms());
		}

		return v;
	}
}
