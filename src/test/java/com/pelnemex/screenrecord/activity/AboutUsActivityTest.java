/*
 * Checks the about screen. Its version label must be "V" plus the installed versionName, its web,
 * share and contact controls must each start the expected intent, and back must finish it. A
 * second test checks that the FAQ screen shows a WebView loaded with the FAQ page.
 */
package com.pelnemex.screenrecord.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelnemex.screenrecord.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

    @Test
    public void aboutShowsTheVersionAndOpensTheWebSiteSharingAndContact() throws Exception {
        AboutUsActivity a = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        String version = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
        assertEquals("V" + version, ((TextView) a.findViewById(R.id.aboutus_version)).getText().toString());

        a.findViewById(R.id.tv_visit_web).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(AboutUsActivity.WEB_SITE, web.getDataString());

        a.findViewById(R.id.iv_share).performClick();
        // The share click starts a chooser, so the real send intent is read from the chooser's
        // EXTRA_INTENT extra before its action and text are checked.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=" + a.getPackageName()));

        a.findViewById(R.id.tv_contact_us).performClick();
        // Contact only opens a dialog; the mail intent is started by the email row inside that
        // dialog, so the row is clicked on the latest dialog.
        Dialog contact = ShadowDialog.getLatestDialog();
        contact.findViewById(R.id.ll_email).performClick();
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + AboutUsActivity.CONTACT_EMAIL, mail.getDataString());

        a.findViewById(R.id.back_layout).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void faqShowsTheRecorderFaqPage() {
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
        // The WebView is taken as the first child of android.R.id.content, which holds only while
        // the FAQ screen sets the WebView directly as its content view.
        WebView page = (WebView) ((ViewGroup) faq.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals("http://www.screencaster.example/com/faq/how-to-use-android-recorder.html", url);
    }
}
