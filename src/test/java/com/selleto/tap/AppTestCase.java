/*
 * Base for the Robolectric tests. Once per test class it makes sure a local server answers on port
 * 48443, starting stubs/AppServer.java in a child JVM if it does not. Before each test it empties
 * the script log and FileProvider's static root cache, then creates the manifest's content
 * providers. The helpers start an activity and wait for its first web view, find the top web view
 * or the last frame, post messages as the page would, and wait for scripts recorded by the
 * ScriptLog shadow, which logs every evaluateJavascript call.
 */
package com.selleto.tap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;


import androidx.core.content.FileProvider;

import com.selleto.iolettore.AppActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the server stand-in and the manifest's content providers, as Android would, and drives
 * the app as its page does: through the bridge that TapWebView registers as "tap".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestCase.ScriptLog.class)
public abstract class AppTestCase {

    /** Keeps every script that the app gives a web view, in order. */
    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        /**
         * The list is synchronized for single calls, and js and count also hold its lock while
         * they iterate over it.
         */
        static final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Stays null until the app calls setWebContentsDebuggingEnabled; createProviders does not
         * reset it between tests.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            // The call is only recorded, not passed on.
            debugging = enabled;
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Passing the call on keeps ShadowWebView's own record, which
            // getLastEvaluatedJavascript in KeyboardTest reads.
            super.evaluateJavascript(script, callback);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // A server that already answers, for example one started by an earlier test class in the
        // same JVM, is reused.
        if (!serverAnswers()) {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // The server runs in source-file mode with the same java binary, and its output and
            // errors are appended to target/app-server.log.
            final Process server = new ProcessBuilder(java, "stubs/AppServer.java").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/app-server.log"))).start();
            // The hook destroys the child process when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Polls every 200 ms for up to 60 s; if the server never answers, the method still
            // returns and the tests that need it fail later.
            long end = System.currentTimeMillis() + 60000;
            while (!serverAnswers() && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
        }
    }

    private static boolean serverAnswers() {
        try (Socket socket = new Socket()) {
            // A 500 ms connect timeout; any exception counts as the server not answering.
            socket.connect(new InetSocketAddress("localhost", 48443), 500);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    @Before
    @SuppressWarnings("unchecked")
    public void createProviders() throws Exception {
        // Each test starts with an empty log, so js and count see only that test's scripts.
        ScriptLog.scripts.clear();
        // Each test's files lie elsewhere: FileProvider's roots, kept for the process, go.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Context context = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        // Providers are created from the highest initOrder down. For example, with initOrder 10
        // and 0, the provider with 10 is created first.
        Arrays.sort(providers, Comparator.comparingInt((ProviderInfo provider) -> provider.initOrder).reversed());
        for (ProviderInfo provider : providers) {
            // Passing the ProviderInfo gives each provider the authority and settings from the
            // manifest, which FileProvider needs to read its paths.
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
        }
    }

    /** Runs the main looper, the clock going on, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 20 s of real time. Each pass advances the main looper by 50 ms of shadow
        // time, so delayed posts and animations run.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            // Once the deadline has passed with the condition still false, the test fails with
            // "timed out".
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short real sleep gives background threads, such as uploads, time to progress
            // between looper passes.
            Thread.sleep(20);
        }
    }

    protected static <T extends Activity> ActivityController<T> start(ActivityController<T> controller) throws Exception {
        final T activity = controller.setup().get();
        // setup runs create, start and resume. The activity counts as started only once it holds
        // at least one web view, and the cast assumes it is a TapActivity.
        waitFor(() -> !((TapActivity) activity).webviews().isEmpty());
        return controller;
    }

    protected static AppActivity startApp() throws Exception {
        return start(Robolectric.buildActivity(AppActivity.class)).get();
    }

    protected static TapWebView.InnerWebView top(TapActivity activity) {
        List<TapWebView.InnerWebView> webviews = activity.webviews();
        // The last web view in the list is the top one; an empty list throws here.
        return webviews.get(webviews.size() - 1);
    }

    /** The last frame that the app added to the activity's container. */
    protected static FrameLayout frameLayout(TapActivity activity) {
        // Null if the container holds no FrameLayout. Each later match replaces the earlier one,
        // so the last one wins.
        FrameLayout frame = null;
        for (int i = 0; i < activity.getContainer().getChildCount(); i++) {
            if (activity.getContainer().getChildAt(i) instanceof FrameLayout) {
                frame = (FrameLayout) activity.getContainer().getChildAt(i);
            }
        }
        return frame;
    }

    /** The page's call: tap.postMessage(json). */
    protected static void post(TapWebView.InnerWebView webView, String json) {
        ((TapWebView) shadowOf(webView).getJavascriptInterface("tap")).postMessage(json);
    }

    /** Waits until the app gives a page a script that starts with prefix, and returns the last such. */
    protected static String js(String prefix) throws Exception {
        // It waits for at least one match, then returns the last. For example, with "a(1)" and
        // then "a(2)" logged, prefix "a(" gives "a(2)".
        waitFor(() -> count(prefix) > 0);
        String found = null;
        synchronized (ScriptLog.scripts) {
            for (String script : ScriptLog.scripts) {
                if (script.startsWith(prefix)) {
                    found = script;
                }
            }
        }
        return found;
    }

    protected static int count(String prefix) {
        synchronized (ScriptLog.scripts) {
            return (int) ScriptLog.scripts.stream().filter(script -> script.startsWith(prefix)).count();
        }
    }

    /** The JSON object that a script such as app().data({...}) hands the page. */
    protected static JSONObject argument(String script) throws Exception {
        // Takes the text from the first '{' through the last '}'. For example,
        // app().data({"a":{"b":1}}) gives {"a":{"b":1}}. A script without braces throws.
        return new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1));
    }
}
