/*
 * Declares the app's main activity, which adds nothing to TapAppActivity and inherits all its
 * behavior.
 */
package com.selleto.iolettore;

import com.selleto.tap.TapAppActivity;

public class AppActivity extends TapAppActivity {
}
