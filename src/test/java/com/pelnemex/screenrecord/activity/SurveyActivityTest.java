/*
 * Checks which survey URL SurveyActivity loads for the JVM's default locale, by starting a fresh
 * activity per locale and reading the last URL its WebView was asked to load. tearDown restores
 * the default locale because Locale.setDefault changes it for the whole JVM.
 */
package com.pelnemex.screenrecord.activity;

import android.webkit.WebView;

import com.pelnemex.screenrecord.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The survey screen loads the survey page of the app's language (the WebView fetches nothing here). */
@RunWith(RobolectricTestRunner.class)
public class SurveyActivityTest {
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private String loadedUrl() {
        SurveyActivity activity = Robolectric.buildActivity(SurveyActivity.class).setup().get();
        return shadowOf((WebView) activity.findViewById(R.id.wv_survey)).getLastLoadedUrl();
    }

    @Test
    public void loadsTheSurveyForTheLocale() {
        // Each locale maps to its own host and language value. Taiwan sends "tw" rather than the
        // locale's language code.
        Locale.setDefault(Locale.GERMANY);
        assertEquals("https://support.com.example/api/client?type=25&app_id=APP_ID&language=de", loadedUrl());
        Locale.setDefault(Locale.TAIWAN);
        assertEquals("https://support.cn.example/api/client?type=25&app_id=APP_ID&language=tw", loadedUrl());
    }
}
