/*
 * Shows the meaning of text the user selected in another app, delivered as the process-text extra,
 * in a small WebView window. onCreate stores that text in Util.pendingText, loads the site's
 * lookup endpoint for it or the offline page, and arms Util's timeout. While pendingText is
 * non-empty, that timeout checks popupPageLoaded. The page can close the window, retry through
 * appaction:return, or ask for more information, which hands pendingText to the main screen
 * through Util.restartWithText. Other links follow the same site-or-browser rule as the main
 * screen.
 */
package lorsato.dic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URLDecoder;

public class PopupActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_popup);

        //get web view control
        WebView webView = findViewById(R.id.webView);

        //prepare web view
        Util.configureWebView(webView, this);

        //change default value
        Util.popupPageLoaded = false;

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new WebViewClient() {

            // Any page start, including the offline or error page, hides the progress view and
            // stops the timeout from replacing the page.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                findViewById(R.id.webView).setVisibility(View.VISIBLE);
                findViewById(R.id.progress).setVisibility(View.GONE);

                //change value
                Util.popupPageLoaded = true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {

                Util.showErrorPage(view,failingUrl);

            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String intentUrl) {
                if (intentUrl.contains("appaction:")) {
                    // Only these exact commands and moreinfo act here; any other appaction link is
                    // still swallowed by returning true.
                    switch (intentUrl) {
                        case "appaction:finish":
                            finish();
                            break;
                        case "appaction:return":
                            Util.returnToApp(PopupActivity.this.getBaseContext(), PopupActivity.this.getIntent());
                            System.exit(0);
                            break;
                    }

                    if (intentUrl.contains("appaction:moreinfo")) {
                        //decode url and get data behind appaction:moreinfo
                        String moreInfoText = null;
                        try {
                            // The decoded text after "appaction:moreinfo§" replaces pendingText,
                            // and restartWithText sends it as the "exp" extra that the main screen
                            // turns into a redirecting lookup.
                            moreInfoText = URLDecoder.decode(intentUrl, "UTF-8");
                            moreInfoText = moreInfoText.replace("appaction:moreinfo§", "");
                        } catch (Exception e) {
                        }
                        Util.pendingText = moreInfoText;
                        //start main activity
                        Util.restartWithText(PopupActivity.this.getBaseContext());
                    }
                    return true;
                }

                if (!isNetworkAvailable()) {
                    //show offline page
                    Util.showOfflinePage(view, intentUrl);

                } else {
                    if (isSiteUrl(intentUrl)) {
                        //load link in web view
                        view.loadUrl(intentUrl);
                    } else {
                        //open in browser
                        Util.openExternalUrl(PopupActivity.this.getBaseContext(),intentUrl);
                    }
                }

                return true;
            }

        });

        //get data from intent and load url in webview
        Util.pendingText = getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT).toString();
        // Built without the act=redirect parameter that the main screen adds to the same lookup
        // endpoint.
        String url = Util.baseUrl + "api/appmean.aspx?exp=" + Uri.encode(Util.pendingText) + "&app=9.0";

        if (isNetworkAvailable()) {
            webView.loadUrl(url);
        } else {
            Util.showOfflinePage(webView, url);
        }

        // Because pendingText was just set from the selection, the timer checks popupPageLoaded;
        // an empty selection would make it check the main screen's flag instead.
        Util.retryLoadAfterTimeout(webView, url);
    }

    /**
     * Returns network availability
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Returns whether the address belongs to the dictionary site or its mirror
     */
    private static boolean isSiteUrl(String address) {
        // Same site test as the main screen: the configured root prefixes, else http or https with
        // the site domain or a subdomain.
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
     * Get selected text from user text
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Refills pendingText from the launch intent if something cleared it, such as the main
        // screen's onStart, so later timeout checks keep treating this as the popup.
        if (Util.pendingText.isEmpty()) {
            Util.pendingText = getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT).toString();
        }
    }

    /**
     * Close activity
     */
    public void Finish(View view) {
        // Has the View-parameter signature that a layout click attribute requires.
        finish();
    }
}
