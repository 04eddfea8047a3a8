/*
 * Hands URLs to the activity's WebViewClient as a tap would and checks what it does with them.
 * Paths under SITE such as learn, test, review, theta/concept, lesson, help, clear and exit are
 * handled in the app by loading built pages, assets or toasts; other links go out as VIEW intents.
 * tap() returns the client's answer, where true means the activity took the link. page() reads the
 * last page loaded with a base URL, and joined() reads an asset with its line breaks removed, the
 * form in which the built pages embed it.
 */
package com.talvitix.cbse12_maths_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The links of the pages, handed to the activity's WebViewClient as the WebView does on a tap. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    /**
     * The link prefix the activity treats as its own site.
     */
    private static final String SITE = "https://www.lessons.example/";

    private FullscreenActivity activity;
    private WebView webView;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
    }

    private boolean tap(String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private String page() {
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    private String header() {
        return ((TextView) activity.findViewById(R.id.header)).getText().toString();
    }

    private String joined(String asset) throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(activity.getAssets().open(asset)))) {
            // Lines are joined with no separator, because the built page holds the asset's text
            // without its line breaks.
            return reader.lines().collect(Collectors.joining());
        }
    }

    private void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void learnShowsTheTopicAndBadNumbersTheErrorPage() throws Exception {
        assertTrue(tap(SITE + "learn/1"));
        assertEquals("Relations and Functions", header());
        // learn/N sets the header to topic N and assigns learn-N.txt to json_string in the built
        // page.
        assertTrue(page().contains("var json_string =\n" + joined("lesson/learn-1.txt") + ";\n"));
        assertTrue(tap(SITE + "learn/3"));
        assertEquals("Continuity and Differentiability", header());
        assertTrue(page().contains("var json_string =\n" + joined("lesson/learn-3.txt") + ";\n"));
        // On a learn page, Back runs the page's go_back script instead of leaving the page.
        back();
        assertEquals("javascript:session.go_back()", shadowOf(webView).getLastLoadedUrl());

        // Failures are shown with loadData rather than loadDataWithBaseURL: a non-number gives the
        // NumberFormatException text, and 0 gives a page starting with the read error. The tap
        // results are not checked here.
        tap(SITE + "learn/x");
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("NumberFormatException"));
        tap(SITE + "learn/0");
        assertTrue(shadowOf(webView).getLastLoadData().data.startsWith("Exception in read learn-:0:"));
    }

    @Test
    public void testShowsTheTopicsQuestions() throws Exception {
        assertTrue(tap(SITE + "test/2"));
        assertEquals("Inverse Trigonometric Functions", header());
        assertTrue(page().contains("var json_string =\n" + joined("lesson/test-2.txt") + ";\n"));
        // The test page's answers go out through the bridge's sync as a base64 data URL.
        assertTrue(page().contains("Local.sync(\"data:application/json;base64,\""));
    }

    @Test
    public void reviewShowsConceptsInOrderWithSiteImagesRewritten() throws Exception {
        assertTrue(tap(SITE + "review/3"));
        assertEquals("Continuity and Differentiability", header());
        String concepts = page();
        // review/N lists the chapter's concepts in order and rewrites site image paths to the
        // local images folder; opening the asset fails if that image is not bundled.
        assertTrue(concepts.contains("<div id='concept_panel'></div>\n<h3>Continuity</h3>\n"));
        assertTrue(concepts.indexOf("<h3>Continuity") < concepts.indexOf("<h3>Derivative"));
        assertTrue(concepts.contains("src=\"images/tangent.png\""));
        assertFalse(concepts.contains("/static/images/publish"));
        activity.getAssets().open("images/tangent.png").close();

        // With c=, the order of the ids sets the order on the page; theta/concept/c= with one id
        // shows only that concept.
        assertTrue(tap(SITE + "review/c=102,101"));
        assertTrue(page().indexOf("Types of functions") < page().indexOf("Types of relations"));
        assertTrue(tap(SITE + "theta/concept/c=103"));
        assertTrue(page().contains("Principal values"));
        assertFalse(page().contains("Types of relations"));

        // Concept pages are read from concepts/ID.html, so an unknown id produces an error page
        // naming the missing asset.
        assertTrue(tap(SITE + "review/c=103,999"));
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("FileNotFoundException: concepts/999.html"));
    }

    @Test
    public void backFromAConceptReturnsToItsLearnPageOrThePlan() {
        // Back from a concept restores exactly the learn page it was opened from; after the plan
        // and a review, Back returns the plan.
        tap(SITE + "learn/2");
        String learn = page();
        tap(SITE + "theta/concept/c=103");
        back();
        assertEquals(learn, page());

        tap(SITE + "lesson/");
        String plan = page();
        assertTrue(plan.contains("lesson_analytics"));
        tap(SITE + "review/2");
        back();
        assertEquals(plan, page());
    }

    @Test
    public void helpOpensAndBackReturnsToThePlan() {
        // Help is loaded by URL from the assets, not built as data.
        assertTrue(tap(SITE + "help/"));
        assertEquals("file:///android_asset/help.html", shadowOf(webView).getLastLoadedUrl());
        tap(SITE + "learn/1");
        // Back from help returns to the plan even after a learn page was shown.
        tap(SITE + "help/");
        back();
        assertTrue(page().contains("lesson_analytics"));
    }

    @Test
    public void exitClearAndOtherLinks() {
        // clear/N only shows a toast naming the plan number.
        assertTrue(tap(SITE + "clear/2"));
        assertEquals("clear lesson plan 2", ShadowToast.getTextOfLatestToast());
        // Only asset pages load in the WebView, where the bridge is; other pages open in the browser.
        assertFalse(tap("file:///android_asset/help.html"));
        // An unknown path under SITE is still taken by the activity but opened outside the app.
        assertTrue(tap(SITE + "unknown/1"));
        assertEquals(SITE + "unknown/1", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(tap("https://example.org/page"));
        assertEquals("https://example.org/page", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(activity.isFinishing());
        // exit finishes the activity.
        assertTrue(tap(SITE + "exit/"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storeLinkOpensTheStoreAppOrElseTheWebPage() {
        // A store link is rewritten to a market: URL with the same id while no activity check is
        // in place.
        String link = "https://play.google.com/store/apps/details?id=com.talvitix.cbse12_maths_lite";
        assertTrue(tap(link));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.talvitix.cbse12_maths_lite", intent.getDataString());

        // With activities checked and only a browser installed, the market link has no handler.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Browser";
        // The browser entry resolves only the https link; with checkActivities on, the market
        // intent has no handler, so the activity must fall back to opening the original link.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), browser);
        assertTrue(tap(link));
        assertEquals(link, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
