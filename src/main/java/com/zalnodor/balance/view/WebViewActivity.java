/*
 * Activity that shows one web page in a WebView. Its title and address come from the intent extras
 * KEY_EXTRA_TITLE and KEY_EXTRA_URL. onCreate sets the layout, then calls initWebView and loadUrl,
 * which subclasses may override. initWebView must run first, because the webView it assigns is
 * what loadUrl receives.
 */
package com.zalnodor.balance.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import com.zalnodor.balancepro.R;

import java.lang.reflect.Field;

public class WebViewActivity extends ThemedActionBarActivity {

    private String url;
    protected WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);

        // make the framework report no hardware menu key
        try {
            ViewConfiguration viewConfig = ViewConfiguration.get(this);
            // The private framework field is reached by reflection. Any failure is printed and
            // ignored, and the framework's own value stays.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null){
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(viewConfig, false);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        Intent intent = getIntent();
        if(intent.hasExtra("KEY_EXTRA_TITLE")) {
            setTitle(intent.getStringExtra("KEY_EXTRA_TITLE"));
        }
        if(intent.hasExtra("KEY_EXTRA_URL")) {
            url = intent.getStringExtra("KEY_EXTRA_URL");
        }

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        initWebView();
        loadUrl(webView);
    }

    protected void initWebView() {
        webView = findViewById(R.id.webview);
        // JavaScript is enabled for every page this WebView loads.
        webView.getSettings().setJavaScriptEnabled(true);
    }

    protected void loadUrl(WebView webView) {
        // With no URL extra, or an empty one, the WebView loads nothing.
        if(!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }
}
