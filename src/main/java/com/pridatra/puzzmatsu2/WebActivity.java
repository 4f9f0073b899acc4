/*
 * Shows a web page in a WebView whose URL comes from the launching Intent's "url" extra, with
 * close, back, forward and reload buttons. onCreate only stores the URL and sets the layout. The
 * WebView is configured and loaded on the first window focus, through _Setup. The hardware back
 * key is swallowed, so the close button is the way out.
 */
package com.pridatra.puzzmatsu2;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class WebActivity extends Activity
{
	private String _url="";
	private Point _viewSize=null;
	private WebView _webView=null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// If the extras carry no "url" key, getString returns null and that null is what _Setup
		// later loads.
		_url = getIntent().getExtras().getString("url");
		setContentView(R.layout.webview_activity);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged( hasFocus );
		// Set up once, so later focus changes keep the page the user reached.
		if (_webView == null)
			_Setup();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
	    if (event.getAction()==KeyEvent.ACTION_DOWN)
	    {
	        switch (event.getKeyCode())
	        {
	            // Only the key-down of BACK is consumed. The key-up and every other key still
	            // reach the default dispatch.
	            case KeyEvent.KEYCODE_BACK:
	                // 戻るキーは無効化する
	                return true;
	        }
	    }

	    return super.dispatchKeyEvent(event);
	}

	/**
	 * The back, forward and reload listeners read _webView when clicked, not when created, so
	 * assigning it further down is enough for them to work.
	 */
	private void _Setup()
	{
		Button btnClose = (Button)findViewById(R.id.close_button);
		btnClose.setOnClickListener( new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button btnGoBack = (Button)findViewById(R.id.goback_button);
		btnGoBack.setOnClickListener( new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				_webView.goBack();
			}
		});

		Button btnForward = (Button)findViewById(R.id.forward_button);
		btnForward.setOnClickListener( new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				_webView.goForward();
			}
		});

		Button btnReload = (Button)findViewById(R.id.reload_button);
		btnReload.setOnClickListener( new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				_webView.reload();
			}
		});

		_webView = (WebView)findViewById(R.id.my_webview);
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.getSettings().setDomStorageEnabled(true);
		// Passing true also drops disk-cached files, so each setup fetches the page from the
		// network rather than from an earlier visit.
		_webView.clearCache(true);

		_webView.loadUrl(_url);

		// Setting any WebViewClient keeps link navigation inside this WebView instead of handing
		// it to another app. The empty onReceivedHttpError leaves HTTP errors with their default
		// handling.
		_webView.setWebViewClient( new WebViewClient() {
			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request,
					WebResourceResponse errorResponse) {
			}
		});

	}

	
}
