/*
 * Settings screen where the user picks the app language, the font size, and day or night mode.
 * onCreateView reads the stored values and highlights the matching button in each group. onClick
 * saves the new choice through IMarkerApplication and moves the highlight. A language change
 * instead restarts MainActivity with the new locale, so the language buttons are never
 * re-highlighted in place.
 */
package com.ralnozo.android.DDML.menuFragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralnozo.android.DDML.IMarkerApplication;
import com.ralnozo.android.DDML.MainActivity;
import com.belnovio.android.R;

/**
 * This {@link Fragment} represents the setting page
 * 
 */
public class SettingFragment extends Fragment implements View.OnClickListener {

	/**
	 * These button fields are set in onCreateView; onClick toggles their selected state so that
	 * one button per group stays highlighted.
	 */
	private Button enLangButton;
	private Button scLangButton;
	private Button tcLangButton;

	private Button sizeSmallButton;
	private Button sizeMediumButton;
	private Button sizeBigButton;

	private Button dayModeButton;
	private Button nightModeButton;

	@Override
	public void onResume() {
		// onResume runs after onCreateView, so the "settings" title set here replaces the null
		// title passed in onCreateView.
		super.onResume();
		MainActivity.activity.showTopMenu(true);
		MainActivity.activity.setMenuTopBar(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_NONE, getString(R.string.settings));
	}

	public SettingFragment() {
	}

	/**
	 * Invoked when the setting page view is created
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.setting, null);

		((MainActivity) getActivity()).setMenuTopBar(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_NONE, null);

		// language
		this.enLangButton = (Button) v.findViewById(R.id.en_lang_button);
		this.enLangButton.setOnClickListener(this);

		this.scLangButton = (Button) v.findViewById(R.id.sc_lang_button);
		this.scLangButton.setOnClickListener(this);

		this.tcLangButton = (Button) v.findViewById(R.id.tc_lang_button);
		this.tcLangButton.setOnClickListener(this);

		// The stored code is compared without regard to case. Any value other than zh-rCN or
		// zh-rTW, including the default "EN", highlights English.
		final String language = IMarkerApplication.appSharedPrefs.getString("language", "EN");

		if (language.equalsIgnoreCase("zh-rCN")) {
			v.findViewById(R.id.sc_lang_button).setSelected(true);
		}
		else if (language.equalsIgnoreCase("zh-rTW")) {
			v.findViewById(R.id.tc_lang_button).setSelected(true);
		}
		else {
			v.findViewById(R.id.en_lang_button).setSelected(true);
		}

		// font size
		this.sizeSmallButton = (Button) v.findViewById(R.id.button_font_size_s);
		this.sizeSmallButton.setOnClickListener(this);

		this.sizeMediumButton = (Button) v.findViewById(R.id.button_font_size_m);
		this.sizeMediumButton.setOnClickListener(this);

		this.sizeBigButton = (Button) v.findViewById(R.id.button_font_size_b);
		this.sizeBigButton.setOnClickListener(this);

		// The size buttons match stored values 0 (small), 1 (medium) and 2 (big); any other value
		// leaves no size button highlighted.
		switch (IMarkerApplication.getFontSize()) {
			case 0:
				this.sizeSmallButton.setSelected(true);
				break;
			case 1:
				this.sizeMediumButton.setSelected(true);
				break;
			case 2:
				this.sizeBigButton.setSelected(true);
		}

		// night mode
		this.nightModeButton = (Button) v.findViewById(R.id.button_night_mode_on);
		this.nightModeButton.setOnClickListener(this);

		this.dayModeButton = (Button) v.findViewById(R.id.button_night_mode_off);
		this.dayModeButton.setOnClickListener(this);

		// Exactly one of the two mode buttons starts highlighted.
		if (IMarkerApplication.isNightMode()) {
			this.nightModeButton.setSelected(true);
		}
		else {
			this.dayModeButton.setSelected(true);
		}

		return v;
	}

	/**
	 * Button click listener
	 */
	@Override
	public void onClick(View v) {
		// The language cases leave the selection alone because changeLanguage restarts the
		// activity. The size and mode cases clear the other buttons in their group so only the
		// clicked one stays highlighted.
		switch (v.getId()) {
			// change language
			case R.id.en_lang_button:
				this.changeLanguage("EN");
				break;
			case R.id.tc_lang_button:
				this.changeLanguage("zh-rTW");
				break;
			case R.id.sc_lang_button:
				this.changeLanguage("zh-rCN");
				break;

			// change font size
			case R.id.button_font_size_s:
				// Font size is stored as the string "0", "1" or "2", the same numbers that
				// getFontSize returns to onCreateView.
				IMarkerApplication.setFontSize("0");

				this.sizeSmallButton.setSelected(true);
				this.sizeMediumButton.setSelected(false);
				this.sizeBigButton.setSelected(false);
				break;
			case R.id.button_font_size_m:
				IMarkerApplication.setFontSize("1");

				this.sizeSmallButton.setSelected(false);
				this.sizeMediumButton.setSelected(true);
				this.sizeBigButton.setSelected(false);
				break;
			case R.id.button_font_size_b:
				IMarkerApplication.setFontSize("2");

				this.sizeSmallButton.setSelected(false);
				this.sizeMediumButton.setSelected(false);
				this.sizeBigButton.setSelected(true);
				break;
			case R.id.button_night_mode_off:
				IMarkerApplication.setNightMode(false);

				this.nightModeButton.setSelected(false);
				this.dayModeButton.setSelected(true);
				break;
			case R.id.button_night_mode_on:
				IMarkerApplication.setNightMode(true);

				this.nightModeButton.setSelected(true);
				this.dayModeButton.setSelected(false);
				break;
		}
	}

	/**
	 * Change applicaton locale
	 * 
	 * @param lang new language
	 */
	private void changeLanguage(final String lang) {
		// finish() only schedules the activity's destruction, so getActivity() still returns it
		// for changeLocale and for the Intent below. The new MainActivity receives the extra
		// "landing" = "setting".
		if (lang != null) {
			getActivity().finish();

			IMarkerApplication.changeLocale(getActivity(), lang);

			final Intent intent = new Intent(getActivity(), MainActivity.class);
			intent.putExtra("landing", "setting");
			startActivity(intent);
		}
	}
}
