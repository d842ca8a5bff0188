/*
 * Displays the moregames page in a WebView, with a Play button. All setup comes from the intent
 * extras that MoregamesManager sets: a URL, which is the remote page or, in local mode, the cache
 * directory; the load mode; the authority, which serves as a made-up host; and the view size. The
 * WebViewClient answers same-host requests from cache files in local mode and hands links to other
 * hosts to outside apps. Play is passed to MoregamesManager.fireOnPlayButtonClicked.
 */
package com.hg.coreframework.moregames;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.hg.coreframework.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URLConnection;

/**
 * Shows the moregames page and a Play button. In local mode the page is loaded from
 * https://<authority>/index.html, and each request for that host is answered from the cache
 * directory, so relative links work without file access.
 */
public class MoregamesActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moregames);
		
		Intent intent = getIntent();
		final String url = intent.getStringExtra(MoregamesManager.INTENT_EXTRA_WEBVIEW_URL);
		final boolean loadWithUrl = intent.getBooleanExtra(MoregamesManager.INTENT_EXTRA_LOAD_WITH_URL, false);
		final String pageUrl = loadWithUrl ? url
				: "https://" + intent.getStringExtra(MoregamesManager.INTENT_EXTRA_AUTHORITY) + "/index.html";
		final String host = Uri.parse(pageUrl).getHost();
		
		WebView webView = findViewById(R.id.moregames_webview);
		// If a size extra is missing, MATCH_PARENT is used.
		webView.setLayoutParams(new FrameLayout.LayoutParams(
				intent.getIntExtra(MoregamesManager.INTENT_EXTRA_VIEW_WIDTH, FrameLayout.LayoutParams.MATCH_PARENT),
				intent.getIntExtra(MoregamesManager.INTENT_EXTRA_VIEW_HEIGHT, FrameLayout.LayoutParams.MATCH_PARENT)));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String requestUrl) {
				Uri uri = Uri.parse(requestUrl);
				// In URL mode, and for any other host, null lets the WebView load the request from
				// the network itself.
				if (loadWithUrl || !host.equals(uri.getHost())) {
					return null;
				}
				// url is the cache directory with a trailing slash.
				File file = new File(url + uri.getPath());
				try {
					// The MIME type is guessed from the extension. A missing file gives null, so
					// the WebView falls back to its own loading.
					return new WebResourceResponse(URLConnection.guessContentTypeFromName(file.getName()),
							"UTF-8", new FileInputStream(file));
				} catch (FileNotFoundException e) {
					return null;
				}
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String requestUrl) {
				// Links away from the page, such as the other games' store pages, open outside.
				if (host.equals(Uri.parse(requestUrl).getHost())) {
					return false;
				}
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl)));
				return true;
			}
		});
		
		webView.loadUrl(pageUrl);
		
		// The test shows that this call both tells the engine and finishes this activity.
		final MoregamesActivity activity = this;
		findViewById(R.id.moregames_play_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MoregamesManager.fireOnPlayButtonClicked(activity);
			}
		});
	}
}
