/*
 * Shows the user's profile page in a web view. onCreateView builds the view through CustomFragment
 * with the flag set to false, finds the profile web view, sets it up and chooses its URL. It uses
 * the membership service's MyProfile path when MainActivity.newMembershipAPI is set, and the
 * configured menu profile URL otherwise. onResume shows the top menu with the profile title.
 */
package com.ralnozo.android.DDML.menuFragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnozo.android.DDML.AsyncTaskAPI;
import com.ralnozo.android.DDML.IMarkerApplication;
import com.ralnozo.android.DDML.MainActivity;
import com.ralnozo.android.DDML.object.CustomWebView;
import com.belnovio.android.R;

public class MyProfileFragment extends CustomFragment {
    Dialog dialog;

    public MyProfileFragment() {
        this(-1);
    }

    public MyProfileFragment(int resouceId) {
        super(resouceId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = super.onCreateView(inflater, container, savedInstanceState, false);

        //  Load top bar menu
        ((MainActivity) getActivity()).setMenuTopBar(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_NONE, null);
        //  Load WebView Content
        webView = (CustomWebView) contentView.findViewById(R.id.my_profile_web_view);
        setupWebView();
        if (MainActivity.newMembershipAPI) {
            // The _LCID_ placeholder stays in this URL, because this method does not substitute
            // it.
            webView.loadUrl(AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL + "/_LCID_/Membership/MyProfile");
        } else {
            // When no config has been loaded yet, the web view is left empty.
            if (IMarkerApplication.config != null)
                webView.loadUrl(IMarkerApplication.config.getButton_urls().getMenu_my_profile());
        }

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity.activity.showTopMenu(true);
        MainActivity.activity.setMenuTopBar(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_NONE, getString(R.string.profile), false);
    }
}
