/*
 * Declares the hooks an activity passes permission results and activity results to; the factory
 * returns a TapPermissionsImpl.
 */
package com.selleto.tap;

import android.content.Intent;

public interface TapPermissions {

    public static class Factory {
        public static TapPermissions create() {
            return new TapPermissionsImpl();
        }
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    public boolean onActivityResult(int requestCode, int resultCode, Intent data);

}
