/*
 * Entry activity that, after the base setup, fetches a release manifest from the server and
 * compares its version and build with the stored values. When only the build differs, it downloads
 * the UI file bundle, writes each file next to app.html and then records the new release. In every
 * successful path showUi displays the page. Network failures or exceptions call waitOff, which
 * removes the spinner without showing a page.
 */
package com.selleto.tap;

import android.os.Bundle;
import android.util.Base64;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class TapAppActivity extends TapActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            String url = getServerUrl() + "app/release/4";
            new TapHttp(url, new TapHttp.OnTapHttp() {
                @Override
                public void ok(byte[] data) {
                    try {
                        final JSONObject manifest = new JSONObject(new String(data, "UTF-8"));
                        Tap.log(manifest);
                        String release = manifest.getString("release");
                        // Splits at the last dot, so "4.0.12" gives version "4.0" and build "12".
                        // A release with no dot makes substring(0, -1) throw, and the outer catch
                        // reports it.
                        int separator = release.lastIndexOf('.');
                        final String releaseVersion = release.substring(0, separator);
                        final String releaseBuild = release.substring(separator + 1);
                        // With nothing stored, the defaults "4.0" and "0" are used, so the first
                        // matching-version manifest with a build other than "0" triggers a
                        // download.
                        final String currentReleaseVersion = Tap.getValue(TapAppActivity.this, "releaseVersion", "4.0");
                        final String currentReleaseBuild = Tap.getValue(TapAppActivity.this, "releaseBuild", "0");
                        // Same version and same build shows the installed UI. Same version with a
                        // different build downloads the UI. A different version shows the
                        // installed UI without downloading.
                        if (releaseVersion.equalsIgnoreCase(currentReleaseVersion)) {
                            if (releaseBuild.equalsIgnoreCase(currentReleaseBuild)) {
                                Tap.log(releaseVersion + "-" + releaseBuild + " - OK");
                                showUi();
                            } else {
                                Tap.log(releaseVersion + "-" + releaseBuild + " - UPDATE");
                                new TapHttp(manifest.getString("ui"), new TapHttp.OnTapHttp() {
                                    @Override
                                    public void ok(byte[] data) {
                                        Tap.log(data.length);
                                        try {
                                            JSONObject ui = new JSONObject(new String(data, "UTF-8"));
                                            JSONArray files = ui.getJSONArray("files");
                                            for (int i = 0; i < files.length(); i++) {
                                                JSONObject f = files.getJSONObject(i);
                                                File file = resolveUiFile(f.getString("name"));
                                                // Creates any missing directories so that nested
                                                // file names can be written.
                                                file.getParentFile().mkdirs();
                                                // Binary entries arrive as Base64 and are decoded
                                                // before writing; text entries are written as they
                                                // are.
                                                if (f.getBoolean("binary")) {
                                                    Tap.writeBytes(file, Base64.decode(f.getString("code"), Base64.DEFAULT));
                                                } else {
                                                    Tap.writeString(file, f.getString("code"));
                                                }
                                            }
                                            // The version and build are stored only after every
                                            // file is written. If an exception occurs partway
                                            // through, they stay unchanged and the next launch
                                            // downloads again.
                                            showUi();
                                            Tap.setValue(TapAppActivity.this, "releaseVersion", releaseVersion);
                                            Tap.setValue(TapAppActivity.this, "releaseBuild", releaseBuild);
                                        } catch (Exception exception) {
                                            Tap.err(exception);
                                            waitOff();
                                        }
                                    }

                                    @Override
                                    public void ko() {
                                        waitOff();
                                    }
                                }).get();
                            }
                        } else {
                            Tap.log(releaseVersion + "-" + releaseBuild + " - DEPRECATED");
                            showUi();
                        }
                    } catch (Exception exception) {
                        Tap.err(exception);
                        waitOff();
                    }
                }

                @Override
                public void ko() {
                    waitOff();
                }
            }).get();
        } catch (Exception exception) {
            Tap.err(exception);
        }
    }

    /**
     * Resolves a manifest file name relative to the directory of app.html and throws unless its
     * canonical path lies inside that directory. For example, "../x" resolves outside it and is
     * rejected.
     */
    private File resolveUiFile(String name) throws Exception {
        File base = Tap.getFile(this, "app.html").getParentFile().getCanonicalFile();
        File file = Tap.getFile(this, name).getCanonicalFile();
        if (!file.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    @Override
    protected void onDestroy() {
        // Clears the shared session when this activity is destroyed.
        super.onDestroy();
        TapApp app = (TapApp) getApplication();
        app.setSession(new JSONObject());
    }
}
