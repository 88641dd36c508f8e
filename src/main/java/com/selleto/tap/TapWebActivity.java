/*
 * Activity that parses the launching intent's "body" extra as JSON and hands it to showUi; a body
 * that fails to parse skips showUi.
 */
package com.selleto.tap;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class TapWebActivity extends TapActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            JSONObject body = new JSONObject(getIntent().getStringExtra("body"));
            showUi(body);
        } catch (JSONException e) {
        }
    }

}
