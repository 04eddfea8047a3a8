/*
 * Checks what the activity does with its own views: the header text and font, the lesson plan
 * spliced into the WebView, Back and home on the plan, the timed hiding of the system bars and the
 * page alert dialog. start() builds a fresh activity for each test. idle() moves main-looper time
 * forward so delayed hides run, and touch() sends a single ACTION_DOWN at the current uptime to
 * one view.
 */
package com.talvitix.cbse12_maths_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** What the activity does itself, with the activity as Robolectric starts it: start, Back, full screen, alerts. */
@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {
    /**
     * The exact flag set on fullscreen_content while the bars are hidden; assertEquals compares
     * the whole int, so any extra or missing flag fails.
     */
    private static final int HIDDEN = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    /**
     * While the bars are shown, only the two layout flags stay set, so the content keeps its
     * layout under the bars.
     */
    private static final int SHOWN = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

    private FullscreenActivity activity;
    private WebView webView;
    private View content;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
        content = activity.findViewById(R.id.fullscreen_content);
    }

    private void idle(long ms) {
        // Runs the main-looper tasks that fall due within ms of clock time, which is how the
        // delayed hide callbacks get to run in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void touch(int id) {
        long now = SystemClock.uptimeMillis();
        // Arguments are downTime, eventTime, action, x, y and metaState; a down at point (1,1) is
        // enough to trigger the views' touch handling.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void startShowsHeaderInAssetFontAndSplicedLessonPlan() throws Exception {
        TextView header = activity.findViewById(R.id.header);
        // The header must show the first line of lesson/topics.txt.
        try (BufferedReader topics = new BufferedReader(new InputStreamReader(activity.getAssets().open("lesson/topics.txt")))) {
            assertEquals(topics.readLine(), header.getText().toString());
        }
        // The family name proves the header's typeface was created from the font file and not left
        // as a system default.
        assertEquals("MYLSPOTfont.ttf", shadowOf(header.getTypeface()).getFontDescription().getFamilyName());

        // The plan is loaded with loadDataWithBaseURL. The fragments checked below are a chapter
        // entry with its concept ids, a Sample Paper entry with no cids and an empty index, the
        // unit list with start and end chapter indexes, and a map from unit title to a number.
        String plan = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(plan.contains("{\"cids\":['101','102'],\"number\":1,\"hours\":6,\"test_duration\":20,"
                + "\"test_marks\":10,\"title\":\"Relations and Functions\",\"index\":\"1\",\"lstats\":'',\"chours\":0},\n"
                + "{\"cids\":['103'],"));
        assertTrue(plan.contains("{\"cids\":[],\"number\":0,\"hours\":1,\"test_duration\":0,\"test_marks\":0,"
                + "\"title\":\"Sample Paper\",\"index\":\"\","));
        assertTrue(plan.contains("{\"start\":\"1\",\"title\":\"Relations and Functions\",\"end\":\"2\"},"
                + "{\"start\":\"3\",\"title\":\"Calculus\",\"end\":\"3\"}\n"));
        assertTrue(plan.contains("{\"Relations and Functions\": 8,\"Calculus\": 35}\n"));
        // No empty JSON object may appear anywhere in the spliced page.
        assertFalse(plan.contains("{}"));
    }

    @Test
    public void backAndHomeOnThePlanOpenItsMenu() {
        String plan = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(plan.contains("show_menu: function"));
        // Only the key-down is dispatched; on the plan, Back runs the menu script instead of
        // finishing the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:lesson_analytics.show_menu()", shadowOf(webView).getLastLoadedUrl());
        // Clearing the shadow's lastUrl makes the next assertion prove that the home touch loaded
        // the script itself, not that it is left over from Back.
        ReflectionHelpers.setField(shadowOf(webView), "lastUrl", null);
        touch(R.id.home);
        assertEquals("javascript:lesson_analytics.show_menu()", shadowOf(webView).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void barsHideAfterStartShowOnHeaderTouchAndPageTouchDelaysTheHide() {
        // At 2500 ms after start, the action bar and the system bars are hidden.
        idle(2500);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(HIDDEN, content.getSystemUiVisibility());

        // Timeline: the header touch at 0 ms shows the bars, and the page touch comes at 800 ms.
        // At 2300 ms the bars are still shown; by 3800 ms they are hidden.
        touch(R.id.header);
        assertEquals(SHOWN, content.getSystemUiVisibility());
        idle(800);
        touch(R.id.webview);
        idle(1500);
        assertEquals(SHOWN, content.getSystemUiVisibility());
        idle(1500);
        assertEquals(HIDDEN, content.getSystemUiVisibility());
    }

    @Test
    public void pageAlertShowsStudyAlertAndOkHidesTheBars() {
        // A one-element array lets the JsResult lambda record the result.
        boolean[] confirmed = {false};
        touch(R.id.header);
        // onJsAlert must return true (the alert is handled), and the result must already be
        // confirmed before OK is pressed, so the page script does not wait on the dialog.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, "", "Well done",
                new JsResult(result -> confirmed[0] = result.getResult())));
        assertTrue(confirmed[0]);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog is the support AlertDialog, so its title view has appcompat's alertTitle id.
        assertEquals("Study Alert", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Well done", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Pressing OK, then running the posted work, hides the bars that the header touch showed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HIDDEN, content.getSystemUiVisibility());
    }
}
