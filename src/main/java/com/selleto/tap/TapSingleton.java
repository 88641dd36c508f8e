/*
 * Holds one lazily created instance whose main-looper Handler debounces work: each sync call
 * cancels the pending runnable and schedules the new one.
 */
package com.selleto.tap;

import android.os.Handler;
import android.os.Looper;

public class TapSingleton {

    private static TapSingleton instance = null;

    private Handler handler;
    private Runnable runnable;

    private TapSingleton() {
        // Private to prevent outside instantiation.
        handler = new Handler(Looper.getMainLooper());
    }

    public static TapSingleton getInstance() {
        if (instance == null) {
            instance = new TapSingleton();
        }
        return instance;
    }

    /**
     * For sync(a, 300) followed 100 ms later by sync(b, 300), a never runs and b runs about 400 ms
     * after the first call.
     */
    public void sync(Runnable runnable, int ms) {
        handler.removeCallbacks(this.runnable);
        this.runnable = runnable;
        handler.postDelayed(runnable, ms);
    }

}
