/*
 * Base activity that shows a full-screen container with a centred spinner overlay and drops touch
 * input while the overlay is up. showUi creates a TapWebView that loads app.html into that
 * container. The container's children are scanned for web views, and the last one found is the
 * target for JavaScript calls: push notifications, pending TapApp callbacks on resume, and
 * Facebook login results. Permission and activity results are passed on to TapPermissions and the
 * Facebook callback manager. The remaining helpers convert between density-independent units and
 * pixels using the display metrics.
 */
package com.selleto.tap;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TapActivity extends AppCompatActivity {

    /**
     * Shared request and permission codes that let results reaching onRequestPermissionsResult and
     * onActivityResult be matched to their requests; TapBarcode reuses PERMISSION_CAMERA.
     */
    public static int REQUEST_IMAGE_CAPTURE = 4352;
    public static int REQUEST_PICK_IMAGE = 4864;
    public static String FILENAME_IMAGE_CAPTURE = "photo.png";
    public static int PERMISSION_CAMERA = 4608;
    public static int PERMISSION_WRITE_STORAGE = 5376;
    public static int PERMISSION_ACCESS_FINE_COARSE = 6400;

    protected FrameLayout container;
    protected RelativeLayout progress;
    protected TapKeyboardChatInput chatInput;
    protected TapPermissions tapPermissions;
    protected CallbackManager facebookCallbackManager;
    /**
     * Assigned in onCreate on the main thread, so setTimeout only works after onCreate and its
     * runnables run on the main looper.
     */
    private Handler handler;

    public String getServerUrl() {
        return getString(R.string.server_url);
    }

    /**
     * The delay is in milliseconds, as Handler.postDelayed expects.
     */
    public void setTimeout(Runnable runnable, int time) {
        handler.postDelayed(runnable, time);
    }

    /**
     * When restarted is true the activity is already showing a page, so the notification JSON goes
     * straight into the newest web view as app().notification(json). Otherwise, on a cold start,
     * no web view exists yet, so the JSON is stored under "notification" for the page to read
     * later. Malformed JSON, or an empty web view list (get(-1) throws), is caught and only
     * logged.
     */
    private void openPush(final Intent intent, boolean restarted) {
        try {
            String notification = intent.getStringExtra("notification");
            if(notification != null && !notification.isEmpty()) {
                JSONObject json = new JSONObject(notification);
                Tap.log("isOpen: " + restarted + " / " + json);
                if(restarted) {
                    List<TapWebView.InnerWebView> webviews = webviews();
                    // The last direct child of the container is treated as the current page.
                    WebView webview = webviews.get(webviews.size() - 1);
                    Tap.js(this, webview, "app().notification(" + json + ")");
                } else {
                    Tap.setValue(this, "notification", json.toString());
                }
            }
        } catch (Exception exception) {
            Tap.log(exception);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openPush(intent, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears any value left by an earlier launch before the launch intent is read, so an old
        // notification is not delivered again.
        Tap.setValue(this, "notification", null);
        // Only the TapAppActivity subclass reads push extras at creation time.
        if (this instanceof TapAppActivity) {
            Intent intent = getIntent();
            openPush(intent, false);
        }
        handler = new Handler();
        container = new FrameLayout(this);
        container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if(isDark()) {
            container.setBackgroundColor(Color.BLACK);
        } else {
            container.setBackgroundColor(Color.WHITE);
        }
        progress = new RelativeLayout(this);
        progress.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        // A zero colour is fully transparent, so the page under the spinner stays visible.
        progress.setBackgroundColor(0);
        RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The MULTIPLY tint picks the spinner colour that contrasts with the container background
        // chosen above.
        if(isDark()) {
            progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        } else {
            progressBar.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        }
        progressBar.setLayoutParams(progressLayoutParams);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        progress.addView(progressBar);
        // The spinner layer is added first, so views added later cover it; showUi brings it back
        // to the front after adding the web view.
        container.addView(progress);
        setContentView(container);
        chatInput = null;
        tapPermissions = TapPermissions.Factory.create();
        setupFacebook();
        // The screen starts blocked and stays that way until waitOff runs.
        waitOn();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TapApp app = (TapApp) getApplication();
        if (app.getCallback() != null) {
            List<TapWebView.InnerWebView> webviews = webviews();
            WebView webview = webviews.get(webviews.size() - 1);
            Tap.jsCallback(this, webview, app.getCallback(), new JSONObject());
            app.setCallback(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TapWhat.onDestroyBarcodeInstance(this);
    }

    /**
     * FLAG_NOT_TOUCHABLE makes the window ignore all touches while the spinner fades in. Posting
     * through runOnUiThread lets background callbacks call this.
     */
    public void waitOn() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TapActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                Tap.fadeIn(progress);
            }
        });
    }

    public void waitOff() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TapActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                Tap.fadeOut(progress);
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
    }

    public ViewGroup getContainer() {
        return container;
    }

    public ViewGroup getProgress() {
        return progress;
    }

    public boolean isDark() {
        // Compares only the night bits of uiMode, so other uiMode bits do not affect the result.
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * The width and height arguments are in dp and are scaled to pixels, for example 100 at
     * density 2.0 gives 200px. The view must already have LayoutParams.
     */
    public void setSize(View view, int width, int height) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = (int) (width * displaymetrics.density);
        params.height = (int) (height * displaymetrics.density);
        view.requestLayout();
    }

    /**
     * Returns raw pixels, unlike getDeviceWidth, which returns dp.
     */
    public int getWidth() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }

    public int getDeviceWidth() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The division truncates, for example 1080px at density 2.75 gives 392.
        return (int) (displaymetrics.widthPixels / displaymetrics.density);
    }

    /**
     * Returns the screen height in dp, minus the status bar unless the window is fullscreen. For
     * example, 2340px minus a 72px status bar at density 3.0 gives 756.
     */
    public int getDeviceHeight() {
        Rect r = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(r);
        boolean isFullscreen = (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        if (!isFullscreen) {
            height = height - getStatusBarHeight();
        }
        return (int) (height / displaymetrics.density);
    }

    /**
     * Converts a pixel amount to dp, truncating toward zero, for example 300 at density 2.0 gives
     * 150.
     */
    public int size(Number s) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return (int) (s.doubleValue() / displaymetrics.density);
    }

    public int getStatusBarHeight() {
        // Looks up the platform's status_bar_height dimension by name and returns 0 when the
        // resource is not found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int result = 0;
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * x and y become the left and top margins in dp, and the right and bottom margins are set to
     * zero.
     */
    public void setFrame(View view, int x, int y, int width, int height) {
        setSize(view, width, height);
        setMargin(view, x, y, 0, 0);
    }

    public void setMargin(View view, int left, int top, int right, int bottom) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        left = (int) (left * displaymetrics.density);
        top = (int) (top * displaymetrics.density);
        right = (int) (right * displaymetrics.density);
        bottom = (int) (bottom * displaymetrics.density);
        // Margins are applied only when the current LayoutParams support them. requestLayout still
        // runs either way.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(left, top, right, bottom);
        }
        view.requestLayout();
    }

    public void showUi() {
        showUi(null);
    }

    /**
     * If args.data.keyboard is true, a chat input is created before the web view. The spinner then
     * blocks input, and on the UI thread a TapWebView is built from the setupInfo derived from
     * args and loaded with app.html. Views are then restacked so the chat input sits above the web
     * view and the spinner sits above everything. A missing or false keyboard flag leaves
     * chatInput unchanged.
     */
    public void showUi(final JSONObject args) {
        if (args != null && args.has("data")) {
            try {
                JSONObject keyboardOptions = args.getJSONObject("data");
                if (keyboardOptions.has("keyboard")) {
                    if (keyboardOptions.getBoolean("keyboard")) {
                        chatInput = new TapKeyboardChatInput(this, keyboardOptions);
                    }
                }
            } catch (Exception exception) {
                Tap.log(exception);
            }
        }
        waitOn();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    TapWebView webView = new TapWebView(TapActivity.this);
                    TapWhat tapWhat = new TapWhat(webView);
                    String info = tapWhat.setupInfo(webView, args);
                    webView.setup(Tap.getFile(TapActivity.this, "app.html"), getContainer(), info);
                    // Without this restacking the newly added web view would cover the chat input.
                    if(chatInput != null) {
                        chatInput.bringToFront();
                    }
                    getProgress().bringToFront();
                } catch (Exception exception) {
                    Tap.err(exception);
                }
            }
        });
    }

    /**
     * Builds a new list on each call, in child order, and includes only direct children of the
     * container, so the last element is the most recently added web view.
     */
    public List<TapWebView.InnerWebView> webviews() {
        List<TapWebView.InnerWebView> innerWebViews = new ArrayList<TapWebView.InnerWebView>();
        for (int i = 0; i < getContainer().getChildCount(); i++) {
            View v = getContainer().getChildAt(i);
            if (v instanceof TapWebView.InnerWebView) {
                innerWebViews.add((TapWebView.InnerWebView) v);
            }
        }
        return innerWebViews;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission helper receives every result, because request codes are not filtered
        // here.
        tapPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        tapPermissions.onActivityResult(requestCode, resultCode, data);
        // Every activity result also reaches the Facebook manager, which handles only the requests
        // it started.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registers one login callback for the activity's lifetime. On success it sends an
     * asynchronous Graph API "me" request with the listed fields. The response is wrapped as
     * {"social":"facebook","data":response} and passed to app().socialLogin in the newest web
     * view. Cancel and error are only reported through Tap.err.
     */
    protected void setupFacebook() {
        facebookCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(facebookCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject response, GraphResponse gResponse) {
                                        JSONObject json = new JSONObject();
                                        try {
                                            json.put("social", "facebook");
                                            json.put("data", response);
                                        } catch (Exception e) {
                                        }
                                        // Like openPush and onResume, this expects a web view to
                                        // have been added by showUi before the login finishes.
                                        List<TapWebView.InnerWebView> webviews = webviews();
                                        WebView webview = webviews.get(webviews.size() - 1);
                                        Tap.js(TapActivity.this, webview, "app().socialLogin(" + json.toString() + ")");
                                    }
                                });
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,about,birthday,email,gender,first_name,last_name,picture");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        Tap.err("facebook cancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Tap.err("facebook error");
                    }
                });
    }

    /**
     * Does nothing until showUi has created a chat input.
     */
    public void keyboard(JSONObject keyboardOptions) throws Exception {
        if(chatInput != null) {
            chatInput.keyboard(keyboardOptions);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (chatInput != null) {
            chatInput.setupUi();
        }
    }
}
