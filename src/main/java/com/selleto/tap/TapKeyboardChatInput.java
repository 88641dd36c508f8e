/*
 * Builds a native chat input bar at the bottom of the activity's container: a FrameLayout holding
 * a TapWebView loaded from app.html, an EditText and a send button view, plus a transparent
 * stopView covering the space above it. A global layout listener repositions both views whenever
 * the visible display frame changes size, and resets the input when the frame again fills the
 * device height. keyboard fills in text, placeholder and per-request data, then focuses the input
 * after a delay. The send button posts the text, that data and the info of the topmost web view to
 * that page's app().keyboardText, and close detaches the listener.
 */
package com.selleto.tap;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.List;

import org.json.JSONObject;

public class TapKeyboardChatInput {

    private View contentView;
    private View stopView;
    private View button;
    private FrameLayout frameLayout;
    private TapWebView uiView;
    private int width;
    private int height;

    /**
     * Holds the layout listener so close can remove the same instance that the constructor
     * registered.
     */
    private ViewTreeObserver.OnGlobalLayoutListener listener;

    /**
     * The field starts null and only keyboard fills it; the constructor's data parameter, which
     * shares the name, keeps the initial placeholder.
     */
    private JSONObject data;
    private EditText input;
    private TapActivity activity;

    public TapKeyboardChatInput(final TapActivity activity, final JSONObject data) throws Exception {
        this.width = 0;
        this.height = 0;
        this.data = null;
        this.activity = activity;
        Window window = activity.getWindow();
        contentView = window.getDecorView().findViewById(android.R.id.content);
        listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Rect r = new Rect();
                window.getDecorView().getWindowVisibleDisplayFrame(r);
                // width and height start at 0, so the first layout pass always positions the
                // views; later passes only do work when the visible frame or device width changes.
                if (height != activity.size(r.height()) || width != activity.getDeviceWidth()) {
                    width = activity.getDeviceWidth();
                    height = activity.size(r.height());
                    // The bar sits on the bottom edge of the visible frame; for a frame of height
                    // 700 it spans 700 - KEYBOARD_HEIGHT to 700, and stopView fills everything
                    // above it.
                    activity.setFrame(frameLayout, 0, height - Tap.KEYBOARD_HEIGHT, activity.getDeviceWidth(), Tap.KEYBOARD_HEIGHT);
                    activity.setFrame(stopView, 0, 0, activity.getDeviceWidth(), height - Tap.KEYBOARD_HEIGHT);
                    // A visible frame equal to the full device height is taken as the soft
                    // keyboard being hidden, so the per-request data, text and placeholder are
                    // reset.
                    if (height == activity.getDeviceHeight()) {
                        TapKeyboardChatInput.this.data = null;
                        try {
                            input.setText("");
                            // restores the placeholder passed at construction
                            input.setHint(data.getString("placeholder"));
                        } catch (Exception e) {
                        }
                        stopView.setClickable(false);
                    } else {
                        // While the keyboard is open, stopView is raised above other views and
                        // made clickable, so a tap outside the bar hides the keyboard.
                        stopView.bringToFront();
                        stopView.setClickable(true);
                    }
                }
            }
        };
        frameLayout = new FrameLayout(activity);
        // stopView has a transparent background; it exists only to catch taps in the area above
        // the bar.
        stopView = new View(activity);
        stopView.setAlpha(0.2f);
        stopView.setBackgroundColor(Color.TRANSPARENT);
        activity.getContainer().addView(stopView);
        activity.getContainer().addView(frameLayout);
        uiView = new TapWebView(activity);
        // The bar's web view is loaded with the "keyboard" argument, and onTextChanged later
        // toggles a CSS class on that page.
        uiView.setup(Tap.getFile(activity, "app.html"), frameLayout, "keyboard");
        activity.setSize(frameLayout, activity.getDeviceWidth(), Tap.KEYBOARD_HEIGHT);
        input = new EditText(activity.getApplicationContext());
        input.setHint(data.getString("placeholder"));
        frameLayout.addView(input);
        button = new View(activity);
        frameLayout.addView(button);
        // The button is a square of side KEYBOARD_HEIGHT at the bar's right edge.
        activity.setFrame(button, activity.getDeviceWidth() - Tap.KEYBOARD_HEIGHT, 0, Tap.KEYBOARD_HEIGHT, Tap.KEYBOARD_HEIGHT);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The text always goes to the last entry of activity.webviews(), the topmost
                    // page.
                    List<TapWebView.InnerWebView> webviews = activity.webviews();
                    TapWebView.InnerWebView webview = webviews.get(webviews.size() - 1);
                    JSONObject output = new JSONObject();
                    // The parent's info is copied through its string form, so the JSON sent to the
                    // page is a separate object.
                    JSONObject info = new JSONObject(webview.getTapParent().getInfo().toString());
                    if (null != TapKeyboardChatInput.this.data) {
                        output.put("keyboardData", new JSONObject(TapKeyboardChatInput.this.data.toString()));
                    }
                    output.put("data", info);
                    output.put("text", input.getText());
                    Tap.js(activity, webview, "app().keyboardText(" + output.toString() + ")");
                    // Clearing the text fires onTextChanged with an empty string, which makes the
                    // button unclickable again and removes the keyboard-text class.
                    input.setText("");
                    hideSoftKeyboard();
                } catch (Exception e) {
                    Tap.log(e);
                }
            }
        });
        stopView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    hideSoftKeyboard();
                } catch (Exception e) {
                    Tap.log(e);
                }
            }
        });
        // The button starts unclickable and is only enabled once the input holds text.
        button.setClickable(false);
        input.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        activity.setMargin(input, Tap.KEYBOARD_HEIGHT, 0, Tap.KEYBOARD_HEIGHT, 0);
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reading offsetHeight after the class change makes the page recompute its layout
                // immediately.
                if (s.toString().isEmpty()) {
                    button.setClickable(false);
                    Tap.js(activity, uiView.getWebView(), "document.body.classList.remove('keyboard-text'); document.body.offsetHeight;");
                } else {
                    button.setClickable(true);
                    Tap.js(activity, uiView.getWebView(), "document.body.classList.add('keyboard-text'); document.body.offsetHeight;");
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });
        input.setHintTextColor(Color.GRAY);
        // Text and underline tint follow the activity's dark setting, white on dark and black on
        // light, while the hint stays gray in both.
        if (activity.isDark()) {
            input.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
            input.setTextColor(Color.WHITE);
        } else {
            input.setBackgroundTintList(ColorStateList.valueOf(Color.BLACK));
            input.setTextColor(Color.BLACK);
        }
        // The listener is registered last, after every view it repositions has been created.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    public void close() {
        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    public void bringToFront() {
        frameLayout.bringToFront();
    }

    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding is only attempted while an input method is accepting text, and it uses the window
        // token of the currently focused view.
        if (imm.isAcceptingText()) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void keyboard(final JSONObject body) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The data is copied through its string form; if "data" or its placeholder is
                    // missing, the exception is ignored and the text step below still runs.
                    data = new JSONObject(body.getJSONObject("data").toString());
                    input.setHint(body.getJSONObject("data").getString("placeholder"));
                } catch (Exception e) {
                }
                try {
                    input.setText(body.getString("text"));
                    // Focus and the soft keyboard are requested 500 ms later, and the work is
                    // posted back to the UI thread because views must be touched there.
                    activity.setTimeout(new Runnable() {
                        @Override
                        public void run() {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        input.requestFocus();
                                        InputMethodManager imm = (InputMethodManager) frameLayout.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                                    } catch (Exception e) {
                                        Tap.log(e);
                                    }
                                }
                            });
                        }
                    }, 500);
                } catch (Exception e) {
                    Tap.log(e);
                }
            }
        });
    }

    public void setupUi() {
        // Runs the layout logic directly, so the views can be placed before the next real layout
        // pass.
        listener.onGlobalLayout();
    }

}
