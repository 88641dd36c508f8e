/*
 * Provides static helpers shared by the app's activities: reading and writing files under the
 * external files and cache directories, MD5 hex digests, fade and slide view animations, logging
 * under one tag, key/value storage in the application's private SharedPreferences, image path
 * lookup and compression, and running JavaScript in a WebView on the UI thread. The file readers
 * chain: readJson calls readString, which calls readBytes, which streams through copy. All
 * preference helpers go through getSharedPreferences, so the Context they receive must be an
 * Activity.
 */
package com.selleto.tap;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import id.zelory.compressor.Compressor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

import org.json.JSONObject;

public class Tap {
  public static final String UTF_8 = "UTF-8";
  public static final String OK = "OK";
  public static final String KO = "KO";
  public static final String EMPTY = "";
  public static final int KEYBOARD_HEIGHT = 72;
  public static final String TAG = "-tap-";

  /**
   * Invoked once an animation ends and given its animator; passing null skips it.
   */
  public interface AnimationCallback {
    void run(Animator animation);
  }

  /**
   * The path is appended after a slash to the canonical external files directory, so "a/b.json"
   * maps to that directory's a/b.json; the file's existence is not checked.
   */
  public static File getFile(Context context, String path) throws Exception {
    File file = context.getExternalFilesDir(null);
    return new File(file.getCanonicalPath() + "/" + path);
  }

  /**
   * Loads the whole file into memory.
   */
  public static byte[] readBytes(File file) throws Exception {
    InputStream is = new FileInputStream(file);
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    copy(is, buffer);
    byte[] result = buffer.toByteArray();
    buffer.close();
    is.close();
    return result;
  }

  /**
   * Copies in 1024-byte chunks and flushes after each one; neither stream is closed here, so the
   * caller owns both.
   */
  public static void copy(InputStream in, OutputStream out) throws Exception {
    byte[] buffer = new byte[1024];
    int read;
    // Ends when read returns -1 at end of stream.
    while ((read = in.read(buffer)) > 0) {
      out.write(buffer, 0, read);
      out.flush();
    }
  }

  /**
   * The finally block closes both files even when the copy throws; the target is created or
   * overwritten.
   */
  public static void copy(File source, File target) throws Exception {
    InputStream in = new FileInputStream(source);
    OutputStream out = new FileOutputStream(target);
    try {
      copy(in, out);
    } finally {
      in.close();
      out.close();
    }
  }

  public static String readString(File file) throws Exception {
    return new String(readBytes(file), StandardCharsets.UTF_8);
  }

  public static JSONObject readJson(File file) throws Exception {
    return new JSONObject(readString(file));
  }

  /**
   * Returns 32 lowercase hex characters, two per digest byte, or null if the MD5 algorithm cannot
   * be obtained.
   */
  public static String md5(String s) {
    try {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      digest.update(s.getBytes(StandardCharsets.UTF_8));
      byte messageDigest[] = digest.digest();
      StringBuilder hexString = new StringBuilder();
      for (byte aMessageDigest : messageDigest) {
        // The mask undoes sign extension: byte -1 becomes 255 and gives "ff" rather than
        // "ffffffff", and byte 10 gives "a", which the loop pads to "0a".
        String h = Integer.toHexString(0xFF & aMessageDigest);
        while (h.length() < 2)
          h = "0" + h;
        hexString.append(h);
      }
      return hexString.toString();
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Overwrites any existing content rather than appending.
   */
  public static void writeString(File file, String text) throws Exception {
    FileOutputStream fileOutputStream = new FileOutputStream(file);
    fileOutputStream.write(text.getBytes(StandardCharsets.UTF_8));
    fileOutputStream.close();
  }

  public static void writeBytes(File file, byte[] bytes) throws Exception {
    FileOutputStream fileOutputStream = new FileOutputStream(file);
    fileOutputStream.write(bytes);
    fileOutputStream.close();
  }

  public static void fadeOut(final View view) {
    fadeOut(view, null);
  }

  public static void fadeIn(final View view) {
    fadeIn(view, null);
  }

  /**
   * Fades to alpha 0 over 500 ms and then sets GONE so the view stops taking layout space;
   * setListener replaces any listener already on the view's animator.
   */
  public static void fadeOut(final View view, final AnimationCallback callback) {
    view.animate().setDuration(500).alpha(0).setListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        view.setVisibility(View.GONE);
        if (callback != null)
          callback.run(animator);
      }
    });
  }

  /**
   * Visibility becomes VISIBLE only when the fade ends, so a GONE view stays hidden during the
   * fade and then appears at full alpha.
   */
  public static void fadeIn(final View view, final AnimationCallback callback) {
    view.animate().setDuration(500).alpha(1).setListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        view.setVisibility(View.VISIBLE);
        if (callback != null)
          callback.run(animator);
      }
    });
  }

  public static void moveX(View view, int posX, int duration) {
    moveX(view, posX, duration, null);
  }

  /**
   * posX is the absolute translationX target, not an offset: a view at 50 moved with posX 200
   * travels 150 pixels over duration milliseconds.
   */
  public static void moveX(View view, int posX, int duration, final AnimationCallback callback) {
    ObjectAnimator moveX = ObjectAnimator.ofFloat(view, "translationX", posX);
    moveX.setDuration(duration);
    moveX.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        if (callback != null)
          callback.run(animator);
      }
    });
    moveX.start();
  }

  /**
   * Posts the script to the UI thread, where the WebView must be used; the script's result is
   * discarded.
   */
  public static void js(final Activity activity, final WebView webView, final String script) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        webView.evaluateJavascript(script, null);
      }
    });
  }

  /**
   * A null argument is logged as an empty string.
   */
  public static void log(Object o) {
    Log.d(TAG, (o != null ? o.toString() : EMPTY));
  }

  public static void err(Object o) {
    Log.e(TAG, (o != null ? o.toString() : EMPTY));
  }

  public static void err(Throwable t) {
    Log.e(TAG, t.toString(), t);
  }

  /**
   * Copies every stored preference into one JSONObject, keeping each value's stored type.
   */
  public static JSONObject getLocal(Context context) throws Exception {
    JSONObject value = new JSONObject();
    SharedPreferences prefs = getSharedPreferences(context);
    Map<String, ?> entries = prefs.getAll();
    for (String k : entries.keySet()) {
      value.put(k, entries.get(k));
    }
    return value;
  }

  public static SharedPreferences getSharedPreferences(Context context) {
    // The cast throws for any non-Activity context; the file is named after the package, so every
    // activity shares the same preferences.
    Activity activity = (Activity) context;
    Application app = activity.getApplication();
    return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
  }

  /**
   * A stored literal "null" counts as absent: if the stored value is "null", defValue is returned
   * instead.
   */
  public static String getValue(Context context, String key, String defValue) {
    SharedPreferences prefs = getSharedPreferences(context);
    String value = prefs.getString(key, defValue);
    return !"null".equals(value) ? value : defValue;
  }

  /**
   * A null value removes the key; commit writes synchronously before returning.
   */
  public static void setValue(Context context, String key, String value) {
    SharedPreferences prefs = getSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    if (value != null) {
      editor.putString(key, value);
    } else {
      editor.remove(key);
    }
    editor.commit();
  }

  /**
   * Reads the DATA column of the first row; returns null when the query gives no cursor or no row.
   */
  public static String getPath(Context context, Uri uri) {
    String[] proj = {MediaStore.Images.Media.DATA};
    String result = null;
    Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
    if (cursor != null) {
      // Throws if the provider's result has no DATA column.
      int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
      if (cursor.moveToFirst()) {
        result = cursor.getString(column_index);
      }
      cursor.close();
    }
    return result;
  }

  /**
   * internal selects the app's private cache directory; otherwise the external cache directory is
   * used.
   */
  public static String getFileCachePath(Context context, String name, boolean internal) {
    if (internal)
      return context.getCacheDir().getAbsolutePath() + "/" + name;
    else
      return context.getExternalCacheDir().getAbsolutePath() + "/" + name;
  }

  public static String getFileCachePath(Context context, String name) {
    return getFileCachePath(context, name, false);
  }

  public static File getFileCache(Context context, String name) {
    return new File(getFileCachePath(context, name));
  }

  public static File getFileCache(Context context, String name, boolean internal) {
    return new File(getFileCachePath(context, name, internal));
  }

  /**
   * Scales the image to fit 600x600 and writes it as JPEG at quality 60 into the dest directory;
   * failures are only logged, so callers get no signal.
   */
  public static void compress(Context context, File source, String dest) {
    try {
      new Compressor(context).setMaxWidth(600).setMaxHeight(600).setQuality(60).setCompressFormat(Bitmap.CompressFormat.JPEG).setDestinationDirectoryPath(dest).compressToFile(source);
    } catch (Exception e) {
      Tap.log(e);
    }
  }

  /**
   * A callback equal to "function(){}", ignoring case, is treated as a no-op and skipped.
   * Otherwise, for the callback "function(r){}" and the JSON {"a":1}, the script run is eval('var
   * c = function(r){}; c({"a":1});').
   */
  public static void jsCallback(Activity activity, WebView webView, String jsCallback, JSONObject json) {
    if (!jsCallback.equalsIgnoreCase("function(){}")) {
      js(activity, webView, "eval('var c = " + jsCallback + "; c(" + json.toString() + ");')");
    }
  }
}
