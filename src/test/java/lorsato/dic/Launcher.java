/*
 * Starts either the app's launch activity or, when the text property is set, the activity that
 * handles selected text, and then dumps its view tree to standard output. AsyncTask work runs on
 * real threads, so the app's network calls actually happen, including any aimed at the mirror
 * property. The launch waits for those threads and drains the main looper before anything is
 * printed. The printer walks the tree depth first and shows app-named views, their visibility and
 * text, and what each WebView loaded.
 */
package lorsato.dic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric, its Android host here, and prints what the screen shows.
 * Not a test: run it with mvn -q test -Dtest=Launcher [-Dtext=WORDS] [-Dmirror=http://127.0.0.1:PORT/]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        PackageManager pm = ctx.getPackageManager();
        String text = System.getProperty("text");
        String mirror = System.getProperty("mirror");
        if (mirror != null) {
            Util.mirrorUrl = mirror;
        }
        List<Thread> tasks = new ArrayList<>();
        // Each AsyncTask gets its own started thread instead of Robolectric's paused scheduler,
        // and the threads are kept so that launch can join them below.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            Thread thread = new Thread(r);
            tasks.add(thread);
            thread.start();
        });

        Intent intent;
        if (text == null) {
            intent = pm.getLaunchIntentForPackage(ctx.getPackageName());
        } else {
            intent = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                    .putExtra(Intent.EXTRA_PROCESS_TEXT, text);
            // Targets the manifest activity that resolves PROCESS_TEXT for text/plain; if no
            // activity does, resolveActivity gives null and this line throws.
            intent.setClassName(ctx, pm.resolveActivity(intent, 0).activityInfo.name);
        }
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();

        // Waits at most ten seconds per thread. The idle call then runs what the tasks posted to
        // the main thread, such as their onPostExecute.
        for (Thread task : tasks) {
            task.join(10000);
        }
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("activity: " + type.getSimpleName());
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // Only ids whose top byte is 0x7f, the app package's own resources, are named;
        // android.R.id.content has top byte 0x01, so the root itself prints nothing.
        if (view.getId() > 0 && view.getId() >>> 24 == 0x7f) {
            String name = view.getResources().getResourceEntryName(view.getId());
            String shown = view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
            System.out.println(name + " (" + view.getClass().getSimpleName() + "): " + shown);
            if (view instanceof TextView) {
                System.out.println("  text: " + ((TextView) view).getText());
            }
        }
        if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            System.out.println("  url: " + web.getLastLoadedUrl());
            if (web.getLastLoadDataWithBaseURL() != null) {
                System.out.println("  page: " + web.getLastLoadDataWithBaseURL().data);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
