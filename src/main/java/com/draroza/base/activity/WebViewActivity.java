/*
 * Hosts a WebView that opens the URL given in the intent, with the optional title in the action
 * bar. The menu offers Refresh and Close, and the back key walks back through the page history
 * before it falls back to the default back handling. Links followed inside the page load in the
 * same view.
 */
package com.draroza.base.activity;

import com.draroza.screenshottouch.R;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.base.BaseActivity;
import app.theme.apply.ThemeUtils;

import app.util2.AppUtils;

public class WebViewActivity extends BaseActivity {
    /**
     * Puts the title and URL under the "title" and "url" keys that onCreate reads.
     */
    public static Intent createIntent(Context context, String title, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        return intent;
    }
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);

        webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false; // WebView 에서 로딩하도록 함.
            }
        });

        WebSettings settings = webView.getSettings();
        // Pages loaded here may run JavaScript.
        settings.setJavaScriptEnabled(true);

        Intent intent = getIntent();
        if (intent != null) {
            String title = intent.getStringExtra("title");
            // Empty or missing extras are skipped, leaving the default title or a blank page.
            if (AppUtils.isNotEmpty(title)) {
                getSupportActionBar().setTitle(title);
            }

            String url = intent.getStringExtra("url");
            if (AppUtils.isNotEmpty(url)) {
                webView.loadUrl(url);
            }
        }

        ThemeUtils.applyThemeToActivity(this, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 and 2 are the values onOptionsItemSelected compares against, so they must
        // change together.
        menu.add(0, 1, 0, "Refresh")
                .setIcon(R.drawable.ic_refresh_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, 2, 0, "Close")
                .setIcon(R.drawable.ic_close_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // After a reload the call still falls through to the superclass, whose result is returned;
        // Close returns true itself after finishing.
        if (itemId == 1) {
            webView.reload();
        } else if (itemId == 2) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For example, after following two links, two back presses return to the first page and a
        // third reaches the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
