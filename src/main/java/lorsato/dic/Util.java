package lorsato.dic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class Util extends AppCompatActivity {

    public static String baseUrl = "https://dictionary.lexicon.example/";
    public static String mirrorUrl = "https://lexicondic.example/";

    public static String returnUrl = Util.baseUrl;
    public static String pendingText = "";

    public static boolean mainPageLoaded = false;
    public static boolean popupPageLoaded = false;


    public static String buildHtmlPage(String intentUrl, String message) {
        returnUrl = intentUrl;
        String strData = "";
        strData += "<html><head><meta name='viewport' content='width=device-width,maximum-scale=1,user-scalable=no' />";
        strData += "<style>body{font-size:120%;direction:rtl;background-color:#FFF} a{font-size:80%;background-color:#7F1A76;padding:15px;color:#FFF; } </style></head>";
        strData += "<body><br><br><br>";
        strData += "<div align='center'>" + message + "</div>";
        strData += "<br><br>";
        strData += "<div align='center'><a href='appaction:return' style='text-decoration:none'>تلاش مجدد</a>";
        strData += "</body></html>";
        return strData;
    }

    /**
     * Finish or move main activity to back if could not pop from stack
     * If return from popup window, close this window
     */
    public static void finishOrMoveToBack(Activity activity) {
        if (pendingText.isEmpty()) {
            activity.moveTaskToBack(true);
        } else {
            activity.finish();
        }
    }

    /**
     * Open main activity with receiving text to open page with selected text
     */
    public static void restartWithText(Context ctx) {
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        intent.putExtra("exp", pendingText);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Restart the given intent with the return url
     * */
    public static void returnToApp(Context ctx, Intent intent){
        intent.putExtra("return", returnUrl);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Open link in browser
     * */
    public static void openExternalUrl(Context ctx, String address){
        try {
            Uri uri = Uri.parse(address);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception e){
        }
    }

    /**
     * Append app version tag to user agent
     * */
    private static void appendUserAgentTag(WebSettings webSettings) {
        webSettings.setUserAgentString(webSettings.getUserAgentString().replace("; wv", "; wv; lexicondic v9.0.x"));
    }

    /**
     * Go forward in history
     * */
    public static void goForward(WebView webView) {
        webView.goForward();
    }

    /**
     * Go back in history or finish app if reached to end of history stack
     * */
    public static void goBackOrFinish(WebView webView, Activity activity) {
        if (!webView.canGoBack()) {
            finishOrMoveToBack(activity);
        }
        webView.goBack();
    }

    /**
     * Wait for response before show a message
     * */
    public static void retryLoadAfterTimeout(final WebView webView, final String url) {
        new CountDownTimer(10000, 10000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (Util.pendingText.isEmpty() && !Util.mainPageLoaded) {
                    Util.showOfflinePage(webView, url);
                }
                if (!Util.pendingText.isEmpty() && !Util.popupPageLoaded) {
                    Util.showOfflinePage(webView, url);
                }
            }
        }.start();

    }

    /**
     * Reload page and clear web view cache
     * */
    public static void reloadClearingCache(WebView webView) {
        webView.clearCache(false);
        webView.reload();
    }

    /**
     * Prepare web view control, set storage, user agent and Javascript
     * */
    public static void configureWebView(WebView webView, final Activity activity){

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        Util.appendUserAgentTag(webSettings);

        //default chrome client
        webView.setWebChromeClient(new WebChromeClient());

        //catch back button event to keep it in web view control
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        goBackOrFinish((WebView) v, activity);
                        return true;
                    }
                }
                return false;
            }
        });

    }

    /**
     * Show error page
     * */
    public static void showErrorPage(WebView webView, String failingUrl){
        String data = Util.buildHtmlPage(failingUrl, "متاسفانه خطایی رخ داده است");
        webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
    }

    /**
     * Show offline page
     * */
    public static void showOfflinePage(WebView webView, String url){
        String data = Util.buildHtmlPage(url, "اینترنت شما قطع یا ضعیف می باشد");
        webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
    }
}
