/*
 * Shows the terms and conditions page in a web view and records the user's agreement. The intent
 * extra haveAgreeButton defaults to true and chooses the button's mode. In agree mode the Agree
 * button stays hidden until the page finishes loading. Otherwise a Back button is shown at once.
 * In agree mode the first click opens MainActivity and stores bAgreeTNC in the IMarker
 * preferences. Once that flag is set, a click just finishes the screen.
 */
package com.ralnozo.android.DDML;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;

import com.ralnozo.android.DDML.object.CustomWebView;
import com.belnovio.android.R;

public class TNCActivity extends Activity {


	Button agreeButton;

	/**
	 * Set from the intent in onCreate and read again in agreeButtonClick, so layout and click
	 * handling follow the same mode.
	 */
	private boolean haveAgreeButton;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IMarkerApplication.checkConfig(this);

		setContentView(R.layout.tnc);

		final CustomWebView webView = (CustomWebView)findViewById(R.id.tnc_web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setSavePassword(false);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setBackgroundColor(0x01000000);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new IMWebViewClient(this) {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (agreeButton != null) {
					agreeButton.setVisibility(View.VISIBLE);
				}
			}
		});

		if (IMarkerApplication.config != null) {
			String url = IMarkerApplication.config.getTerms();
			webView.loadUrl(url);
		}

		agreeButton = (Button)findViewById(R.id.tnc_agree_button);

		if (getIntent() != null) {
			haveAgreeButton = getIntent().getBooleanExtra("haveAgreeButton", true);
		} else {
			haveAgreeButton = true;
		}

		// INVISIBLE keeps the button's space in the layout, and only onPageFinished makes it
		// visible, so Agree appears once the terms page has loaded.
		if (haveAgreeButton) {
			agreeButton.setVisibility(View.INVISIBLE);
			agreeButton.setText(R.string.agree);
		} else {
			agreeButton.setVisibility(View.VISIBLE);
			agreeButton.setText(R.string.back);
		}

	}



	public void agreeButtonClick(View v) {
		SharedPreferences imarkerPrefs = getSharedPreferences("IMarker", MODE_PRIVATE);
		if (haveAgreeButton) {
			// Defaults to false when the key was never written, so a first-time user takes the
			// else branch.
			if (imarkerPrefs.getBoolean("bAgreeTNC", false)) {
				finish();
			} else {
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);

				SharedPreferences.Editor editor = imarkerPrefs.edit();
				editor.putBoolean("bAgreeTNC", true);
				// commit writes synchronously, so the flag is stored before the method returns and
				// the next click takes the finish branch.
				editor.commit();
			}
		} else {
			finish();
		}
	}

}
