/*
 * Shows the page named by the ctg_url string in a full-screen WebView built in code, with no
 * layout file; Up closes the activity.
 */
package net.quarania.android;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the chat page (ctg_url) inside the app.
 */
public class ChatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(net.quarania.android.utils.Prefs.getThemeStyle(this, -1));
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.menu_chat);
        }

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link taps inside this WebView instead of passing them to a
        // browser app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // The page loads after the view is attached; MainActivityTest checks this exact URL with
        // getLastLoadedUrl.
        webView.loadUrl(getString(R.string.ctg_url));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
