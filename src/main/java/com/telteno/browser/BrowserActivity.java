package com.telteno.browser;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.core.UrlReputationClient;
import app.core.ViewHandle;

/**
 * The in-app browser: opens the intent's URL in a WebView and follows links inside it. Each page
 * it loads is checked by the URL reputation client first; a blocked page is not loaded.
 */
public class BrowserActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new PageView(this);
        webView.setWebViewClient(new WebViewClient() {
            // The WebView asks this on its loading thread, so the check may wait for the network.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return request.isForMainFrame() ? UrlReputationClient.check(view.getContext(), (ViewHandle) view, request.getUrl().toString()) : null;
            }
        });
        setContentView(webView);
        if (getIntent().getData() != null) {
            webView.loadUrl(getIntent().getData().toString());
        }
    }

    /** The browser's view, which block pages are kept for. */
    static final class PageView extends WebView implements ViewHandle {
        PageView(Context context) {
            super(context);
        }
    }
}
