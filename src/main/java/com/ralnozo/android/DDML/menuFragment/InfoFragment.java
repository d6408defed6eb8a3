/*
 * Help center screen with call, email and feedback form buttons. onCreateView wires all three to
 * this fragment's onClick, which builds one intent per button and starts it. onResume shows the
 * top menu with the help center title through the static MainActivity reference.
 */
package com.ralnozo.android.DDML.menuFragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ralnozo.android.DDML.FeedbackFormActivity;
import com.ralnozo.android.DDML.MainActivity;
import com.ralnozo.android.DDML.MainActivity.MENU_TOP_BAR;
import com.belnovio.android.R;

public class InfoFragment extends CustomFragment implements View.OnClickListener {

	/**
	 * Number dialed by the call button, prefixed with tel: in onClick.
	 */
	private final String telNum = "+85200000000";

	public InfoFragment(int resouceId) {
		super(resouceId);
	}

	public InfoFragment() {
		this(-1);
	}

	@Override
	public void onResume() {
		super.onResume();

		MainActivity.activity.showTopMenu(true);
		MainActivity.activity.setMenuTopBar(MENU_TOP_BAR.MENU_TOP_BAR_NONE, getString(R.string.help_center), false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The top bar is cleared here with no title; onResume then sets the help center title, so
		// the title is shown again on every resume.
		View v = super.onCreateView(inflater, container, savedInstanceState, false);
		((MainActivity)getActivity()).setMenuTopBar(MENU_TOP_BAR.MENU_TOP_BAR_NONE, null);

		v.findViewById(R.id.call_button).setOnClickListener(this);
		v.findViewById(R.id.email_button).setOnClickListener(this);
		v.findViewById(R.id.feedback_form_button).setOnClickListener(this);

		return v;
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
			case R.id.email_button:
				// SENDTO with a mailto URI limits the choice to email apps and prefills the
				// recipient.
				intent=new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("mailto:enquiry@company.example"));
				break;
			case R.id.call_button:
				// Devices with no phone radio get a toast instead of a call. ACTION_DIAL opens the
				// dialer with the number, and the user places the call.
				if (((TelephonyManager)MainActivity.activity.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
					String targetUrl = "tel:" + telNum;
					intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse(targetUrl));
				} else {
					Toast.makeText(MainActivity.activity, getString(R.string.no_phone), Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.feedback_form_button:
				intent = new Intent(getActivity(), FeedbackFormActivity.class);
				break;
			// Any other id leaves intent null, so nothing is started.
			default:
				break;
		}
		// Also null after the call case on a device with no phone radio, where only the toast is
		// shown.
		if (intent != null) {
			startActivity(intent);
		}
	}

}
