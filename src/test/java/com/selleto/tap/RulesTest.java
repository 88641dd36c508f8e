package com.selleto.tap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;

import com.selleto.iolettore.AppActivity;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;

public class RulesTest extends AppTestCase {

    @Test
    public void uiFileNamesMustStayInsideTheUiFolder() throws Exception {
        AppActivity activity = startApp();
        Method resolve = TapAppActivity.class.getDeclaredMethod("resolveUiFile", String.class);
        resolve.setAccessible(true);
        File base = Tap.getFile(activity, "app.html").getParentFile().getCanonicalFile();
        assertEquals(new File(base, "css/app.css"), resolve.invoke(activity, "css/app.css"));
        for (String name : new String[]{"../app.html", "css/../../evil.js", "."}) {
            try {
                resolve.invoke(activity, name);
                fail(name);
            } catch (InvocationTargetException refused) {
                assertTrue(refused.getCause().getMessage().startsWith("Invalid file name"));
            }
        }
    }

    @Test
    public void httpInBackgroundModeLeavesTheOverlay() throws Exception {
        AppActivity activity = startApp();
        waitFor(() -> activity.getProgress().getAlpha() == 1);
        post(top(activity), "{\"what\":\"http\",\"service\":\"api/poll\",\"mode\":\"background\"}");
        js("app().data(");
        waitFor(() -> true);
        assertEquals(View.VISIBLE, activity.getProgress().getVisibility());
        post(top(activity), "{\"what\":\"http\",\"service\":\"api/save\"}");
        waitFor(() -> count("app().data(") == 2);
        waitFor(() -> activity.getProgress().getVisibility() == View.GONE);

        // A request that fails takes the overlay away too.
        post(top(activity), "{\"what\":\"waitOn\"}");
        waitFor(() -> activity.getProgress().getAlpha() == 1);
        post(top(activity), "{\"what\":\"http\",\"service\":\"https://localhost:1/api/save\"}");
        waitFor(() -> activity.getProgress().getVisibility() == View.GONE);
    }

    @Test
    public void aNewViewKeepsTheSessionButNotItsParentsTypePopOrKeyboard() throws Exception {
        AppActivity activity = startApp();
        post(top(activity), "{\"what\":\"view\",\"data\":{\"type\":\"push\",\"pop\":\"root\",\"keyboard\":true,\"user\":\"u1\"}}");
        waitFor(() -> activity.webviews().size() == 2);
        post(top(activity), "{\"what\":\"view\",\"data\":{\"cart\":3}}");
        waitFor(() -> activity.webviews().size() == 3);
        JSONObject info = top(activity).getTapParent().getInfo();
        assertEquals("u1", info.getString("user"));
        assertEquals(3, info.getInt("cart"));
        assertFalse(info.has("type") || info.has("pop") || info.has("keyboard"));

        // A pushed view slides in rather than fading; its type is then spent.
        TapWebView pushed = activity.webviews().get(1).getTapParent();
        post(pushed.getWebView(), "{\"what\":\"show\"}");
        assertFalse(pushed.getInfo().has("type"));
        waitFor(() -> pushed.getWebView().getAlpha() == 1 && pushed.getWebView().getTranslationX() == -activity.getWidth());
    }

    @Test
    public void anEmptyCallbackIsNotRun() throws Exception {
        AppActivity activity = startApp();
        Tap.jsCallback(activity, top(activity), "function(){}", new JSONObject());
        Tap.jsCallback(activity, top(activity), "done", new JSONObject("{\"a\":1}"));
        waitFor(() -> true);
        assertEquals(0, count("eval('var c = function(){}"));
        assertEquals("eval('var c = done; c({\"a\":1});')", js("eval("));
    }
}
