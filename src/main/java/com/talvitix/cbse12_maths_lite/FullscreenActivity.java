/*
 * Runs a single-screen study app whose pages are HTML assets shown in one WebView. Lesson plan,
 * learn, test, concept review and help pages are built by reading text data from assets and
 * splicing it into HTML templates after marker lines. UrlRoutingClient intercepts links that pages
 * open on the lesson site and turns them into calls to the local page loaders, while currentPage
 * and lastLearnHtml record which page is showing so Back and the home button can step back through
 * them. Page scripts reach Java through the bridge registered as "Local", which keeps key-value
 * data, per-concept history and a queue of results that is posted to the lesson site when online.
 * A Handler-driven timer hides the action bar and system bars shortly after launch, after resume
 * and after each touch, and loadLessonPlan runs first because it fills the topic arrays that the
 * other loaders index by topic number.
 */
package com.talvitix.cbse12_maths_lite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FullscreenActivity extends AppCompatActivity {

    private boolean controlsVisible;
    /**
     * Posts the delayed hide steps; scheduleUiHide cancels any pending hide before posting, so
     * only the latest request counts.
     */
    private final Handler handler = new Handler();
    private WebView webView = null;
    private View fullscreenContent = null;
    private View homeButton = null;
    private TextView header = null;

    /**
     * Holds one entry per topic row of lesson/topics.txt in file order, numbered and "+" or "-"
     * rows alike, and topicCids holds the comma-separated concept ids of the same row; a topic
     * number N from a URL reads index N-1. Both stay null until loadLessonPlan runs.
     */
    private String[] topicTitles = null;
    private String[] topicCids = null;
    /**
     * Names the page now shown: "lesson", "learn", "test", "concept" or "help", or empty before
     * the first page loads; goBack picks its action from it. The loaders set it only after a page
     * has been built without error.
     */
    private String currentPage = "";
    private Activity activity = null;

    /**
     * Second hide step: sticky immersive mode keeps the status and navigation bars hidden, and
     * they reappear only briefly on a swipe; the layout flags keep content from resizing when they
     * do.
     */
    private final Runnable hideSystemUiRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            fullscreenContent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };

    /**
     * First hide step: hides the action bar and then applies the system bar flags a second later,
     * so scheduleUiHide(1000) hides the action bar at 1 s and the bars at 2 s.
     */
    private final Runnable hideActionBarRunnable = new Runnable() {
        @Override
        public void run() {
            android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            controlsVisible = false;
            handler.postDelayed(hideSystemUiRunnable, 1000);
        }
    };

    /**
     * Each touch on the WebView restarts the one-second hide timer; returning false leaves the
     * touch to the WebView, so scrolling and taps still work.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            scheduleUiHide(1000);
            return false;
        }
    };

    /**
     * Applies the same flags as hideSystemUiRunnable at once, without any delay; it runs when an
     * alert dialog's OK is pressed.
     */
    private void hideSystemUi() {
        fullscreenContent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Debounces hides: removing the pending runnable first means repeated calls push the hide back
     * instead of stacking, e.g. touches at 0 ms and 600 ms hide the action bar at 1600 ms.
     */
    private void scheduleUiHide(int ms) {
        handler.removeCallbacks(hideActionBarRunnable);
        handler.postDelayed(hideActionBarRunnable, ms);
    }

    /**
     * Runs when the header is touched: it shows the bars and action bar, then schedules them to
     * hide again after one second.
     */
    @SuppressLint("InlinedApi")
    private void showSystemUi() {
        fullscreenContent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
        controlsVisible = true;
        scheduleUiHide(1000);
    }

    /**
     * Keeps the full HTML of the last learn page, so leaving a concept page can reload it instead
     * of the lesson plan; empty means there is none, and loading the lesson plan clears it.
     */
    private String lastLearnHtml = "";

    /**
     * Holds the methods that page scripts call through the "Local" object; WebView runs them on
     * its own background thread, not the main thread, so sync can do blocking network I/O here.
     * State lives in three private preference files: "Locals" for generic items, "Queue" for
     * pending uploads and "concept-history" for per-concept results.
     */
    public class JsBridge {
            private Activity activity = null;
            public JsBridge(Activity parent) {
                    activity = parent;
            }
            @JavascriptInterface
            public String module_id(){
                try{
                    return activity.getPackageManager().getActivityInfo(FullscreenActivity.this.getComponentName(), PackageManager.GET_META_DATA).loadLabel(FullscreenActivity.this.getPackageManager()).toString().replace(" ", "_");
                } catch (PackageManager.NameNotFoundException e) { return "";}
            }
            @JavascriptInterface
            public String get_admin_password() {
                return "ADMIN_PASSWORD";
            }

            @JavascriptInterface
            public int available() {
                    return 1;
            }


            /**
             * Reads what sync stored for one concept id, a single "time:n s m" line, or an empty
             * string if that concept has never been synced.
             */
            @JavascriptInterface
            public String get_concept_history(String cid){
                SharedPreferences shared = activity.getSharedPreferences("concept-history", Context.MODE_PRIVATE);
                return shared.getString("cidstat-" + cid, "");
            }

            /**
             * Queues a result, tries to upload the whole queue, then records per-concept history
             * from the same data. The queue is saved before any network attempt, so offline calls
             * and failed uploads keep their entries for the next sync. Entries are
             * "admin_code:csv_data" joined by ";": starting empty, sync("X","A") then
             * sync("Y","B") leave "A:X;B:Y".
             */
            @JavascriptInterface
            public void sync(String csv_data, String admin_code){
                SharedPreferences shared = activity.getSharedPreferences("Queue", Context.MODE_PRIVATE);
                String queue = shared.getString("cstat-queue", "");
                if (!queue.equals("")) queue = queue + ";";
                queue = queue + admin_code + ":" + csv_data;
                SharedPreferences.Editor editor = shared.edit();
                editor.putString("cstat-queue", queue);
                editor.commit();

            // Uploads only when there is an active, connected network; the two-second connect
            // timeout limits how long a call blocks when the server cannot be reached.
            if (isOnline()) {
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL("https://www.lessons.example/theta/sync/");
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(2000);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    // The body carries every queued entry, so entries from earlier failed uploads
                    // are sent again. The form value is URL-encoded and sent as UTF-8.
                    String data = "sync-data=" + URLEncoder.encode(queue, "UTF-8");
                    DataOutputStream requestStream = new DataOutputStream(urlConnection.getOutputStream());
                    requestStream.write(data.getBytes("UTF-8"));
                    requestStream.flush();
                    requestStream.close();
                    // Reads the whole reply, although only its beginning matters for the Success
                    // check below; any exception in the upload leaves the queue as it was.
                    BufferedReader responseReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line;
                    StringBuilder response = new StringBuilder();
                    while ((line = responseReader.readLine()) != null)
                    {
                        response.append(line + "\n");
                    }
                    // the queue is emptied once the server has accepted it
                    if (response.toString().startsWith("Success")) {
                        editor.putString("cstat-queue", "");
                        editor.commit();
                    }
                }catch (Exception e){
                }finally {
                    // Releases the connection and its response stream, also after a failure.
                    if (urlConnection != null) urlConnection.disconnect();
                }
            }
                // History is parsed from csv_data whatever the upload outcome. The part after the
                // first comma must be Base64 of a UTF-8 JSON object keyed by concept id, each
                // value holding "n", "s" and "m"; input without a comma updates no history.
                if (csv_data.contains(",")) {
                    try {
                        // The split limit of 2 returns everything after the first comma as one
                        // piece.
                        byte[] data = Base64.decode(csv_data.split(",", 2)[1], Base64.DEFAULT);

                        String text = null;
                        try {
                            text = new String(data, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            showToast(e.toString());
                        }


                        JSONObject json_obj = new JSONObject(text);

                        // SimpleDateFormat uses the device's default time zone and locale for the
                        // timestamp written on each history line.
                        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss");
                        String currentDateTime = dateFormat.format(Calendar.getInstance().getTime());

                        // Each key's stored history is overwritten with one line, e.g. key "c7"
                        // with n=5, s=3 and m=2 becomes "cidstat-c7" holding the current time
                        // followed by ":5 3 2". A value lacking a field raises JSONException,
                        // shows a toast and stores an empty string for that key.
                        Iterator<String> iter = json_obj.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String stat = "";
                            try {
                                JSONObject value = (JSONObject) json_obj.get(key);
                                if (!stat.equals("")) stat = stat + "\n";
                                stat = stat + currentDateTime + ":" + value.get("n") + " " + value.get("s") + " " + value.get("m");
                            } catch (JSONException e) {
                                showToast(e.toString());
                            }
                            shared = activity.getSharedPreferences("concept-history", Context.MODE_PRIVATE);
                            SharedPreferences.Editor historyEditor = shared.edit();
                            historyEditor.putString("cidstat-"+ key, stat);
                            historyEditor.commit();
                        }

                    } catch (JSONException e) {
                        showToast(e.toString());
                    }
                }
            }

            /**
             * An empty value is dropped, so it neither stores nor overwrites anything; deleting a
             * key needs removeItem. commit writes synchronously before returning.
             */
            @JavascriptInterface
            public void setItem(String key, String value){
                if (value.equals("")) return;
                SharedPreferences shared = activity.getSharedPreferences("Locals", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = shared.edit();
                editor.putString(key, value);
                editor.commit();
            }
            @JavascriptInterface
            public String getItem(String key){
                SharedPreferences shared = activity.getApplicationContext().getSharedPreferences("Locals", Context.MODE_PRIVATE);
                if (shared == null){
                    return "";
                }
                return shared.getString(key, "");
            }
            @JavascriptInterface
            public void removeItem(String key){
                SharedPreferences shared = activity.getSharedPreferences("Locals", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = shared.edit();
                editor.remove(key);
                editor.commit();
            }
            /**
             * Wipes every key in "Locals" only; the upload queue and the concept history are
             * separate files and remain.
             */
            @JavascriptInterface
            public void clear(){
                SharedPreferences shared = activity.getApplicationContext().getSharedPreferences("Locals", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = shared.edit();
                editor.clear();
                editor.commit();
            }
    }

    /**
     * Steps back one level based on currentPage: the lesson, learn and test pages are asked to go
     * back through their own scripts, a concept page returns to the saved learn page or else the
     * lesson plan, and help returns to the lesson plan. An empty currentPage does nothing. The
     * result is always false, so the home button's touch listener does not consume the touch.
     */
    private Boolean goBack (Boolean onBackButton) {

        if (currentPage.equals("lesson") ) {
            // Loading a "javascript:" URL runs the function inside the current page's script
            // without navigating away.
            webView.loadUrl("javascript:lesson_analytics.show_menu()");
        } else if (currentPage.equals("learn") || currentPage.equals("test") ){
            webView.loadUrl("javascript:session.go_back()");
        } else if (currentPage.equals("concept")){
            if(!lastLearnHtml.equals("")) {
                // Reloading the saved HTML starts that learn page's script over, so its script
                // state from before the concept page is not kept.
                webView.loadDataWithBaseURL("file:///android_asset/", lastLearnHtml, "text/html", "utf-8", "");
                currentPage = "learn";
            } else loadLessonPlan();
        } else if(currentPage.equals("help")) {
            loadLessonPlan();
        }
        return false;
    }

    /**
     * True only when a connectivity manager exists and reports an active network that is
     * connected; any missing piece counts as offline.
     */
    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Builds a concept review page from one or more concept files. Input "c=12,15" names concept
     * ids directly; a plain number N takes the ids of topic row N from topicCids and sets the
     * header to its title, e.g. "3" uses topicTitles[2] and topicCids[2]. Each concepts/ID.html
     * file is read in turn and appended, then the result is spliced into concept.html; a failure
     * shows a toast and an error page.
     */
    public void loadConcept(String cid_list){
            String concept_html = "";
            String error = "";
            String concept = "";
            BufferedReader reader = null;
            try {
                if(cid_list.startsWith("c=")){
                    cid_list = cid_list.split("c=", 2)[1];
                }else {
                    // A non-number or a number outside 1 to the topic count throws here, and the
                    // catch below turns that into the error page.
                    int lesson_number = Integer.parseInt(cid_list) - 1;
                    header.setText(topicTitles[lesson_number]);
                    cid_list = topicCids[lesson_number];
                }

                // Ids are read in the listed order, and their lines are concatenated with a
                // newline after each line.
                String[] cid_array = cid_list.split(",");
                for (int i=0; i<cid_array.length; i++) {
                    reader = new BufferedReader(
                            new InputStreamReader(getAssets().open("concepts/" + cid_array[i] + ".html")));


                String line = "";
                while ((line = reader.readLine()) != null) {
                    // Rewrites site image paths to the assets' images folder, which resolves
                    // because the page is loaded with the asset base URL.
                    line = line.replace("/static/images/publish", "images");
                    concept = concept + line + "\n";
                }
                reader.close();
                }
            }catch (Exception e) {
                error = "Exception in read concept:" + e.toString();
                showToast(error);
            }finally{
                if(reader != null){
                    try{
                        reader.close();
                    }catch(Exception e){
                        error = "Exception in read concept:" + e.toString();
                        showToast(error);
                    }
                }
            }

            // The template is read only when every concept file was read without error.
            if (error.equals("")) {
                Boolean line_found = false;
                try {
                    reader = new BufferedReader(
                            new InputStreamReader(getAssets().open("concept.html")));

                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        // the line after the panel marker is replaced by the concepts
                        if (line_found) {
                            concept_html = concept_html + concept;
                            line_found = false;
                        } else {
                            concept_html = concept_html + line + "\n";
                        }
                        // The marker is tested after the line is appended, so the marker line
                        // itself stays and only the line after it is swapped.
                        if (line.contains("<div id='concept_panel'></div>")) line_found = true;
                    }
                } catch (IOException e) {
                    error = "Exception in read concept template:" + e.toString();
                    showToast(error);
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            error = "Exception in read concept template:" + e.toString();
                            showToast(error);
                        }
                    }
                }
            }

            if (error.equals("")){
                // The asset base URL lets relative script, style and image links in the built page
                // resolve to files in the assets.
                webView.loadDataWithBaseURL("file:///android_asset/",concept_html, "text/html", "utf-8", "");
                currentPage = "concept";
            }else {
                // The error text becomes the page itself and replaces whatever was displayed;
                // currentPage keeps its previous value.
                webView.loadData(error, "text/html; charset=utf-8", "UTF-8");
            }
    }

    /**
     * Builds a learn page for topic N: it sets the header to topicTitles[N-1], reads
     * lesson/learn-N.txt and puts the content on the line after "var json_string =" in learn.html.
     * The file name uses the string as given, so "4" opens learn-4.txt and "04" would open
     * learn-04.txt. Lines are joined without breaks, so the data fills the single replaced line.
     */
    public void loadLearn(String topic_number) {
        String learn = "";
        String learn_html = "";
        String error = "";
        BufferedReader reader = null;
        try {
            int topic_number_int = Integer.parseInt(topic_number);
            header.setText(topicTitles[topic_number_int-1]);
            reader = new BufferedReader(
                    new InputStreamReader(getAssets().open("lesson/learn-" + topic_number + ".txt")));

            String line = "";
            while ((line = reader.readLine()) != null) {
                learn = learn + line;
            }
        } catch (Exception e) {
            error = "Exception in read learn-:" + topic_number + ":" + e.toString();
            showToast(error);
        }finally{
            if(reader != null){
                try{
                    reader.close();
                }catch(Exception e){
                    error = "Exception in read learn-:" + topic_number + ":" + e.toString();
                    showToast(error);
                }
            }
        }
        if (error.equals("")) {
            Boolean line_found = false;
            try {
                reader = new BufferedReader(
                        new InputStreamReader(getAssets().open("learn.html")));

                String line = "";
                while ((line = reader.readLine()) != null) {
                    // the line after the json marker is replaced by the lesson data
                    if (line_found) {
                        learn_html = learn_html + learn;
                        line_found = false;
                    } else {
                        learn_html = learn_html + line + "\n";
                    }
                    // Same marker scheme as the concept page: the template line after the marker
                    // is dropped and the joined lesson text takes its place.
                    if (line.contains("var json_string =")) line_found = true;
                }
            } catch (IOException e) {
                error = "Exception in read learn template:" + e.toString();
                showToast(error);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        error = "Exception in read learn template:" + e.toString();
                        showToast(error);
                    }
                }
            }
        }
        if (error.equals("")){
            webView.loadDataWithBaseURL("file:///android_asset/",learn_html, "text/html", "utf-8", "");
            currentPage = "learn";
            // Saved so that a concept page opened from here can return to exactly this page.
            lastLearnHtml = learn_html;
        }else{
            webView.loadData(error, "text/html; charset=utf-8", "UTF-8");
        }
    }

    /**
     * Follows the same steps as loadLearn with lesson/test-N.txt and test.html, but leaves
     * lastLearnHtml unchanged, so leaving a concept page still returns to the last learn page.
     */
    public void loadTest(String test_number_str){
            String test = "";
            String test_html = "";
            String error = "";
            BufferedReader reader = null;
            try {
                int test_number = Integer.parseInt(test_number_str);
                header.setText(topicTitles[test_number-1]);
                reader = new BufferedReader(
                        new InputStreamReader(getAssets().open("lesson/test-" + test_number_str + ".txt")));
                String line = "";
                while ((line = reader.readLine()) != null) {
                        test = test + line;
                }
            }catch (Exception e) {
                error = "Exception in read test-:" + test_number_str + ":" + e.toString();
                showToast(error);
            }finally{
                if(reader != null){
                    try{
                        reader.close();
                    }catch(Exception e){
                        error = "Exception in read test-:" + test_number_str + ":" + e.toString();
                        showToast(error);
                    }
                }
            }

            if (error.equals("")) {
                Boolean line_found = false;
                try {
                    reader = new BufferedReader(
                            new InputStreamReader(getAssets().open("test.html")));

                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        // the line after the json marker is replaced by the test data
                        if (line_found) {
                            test_html = test_html + test;
                            line_found = false;
                        } else {
                            test_html = test_html + line + "\n";
                        }
                        if (line.contains("var json_string =")) line_found = true;
                    }
                } catch (IOException e) {
                    error = "Exception in read test template:" + e.toString();
                    showToast(error);
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            error = "Exception in read test template:" + e.toString();
                            showToast(error);
                        }
                    }
                }
            }

            if (error.equals("")){
                webView.loadDataWithBaseURL("file:///android_asset/", test_html, "text/html", "utf-8", "");
                currentPage = "test";
            }else {
                webView.loadData(error, "text/html; charset=utf-8", "UTF-8");
            }
    }

    /**
     * Only shows a toast naming the topic; no stored data is changed.
     */
    public void clearLessonPlan(String topic_number){
        showToast("clear lesson plan "+topic_number);
    }

    /**
     * Tries the store app's market link first and falls back to the web listing when no activity
     * handles it; the id is appended as given.
     */
    public void openPlayStore(String app_id){
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+app_id)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+app_id)));
        }
    }

    /**
     * Keeps lesson site links inside the app by mapping each path prefix to a local loader that
     * gets the rest of the URL. Returning true stops the WebView from loading the URL itself.
     * Unknown paths on the site and all other hosts open in the browser, so that no remote page
     * can call the "Local" bridge; only the app's own asset pages load normally.
     */
    public class UrlRoutingClient extends WebViewClient {
        private Activity activity = null;
        public UrlRoutingClient(Activity parent) {
            activity = parent;
        }
        /**
         * Asset URLs return false so the WebView loads them itself; everything else goes to
         * whichever app handles ACTION_VIEW, and true tells the WebView not to load it.
         */
        private boolean openOutside(String url) {
            if (url.startsWith("file:///android_asset/")) return false;
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }
        /**
         * Prefixes are matched with contains in this order, and the rest of the URL after the
         * prefix is passed on unchanged, e.g. a link ending "learn/4" calls loadLearn("4") and one
         * ending "theta/concept/c=7" calls loadConcept("c=7"). Both the review and the
         * theta/concept paths lead to loadConcept.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains("https://www.lessons.example/")) {
                if (url.contains("https://www.lessons.example/review/")) {
                loadConcept(url.split("https://www.lessons.example/review/", 2)[1]);
                }else if (url.contains("https://www.lessons.example/learn/")) {
                    String topic_number = url.split("https://www.lessons.example/learn/", 2)[1];
                    loadLearn(topic_number);
                }else if (url.contains("https://www.lessons.example/test/")) {
                    String topic_number = url.split("https://www.lessons.example/test/", 2)[1];
                    loadTest(topic_number);
                }else if (url.contains("https://www.lessons.example/theta/concept/")) {
                    String cid_list = url.split("https://www.lessons.example/theta/concept/", 2)[1];
                    loadConcept(cid_list);
                }else if (url.contains("https://www.lessons.example/clear/")) {
                    String topic_number = url.split("https://www.lessons.example/clear/", 2)[1];
                    clearLessonPlan(topic_number);
                } else if (url.contains("https://www.lessons.example/help/")) {
                    // Set before loading because help.html loads as a URL, and no loader sets
                    // currentPage for it afterwards.
                    currentPage = "help";
                    view.loadUrl("file:///android_asset/help.html");
                } else if (url.contains("https://www.lessons.example/exit/")){
                    // The only place the activity finishes itself, since Back is always consumed
                    // by onKeyDown.
                    activity.finish();
                } else if (url.contains("https://www.lessons.example/lesson/")){
                    loadLessonPlan();
                } else return openOutside(url);
            } else if (url.contains("https://play.google.com/store/apps/details")){
                // Everything after the first "id=" becomes the app id, so any later query
                // parameters stay attached to it.
                String app_id = url.split("id=", 2)[1];
                openPlayStore(app_id);
            } else
            return openOutside(url);
            // Handled routes return true so that the WebView does not also fetch the site URL.
            return true;
        }
    }

    /**
     * Uses the content view's context, so it works only after onCreate has set fullscreenContent.
     */
    void showToast(String s){
        Toast.makeText(fullscreenContent.getContext(), s, Toast.LENGTH_LONG).show();
    }


    /**
     * Builds the lesson plan page from lesson/topics.txt and lesson/weights.txt, fills topicTitles
     * and topicCids for the other loaders, then splices three generated blocks into
     * lesson_plan.html. In topics.txt the first line is the header title, lines starting with "*"
     * open a section, and other lines are topic rows of six ";"-separated fields: concept ids,
     * number, hours, test duration, test marks and title. Only unprefixed rows advance the topic
     * number; "+" and "-" rows get an empty index.
     */
    public void loadLessonPlan(){
        String error = "";
        String lesson_plan = "";
        String sections = "";
        String weights = "''";
        String ltitle = "";
        String lcid = "";
        String topics = "";
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(
                        new InputStreamReader(getAssets().open("lesson/topics.txt")));
                int line_number = 0;
                int topic_number = 0;

                String line = "";
                while ((line = reader.readLine()) != null) {
                     line_number = line_number + 1;
                     String index = "";
                     if (line_number == 1) {
                         header.setText(line.trim());
                         continue;
                     }else if (line.startsWith("*")) {
                        // a section heading closes the previous section
                        line = line.substring(1).trim();
                        // Sections become object literals holding their first and last topic
                        // numbers. For the lines "*A", two topics, "*B" and one topic, the result
                        // is
                        // {"start":"1","title":"A","end":"2"},{"start":"3","title":"B","end":"3"};
                        // a section with no topics gets an end one below its start.
                        if (!sections.equals(""))
                            sections = sections + ",\"end\":\"" + topic_number + "\"},";
                        sections = sections + "{\"start\":\"" + (topic_number + 1) + "\"" + ",\"title\":\"" + line + "\"";
                        continue;
                     }else if (line.startsWith("+")) {
                        // listed like a topic, but without a topic number
                        line = line.substring(1).trim();
                     }else if (line.startsWith("-")) {
                        line = line.substring(1).trim();
                     } else{
                         topic_number = topic_number + 1;
                         index = "" + topic_number;
                     }
                     // The limit of 6 keeps any ";" inside the title; a row with fewer than six
                     // fields throws, and the catch below turns that into the error page.
                     String[] words = line.split(";", 6);
                     if (!topics.equals(""))
                         topics = topics + ",\n" ;
                     topics = topics + "{";
                     // Concept ids become a quoted list, e.g. "12,15;3;8;60;50;Matrices" as the
                     // third numbered topic gives "cids":['12','15'], "number":3, "hours":8,
                     // "test_duration":60, "test_marks":50, "title":"Matrices" and "index":"3".
                     // Numeric fields are inserted unquoted, so they must be valid script
                     // literals.
                     if (!words[0].trim().equals(""))
                         topics = topics + "\"cids\":['" + words[0].replace(",", "','") + "'],";
                     else
                         topics = topics + "\"cids\":[],";
                     topics = topics +
                             "\"number\":" + words[1] + "," +
                             "\"hours\":" + words[2] + "," +
                             "\"test_duration\":" + words[3] + "," +
                             "\"test_marks\":" + words[4] + "," +
                             "\"title\":\"" + words[5] + "\"," +
                             "\"index\":\"" + index + "\"," +
                             "\"lstats\":'',"+
                             "\"chours\":0" +
                             "}";
                     // Titles are joined with "," and ids with ";", then split back after the
                     // loop; a title containing a comma would split into two entries and shift the
                     // title of every later row.
                     if(!ltitle.equals(""))
                         ltitle = ltitle + ",";
                     ltitle = ltitle + words[5];
                     if(!lcid.equals(""))
                         lcid = lcid + ";";
                     lcid = lcid + words[0];
                }
                if (!sections.equals(""))
                    sections = sections + ",\"end\":\"" + topic_number + "\"}";
            } catch (Exception e){
                error = "Exception in read topics:" + e.toString();
                showToast(error);
            }finally{
                if(reader!=null){
                    try{
                        reader.close();
                    }catch(Exception e){
                        error = "Exception in read topics:" + e.toString();
                        showToast(error);
                    }
                }
            }

        // Assigned even when reading failed, from whatever rows were read before the failure.
        topicTitles = ltitle.split(",");
        topicCids = lcid.split(";");

          reader = null;
            try {
                reader = new BufferedReader(
                        new InputStreamReader(getAssets().open("lesson/weights.txt")));

                String line = "";
                // Lines are trimmed and concatenated with no separator, then inserted as one line
                // after the "weights:" marker.
                weights = "";
                while ((line = reader.readLine()) != null) {
                    weights = weights + line.trim();
                }
            } catch (Exception e) {
                error = "Exception in read weights:" + e.toString();
                showToast(error);
            }finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        error = "Exception in read weights:" + e.toString();
                        showToast(error);
                    }
                }
            }
             // The template is processed only when both data files were read; any earlier error is
             // shown instead.
             if (error.equals("")) {
                 Boolean topics_line_found = false;
                 Boolean sections_line_found = false;
                 Boolean weights_line_found = false;
                 reader = null;
                 try {
                     reader = new BufferedReader(
                             new InputStreamReader(getAssets().open("lesson_plan.html")));

                     String line = "";
                     while ((line = reader.readLine()) != null) {
                        // the line after each marker is replaced by the generated data
                        if(topics_line_found) {
                            lesson_plan = lesson_plan + topics + "\n" ;
                            topics_line_found = false;
                        } else if(sections_line_found) {
                            lesson_plan = lesson_plan + sections + "\n" ;
                            sections_line_found = false;
                        } else if(weights_line_found) {
                            lesson_plan = lesson_plan + weights + "\n" ;
                            weights_line_found = false;
                        } else {
                            lesson_plan = lesson_plan + line + "\n" ;
                        }
                        // The "topics:[" marker receives the topic rows and "wsections:[" the
                        // sections.
                        if(line.contains("topics:[") ) topics_line_found = true;
                        if(line.contains("wsections:[") ) sections_line_found = true;
                        // The weights marker works the same way: after each marker line the next
                        // template line is dropped and the generated block is written in its
                        // place.
                        if(line.contains("weights:") ) weights_line_found = true;
                     }
                 } catch (IOException e) {
                     error = "Exception in read lesson plan template:" + e.toString();
                     showToast(error);
                 } finally {
                     if (reader != null) {
                         try {
                             reader.close();
                         } catch (IOException e) {
                             error = "Exception in read lesson plan template:" + e.toString();
                             showToast(error);
                         }
                     }
                 }
             }

        if (error.equals("")) {
            webView.loadDataWithBaseURL("file:///android_asset/", lesson_plan, "text/html", "utf-8", "");

            // Clearing lastLearnHtml makes the next Back from a concept page return here instead
            // of to an older learn page.
            currentPage = "lesson";
            lastLearnHtml = "";
        }else{
            webView.loadData(error, "text/html; charset=utf-8", "UTF-8");
        }
    }


    /**
     * Order matters here: the header, views and bridge must be ready before loadLessonPlan, which
     * writes the header, loads the WebView and fills the topic arrays. JavaScript is enabled and
     * "Local" is added before any page loads, so each page's script can call it from the start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_fullscreen);
        header = findViewById(R.id.header);
        Typeface myFont = Typeface.createFromAsset(getAssets(), "MYLSPOTfont.ttf");
        header.setTypeface(myFont);
        controlsVisible = true;
        fullscreenContent = findViewById(R.id.fullscreen_content);
        homeButton = findViewById(R.id.home);
        webView = findViewById(R.id.webview);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setOnTouchListener(touchListener);
        // Touching the header brings back the bars and the action bar; returning false lets the
        // touch pass on.
        header.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                showSystemUi();
                return false;
            }
        });
        // The home button steps back like the Back key, and goBack's false result leaves the touch
        // unconsumed.
        homeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return goBack(false);
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(this), "Local");

        UrlRoutingClient urlRoutingClient = new UrlRoutingClient(this);
        webView.setWebViewClient(urlRoutingClient);
        webView.setWebChromeClient(new WebChromeClient() {
            // Shows alert() messages in an app dialog. result.confirm() runs at once, so the
            // page's script continues without waiting for OK, and returning true stops the
            // WebView's own dialog; pressing OK reapplies the immersive flags.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new android.support.v7.app.AlertDialog.Builder(view.getContext())
                        .setTitle("Study Alert")
                        .setMessage(message)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        hideSystemUi();
                                    }
                                }).create().show();
                result.confirm();
                return true;
            }
        });
        loadLessonPlan();
    }

    /**
     * Back always goes to goBack and is consumed, so the key never closes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Back button navigates inside the app
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            goBack(true);
            return true;
        }
        // Any other key gets the default system behavior
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The 100 ms delay hides the action bar almost at once and the system bars one second after
     * that.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Hide the UI shortly after the activity has been created.
        scheduleUiHide(100);
    }

    /**
     * Schedules the hide again one second after every resume, so the action bar and bars are
     * hidden again on returning to the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();

        scheduleUiHide(1000);
    }
}
