/*
 * Shows the QR scan disclaimer page in a web view with one button that closes the screen. onCreate
 * checks the app config, loads the layout, sets the title and configures the web view. It then
 * loads the disclaimer URL from the shared config and labels the button Back. agreeButtonClick
 * only finishes the activity.
 */
package com.ralnozo.android.DDML;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.ralnozo.android.DDML.object.CustomWebView;
import com.belnovio.android.R;

public class QRDisclaimerActivity extends Activity {

	Button agreeButton;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IMarkerApplication.checkConfig(this);

		setContentView(R.layout.tnc);

		final TextView title = (TextView)findViewById(R.id.tnc_title);
		title.setText(R.string.scan_disclaimer);

		final CustomWebView webView = (CustomWebView)findViewById(R.id.tnc_web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setSavePassword(false);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Alpha 0x01 out of 0xFF makes the background almost fully transparent, so what lies
		// behind the page shows through.
		webView.setBackgroundColor(0x01000000);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new IMWebViewClient(this) {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// agreeButton is assigned later in onCreate than this client is created, so the
				// null check covers the field not yet being set.
				if (agreeButton != null) {
					agreeButton.setVisibility(View.VISIBLE);
				}
			}
		});

		// With no loaded config nothing is loaded and the page stays empty, but the button is
		// still shown below.
		if (IMarkerApplication.config != null) {
			String url = IMarkerApplication.config.getQRDisclaimer();
			webView.loadUrl(url);
		}

		agreeButton = (Button)findViewById(R.id.tnc_agree_button);
		agreeButton.setVisibility(View.VISIBLE);
		agreeButton.setText(R.string.back);
	}

	public void agreeButtonClick(View v) {
		finish();
	}
}
