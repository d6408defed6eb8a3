package com.ralnozo.android.DDML.menuFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnozo.android.DDML.IMarkerApplication;
import com.ralnozo.android.DDML.MainActivity;
import com.ralnozo.android.DDML.MainActivity.MENU_TOP_BAR;
import com.ralnozo.android.DDML.object.LoginUser;
import com.google.gson.Gson;
import com.belnovio.android.R;

/**
 * Membership screen shown in the base fragment's web view.
 */
public class MembershipFragment extends CustomFragment {

	public MembershipFragment() {
		this(-1);
	}

	public MembershipFragment(int resouceId) {
		super(resouceId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState, false);
	
		((MainActivity)getActivity()).setMenuTopBar(MENU_TOP_BAR.MENU_TOP_BAR_NONE, getString(R.string.memberships));
		this.setupWebView();
		Gson gson = new Gson();
		// Reads the stored login user as JSON; with no stored value the string is empty and the
		// parsed result null, so a guest has no user id or token to add.
		String json = IMarkerApplication.appSharedPrefs.getString("loginUser", "");
		LoginUser user = gson.fromJson(json, LoginUser.class);
		if (user == null)
			return v;
		// Builds the query string from language, user id and token; it is not used after this
		// point.
		String queryString = "?LCID="
				+ IMarkerApplication.changeReadableLanguage(getActivity())
				+ "&UserID=" + user.getUserId() + "&eToken="
				+ user.getToken();
		
		return v;
	}
  
}
