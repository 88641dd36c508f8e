/*
 * Opens a TapWebActivity whose body data has keyboard set to true and checks its input bar: a web
 * view loading the keyboard page, an EditText whose hint is the placeholder, and a send button. A
 * keyboard message fills in the text and replaces the hint. Sending posts app().keyboardText to
 * the top page with the text, the keyboard message's data and the activity's own data, then clears
 * the field. The page's insets also leave room for the bar.
 */
package com.selleto.tap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class KeyboardTest extends AppTestCase {

    @Test
    public void chatInputSendsItsTextToTheTopView() throws Exception {
        startApp();
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("body", "{\"data\":{\"keyboard\":true,\"placeholder\":\"Write\",\"room\":\"r1\"}}");
        TapWebActivity activity = start(Robolectric.buildActivity(TapWebActivity.class, intent)).get();
        FrameLayout bar = frameLayout(activity);
        assertTrue(shadowOf((TapWebView.InnerWebView) bar.getChildAt(0)).getLastLoadedUrl().endsWith("app.html?page=keyboard"));
        EditText input = (EditText) bar.getChildAt(1);
        assertEquals("Write", input.getHint().toString());

        // The keyboard message sets the field's text, takes its new hint from data.placeholder,
        // and keeps its data, which comes back as keyboardData.
        post(top(activity), "{\"what\":\"keyboard\",\"text\":\"hello\",\"data\":{\"placeholder\":\"Reply\",\"to\":\"ann\"}}");
        waitFor(() -> "hello".equals(input.getText().toString()));
        assertEquals("Reply", input.getHint().toString());
        // Child 2 of the bar is the send button.
        bar.getChildAt(2).performClick();
        String script = shadowOf(top(activity)).getLastEvaluatedJavascript();
        assertTrue(script.startsWith("app().keyboardText("));
        JSONObject output = argument(script);
        assertEquals("hello", output.getString("text"));
        assertEquals("ann", output.getJSONObject("keyboardData").getString("to"));
        assertEquals("r1", output.getJSONObject("data").getString("room"));
        assertTrue(output.getJSONObject("data").getBoolean("keyboard"));
        assertEquals("", input.getText().toString());

        // The page leaves room for the bar.
        post(top(activity), "{\"what\":\"sign\",\"sign\":\"s\"}");
        // The sign message leads to app().run, whose last argument gives the insets; bottom and
        // header are both 72 here.
        assertTrue(js("app().run(").endsWith(",{left:0,top:0,right:0,bottom:72,header:72})"));
    }
}
