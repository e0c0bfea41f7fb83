/*
 * Drives MainActivity under Robolectric by calling its WebViewClient and key listener directly,
 * then checks what the WebView loaded, which intents were started and which views show. The static
 * helpers here are also used by PopupActivityTest. The app keeps state in static Util fields such
 * as returnUrl, pendingText and mirrorUrl, which the tests read and set. Before each test every
 * AsyncTask is dropped, so the launch-time status request runs only where a test installs its own
 * executor.
 */
package lorsato.dic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The start URL the activity loads when no extra, return URL or status answer picks another.
     */
    static final String HOME = Util.baseUrl + "?app=9.0";
    static final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void dropStatusCheck() {
        // The status check that each launch starts is an AsyncTask, so this no-op executor keeps
        // it off the network.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
    }

    /**
     * Builds from the manifest's launcher intent, optionally with one string extra, and setup()
     * takes the activity through create, start and resume.
     */
    static MainActivity launch(String extra, String value) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extra != null) {
            intent.putExtra(extra, value);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    static ShadowWebView web(Activity activity) {
        return shadowOf(webView(activity));
    }

    /**
     * Calls shouldOverrideUrlLoading as a clicked link would; its return value is ignored, so
     * tests see only the effects: loads, started intents and Util fields.
     */
    static void follow(Activity activity, String url) {
        web(activity).getWebViewClient().shouldOverrideUrlLoading(webView(activity), url);
    }

    /** The page that shows: a WebView ends a page given to loadData without base64 at its first '#'. */
    static String page(Activity activity) {
        // loadData is checked first, so it wins when both kinds were called; null means no data
        // page was loaded, which the timeout tests read as no error page.
        if (web(activity).getLastLoadData() != null) {
            return web(activity).getLastLoadData().data.split("#")[0];
        }
        return web(activity).getLastLoadDataWithBaseURL() == null ? null : web(activity).getLastLoadDataWithBaseURL().data;
    }

    static void goOffline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void opensTheDictionaryAndShowsItWhenThePageStarts() {
        // The override holds only while the activity is built, so the activity reads a known
        // default agent; resetting it keeps the other tests on Robolectric's default.
        RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 (Linux; Android 14; wv) Chrome/120");
        MainActivity activity = launch(null, null);
        RoboWebSettings.setDefaultUserAgentOverride(null);
        WebSettings settings = webView(activity).getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && settings.getDatabaseEnabled());
        // The app's tag goes inside the first parenthesised part: (Linux; Android 14; wv) becomes
        // (Linux; Android 14; wv; lexicondic v9.0.x).
        assertEquals("Mozilla/5.0 (Linux; Android 14; wv; lexicondic v9.0.x) Chrome/120", settings.getUserAgentString());
        assertEquals(HOME, web(activity).getLastLoadedUrl());
        assertEquals("Lexicon", ((TextView) activity.findViewById(R.id.appVersion)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressMain).getVisibility());

        // ShadowWebView runs no real page load, so onPageStarted is called by hand; it shows the
        // WebView and hides both progress views and the version label.
        web(activity).getWebViewClient().onPageStarted(webView(activity), HOME, null);
        assertEquals(View.VISIBLE, webView(activity).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressMain).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressWebview).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.appVersion).getVisibility());
    }

    @Test
    public void showsTheOfflinePageWithoutNetwork() {
        goOffline();
        MainActivity activity = launch(null, null);
        // Offline, no URL is loaded: the offline page comes in as data with a return link, and
        // Util.returnUrl keeps HOME for the retry.
        assertNull(web(activity).getLastLoadedUrl());
        assertTrue(page(activity).contains("اینترنت شما قطع یا ضعیف می باشد"));
        assertTrue(page(activity).contains("href='appaction:return'"));
        assertEquals(HOME, Util.returnUrl);

        // A site link followed while offline still loads nothing, but it becomes the new return
        // URL.
        follow(activity, Util.baseUrl + "word");
        assertNull(web(activity).getLastLoadedUrl());
        assertEquals(Util.baseUrl + "word", Util.returnUrl);
    }

    @Test
    public void showsTheErrorPageKeepingTheFailingUrl() {
        MainActivity activity = launch(null, null);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the failing URL, not HOME, becomes the return
        // URL.
        web(activity).getWebViewClient().onReceivedError(webView(activity), -2, "failed", Util.baseUrl + "word");
        assertTrue(page(activity).contains("متاسفانه خطایی رخ داده است"));
        assertTrue(page(activity).contains("href='appaction:return'"));
        assertEquals(Util.baseUrl + "word", Util.returnUrl);
    }

    @Test
    public void showsTheOfflinePageAfterTenSecondsWithoutAPageStart() {
        MainActivity started = launch(null, null);
        web(started).getWebViewClient().onPageStarted(webView(started), HOME, null);
        // idleFor advances the paused main looper ten seconds and runs the delayed timeout; the
        // first activity had a page start, so no data page was loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(page(started));

        MainActivity slow = launch(null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(page(slow).contains("appaction:return"));
    }

    static void followWithoutExit(Activity activity, String url) {
        // The manager allows every permission, including its own removal in finally, and turns
        // System.exit into a SecurityException so the test JVM survives. If follow returns without
        // exiting, fail throws an AssertionError, which the catch does not take.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            follow(activity, url);
            fail("the process should exit");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void retryStartsTheAppAgainWithTheFailedUrl() {
        MainActivity activity = launch(null, null);
        web(activity).getWebViewClient().onReceivedError(webView(activity), -2, "failed", Util.baseUrl + "word");
        // appaction:return starts MainActivity again with the failed URL as the return extra, then
        // exits the process.
        followWithoutExit(activity, "appaction:return");
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(Util.baseUrl + "word", again.getStringExtra("return"));
        assertEquals(Util.baseUrl + "word", web(Robolectric.buildActivity(MainActivity.class, again).setup().get()).getLastLoadedUrl());

        // A return URL on another host, or an empty one, is ignored and HOME loads.
        assertEquals(HOME, web(launch("return", "https://other.example/word")).getLastLoadedUrl());
        assertEquals(HOME, web(launch("return", "")).getLastLoadedUrl());
    }

    @Test
    public void obeysPageCommandsAndTheBackKey() {
        MainActivity activity = launch(null, null);
        follow(activity, "appaction:refresh");
        assertTrue(web(activity).wasClearCacheCalled());
        assertEquals(1, web(activity).getReloadInvocations());
        // Two history entries make canGoBack true, so back steps the WebView back and neither
        // leaves nor finishes the activity.
        web(activity).pushEntryToHistory(HOME);
        web(activity).pushEntryToHistory(Util.baseUrl + "word");
        follow(activity, "appaction:back");
        assertEquals(1, web(activity).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack() || activity.isFinishing());
        follow(activity, "appaction:forward");
        assertEquals(1, web(activity).getGoForwardInvocations());

        web(activity).setCanGoBack(false);
        // View keeps its OnKeyListener in a private ListenerInfo with no getter, so reflection
        // fetches it. With no history the back key is consumed and the task moves to the back
        // unfinished.
        View.OnKeyListener keys = ReflectionHelpers.getField(
                ReflectionHelpers.getField(webView(activity), "mListenerInfo"), "mOnKeyListener");
        assertTrue(keys.onKey(webView(activity), KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());

        MainActivity fromPopup = launch(null, null);
        // With Util.pendingText set and no history, back finishes the activity instead of moving
        // the task back.
        Util.pendingText = "word";
        follow(fromPopup, "appaction:back");
        assertTrue(fromPopup.isFinishing());

        MainActivity closed = launch(null, null);
        follow(closed, "appaction:close");
        assertTrue(shadowOf(closed).isTaskMovedToBack());
        MainActivity finished = launch(null, null);
        follow(finished, "appaction:finish");
        assertTrue(finished.isFinishing());
    }

    @Test
    public void loadsSiteLinksAndOpensOthersInTheBrowser() {
        MainActivity activity = launch(null, null);
        // All three links stay in the WebView and show the page progress bar; the third has a host
        // in mixed letter case.
        for (String link : new String[] {Util.baseUrl + "word", Util.mirrorUrl + "news", "https://M.Lexicon.example/a"}) {
            follow(activity, link);
            assertEquals(link, web(activity).getLastLoadedUrl());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.progressWebview).getVisibility());
        }
        // A host outside the site opens as ACTION_VIEW, and the WebView keeps its last URL.
        follow(activity, "https://lexicon.example.org/a");
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://lexicon.example.org/a", browser.getDataString());
        assertEquals("https://M.Lexicon.example/a", web(activity).getLastLoadedUrl());
    }

    @Test
    public void voiceSearchAsksForTheLanguageAndLoadsItsResult() {
        // Columns: the suffix after appaction:showspeech, the recognizer language, the language
        // name in the prompt, and the path and query loaded for the heard word hello. Example:
        // trfaen and tren load the same translator mode but listen in fa and en-us.
        String[][] cases = {
                {"", "en-us", "انگلیسی", "?lntype=entofa&word=hello&app=9.0"},
                {"fa", "fa", "فارسی", "?lntype=fatoen&word=hello&app=9.0"},
                {"trtr", "tr_TR", "ترکی", "translator/?lntype=trfatr&exp=hello&app=9.0"},
                {"trfaen", "fa", "فارسی", "translator/?lntype=trfaen&exp=hello&app=9.0"},
                {"tren", "en-us", "انگلیسی", "translator/?lntype=trfaen&exp=hello&app=9.0"}};
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("hello")));
        for (String[] c : cases) {
            MainActivity activity = launch(null, null);
            follow(activity, "appaction:showspeech" + c[0]);
            Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
            assertEquals(c[1], asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
            assertEquals("به " + c[2] + " صحبت کنید", asked.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
            // receiveResult hands the result to the activity's onActivityResult as if the
            // recognizer had answered.
            shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, heard);
            assertEquals(Util.baseUrl + c[3], web(activity).getLastLoadedUrl());
        }

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        follow(controller.get(), "appaction:showspeechtrtr");
        Intent asked = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // The activity is recreated between asking and answering, yet the trtr mode chosen before
        // recreation still decides the URL.
        MainActivity recreated = controller.recreate().get();
        shadowOf(recreated).receiveResult(asked, Activity.RESULT_OK, heard);
        assertEquals(Util.baseUrl + "translator/?lntype=trfatr&exp=hello&app=9.0", web(recreated).getLastLoadedUrl());

        MainActivity activity = launch(null, null);
        // checkActivities(true) makes starting an intent that no activity handles throw, as with
        // no recognizer installed; the app answers with a toast.
        shadowOf(app).checkActivities(true);
        follow(activity, "appaction:showspeechen");
        assertEquals("No Support", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheDecodedText() {
        MainActivity activity = launch(null, null);
        // The text after the %C2%A7 (§) separator is percent-decoded and %E2%99%A6 (♦) becomes
        // \r\n. So the shared text is good, a line break, then morning all.
        follow(activity, "appaction:share%C2%A7good%E2%99%A6morning%20all");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("good\r\nmorning all", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void opensWithAWord() {
        // The exp extra is looked up through appmean with act=redirect instead of loading HOME.
        assertEquals(Util.baseUrl + "api/appmean.aspx?exp=hello&act=redirect&app=9.0",
                web(launch("exp", "hello")).getLastLoadedUrl());
    }

    @Test
    public void statusCheckLoadsTheUrlTheMirrorAsksFor() throws Exception {
        // Runs each AsyncTask on the calling thread at once, so the status request is answered
        // before the assertion reads the URL.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        List<String> queries = new ArrayList<>();
        // A one-element array lets the handler lambda see the answer that is replaced before the
        // second launch.
        String[] answer = {"{\"status\":\"loadurl\",\"url\":\"" + Util.baseUrl + "news\"}"};
        // Port 0 lets the system pick a free port, which is read back to build the mirror URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/appstatus.aspx", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String mirror = Util.mirrorUrl;
        try {
            Util.mirrorUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            assertEquals(Util.baseUrl + "news", web(launch(null, null)).getLastLoadedUrl());
            // The query opens with id= and ends with &ver=9.0; the query itself serves as the
            // failure message.
            assertTrue(queries.get(0), queries.get(0).startsWith("id=") && queries.get(0).endsWith("&ver=9.0"));

            answer[0] = "{\"status\":\"ok\"}";
            assertEquals(HOME, web(launch(null, null)).getLastLoadedUrl());
            // There is one request per launch. After the server stops, the failing check also
            // leaves the app on HOME.
            assertEquals(2, queries.size());
            server.stop(0);
            assertEquals(HOME, web(launch(null, null)).getLastLoadedUrl());
        } finally {
            // mirrorUrl is a static that the other tests share, so it is restored even after a
            // failure.
            Util.mirrorUrl = mirror;
            server.stop(0);
        }
    }
}
