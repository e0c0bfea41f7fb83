/*
 * Hosts the dictionary site in a full-screen WebView and turns the page's "appaction:" links into
 * native actions such as history navigation, closing, speech input and sharing. onCreate picks the
 * start URL from the launch extras, which may carry a lookup phrase or a return address from an
 * error page. It then loads that URL or the offline page, arms Util's timeout, and asks the mirror
 * for a status that FetchTask may turn into a redirect. Speech is a round trip: startSpeech
 * records the requested key in speechLanguage, which survives recreation through the saved state,
 * and onActivityResult uses it with the first recognized phrase to build the lookup URL. Util's
 * static flags and pendingText are shared with the popup screen.
 */
package lorsato.dic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Raw language key given to startSpeech, including any "tr" translator prefix;
     * onActivityResult needs it unnormalized to choose between the translator and the dictionary
     * URL.
     */
    private String speechLanguage;

    /**
     * Prepare webview
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //restore the language of a speech dialog opened before the activity was recreated
        if (savedInstanceState != null)
            speechLanguage = savedInstanceState.getString("speechLanguage");

        super.setContentView(R.layout.activity_main);

        //get web view control
        WebView webView = findViewById(R.id.webView);

        //prepare web view
        Util.configureWebView(webView, this);

        // Reset the shared state before loading: with pendingText empty, the ten-second timer
        // armed below checks mainPageLoaded, which only onPageStarted sets back to true.
        Util.mainPageLoaded = false;
        Util.pendingText = "";

        //set events
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new WebViewClient() {
            // The first page start of any kind, even the offline or error page, replaces the
            // splash views and counts as loaded, so the timeout no longer replaces the page.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                //show web view
                findViewById(R.id.webView).setVisibility(View.VISIBLE);

                //hide logo and progress
                findViewById(R.id.progressMain).setVisibility(View.GONE);
                findViewById(R.id.progressWebview).setVisibility(View.GONE);
                findViewById(R.id.appVersion).setVisibility(View.GONE);

                //set main page loaded to true
                Util.mainPageLoaded = true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String intentUrl) {
                // Any URL containing the marker is a command from the page, not a navigation, and
                // returning true keeps the WebView from loading it. Exact commands go through the
                // switch, while showspeech and share carry a payload after the marker and are
                // matched with contains.
                if (intentUrl.contains("appaction:")) {

                    //execute app command requested by webpage
                    switch (intentUrl) {
                        case "appaction:refresh":
                            Util.reloadClearingCache(view);
                            break;
                        case "appaction:back":
                            Util.goBackOrFinish(view, MainActivity.this);
                            break;
                        case "appaction:forward":
                            Util.goForward(view);
                            break;
                        case "appaction:close":
                            Util.finishOrMoveToBack(MainActivity.this);
                            break;
                        case "appaction:finish":
                            finish();
                            break;
                        case "appaction:return":
                            // Relaunches this activity's own intent with Util.returnUrl, the
                            // address the last offline or error page was built for, as the
                            // "return" extra, then ends the process so the new instance starts
                            // fresh.
                            Util.returnToApp(MainActivity.this.getBaseContext(), MainActivity.this.getIntent());
                            System.exit(0);
                            break;
                    }

                    if (intentUrl.contains("appaction:showspeech")) {

                        //get language key after appaction:showspeech
                        String languageKey = intentUrl.replace("appaction:showspeech", "");

                        // An empty key means English: "appaction:showspeech" alone gives "en-us",
                        // while "appaction:showspeechtrfa" passes "trfa".
                        startSpeech(languageKey.equals("") ? "en-us" : languageKey);

                    }

                    if (intentUrl.contains("appaction:share")) {

                        //decode url and get data behind appaction:share
                        String sharedText = null;
                        try {
                            // Decodes the whole URL, then strips the "appaction:share§" prefix and
                            // turns each "♦" into a line break, so the page can send multi-line
                            // text in one link.
                            sharedText = URLDecoder.decode(intentUrl, "UTF-8");
                            sharedText = sharedText.replace("appaction:share§", "").replace("♦", "\r\n");
                        } catch (Exception e) {
                        }
                        shareText(sharedText);

                    }

                    return true;
                }


                // Ordinary links: with no active network the offline page replaces the target,
                // site links stay in the WebView with the inner progress bar shown, and anything
                // else is handed to an external app.
                if (!isNetworkAvailable()) {

                    //show offline page
                    Util.showOfflinePage(view, intentUrl);

                } else {

                    //load link in webview or open in external browser
                    if (isSiteUrl(intentUrl)) {
                        //load link in web view
                        view.loadUrl(intentUrl);
                        findViewById(R.id.progressWebview).setVisibility(View.VISIBLE);
                    } else {
                        //open in browser
                        Util.openExternalUrl(MainActivity.this.getBaseContext(),intentUrl);
                    }
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // Replaces the failed page with a local page whose retry link, through
                // appaction:return, relaunches with failingUrl.
                Util.showErrorPage(view, failingUrl);
            }


        });

        //prepare url
        String url = Util.baseUrl + "?app=9.0";

        //show base version
        ((TextView) findViewById(R.id.appVersion)).setText("Lexicon");

        //load intent data
        Intent intent = getIntent();

        // A lookup phrase passed in, as the popup screen does, replaces the home page with the
        // site's lookup endpoint, the phrase URL-encoded.
        if (intent.getStringExtra("exp") != null) {
            url = Util.baseUrl + "api/appmean.aspx?exp=" + Uri.encode(intent.getStringExtra("exp")) + "&act=redirect" + "&app=9.0";
        }

        // A return address takes priority over the phrase, but only if it is non-empty and passes
        // isSiteUrl; otherwise the home page is used.
        if (intent.getStringExtra("return") != null) {
            url = intent.getStringExtra("return");
            if (url.isEmpty() || !isSiteUrl(url))
                url = Util.baseUrl + "?app=9.0";
        }

        //if network is available, load url, else, show offline page
        if (isNetworkAvailable()) {
            webView.loadUrl(url);
        } else {
            Util.showOfflinePage(webView, url);
        }

        // Armed whether the load started or the offline page was shown; after ten seconds it shows
        // the offline page for url unless a page has started loading.
        Util.retryLoadAfterTimeout(webView, url);

        //report app status to mirror site
        String androidId = Settings.Secure.getString(this.getContentResolver(),Settings.Secure.ANDROID_ID);
        // The device's Android ID and the app version go in the query string, and FetchTask
        // handles the reply asynchronously.
        String statusUrl = Util.mirrorUrl + "appstatus.aspx?id=" + androidId + "&ver=9.0";
        fetchStatus(statusUrl);
    }

    /**
     * Request app status in background
     */
    private void fetchStatus(String url) {
        // The request runs off the UI thread, and FetchTask's onPostExecute acts on the reply back
        // on the UI thread.
        new FetchTask().execute(url);
    }

    /**
     * Returns whether the address belongs to the dictionary site or its mirror
     */
    private static boolean isSiteUrl(String address) {
        // A prefix match on the two configured roots comes first. Other addresses qualify only
        // with scheme http or https and a host equal to the hard-coded site domain or one of its
        // subdomains, compared case-insensitively. A URL with no scheme or host, such as
        // "mailto:x", is rejected.
        if (address.startsWith(Util.baseUrl) || address.startsWith(Util.mirrorUrl))
            return true;
        Uri uri = Uri.parse(address);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null)
            return false;
        scheme = scheme.toLowerCase();
        host = host.toLowerCase();
        return (scheme.equals("http") || scheme.equals("https"))
                && (host.equals("lexicon.example") || host.endsWith(".lexicon.example"));
    }

    /**
     * Returns the Persian name of a language
     *
     * @param langItem language key
     */
    private String languageLabel(String langItem) {
        // Keys are the normalized ones from startSpeech; "tr" and "tr_TR" give the same label, and
        // an unknown key gives an empty label, leaving the prompt without a language name.
        switch (langItem) {
            case "fa":
                return "فارسی";
            case "en-us":
                return "انگلیسی";
            case "ar":
                return "عربی";
            case "fr":
                return "فرانسوی";
            case "de":
                return "آلمانی";
            case "it":
                return "ایتالیایی";
            case "es":
                return "اسپانیایی";
            case "ru":
                return "روسی";
            case "ja":
                return "ژاپنی";
            case "tr_TR":
                return "ترکی";
            case "ku":
                return "کردی";
            case "tr":
                return "ترکی";
            default:
                return "";
        }
    }

    /**
     * Display speech dialog to get voice from user
     *
     * @param langItem language key that is used to speech
     */
    private void startSpeech(String langItem) {
        // Maps the page's key to a recognizer locale: any key containing "trfa" speaks Persian,
        // and "trtr" speaks Turkish as "tr_TR". Otherwise every "tr" is removed, so "trde" becomes
        // "de" and "tren" becomes "en", which the next step widens to "en-us".
        String speechLang = langItem;

        //fix language
        if (langItem.contains("trfa")) {
            speechLang = "fa";
        } else if (langItem.equals("trtr")) {
            speechLang = "tr_TR";
        } else {
            speechLang = langItem.replace("tr", "");
        }

        if (speechLang.equals("en"))
            speechLang = "en-us";

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, speechLang);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "به " + languageLabel(speechLang) + " صحبت کنید");

        // The original key, not speechLang, is kept because onActivityResult branches on its
        // "trfa", "trtr" and "tr" parts.
        speechLanguage = langItem;

        try {
            // Request code 1 is the one onActivityResult checks; a device without a recognizer
            // throws here and gets a short toast instead.
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "No Support", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offers the text through the system chooser to any app that accepts plain text; a failure to
     * start it is ignored.
     */
    void shareText(String shareText) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, null));
        } catch (Exception e) {
        }
    }

    /**
     * Keep the speech language for a result that returns after the activity is recreated
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore at the top of onCreate, so a recognizer result delivered to a
        // recreated activity still has its language.
        outState.putString("speechLanguage", speechLanguage);
    }

    /**
     * Returns network availability
     */
    public boolean isNetworkAvailable() {
        // Checks only that some network is active; it does not test whether the site can be
        // reached.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * After user select voice form speech dialog, reload webpage
     *
     * @param requestCode specificaly requested result
     * @param resultCode  return code
     * @param data        request data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results of the speech request are used, and the first entry of the
        // recognizer's list, its best match, becomes the looked-up text.
        if (requestCode == 1 && resultCode == RESULT_OK && null != data) {

            //get voice result
            ArrayList<String> result = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            //get web view
            WebView webView = findViewById(R.id.webView);

            //reload url from speech lang result
            String loadUrl = "";
            // Order matters because later tests are looser. Keys containing "trfa" pass through as
            // the translator type, and "trtr" maps to "trfatr". Any other "tr" key becomes "trfa"
            // plus the rest, so "trde" gives "trfade". Plain keys use the dictionary: "fa" as
            // fatoen and anything else as entofa.
            if (speechLanguage.contains("trfa")) {
                loadUrl = Util.baseUrl + "translator/?lntype=" + speechLanguage + "&exp=" + result.get(0);
            } else if (speechLanguage.contains("trtr")) {
                loadUrl = Util.baseUrl + "translator/?lntype=trfatr&exp=" + result.get(0);
            } else if (speechLanguage.contains("tr")) {
                loadUrl = Util.baseUrl + "translator/?lntype=trfa" + speechLanguage.replace("tr", "") + "&exp=" + result.get(0);
            } else {
                loadUrl = Util.baseUrl + "?lntype=" + (speechLanguage.equals("fa") ? "fatoen" : "entofa") + "&word=" + result.get(0);
            }

            loadUrl = loadUrl + "&app=9.0";

            //load url
            if (!isNetworkAvailable()) {
                Util.showOfflinePage(webView, loadUrl);
            } else {
                webView.loadUrl(loadUrl);
            }

        }
    }

    /**
     * Reset pending text
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Clearing pendingText marks the main screen as active for Util: the timeout then checks
        // mainPageLoaded, and the close action moves the task to the back instead of finishing.
        Util.pendingText = "";
    }


    /**
     * Fetches app status from mirror site and loads a url if the server asks for it
     */
    public class FetchTask extends AsyncTask<String, Void, String> {

        /**
         * Holds the reply body or "Error", and doInBackground returns it.
         */
        String result;

        @Override
        protected String doInBackground(String... params) {

            String url = params[0];
            try {
                URL requestUrl = new URL(url);
                HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Accept", "application/json,text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8");
                urlConnection.setRequestProperty("Accept-Language", "en-gb;q=0.8,en-us;q=0.5,en;q=0.3");
                urlConnection.setRequestProperty("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; es-ES; rv:1.9.0.3) Gecko/2008092417 Firefox/3.0.3");
                // Only a 200 reply is read; other codes and any exception yield "Error", which
                // fails JSON parsing in onPostExecute and so does nothing.
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    result = readStream(urlConnection.getInputStream());
                } else {
                    result = "Error";
                }
            } catch (Exception e) {
                result = "Error";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            //load url requested by server
            try {
                // Expects a JSON object with a "status" field: "loadurl" loads the accompanying
                // "url" into the WebView, while "ok" or any other value does nothing. Unparseable
                // replies or missing fields are caught and ignored.
                JSONObject json = new JSONObject(result);
                if (json.get("status").toString().equals("ok")) {
                } else if (json.get("status").toString().equals("loadurl")) {
                    WebView webView = findViewById(R.id.webView);
                    webView.loadUrl(json.get("url").toString());
                }
            } catch (Exception e) {

            }
        }

        private String readStream(InputStream is) {
            StringBuilder sb = new StringBuilder();
            BufferedReader r = null;
            try {
                r = new BufferedReader(new InputStreamReader(is));

                // Lines are joined with no separator, which suits a single JSON object; a read
                // error keeps what was read so far, and the reader is closed either way.
                for (String line = r.readLine(); line != null; line = r.readLine()) {
                    sb.append(line);
                }
            } catch (Exception ex) {

            } finally {
                try {
                    if (r != null)
                        r.close();
                } catch (Exception ex) {

                }
            }
            return sb.toString();
        }
    }
}
