/*
 * Shows the page named by the KEY_URL extra in a WebView with JavaScript enabled, under a header
 * titled "message details" whose back button finishes the activity. A WebViewClient keeps followed
 * links inside this WebView and toggles the progress bar: it is shown when a page starts loading
 * and hidden when the page finishes or fails. With no URL, the WebView stays blank.
 */
package com.welvidex.gopharstore.ui.message;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvidex.gopharstore.R;
import com.welvidex.gopharstore.common.BaseActivity;

public class WebActionActivity extends BaseActivity {

	/**
	 * Extra key that callers use to pass the page address when starting this activity.
	 */
	public final static String KEY_URL = "url";
	private WebView mWebView;
	private String mUrl;
	private View returnView;
	private TextView txtTtile;
	private TextView txtLogo;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_webaction_layout);

		mUrl = getIntent().getStringExtra(KEY_URL);
		mWebView = (WebView) findViewById(R.id.web_view);
		returnView = findViewById(R.id.return_layout);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		txtTtile = (TextView) findViewById(R.id.title_name);
		txtLogo = (TextView) findViewById(R.id.text);
		// 设置标题
		txtLogo.setVisibility(View.GONE);
		txtTtile.setText("消息详情");
	    
		// return button
		returnView.setVisibility(View.VISIBLE);
		returnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// SINGLE_COLUMN asks WebView to lay content out to fit the screen width.
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		mWebView.setWebViewClient(new WebViewClient() {

			// Loading the link here and returning true keeps navigation inside this WebView
			// instead of handing the link to another app.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Hides the bar on a load error as well, so a failed page does not leave it
				// showing.
				progressBar.setVisibility(View.GONE);
			}
		});

		// A missing or empty extra skips loading, so nothing is requested.
		if (!TextUtils.isEmpty(mUrl)) {
			mWebView.loadUrl(mUrl);
		}

	}
}
