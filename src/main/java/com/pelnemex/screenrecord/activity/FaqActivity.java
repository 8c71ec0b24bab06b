/*
 * A WebView is opened as the whole content, and it loads the FAQ page for the device locale. The
 * static start method launches the screen from a context.
 */
package com.pelnemex.screenrecord.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.pelnemex.screenrecord.util.MediaUtils;

/**
 * The recorder's FAQ page, for the device language, in a WebView.
 */
public class FaqActivity extends Activity {

    /**
     * The same page the mirroring screen's help link opens; %s is MediaUtils.getLocaleSuffix().
     */
    static final String FAQ_URL = "http://www.screencaster.example/%s/faq/how-to-use-android-recorder.html";

    public static void start(Context context) {
        context.startActivity(new Intent(context, FaqActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // The locale suffix fills the single %s path segment. It is read on every creation, so the
        // page follows the current language.
        webView.loadUrl(String.format(FAQ_URL, MediaUtils.getLocaleSuffix()));
    }
}
