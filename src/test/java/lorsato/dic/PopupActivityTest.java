/*
 * Tests the popup that the manifest routes ACTION_PROCESS_TEXT text/plain to, reusing
 * MainActivityTest's helpers and its no-op AsyncTask executor. It checks the lookup URL,
 * page-start and ten-second timeout handling, the offline page, the hand-off to MainActivity and
 * both ways of closing.
 */
package lorsato.dic;

import static lorsato.dic.MainActivityTest.app;
import static lorsato.dic.MainActivityTest.follow;
import static lorsato.dic.MainActivityTest.page;
import static lorsato.dic.MainActivityTest.web;
import static lorsato.dic.MainActivityTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PopupActivityTest {

    /**
     * The selected text goes into exp with its space as %20; unlike MainActivity's exp launch,
     * there is no act=redirect.
     */
    static final String LOOKUP = Util.baseUrl + "api/appmean.aspx?exp=good%20morning&app=9.0";

    @Before
    public void dropStatusCheck() {
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
    }

    static PopupActivity popup(String text) {
        Intent intent = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                .putExtra(Intent.EXTRA_PROCESS_TEXT, text);
        // Resolving through the package manager also checks that the manifest registers the popup
        // for this intent; if nothing matches, resolveActivity gives null and this throws.
        intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(PopupActivity.class, intent).setup().get();
    }

    @Test
    public void looksUpTheSelectedText() {
        PopupActivity activity = popup("good morning");
        assertEquals(LOOKUP, web(activity).getLastLoadedUrl());
        web(activity).getWebViewClient().onPageStarted(webView(activity), LOOKUP, null);
        assertEquals(View.VISIBLE, webView(activity).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());

        // As in MainActivity, a started page cancels the timeout, while a popup without
        // onPageStarted gets the error page after ten seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(page(activity));
        PopupActivity slow = popup("good morning");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(page(slow).contains("appaction:return"));

        MainActivityTest.goOffline();
        PopupActivity offline = popup("good morning");
        assertNull(web(offline).getLastLoadedUrl());
        assertTrue(page(offline).contains("اینترنت شما قطع یا ضعیف می باشد"));
    }

    @Test
    public void moreInfoOpensTheAppWithTheText() {
        // moreinfo passes the decoded text after the %C2%A7 separator as the exp extra of a
        // MainActivity intent, which then loads appmean with act=redirect.
        follow(popup("good"), "appaction:moreinfo%C2%A7good%20morning");
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("good morning", main.getStringExtra("exp"));
        assertEquals(Util.baseUrl + "api/appmean.aspx?exp=good%20morning&act=redirect&app=9.0",
                web(Robolectric.buildActivity(MainActivity.class, main).setup().get()).getLastLoadedUrl());
    }

    @Test
    public void closesByItsButtonAndByThePage() {
        PopupActivity activity = popup("good");
        ViewGroup root = activity.findViewById(android.R.id.content);
        // The close button is found by position, as the first child of the layout's root, so this
        // lookup breaks if the layout order changes.
        Button close = (Button) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        assertTrue(close.performClick());
        assertTrue(activity.isFinishing());

        PopupActivity other = popup("good");
        follow(other, "appaction:finish");
        assertTrue(other.isFinishing());
    }
}
