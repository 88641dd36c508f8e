/*
 * Declares the application class, which adds nothing to TapApp and inherits all its behavior.
 */
package com.selleto.iolettore;

import com.selleto.tap.TapApp;

public class App extends TapApp {
}
