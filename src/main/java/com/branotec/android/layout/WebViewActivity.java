/*
 * Shows one web page, whose address comes in the intent's "EXTRA_URL" extra, in a WebView with
 * JavaScript on; without an address the activity closes at once. Its link handler keeps http,
 * https and file links inside the view and gives every other link to the system as a view intent.
 * The back key walks the page history before falling back to the activity's default handling.
 */
package com.branotec.android.layout;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.branotec.android.R;
import com.branotec.android.Session;

import java.util.Locale;

/**
 * Shows the page given in the extra EXTRA_URL. Links that are not http(s) or file, such as the
 * app's own protocol link, are handed to the system.
 */
public class WebViewActivity extends Activity
{
	protected static final String logTag = WebViewActivity.class.getName();
	protected WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		String url = getIntent().getStringExtra("EXTRA_URL");
		if (url == null || url.length() == 0)
		{
			finish();
			return;
		}

		webView = (WebView) findViewById(R.id.webViewContent);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient()
		{
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if (url.toLowerCase(Locale.getDefault()).startsWith("http") || url.toLowerCase(Locale.getDefault()).startsWith("file"))
					view.loadUrl(url);
				else
				{
					try
					{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
					catch (Exception exception)
					{
						Session.logMessage(logTag, "Exception", exception);
					}
				}
				// Returning true for every link stops the WebView from loading it by itself, since
				// the branch above has already dealt with it.
				return true;
			}
		});
		webView.loadUrl(url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// webView stays null when onCreate closed early for want of an address, hence the check.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
