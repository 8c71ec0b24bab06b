/*
 * Shows a web page in a WebView that has JavaScript and DOM storage enabled. The page address is
 * built from the default locale, with one domain suffix for Chinese and another for all other
 * languages. The activity itself is exposed to page scripts under the name "android", and a
 * progress bar follows the page load. The back key first steps back through the page history, and
 * the WebView is destroyed when the activity is destroyed.
 */
package com.pelnemex.screenrecord.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.ui.BlinkTextView;
import com.pelnemex.screenrecord.util.MediaUtils;

import java.util.Locale;

/**
 * Js Bridge
 */

public class SurveyActivity extends AppCompatActivity {

    private WebView webView;
    private ProgressBar progressBar;
    private BlinkTextView loadingText;

    /**
     * The progress bar is visible from the start to the end of each page load, and the blinking
     * loading text is hidden once the first load starts.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d("SurveyActivity", "onPageFinished: ");
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("SurveyActivity", "onPageStarted: ");
            progressBar.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.info("SurveyActivity", "拦截url:" + url);
            // One exact address is blocked: a toast is shown and returning true cancels the
            // navigation. Every other address gets the default handling.
            if (url.equals("http://www.google.com/")) {
                Toast.makeText(SurveyActivity.this,
                        "国内不能访问google,拦截该url", Toast.LENGTH_LONG).show();
                return true;//表示我已经处理过了
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {

        // 核心实现方法
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Page alerts appear as a native dialog. result.confirm is called immediately, so the
            // script continues without waiting for the user to close the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setMessage(message).setPositiveButton("确定", null);
            builder.setCancelable(false);
            builder.create().show();
            result.confirm();//这里必须调用，否则页面会阻塞造成假死
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            Logger.info("SurveyActivity", "网页标题:" + title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);
            Log.d("SurveyActivity", "onProgressChanged: " + newProgress);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        webView = (WebView) findViewById(R.id.wv_survey);
        loadingText = (BlinkTextView) findViewById(R.id.btv_loading);
        // The suffix is "cn" only when the language is "zh" (case-insensitive) and "com"
        // otherwise. The second placeholder comes from MediaUtils.getLocaleSuffixHk.
        String languageSuffixName = "cn";
        if (!"zh".equals(Locale.getDefault().getLanguage().toLowerCase())) {
            languageSuffixName = "com";
        }
        String url = String.format("https://support.%s.example/api/client?type=25&app_id=APP_ID&language=%s", languageSuffixName, MediaUtils.getLocaleSuffixHk());
        Logger.debug("SurveyActivity", "onCreate: loadUrl " + url);
        webView.loadUrl(url);
        // getClient is the only method here marked @JavascriptInterface, so it is the only one
        // page scripts can call, as android.getClient.
        webView.addJavascriptInterface(this, "android");
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        //不使用缓存
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //允许变焦
        settings.setSupportZoom(true);
        //显示变焦控制
        settings.setBuiltInZoomControls(true);
        //不显示webview缩放按钮
        settings.setDisplayZoomControls(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //如果有上一个页面
        Logger.info("SurveyActivity", "是否有上一个页面:" + webView.canGoBack());
        // The back key is handled here only when the page has history; otherwise the normal
        // activity handling applies.
        if (webView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
            webView.goBack();//回到上一个页面
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    //JavascriptInterface
    @JavascriptInterface
    public void getClient(String t) {
        Logger.info("SurveyActivity", "html调用客户端:" + t);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is cleared before destroy so that no other code in this activity can use the
        // destroyed WebView.
        WebView oldWebView = webView;
        webView = null;
        //彻底释放
        oldWebView.destroy();
    }
}
