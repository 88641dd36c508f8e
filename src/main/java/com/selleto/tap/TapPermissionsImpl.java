/*
 * Passes each permission answer and activity result to the callback registered for its request
 * code in one of two static maps. Registering the same code again replaces the earlier callback. A
 * code with no callback gives false, as does a callback that reports it did not handle the result.
 */
package com.selleto.tap;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands each permission answer and activity result to the callback registered for its request
 * code.
 */
public class TapPermissionsImpl implements TapPermissions {

    public interface PermissionCallback {
        boolean onRequestPermissionsResult(String[] permissions, int[] grantResults);
    }

    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    /**
     * The maps are static, so every instance shares them, and a callback registered before an
     * instance exists still gets its results.
     */
    private static Map<Integer, PermissionCallback> permissionCallbacks = new HashMap<Integer, PermissionCallback>();
    private static Map<Integer, Callback> callbacks = new HashMap<Integer, Callback>();

    public static void registerStaticCallback(int requestCode, PermissionCallback callback) {
        permissionCallbacks.put(requestCode, callback);
    }

    public static void registerStaticCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = permissionCallbacks.get(requestCode);
        // The null check keeps an unknown code from failing; it simply reports the result as
        // unhandled.
        return callback != null && callback.onRequestPermissionsResult(permissions, grantResults);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        return callback != null && callback.onActivityResult(resultCode, data);
    }

}
