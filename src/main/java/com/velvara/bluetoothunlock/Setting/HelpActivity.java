/*
 * Displays a bundled HTML help page in a WebView. initWebView binds the back arrow to this
 * activity's click handler and loads the asset page. It keeps every followed link inside the same
 * WebView. It also enables JavaScript so the page can call LanguageBridge, under the name
 * "language", to learn the device's language.
 */
package com.velvara.bluetoothunlock.Setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.AppLog;
import com.velvara.bluetoothunlock.Utils.BleUtils;

import java.util.Locale;

public class HelpActivity extends Activity implements View.OnClickListener {

    private WebView webView;

    private void initWebView() {
        ImageView backView = (ImageView) findViewById(R.id.ui_title_bar_back);
        backView.setOnClickListener(this);
        webView = (WebView) findViewById(R.id.web_view);
        webView.loadUrl("file:///android_asset/help/help.html");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                webView.loadUrl(url);
                return true;
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);
        webView.addJavascriptInterface(new LanguageBridge(), "language");
    }

    @Override
    public void onClick(View v) {
        // Drops the click when BleUtils.isRapidClick() reports a rapid repeat.
        if (BleUtils.isRapidClick()) {
            return;
        }
        if (v.getId() == R.id.ui_title_bar_back) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        BleUtils.setStatusBarColor(this, R.color.color_3880e1);
        initWebView();
    }

    private static class LanguageBridge {
        private static final String TAG = "HelpActivity$b";

        @JavascriptInterface
        public String languageIsEn() {
            final String language = Locale.getDefault().getLanguage();
            AppLog.debug(TAG, "language: " + language);
            return language;
        }

    }

}
