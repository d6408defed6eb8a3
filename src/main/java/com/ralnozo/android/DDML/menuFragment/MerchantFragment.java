/*
 * Builds the merchant menu screen on top of CustomFragment. It fixes the slide-grid layout and the
 * "Merchant" type name, sets the merchant top bar, and then fills an optional web view and the
 * slide pager. The web view is either restored from the state that onSaveInstanceState writes into
 * the same Bundle, or loaded from the configured top merchant list URL when the app config exists.
 * The pager is filled through the inherited setupSlideView, using the home list path and the
 * current node ID.
 */
package com.ralnozo.android.DDML.menuFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnozo.android.DDML.IMarkerApplication;
import com.ralnozo.android.DDML.MainActivity;
import com.ralnozo.android.DDML.object.CustomViewPager;
import com.ralnozo.android.DDML.object.CustomWebView;
import com.belnovio.android.R;

public class MerchantFragment extends CustomFragment{
    public MerchantFragment(){
        // Passes -1 as the resource ID, but onCreateView overwrites mResourceId before the view is
        // built.
        this(-1);
    }

    public MerchantFragment(int resouceId) {
        super(resouceId);
    }

    public MerchantFragment(int resourceId, String nodeId) {
        super(resourceId, nodeId);
    }

    public MerchantFragment(int resourceId, String nodeId, String typeName) {
        super(resourceId, nodeId, typeName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both fields are fixed here, before the parent's onCreateView runs, so any resource ID or
        // type name given to a constructor is replaced for this screen.
        mResourceId = R.layout.native_slide_fragment;
        currentTypeName = "Merchant";

        View contentView = super.onCreateView(inflater, container, savedInstanceState, true);
        ((MainActivity) getActivity()).setMenuTopBar(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_MERCHANT, null);
        // On the first creation the web view is looked up in the new layout, and may be null
        // there. When the field already holds one, that instance is kept and only its back history
        // is cleared.
        if (webView == null) {
            webView = (CustomWebView) contentView.findViewById(R.id.scan_web_view);
        } else {
            webView.clearHistory();
        }
        //  Load WebView Content
        if (webView != null && webView.getVisibility() == View.VISIBLE) {
            setupWebView();
            // A recreated fragment restores the pages saved by onSaveInstanceState. Only a fresh
            // start loads the URL, and only once the app config has been loaded.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                if (IMarkerApplication.config != null)
                    webView.loadUrl(IMarkerApplication.config.getButton_urls().getTop_merchant_list());
            }
        }

        slideView = (CustomViewPager) contentView.findViewById(R.id.slide_content);
        // Requests the home list grid for this node, typed as Merchant.
        setupSlideView(currentNodeId, "/_LCID_/Home/List", currentTypeName);

        return contentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when a web view exists, which matches the restore in onCreateView.
        if (webView != null)
            webView.saveState(outState);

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
