/*
 * Application-wide holder for a session JSON object and one pending callback name, both of which
 * outlive individual activities.
 */
package com.selleto.tap;

import android.app.Application;

import org.json.JSONObject;

public class TapApp extends Application {
    private JSONObject session = new JSONObject();
    /**
     * Set elsewhere; TapActivity.onResume delivers it to the newest web view and then resets it to
     * null.
     */
    private String callback = null;

    public JSONObject getSession() {
        return session;
    }

    public void setSession(JSONObject session) {
        this.session = session;
    }

    public String getCallback() {
        return callback;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }
}
