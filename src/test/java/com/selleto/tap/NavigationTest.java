/*
 * Checks navigation. Inside one activity, view stacks a new web view carrying the message's data;
 * show tells the page it is ready and, with pop set to "root", removes the views below it; a view
 * of type pop goes back one. waitOn and waitOff show and hide the progress overlay, and template
 * echoes the message back to the page. Across activities, push and present open a TapWebActivity
 * from the message; its pop finishes it and runs the given callback in the page below once that
 * page resumes, and dismiss finishes it.
 */
package com.selleto.tap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.selleto.iolettore.AppActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class NavigationTest extends AppTestCase {

    @Test
    public void viewStacksShowReplacesAndPopSlidesBack() throws Exception {
        AppActivity activity = startApp();
        TapWebView.InnerWebView first = top(activity);
        // The new view's info holds the message's data, and it loads app.html with the page named
        // in the message.
        post(first, "{\"what\":\"view\",\"page\":\"home\",\"data\":{\"type\":\"ui\",\"pop\":\"root\",\"user\":\"u1\"}}");
        waitFor(() -> activity.webviews().size() == 2);
        TapWebView.InnerWebView home = top(activity);
        JSONObject info = home.getTapParent().getInfo();
        assertEquals("ui", info.getString("type"));
        assertEquals("u1", info.getString("user"));
        assertTrue(shadowOf(home).getLastLoadedUrl().endsWith("app.html?page=home"));

        post(home, "{\"what\":\"show\"}");
        // Showing the new view tells its page app().ready(). Because pop is "root", the view below
        // is then removed, leaving home alone and fully opaque.
        assertEquals("app().ready()", js("app().ready()"));
        waitFor(() -> activity.webviews().size() == 1);
        assertSame(home, top(activity));
        assertEquals(1f, home.getAlpha(), 0);

        // A view message without a page still stacks a new web view with its data.
        post(home, "{\"what\":\"view\",\"data\":{\"user\":\"u2\"}}");
        waitFor(() -> activity.webviews().size() == 2);
        assertEquals("u2", top(activity).getTapParent().getInfo().getString("user"));
        // A view whose data type is pop removes the top view, back to home.
        post(top(activity), "{\"what\":\"view\",\"data\":{\"type\":\"pop\"}}");
        waitFor(() -> activity.webviews().size() == 1);
        assertSame(home, top(activity));

        post(home, "{\"what\":\"waitOn\"}");
        // waitFor runs the looper until the overlay is visible at full alpha, and later until it
        // is gone.
        waitFor(() -> activity.getProgress().getVisibility() == View.VISIBLE && activity.getProgress().getAlpha() == 1);
        post(home, "{\"what\":\"waitOff\"}");
        waitFor(() -> activity.getProgress().getVisibility() == View.GONE);

        post(home, "{\"what\":\"template\",\"name\":\"card\"}");
        // The template reply wraps the original message under "message".
        assertEquals("card", argument(js("app().template(")).getJSONObject("message").getString("name"));
    }

    @Test
    public void pushOpensAnActivityWhosePopRunsTheCallbackBelow() throws Exception {
        ActivityController<AppActivity> app = start(Robolectric.buildActivity(AppActivity.class));
        String body = "{\"what\":\"push\",\"page\":\"detail\",\"data\":{\"id\":7}}";
        post(top(app.get()), body);
        Intent intent = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(TapWebActivity.class.getName(), intent.getComponent().getClassName());
        // The whole push message travels as the "body" extra of the new TapWebActivity.
        assertEquals(body, intent.getStringExtra("body"));

        app.pause();
        TapWebActivity pushed = start(Robolectric.buildActivity(TapWebActivity.class, intent)).get();
        assertTrue(shadowOf(top(pushed)).getLastLoadedUrl().endsWith("app.html?page=detail"));
        assertEquals(7, top(pushed).getTapParent().getInfo().getInt("id"));
        post(top(pushed), "{\"what\":\"pop\",\"callback\":\"function(){done()}\"}");
        // pop finishes the pushed activity. Its callback runs only in the page below, after that
        // activity resumes.
        assertTrue(pushed.isFinishing());
        app.resume();
        // The callback is wrapped as eval('var c = ...; c({});') and called with an empty object.
        assertEquals("eval('var c = function(){done()}; c({});')", js("eval("));

        post(top(app.get()), "{\"what\":\"present\",\"data\":{}}");
        intent = shadowOf(app.get()).getNextStartedActivity();
        TapWebActivity presented = start(Robolectric.buildActivity(TapWebActivity.class, intent)).get();
        post(top(presented), "{\"what\":\"dismiss\"}");
        // A present message opens a TapWebActivity too, and dismiss finishes it.
        assertTrue(presented.isFinishing());
    }
}
