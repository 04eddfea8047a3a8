/*
 * Drives one activity from the steps property, one step at a time. run() reports the start state
 * as step 0, then passes each token to step() and its outcome to report(). step() turns a token
 * into the call the WebView or the user would make, and returns a bridge method's result or null.
 * report() lets three seconds of main-looper time pass, prints the header, page, dialog, toast,
 * started activity and finishing state, and writes the page out. Because page persists across
 * steps, a step that loads nothing reports and writes the previous page again.
 */
package com.talvitix.cbse12_maths_lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command: runs the app in Robolectric, its host here, and does what a user and the
 * WebView would, step by step, from the space-separated -Dsteps= list. A URL is a tapped link,
 * "back" the BACK key, "home" and "header" a touch on those views, "alert:TEXT" a page's alert()
 * and "Local.NAME(ARG|ARG...)" a page script calling the bridge. Run it with
 * mvn -B test -Dtest=Launch -Dsteps="...". Each step's page is written to target/screen-N.html.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    private FullscreenActivity activity;
    private WebView webView;
    /**
     * Starts empty so the title search and the file write still work if nothing has loaded yet.
     */
    private String page = "";

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
        report(0, "start", null);
        // Runs of spaces split the list; an empty property gives one empty token, which the loop
        // skips. Numbering by i + 1 keeps each screen-N file tied to its step's position.
        String[] steps = System.getProperty("steps", "").trim().split(" +");
        for (int i = 0; i < steps.length; i++) {
            if (!steps[i].isEmpty()) report(i + 1, steps[i], step(steps[i]));
        }
    }

    private Object step(String step) throws Exception {
        ShadowWebView shadow = shadowOf(webView);
        // Any scheme-prefixed token counts as a tapped link: the WebViewClient sees it first, and
        // only when it declines is the URL loaded into the WebView, as the WebView itself would
        // do.
        if (step.matches("[a-z]+://.*")) {
            if (!shadow.getWebViewClient().shouldOverrideUrlLoading(webView, step)) webView.loadUrl(step);
        } else if (step.equals("back")) {
            // Both key-down and key-up are sent, as a real key press produces.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (step.equals("home") || step.equals("header")) {
            long now = SystemClock.uptimeMillis();
            activity.findViewById(step.equals("home") ? R.id.home : R.id.header)
                    .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        } else if (step.startsWith("alert:")) {
            // The alert comes from the asset root, and its JsResult callback ignores the result.
            shadow.getWebChromeClient().onJsAlert(webView, "file:///android_asset/", step.substring(6),
                    new JsResult(result -> { }));
        } else if (step.startsWith("Local.") && step.endsWith(")")) {
            // The name runs from after "Local." (6 characters) to the first "("; the arguments run
            // to the last character, which is ")". For example, "Local.setItem(k|v)" gives setItem
            // with "k" and "v".
            String name = step.substring(6, step.indexOf('('));
            String args = step.substring(step.indexOf('(') + 1, step.length() - 1);
            // The limit -1 keeps trailing empty strings, so "a|" passes "a" and "". An empty list
            // passes no arguments, so a single empty-string argument cannot be given.
            Object[] values = args.isEmpty() ? new Object[0] : args.split("\\|", -1);
            Object bridge = shadow.getJavascriptInterface("Local");
            // The first public method with that name and argument count is invoked with String
            // arguments. A method with other parameter types fails inside invoke, and a null or
            // void result becomes "(none)" so a result line is still printed.
            for (Method method : bridge.getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == values.length) {
                    Object result = method.invoke(bridge, values);
                    return result == null ? "(none)" : result;
                }
            }
            throw new IllegalArgumentException("no bridge method " + step);
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
        return null;
    }

    private void report(int n, String step, Object result) throws Exception {
        ShadowWebView shadow = shadowOf(webView);
        // The host lets time pass, so posted hides run as they would while the user looks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("== step " + n + ": " + step);
        System.out.println("header: " + ((TextView) activity.findViewById(R.id.header)).getText());
        // Each step's loads are cleared after it is reported, so what is left is what it gave.
        String url = shadow.getLastLoadedUrl();
        // Data loaded with a base URL takes precedence over plain data, and both over a URL. A
        // javascript: URL is only printed and the page stays as it was.
        if (shadow.getLastLoadDataWithBaseURL() != null) {
            page = shadow.getLastLoadDataWithBaseURL().data;
        } else if (shadow.getLastLoadData() != null) {
            page = shadow.getLastLoadData().data;
        } else if (url != null && url.startsWith("javascript:")) {
            System.out.println("script run: " + url);
        } else if (url != null && url.startsWith("file:///android_asset/")) {
            try (InputStream in = activity.getAssets().open(url.substring(22))) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } else if (url != null) {
            page = url;
        }
        // These are the shadow's private field names; setField fails if Robolectric has no field
        // of that name.
        for (String field : new String[] {"lastUrl", "lastLoadData", "lastLoadDataWithBaseURL"}) {
            ReflectionHelpers.setField(shadow, field, null);
        }
        // The non-greedy match takes the first title; a page without one is shown by its first 120
        // characters.
        Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(page);
        System.out.println("page: " + (title.find() ? title.group(1) : page.substring(0, Math.min(page.length(), 120))));
        Files.write(Paths.get("target/screen-" + n + ".html"), page.getBytes(StandardCharsets.UTF_8));
        // The latest dialog remains even after it is dismissed, which is why a closed one is
        // marked and reported again on later steps.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            TextView alertTitle = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("dialog: " + alertTitle.getText() + ": " + message.getText() + (dialog.isShowing() ? "" : " (closed)"));
        }
        // The latest toast persists within the run, so a toast from an earlier step is printed
        // again until a new one replaces it.
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // Taking the next started intent removes it from the shadow's queue, so each one is
        // printed only at the step that started it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) System.out.println("started activity: " + started.getAction() + " " + started.getData());
        System.out.println("finishing: " + activity.isFinishing());
        if (result != null) System.out.println("result: " + result);
    }
}
