/*
 * Shows the online manual in a WebView, at an address built from the web_address string, the app
 * version and the device locale. A progress dialog stays open while a page loads. The manual is
 * loaded again on each resume and replaced by a blank page on pause.
 */
package com.evrolor.icamhd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrolor.icam.util.AppInfo;

import java.util.Locale;

public class ManualActivity extends Activity {
	
	private Context context;
	private WebView webView;
	private String address;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual);
		context = this;
		
		String projectDir = "icamhd";
		// substring(1) drops the first character of the version name, and the default Locale's
		// toString gives forms such as en_US.
		address = String.format("https://%s/manual/%s/index.html?ver=%s&lang=%s", 
				getString(R.string.web_address), projectDir, 
				AppInfo.getVersionName(this).substring(1), Locale.getDefault().toString());
				
		WebViewClient webViewClient = new WebViewClient() {
			ProgressDialog progressDialog;

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The null check keeps a single dialog open when onPageStarted fires again before
				// onPageFinished.
				if (progressDialog == null) {
					progressDialog = ProgressDialog.show(context, null, context
							.getResources().getString(R.string.common_loading),
							true, false);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// If no dialog is open, dismiss throws; the catch only prints the exception and
				// the field stays null.
				try {
					progressDialog.dismiss();
					progressDialog = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		webView = (WebView) this.findViewById(R.id.webView);
		webView.setWebViewClient(webViewClient);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loading here rather than in onCreate fetches the manual again each time the screen
		// returns, pairing with the blank page set in onPause.
		webView.loadUrl(address);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Loading a blank page stops the manual and any running scripts while paused. onResume
		// loads the manual again.
		webView.loadUrl("about:blank");
	}
}
