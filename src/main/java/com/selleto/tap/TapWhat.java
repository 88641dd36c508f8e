/*
 * Handles the named commands that the page in a TapWebView sends to native code, one public method
 * per command, each taking the command's JSON object. A typical command reads its fields, may run
 * an HTTP request through TapHttp, camera or gallery intents, permission prompts, location lookups
 * or dialogs, and reports the outcome by building a JavaScript string such as app().data(...) and
 * passing it to Tap.js for the owning web view. Small values such as the stored "d", "sign" and
 * "serverURL" entries are shared through Tap.getValue and Tap.setValue. Session data lives on
 * TapApp, and the stack of web views is read through TapActivity.webviews(). Most commands that
 * show the wait overlay rely on their HTTP callbacks or animation callbacks to call waitOff again.
 */
package com.selleto.tap;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one TapWebView, so every reply goes back to the page that sent the command;
 * a new web view gets its own instance.
 */
public class TapWhat {

    /**
     * Taken from the web view's context in the constructor, so it is always the activity that
     * hosts the web view.
     */
    private TapActivity activity;
    private TapWebView webView;
    /**
     * Static, so one barcode scanner is shared by every instance and every activity until
     * onDestroyBarcodeInstance clears it.
     */
    private static TapBarcode barcode;

    /**
     * The web view's context must be a TapActivity; any other context makes the cast throw a
     * ClassCastException.
     */
    public TapWhat(TapWebView webView) {
        this.webView = webView;
        activity = (TapActivity) webView.getWebView().getContext();
    }

    /**
     * Posts the page's "k" and "t" values, the stored "d" value (empty on first run) and the
     * client tag "android" to api/handshake, then stores the "d" value the server returns and
     * hands the whole response to app().handshake.
     */
    public void generateKey(JSONObject info) throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        // Both "k" and "t" are required: JSONObject.get throws if either is missing, so no request
        // is sent.
        map.put("k", info.get("k").toString());
        map.put("t", info.get("t").toString());
        map.put("d", Tap.getValue(activity, "d", ""));
        map.put("c", "android");
        new TapHttp(activity.getServerUrl() + "api/handshake", map, new TapHttp.OnTapHttp() {
            @Override
            public void ok(byte[] bytes) {
                try {
                    JSONObject data = new JSONObject(new String(bytes, "UTF-8"));
                    // Saved before the page is notified, so handshake() and later requests already
                    // read the new value.
                    Tap.setValue(activity, "d", data.get("d").toString());
                    // The response object is placed into the script unquoted, as a JavaScript
                    // object literal.
                    Tap.js(activity, webView.getWebView(), "app().handshake(" + data.toString() + ")");
                } catch (Exception ex) {
                    Tap.log(ex);
                }
            }

            // A failed handshake is ignored: the page gets no reply and the stored value stays as
            // it was.
            @Override
            public void ko() {

            }
        }).post();

    }

    /**
     * Sends the stored "d" value back to the page inside single quotes as the argument of
     * app().sign; an empty string is sent when nothing has been stored yet.
     */
    public void handshake(JSONObject info) throws Exception {
        Tap.js(activity, webView.getWebView(), "app().sign('" + Tap.getValue(activity, "d", "") + "')");
    }

    /**
     * Static so it can be called with just an activity, without an instance. The token is appended
     * to the api/push-token/ path, the body map is empty, and the stored "d" and "sign" values
     * travel as the "token" and "sign" headers.
     */
    public static void sendPushToken(final TapActivity activity, String token) {
        try {
            Map<String, Object> map = new HashMap<String, Object>();
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("token", Tap.getValue(activity, "d",""));
            headers.put("sign", Tap.getValue(activity, "sign",""));
            new TapHttp(activity.getServerUrl() + "api/push-token/" + token, map, headers, new TapHttp.OnTapHttp() {

                @Override
                public void ok(byte[] bytes) {

                }

                @Override
                public void ko() {
                    Tap.err("sendPushToken: KO");
                }
            }).post();
        } catch (Exception ex) {
            Tap.err(ex);
        }
    }

    /**
     * Stores the current server URL and the signature from "sign", tells the page to start through
     * app().run, and then registers for push by fetching the FCM token. "sign" is required,
     * otherwise getString throws.
     */
    public void sign(JSONObject info) throws Exception {
        Tap.js(activity, webView.getWebView(), info.toString());
        Tap.setValue(activity, "serverURL", activity.getServerUrl());
        Tap.setValue(activity, "sign", info.get("sign").toString());

        // The inset is Tap.KEYBOARD_HEIGHT only when the web view's info has a "keyboard" key,
        // otherwise 0.
        int y = webView.getInfo().has("keyboard") ? Tap.KEYBOARD_HEIGHT : 0;
        // For example, without "keyboard" the last argument is
        // {left:0,top:0,right:0,bottom:0,header:0}. The first two arguments are Tap.getLocal's
        // output and the web view's info object.
        String code = "app().run(" + Tap.getLocal(activity) + "," + webView.getInfo() + ",{left:0,top:0,right:0,bottom:" + y + ",header:" + y + "})";
        Tap.js(activity, webView.getWebView(), code);
        // The token arrives asynchronously, after app().run has already been sent, so the page
        // does not wait on registration.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // On failure the token is only logged and the server is not told anything.
                        if (!task.isSuccessful()) {
                            Tap.log("Fetching FCM registration token failed " + task.getException());
                            return;
                        }
                        // Get new FCM registration token
                        String token = task.getResult();
                        sendPushToken(activity, token);
                    }
                });

    }

    /**
     * Wraps the command under "message" so the page receives {message: info} in app().template.
     */
    public void template(JSONObject info) throws Exception {
        JSONObject data = new JSONObject();
        data.put("message", info);
        Tap.js(activity, webView.getWebView(), "app().template(" + data.toString() + ")");
    }

    public void waitOn(JSONObject info) throws Exception {
        activity.waitOn();
    }

    public void waitOff(JSONObject info) throws Exception {
        activity.waitOff();
    }

    /**
     * Two cases. With data.type equal to "pop", the top web view slides off to the right and is
     * destroyed. Otherwise a new web view is loaded from app.html on top of the stack, with the
     * wait overlay shown until its show command arrives.
     */
    public void view(final JSONObject info) throws Exception {
        JSONObject infoData = new JSONObject();
        if (info.has("data")) {
            infoData = info.getJSONObject("data");
        }
        // The "pop" test is case-sensitive, unlike most type checks in this class.
        if (infoData.has("type") && infoData.getString("type").equals("pop")) {
            this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        List<TapWebView.InnerWebView> webviews = webviews();
                        int index = 0;
                        for (WebView webview : webviews) {
                            // Each view is first placed so that the top one sits at 0 and the
                            // older ones sit a full width further left per step. With 3 views and
                            // width W the start positions are -2W, -W and 0.
                            int _x = -activity.getWidth() * (webviews.size() - index - 1);
                            Tap.moveX(webview, _x, 0);
                            webview.setAlpha(1);
                            final int _index = index;
                            // Everything moves right by one width in 500 ms, so the example ends
                            // at -W, 0 and W: the top view leaves the screen and the one below it
                            // comes into view.
                            Tap.moveX(webview, _x + activity.getWidth(), 500, new Tap.AnimationCallback() {
                                public void run(Animator animation) {
                                    // Only the first view's callback removes the top view, so it
                                    // is removed and destroyed once rather than once per view.
                                    if (_index == 0) {
                                        WebView last = webviews.get(webviews.size() - 1);
                                        activity.getContainer().removeView(last);
                                        last.destroy();
                                    }
                                }
                            });
                            index++;
                        }
                    } catch (Exception ex) {
                        Tap.log(ex);
                    }
                }
            });
        } else {
            // Shown before the view is built; show() on the new view turns it off after its
            // fade-in.
            activity.waitOn();
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        TapWebView tapView = new TapWebView(activity);
                        File file = Tap.getFile(activity, "app.html");
                        // setupInfo gives the new view its info and returns the page to open, or
                        // null when the command has no "page".
                        tapView.setup(
                                file,
                                activity.getContainer(),
                                new TapWhat(tapView).setupInfo(tapView, info));
                        // Keeps the progress overlay above the web view that was just added to the
                        // container.
                        activity.getProgress().bringToFront();
                    } catch (Exception ex) {
                        Tap.log(ex);
                    }
                }
            });
        }
    }

    /**
     * Called by a newly loaded page once it is ready to be shown. Its behaviour depends on the
     * "type" in this view's info: absent or "ui" fades the view in, "push" slides it in from the
     * right, and any other type shows nothing.
     */
    public void show(JSONObject info) throws Exception {
        final String type = webView.getInfo().has("type") ? webView.getInfo().getString("type") : "";
        // An empty type and "ui" both go to the fade-in branch; "ui" also trims the older web
        // views after the fade ends.
        if (!type.isEmpty() && !type.equals("ui")) {
            if (type.equals("push")) {
                // Removed so that a later show on the same view does not slide it in a second
                // time.
                webView.getInfo().remove("type");
                this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            List<TapWebView.InnerWebView> webviews = webviews();
                            int index = 0;
                            for (WebView webview : webviews) {
                                // Views start one width further right than their resting place.
                                // With 3 views and width W they start at -W, 0 and W, then move to
                                // -2W, -W and 0 in 500 ms, so the new top view comes in from the
                                // right.
                                int _x = -activity.getWidth() * (webviews.size() - index - 1);
                                Tap.moveX(webview, activity.getWidth() + _x, 0);
                                webview.setAlpha(1);
                                Tap.moveX(webview, _x, 500);
                                index++;
                            }
                        } catch (Exception ex) {
                            Tap.log(ex);
                        }
                    }
                });
            }
        } else {
            // The wait overlay is turned off only when the fade ends, even when the "ui" cleanup
            // is skipped or throws.
            Tap.fadeIn(webView.getWebView(), new Tap.AnimationCallback() {
                public void run(Animator animation) {
                    try {
                        // The type is matched case-insensitively here, but the branch test above
                        // uses equals, so only the exact value "ui" gets this far.
                        if (type.equalsIgnoreCase("ui")) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        List<TapWebView.InnerWebView> webviews = webviews();
                                        TapWebView.InnerWebView lastWebview = webviews.get(webviews.size() - 1);
                                        TapWebView parent = lastWebview.getTapParent();
                                        JSONObject parentInfo = parent.getInfo();
                                        // When the top view's info has pop set to "root", every
                                        // other view is removed and destroyed, leaving only the
                                        // new one. Otherwise only the view just below the top is
                                        // replaced.
                                        if (parentInfo.has("pop") && parentInfo.getString("pop").equals("root")) {
                                            for (TapWebView.InnerWebView webview : webviews) {
                                                if(webview!=lastWebview){
                                                    activity.getContainer().removeView(webview);
                                                    webview.destroy();
                                                }
                                            }
                                        } else {
                                            TapWebView.InnerWebView webview = webviews.get(webviews.size() - 2);
                                            activity.getContainer().removeView(webview);
                                            webview.destroy();
                                        }
                                    } catch (Exception ex) {
                                        Tap.log(ex);
                                    }
                                }
                            });
                        }
                    } catch (Exception ex) {
                        Tap.log(ex);
                    }
                    activity.waitOff();
                }
            });
        }
        // Sent right away, not after the fade or slide has finished.
        Tap.js(activity, webView.getWebView(), "app().ready()");
    }

    /**
     * The activity's list is treated as a stack: the last element is the view on top.
     */
    private List<TapWebView.InnerWebView> webviews() {
        return this.activity.webviews();
    }

    /**
     * Builds the info for a new web view and returns the page name from info.page, or null. It
     * starts from a copy of the top view's info, without "pop", "type" and "keyboard" so they do
     * not carry over, and then applies the command's data.
     */
    public String setupInfo(TapWebView tapView, JSONObject info) throws Exception {
        TapApp app = (TapApp) this.activity.getApplication();
        JSONObject localInfo;
        final List<TapWebView.InnerWebView> webviews = webviews();
        // With no web views yet, the new view starts from an empty object.
        if (webviews.size() > 0) {
            // The info is copied by serializing and parsing it again, so the removals below do not
            // change the parent view's info.
            localInfo = new JSONObject(webviews.get(webviews.size() - 1).getTapParent().getInfo().toString());
            if (localInfo.has("pop")) {
                localInfo.remove("pop");
            }
            if (localInfo.has("type")) {
                localInfo.remove("type");
            }
            if (localInfo.has("keyboard")) {
                localInfo.remove("keyboard");
            }
        } else {
            localInfo = new JSONObject();
        }
        String page = null;
        if (info != null && info.has("data")) {
            JSONObject data = info.getJSONObject("data");
            for (Iterator<String> iterator = data.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                // Only these three keys stay local to the new view. Every other data key goes into
                // the app session and is kept for all later views.
                if (key.equalsIgnoreCase("type") || key.equalsIgnoreCase("pop") || key.equalsIgnoreCase("keyboard")) {
                    localInfo.put(key, data.get(key));
                } else {
                    // A repeated key overwrites the earlier session value.
                    app.getSession().put(key, data.get(key));
                }
            }
            // "page" is read only when "data" is also present; a command with a page but no data
            // returns null.
            if (info.has("page")) {
                page = info.getString("page");
            }
        }
        // Session values are copied last, so a session key overrides the same key inherited from
        // the parent view.
        for (Iterator<String> iterator = app.getSession().keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            localInfo.put(key, app.getSession().get(key));
        }
        tapView.setInfo(localInfo);
        return page;
    }

    /**
     * Opens a new TapWebActivity with the whole command as the "body" extra, sliding in from the
     * right. present() does the same with a bottom slide.
     */
    public void push(JSONObject info) throws Exception {
        Intent intent = new Intent(this.activity, TapWebActivity.class);
        intent.putExtra("body", info.toString());
        activity.startActivity(intent);
        // Must come right after startActivity so that the system uses these animations for this
        // transition.
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        activity.waitOff();
    }

    /**
     * Closes this activity with a slide to the right. Any "callback" string is stored on TapApp
     * first, so it is still held after this activity has finished.
     */
    public void pop(JSONObject info) throws Exception {
        TapApp app = (TapApp) this.activity.getApplication();
        if (info.has("callback")) {
            app.setCallback(info.getString("callback"));
        }
        // After finish, overridePendingTransition sets the exit animation. A command without
        // "callback" leaves any earlier stored callback in place.
        activity.finish();
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        activity.waitOff();
    }

    /**
     * Same as push() except that the new screen slides up from the bottom while this one stays
     * still.
     */
    public void present(JSONObject info) throws Exception {
        Intent intent = new Intent(this.activity, TapWebActivity.class);
        intent.putExtra("body", info.toString());
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_still);
        activity.waitOff();
    }

    /**
     * The counterpart of present(): stores an optional callback, finishes, and slides this screen
     * out to the bottom.
     */
    public void dismiss(JSONObject info) throws Exception {
        TapApp app = (TapApp) this.activity.getApplication();
        if (info.has("callback")) {
            app.setCallback(info.getString("callback"));
        }
        activity.finish();
        activity.overridePendingTransition(R.anim.slide_still, R.anim.slide_out_bottom);
        activity.waitOff();
    }

    /**
     * Same lookup as backgroundResource, but the page is answered through app().asyncResource.
     */
    public void asyncBackgroundResource(JSONObject info) throws Exception {
        backgroundResource(info, true);
    }

    public void backgroundResource(JSONObject info) throws Exception {
        backgroundResource(info, false);
    }

    /**
     * Loads the file at "resource" and gives it to the page as a CSS url() value. Each file is
     * cached on disk under the md5 of its full URL, so a repeated request reads the file without
     * network access.
     */
    public void backgroundResource(final JSONObject info, final boolean async) throws Exception {
        String url = info.get("resource").toString();
        // A relative path is appended to the server URL. Any value beginning with "http",
        // including "https", is used as given.
        if (!url.startsWith("http")) {
            url = this.activity.getServerUrl() + url;
        }
        File file = Tap.getFile(this.activity, Tap.md5(url));
        // A cached file is never refreshed; a new URL is the only way to get changed content.
        if (file.exists()) {
            resource(Tap.readBytes(file), info, async);
        } else {
            // On failure nothing is cached and the page gets no reply.
            new TapHttp(url, null, new TapHttp.OnTapHttp() {
                @Override
                public void ok(final byte[] bytes) {
                    try {
                        // If the cache write fails, the bytes are still sent to the page and the
                        // next request downloads them again.
                        Tap.writeBytes(file, bytes);
                    } catch (Exception ex) {
                        Tap.log(ex);
                    }
                    resource(bytes, info, async);
                }

                @Override
                public void ko() {

                }
            }).get();
        }
    }

    /**
     * Same download-and-cache path as backgroundResource, keyed by the md5 of the full URL, but
     * the result goes to image() as a plain data URI.
     */
    public void imageResource(final JSONObject info) throws Exception {
        String url = info.get("resource").toString();
        if (!url.startsWith("http")) {
            url = this.activity.getServerUrl() + url;
        }

        File file = Tap.getFile(this.activity, Tap.md5(url));
        if (file.exists()) {
            image(Tap.readBytes(file), info);
        } else {
            new TapHttp(url, null, new TapHttp.OnTapHttp() {
                @Override
                public void ok(final byte[] bytes) {
                    try {
                        Tap.writeBytes(file, bytes);
                    } catch (Exception ex) {
                        Tap.log(ex);
                    }
                    image(bytes, info);
                }

                @Override
                public void ko() {

                }
            }).get();
        }
    }

    /**
     * Sends {url, message} to app().image. "type" must be present, otherwise get throws and the
     * error is only logged.
     */
    private void image(byte[] bytes, JSONObject info) {
        try {
            String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP).trim();
            JSONObject data = new JSONObject();
            // For example, with type "image/png" the url is "data:image/png;base64," followed by
            // the encoded bytes.
            data.put("url", "data:" + info.get("type") + ";base64," + base64);
            data.put("message", info);
            Tap.js(activity, webView.getWebView(), "app().image(" + data.toString() + ")");
        } catch (Exception ex) {
            Tap.log(ex);
        }
    }

    /**
     * Like image(), but wraps the data URI in url(...) so it can be used directly as a CSS value,
     * and picks app().asyncResource or app().resource depending on async.
     */
    private void resource(byte[] bytes, JSONObject info, boolean async) {
        try {
            String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP).trim();
            JSONObject data = new JSONObject();
            // For example, with type "image/png" the value is "url(data:image/png;base64,...)".
            data.put("url", "url(data:" + info.get("type") + ";base64," + base64 + ")");
            data.put("message", info);
            if (async) {
                Tap.js(activity, webView.getWebView(), "app().asyncResource(" + data.toString() + ")");
            } else {
                Tap.js(activity, webView.getWebView(), "app().resource(" + data.toString() + ")");
            }
        } catch (Exception ex) {
            Tap.log(ex);
        }
    }

    /**
     * Posts an empty body to the "service" URL and gives the page the JSON reply as {data,
     * message} through app().data. The response must be a JSON object, otherwise parsing fails and
     * only an error is logged.
     */
    public void dataService(final JSONObject info) throws Exception {
        String url = info.get("service").toString();
        if (!url.startsWith("http")) {
            url = this.activity.getServerUrl() + url;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        Map<String, String> headers = new HashMap<String, String>();
        // The stored "d" and "sign" values are sent only when the URL has the server's scheme,
        // host and port, so other hosts never receive them.
        if (isServerUrl(url)) {
            headers.put("token", Tap.getValue(activity, "d",""));
            headers.put("sign", Tap.getValue(activity, "sign",""));
        }
        // A final copy so the failure callback can log the URL.
        final String _url = url;
        new TapHttp(url, map, headers, new TapHttp.OnTapHttp() {
            @Override
            public void ok(byte[] bytes) {
                try {
                    JSONObject data = new JSONObject(new String(bytes, "UTF-8"));
                    JSONObject result = new JSONObject();
                    result.put("data", data);
                    result.put("message", info);
                    Tap.js(activity, webView.getWebView(), "app().data(" + result.toString() + ")");
                } catch (Exception ex) {
                    Tap.err(ex);
                }
            }

            @Override
            public void ko() {
                Tap.err(_url);
            }
        }).post();
    }

    /**
     * Like dataService, but posts the entries of "params" as the body and passes true as a second
     * argument to app().data. The wait overlay is turned off on both success and failure unless
     * mode is "background".
     */
    public void http(final JSONObject info) throws Exception {
        String url = info.get("service").toString();
        if (!url.startsWith("http")) {
            url = this.activity.getServerUrl() + url;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        // Every value in "params" is copied as it is into the request map; a missing "params"
        // sends an empty body.
        if (info.has("params")) {
            for (Iterator<String> iterator = info.getJSONObject("params").keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                map.put(key, info.getJSONObject("params").get(key));
            }
        }
        Map<String, String> headers = new HashMap<String, String>();
        if (isServerUrl(url)) {
            headers.put("token", Tap.getValue(activity, "d",""));
            headers.put("sign", Tap.getValue(activity, "sign",""));
        }
        final String _url = url;
        new TapHttp(url, map, headers, new TapHttp.OnTapHttp() {
            @Override
            public void ok(byte[] bytes) {
                try {
                    JSONObject data = new JSONObject(new String(bytes, "UTF-8"));
                    JSONObject result = new JSONObject();
                    result.put("data", data);
                    result.put("message", info);
                    Tap.js(activity, webView.getWebView(), "app().data(" + result.toString() + ", true)");
                    // "background" is matched in any case. A command without "mode" counts as
                    // foreground and turns the overlay off.
                    String mode = info.has("mode")?info.getString("mode"):"";
                    if(!"background".equalsIgnoreCase(mode))
                        activity.waitOff();
                } catch (Exception ex) {
                    Tap.err(ex);
                }
            }

            @Override
            public void ko() {
                Tap.err(_url);
                if (!"background".equalsIgnoreCase(info.optString("mode")))
                    activity.waitOff();
            }
        }).post();
    }

    /**
     * The single cache file used by both photo paths: the camera writes into it, and a picked
     * image is copied into it.
     */
    public File getFileCache() {
        return Tap.getFileCache(activity, TapActivity.FILENAME_IMAGE_CAPTURE);
    }

    /**
     * Compares the scheme and host without case, and the port exactly. A URL with an explicit port
     * 443 does not match a server URL with no port, because Uri.getPort returns -1 when no port is
     * given and -1 is not 443. Relative paths are expanded before this call, so they always match.
     */
    private boolean isServerUrl(String url) {
        Uri server = Uri.parse(activity.getServerUrl());
        Uri target = Uri.parse(url);
        // A server URL with no scheme or host never matches, so no headers are sent in that case.
        return server.getScheme() != null && server.getScheme().equalsIgnoreCase(target.getScheme())
                && server.getHost() != null && server.getHost().equalsIgnoreCase(target.getHost())
                && server.getPort() == target.getPort();
    }

    /**
     * Checks one manifest permission for the activity without prompting the user.
     */
    public boolean isPermissionGranted(String permission) {
        return ActivityCompat.checkSelfPermission(this.activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Lets the user pick a gallery image and uploads it to "service". Without storage permission
     * it asks for it first, and calls itself again once the permission has been granted.
     */
    public void choosePhoto(final JSONObject info) {
        // Check if storage permission is granted
        if (!isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The callback is registered before the request so that it is in place when the result
            // comes back. Returning true is passed back to TapPermissionsImpl.
            TapPermissionsImpl.registerStaticCallback(TapActivity.PERMISSION_WRITE_STORAGE, new TapPermissionsImpl.PermissionCallback() {
                @Override
                public boolean onRequestPermissionsResult(String permissions[], int[] grantResults) {
                    if (isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        choosePhoto(info);
                    }
                    return true;
                }
            });
            // If the user refuses, the callback does nothing and the page gets no reply.
            ActivityCompat.requestPermissions(this.activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    TapActivity.PERMISSION_WRITE_STORAGE);
        } else {
            // Registered before the chooser starts so the result for REQUEST_PICK_IMAGE finds it.
            TapPermissionsImpl.registerStaticCallback(TapActivity.REQUEST_PICK_IMAGE, new TapPermissionsImpl.Callback() {
                @Override
                public boolean onActivityResult(int resultCode, Intent data) {
                    if (resultCode == Activity.RESULT_OK) {
                        try {
                            activity.waitOn();
                            // The picked content URI is turned into a file path and copied over
                            // the cache file, and that cache file is uploaded. Any failure turns
                            // the overlay off; a cancelled pick leaves it untouched.
                            File file = new File(Tap.getPath(activity, data.getData()));
                            Tap.copy(file, getFileCache());
                            uploadMedia(getFileCache(), info);
                        } catch (Exception ex) {
                            activity.waitOff();
                        }
                    }
                    return false;
                }
            });
            // The chooser title "Select Picture" is fixed text.
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), TapActivity.REQUEST_PICK_IMAGE);
        }
    }

    /**
     * Takes a photo with the camera app and uploads it to "service". Without camera permission it
     * asks for it first, and calls itself again once the permission has been granted.
     */
    public void takePhoto(final JSONObject info) {
        // Check if Camera Permission is enabled
        if (!isPermissionGranted(Manifest.permission.CAMERA)) {
            TapPermissionsImpl.registerStaticCallback(TapActivity.PERMISSION_CAMERA, new TapPermissionsImpl.PermissionCallback() {
                @Override
                public boolean onRequestPermissionsResult(String permissions[], int[] grantResults) {
                    if (isPermissionGranted(Manifest.permission.CAMERA)) {
                        takePhoto(info);
                    }
                    return true;
                }
            });
            ActivityCompat.requestPermissions(this.activity,
                    new String[]{Manifest.permission.CAMERA},
                    TapActivity.PERMISSION_CAMERA);
        } else {
            // No copy step is needed here: the camera app writes straight into the cache file
            // given as EXTRA_OUTPUT.
            TapPermissionsImpl.registerStaticCallback(TapActivity.REQUEST_IMAGE_CAPTURE, new TapPermissionsImpl.Callback() {
                @Override
                public boolean onActivityResult(int resultCode, Intent data) {
                    if (resultCode == Activity.RESULT_OK) {
                        try {
                            activity.waitOn();
                            uploadMedia(getFileCache(), info);
                        } catch (Exception ex) {
                            activity.waitOff();
                        }
                    }
                    return false;
                }
            });
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // When no camera app can handle the intent, nothing starts and the page gets no reply.
            if (takePictureIntent.resolveActivity(this.activity.getPackageManager()) != null) {
                // The cache file is shared through the FileProvider authority
                // "com.selleto.tap.provider", which must match the provider the app declares.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(this.activity, "com.selleto.tap.provider", getFileCache()));
                this.activity.startActivityForResult(takePictureIntent, TapActivity.REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * Source 1 takes a photo and source 2 picks from the gallery. Any other value, or a missing
     * "source", does nothing.
     */
    public void pickPhoto(JSONObject info) throws Exception {
        if (info.has("source")) {
            if (info.getLong("source") == 1) {
                takePhoto(info);
            } else if (info.getLong("source") == 2) {
                choosePhoto(info);
            }
        }
    }

    /**
     * Compresses the image into the app cache directory, uploads the file named
     * TapActivity.FILENAME_IMAGE_CAPTURE from that directory under the form key "file", and passes
     * the JSON reply to the page's "callback".
     */
    private void uploadMedia(File file, JSONObject info) throws Exception {
        // The upload reads from this directory, which is also the one passed to Tap.compress, so
        // both steps must keep using the same path.
        String path = this.activity.getCacheDir().getAbsolutePath();
        String filename = path + "/" + TapActivity.FILENAME_IMAGE_CAPTURE;
        Tap.compress(this.activity, file, path);
        File upload = new File(filename);
        String url = info.get("service").toString();
        if (!url.startsWith("http")) {
            url = this.activity.getServerUrl() + url;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("file", upload);
        Map<String, String> headers = new HashMap<String, String>();
        if (isServerUrl(url)) {
            headers.put("token", Tap.getValue(this.activity, "d",""));
            headers.put("sign", Tap.getValue(this.activity, "sign",""));
        }
        new TapHttp(url, map, headers, new TapHttp.OnTapHttp() {
            @Override
            public void ok(byte[] bytes) {
                try {
                    JSONObject data = new JSONObject(new String(bytes, "UTF-8"));
                    String callback = info.getString("callback");
                    // The callback string is evaluated as an expression and then called. With
                    // callback "app().uploaded", the script is "var c = app().uploaded;
                    // c({...});".
                    Tap.js(activity, webView.getWebView(), "var c = " + callback + "; c(" + data.toString() + ");");
                    activity.waitOff();
                } catch (Exception ex) {
                    Tap.log(ex);
                }
            }

            @Override
            public void ko() {
                // Clears the overlay that choosePhoto or takePhoto turned on before the upload.
                activity.waitOff();
            }
        }).post();
    }

    /**
     * Shows a native dialog built from "options", an array of {text, code} objects; tapping a
     * button runs that button's code string on the page. The dialog layout depends on which button
     * labels are present.
     */
    public void options(final JSONObject info) throws Exception {
        final JSONArray options = info.getJSONArray("options");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        JSONObject _btnCancel = null;
        JSONObject _btnConfirm = null;
        JSONObject _btnClose = null;
        // Item labels in their original order, so the index of a tapped item maps back to the same
        // entry in options.
        String[] _option = new String[options.length()];
        for (int i = 0; i < options.length(); i++) {
            JSONObject btn = options.getJSONObject(i);
            _option[i] = btn.getString("text");
            // Labels are matched in Italian or English, ignoring case. If a label appears twice,
            // the later entry wins.
            if ("annulla".equalsIgnoreCase(btn.getString("text")) || "cancel".equalsIgnoreCase(btn.getString("text"))) {
                _btnCancel = btn;
            }
            if ("conferma".equalsIgnoreCase(btn.getString("text")) || "confirm".equalsIgnoreCase(btn.getString("text"))) {
                _btnConfirm = btn;
            }
            if ("chiudi".equalsIgnoreCase(btn.getString("text")) || "close".equalsIgnoreCase(btn.getString("text"))) {
                _btnClose = btn;
            }
        }
        // Cancel plus confirm gives a two-button dialog. A close button alone gives a one-button
        // dialog. Anything else gives a plain list of every option.
        if (_btnCancel != null && _btnConfirm != null) {
            if (info.has("title")) {
                builder.setTitle(info.getString("title"));
            }
            if (info.has("message")) {
                builder.setMessage(info.getString("message"));
            }
            final JSONObject btnCancel = _btnCancel;
            builder.setNegativeButton(_btnCancel.getString("text"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        String code = btnCancel.getString("code");
                        Tap.js(activity, webView.getWebView(), code);
                    } catch (Exception ex) {

                    }
                }
            });
            final JSONObject btnConfirm = _btnConfirm;
            builder.setPositiveButton(_btnConfirm.getString("text"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        String code = btnConfirm.getString("code");
                        Tap.js(activity, webView.getWebView(), code);
                    } catch (Exception ex) {

                    }
                }
            });
        } else if (_btnClose != null) {
            // Any other options are not shown when a close button exists without a cancel and
            // confirm pair.
            if (info.has("title")) {
                builder.setTitle(info.getString("title"));
            }
            if (info.has("message")) {
                builder.setMessage(info.getString("message"));
            }
            final JSONObject btnClose = _btnClose;
            builder.setPositiveButton(_btnClose.getString("text"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        String code = btnClose.getString("code");
                        Tap.js(activity, webView.getWebView(), code);
                    } catch (Exception ex) {

                    }
                }
            });
        } else {
            // A list dialog cannot show a message alongside its items, so title and message are
            // joined into one title. Title "Pay" and message "Choose" give "Pay: Choose".
            String title = "";
            if (info.has("title") && info.has("message")) {
                title = info.getString("title") + ": " + info.getString("message");
            } else if (info.has("title")) {
                title = info.getString("title");
            } else if (info.has("message")) {
                title = info.getString("message");
            }
            if (!title.trim().isEmpty()) {
                builder.setTitle(title);
            }

            // In the list layout every option is shown, including any cancel or close label.
            builder.setItems(_option, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // An option without "code" throws here, the error is dropped, and the tap
                        // does nothing.
                        String code = options.getJSONObject(which).getString("code");
                        Tap.js(activity, webView.getWebView(), code);
                    } catch (Exception ex) {

                    }
                }
            });
        }
        builder.show();
    }

    /**
     * Asks for the public_profile and email read permissions. Nothing is sent to the page from
     * this method.
     */
    public void facebookLogin(JSONObject info) throws Exception {
        LoginManager.getInstance().logInWithReadPermissions(this.activity, Arrays.asList("public_profile", "email"));
    }

    public void facebookLogout(JSONObject info) throws Exception {
        LoginManager.getInstance().logOut();
    }

    /**
     * Logs the app event "eventName". If "params" is present, it is read as an array of {name,
     * value} pairs and every value is stored as a string.
     */
    public void facebookLogger(JSONObject info) throws Exception {
        AppEventsLogger logger = AppEventsLogger.newLogger(this.activity);
        if (info.has("params")) {
            Bundle params = new Bundle();
            JSONArray p = info.getJSONArray("params");
            for (int i = 0; i < p.length(); i++) {
                JSONObject o = p.getJSONObject(i);
                params.putString(o.getString("name"), o.getString("value"));
            }
            logger.logEvent(info.getString("eventName"), params);
        } else {
            logger.logEvent(info.getString("eventName"));
        }
    }

    /**
     * Opens the system share sheet with the app name as the subject and info.url as the text.
     */
    public void share(JSONObject info) throws Exception {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        sendIntent.putExtra(Intent.EXTRA_TEXT, info.getString("url"));
        sendIntent.setType("text/plain");
        activity.startActivity(sendIntent);
    }

    /**
     * Sends the last known latitude, longitude and altitude to app().userLocation. Both fine and
     * coarse location must be granted; otherwise only the missing ones are requested, and the
     * method runs again once both have been granted.
     */
    public void location(final JSONObject info) {
        if (isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION) && isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            JSONObject data = new JSONObject();
                            try {
                                // No location is known yet: the page gets an empty object.
                                if (location != null) {
                                    data.put("lat", location.getLatitude());
                                    data.put("lng", location.getLongitude());
                                    data.put("alt", location.getAltitude());
                                }
                                Tap.js(activity, webView.getWebView(), "app().userLocation(" + data + ")");
                            } catch (Exception ex) {
                                Tap.log(ex);
                            }
                        }
                    });
        } else {
            // Only missing permissions are requested, so a user who already granted coarse is
            // asked only for fine.
            List<String> _permissions = new ArrayList();
            if (!isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                _permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (!isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                _permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            ActivityCompat.requestPermissions(activity,
                    _permissions.toArray(new String[_permissions.size()]),
                    TapActivity.PERMISSION_ACCESS_FINE_COARSE);
            // On refusal nothing happens and the page gets no reply. Returning false is passed
            // back to TapPermissionsImpl.
            TapPermissionsImpl.registerStaticCallback(TapActivity.PERMISSION_ACCESS_FINE_COARSE, new TapPermissionsImpl.PermissionCallback() {
                @Override
                public boolean onRequestPermissionsResult(String permissions[], int[] grantResults) {
                    if (isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION) && isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        location(info);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Only "location" is handled (matched in any case); other types are ignored. "type" is
     * required.
     */
    public void need(final JSONObject info) throws Exception {
        if ("location".equalsIgnoreCase(info.getString("type"))) {
            location(info);
        }
    }

    /**
     * Only class "camera" is handled, and any other class is ignored.
     */
    public void component(final JSONObject info) throws Exception {
        if ("camera".equalsIgnoreCase(info.getString("class"))) {
            camera(info);
        }
    }

    /**
     * Runs http() through TapSingleton.sync with a delay of at least 500 ms. With delay 200 or
     * none the value is 500; with 800 it is 800. Exceptions from http are only printed.
     */
    public void httpSync(final JSONObject info) throws Exception {
        int delay = info.has("delay") && info.getInt("delay") > 500 ? info.getInt("delay") : 500;
        TapSingleton.getInstance().sync(new Runnable() {
            @Override
            public void run() {
                try {
                    http(info);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, delay);
    }

    /**
     * Opens the barcode camera inside a new frame placed at info.rect and sends each scanned
     * result to app().camera.
     */
    private void camera(final JSONObject info) throws Exception {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject rect = info.getJSONObject("rect");
                        // The zero size is only a starting point; setFrame then gives the frame
                        // its position and size from x, y, w and h.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
                        FrameLayout cameraLayout = new FrameLayout(activity);
                        cameraLayout.setLayoutParams(params);
                        activity.getContainer().addView(cameraLayout);
                        activity.setFrame(cameraLayout, rect.getInt("x"), rect.getInt("y"), rect.getInt("w"), rect.getInt("h"));
                        // The result handler is set before setup and cameraOn, so the first scan
                        // already has somewhere to go.
                        getBarcodeInstance(activity).onResult(new TapBarcode.BarcodeResult() {
                            @Override
                            public void run(JSONObject barcodeContent) {
                                Tap.js(activity, webView.getWebView(), "app().camera(" + barcodeContent + ")");
                            }
                        });
                        // The shared scanner is given the new frame, so opening a camera again
                        // moves it into the newest frame.
                        getBarcodeInstance(activity).setup(cameraLayout, 1200, 1200);
                        getBarcodeInstance(activity).cameraOn();
                    } catch (JSONException e) {
                        Tap.log(e);
                    }
                }
            });
        } catch (Exception ex) {
            Tap.log(ex);
        }
        // Runs as soon as the UI task has been queued, not after the camera has started.
        activity.waitOff();
    }

    /**
     * Stores a name/value pair in the same store used for "d" and "sign", so a page can overwrite
     * those entries.
     */
    public void set(final JSONObject info) throws Exception {
        Tap.setValue(activity, info.getString("name"), info.getString("value"));
    }

    /**
     * Handled entirely by TapActivity.keyboard, which receives the whole command.
     */
    public void keyboard(final JSONObject info) throws Exception {
        this.activity.keyboard(info);
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
     * call.
     */
    public void phone(final JSONObject info) throws Exception {
        try {
            Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
            phoneIntent.setData(Uri.parse("tel:" + info.getString("value")));
            activity.startActivity(phoneIntent);
        } catch (Exception ex) {
            Tap.log(ex);
        }
    }

    /**
     * Opens an email app with the address from "value" through a mailto: URI. Errors, such as no
     * app being able to handle the intent, are only logged.
     */
    public void mailto(final JSONObject info) throws Exception {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:" + info.getString("value")));
            activity.startActivity(emailIntent);
        } catch (Exception ex) {
            Tap.log(ex);
        }
    }

    public void navigator(final JSONObject info) throws Exception {
        try {
            // Locale.US keeps the decimal separator a dot. %f prints six decimals, so lat 45.5 and
            // lng 9.2 give "geo:45.500000,9.200000?q=" followed by the name.
            String uriString = String.format(Locale.US, "geo:%f,%f?q=%s", info.getDouble("lat"), info.getDouble("lng"), info.getString("name"));
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
            activity.startActivity(intent);
        } catch (Exception ex) {
            Tap.log(ex);
        }
    }

    /**
     * Creates the shared scanner on first use with the caller's activity, and later calls get the
     * same object until it is destroyed.
     */
    public static TapBarcode getBarcodeInstance(final TapActivity activity) {
        if (null == barcode) {
            barcode = new TapBarcode(activity);
        }
        return barcode;
    }

    /**
     * Releases the scanner and clears the field, so the next getBarcodeInstance call creates a new
     * one for the current activity.
     */
    public static void onDestroyBarcodeInstance(final TapActivity activity) {
        if (null != barcode) {
            barcode.onDestroy();
            barcode = null;
        }
    }

}
