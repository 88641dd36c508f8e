/*
 * Shows a local HTML file in a WebView and takes JSON messages from its script. setup configures
 * the view, loads the file (optionally with a page query) and adds it to a container. After each
 * page load it tags the document with platform and theme classes, then runs the callback given to
 * onLoad. Script calls tap.postMessage, which dispatches on the "what" field to a fresh TapWhat
 * per message.
 */
package com.selleto.tap;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;

import org.json.JSONObject;

public class TapWebView {
	private InnerWebView webView;
	/**
	 * Starts as an empty object; it is null only if setInfo is given null.
	 */
	private JSONObject info;

	public JSONObject getInfo() {
		return info;
	}

	public void setInfo(JSONObject info) {
		this.info = info;
	}

	public InnerWebView getWebView() {
		return webView;
	}

	/**
	 * The Context must be a TapActivity, because onPageFinished casts the view's context to one
	 * and would throw otherwise.
	 */
	public TapWebView(Context context) {
		this.webView = new InnerWebView(context, this);
		this.info = new JSONObject();
	}

	/**
	 * Read when each page finishes loading, so it must be set before the first load completes. It
	 * also runs again on every later page load.
	 */
	private Runnable callback;

	public void setup(File index, ViewGroup container) {
		setup(index, container, null);
	}

	public void setup(File index, ViewGroup container, String page) {
		webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// The view starts fully transparent, and nothing in this class raises the alpha again.
		webView.setAlpha(0.0f);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setTextZoom(100);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAllowFileAccessFromFileURLs(true);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		webView.getSettings().setDomStorageEnabled(true);
		// Exposes this object to script as tap; only methods marked @JavascriptInterface, here
		// postMessage, are callable.
		webView.addJavascriptInterface(this, "tap");
		// Remote debugging is on only when the app is built debuggable.
		InnerWebView.setWebContentsDebuggingEnabled((webView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				TapActivity context = (TapActivity) webView.getContext();
				Tap.js(context, webView, "document.documentElement.classList.add('is-android')");
				// Both theme classes are removed before the current one is added, so only one
				// remains. Reading offsetHeight forces a layout so the new styles apply at once.
				if (context.isDark())
					Tap.js(context, webView, "var classList = document.documentElement.classList; classList.remove('dark'); classList.remove('light'); classList.add('dark'); document.body.offsetHeight;");
				else
					Tap.js(context, webView, "var classList = document.documentElement.classList; classList.remove('dark'); classList.remove('light'); classList.add('light'); document.body.offsetHeight;");

				if (callback != null) {
					callback.run();
				}
			}
		});
		if (page != null) {
			webView.loadUrl(Uri.fromFile(index).toString() + "?page=" + page);
		} else {
			webView.loadUrl(Uri.fromFile(index).toString());
		}
		container.addView(webView);
	}

	public void onLoad(Runnable callback) {
		this.callback = callback;
	}

	@JavascriptInterface
	public void postMessage(String json) {
		try {
			JSONObject data = new JSONObject(json);
			String what = data.getString("what");
			if ("generateKey".equalsIgnoreCase(what)) {
				new TapWhat(this).generateKey(data);
			} else if ("handshake".equalsIgnoreCase(what)) {
				new TapWhat(this).handshake(data);
			} else if ("sign".equalsIgnoreCase(what)) {
				new TapWhat(this).sign(data);
			} else if ("dataService".equalsIgnoreCase(what)) {
				new TapWhat(this).dataService(data);
			} else if ("template".equalsIgnoreCase(what)) {
				new TapWhat(this).template(data);
			} else if ("show".equalsIgnoreCase(what)) {
				new TapWhat(this).show(data);
			} else if ("waitOn".equalsIgnoreCase(what)) {
				new TapWhat(this).waitOn(data);
			} else if ("waitOff".equalsIgnoreCase(what)) {
				new TapWhat(this).waitOff(data);
			} else if ("view".equalsIgnoreCase(what)) {
				new TapWhat(this).view(data);
			} else if ("backgroundResource".equalsIgnoreCase(what)) {
				new TapWhat(this).backgroundResource(data);
			} else if ("asyncBackgroundResource".equalsIgnoreCase(what)) {
				new TapWhat(this).asyncBackgroundResource(data);
			} else if ("imageResource".equalsIgnoreCase(what)) {
				new TapWhat(this).imageResource(data);
			} else if ("http".equalsIgnoreCase(what)) {
				new TapWhat(this).http(data);
			} else if ("push".equalsIgnoreCase(what)) {
				new TapWhat(this).push(data);
			} else if ("present".equalsIgnoreCase(what)) {
				new TapWhat(this).present(data);
			} else if ("options".equalsIgnoreCase(what)) {
				new TapWhat(this).options(data);
			} else if ("pick-photo".equalsIgnoreCase(what)) {
				new TapWhat(this).pickPhoto(data);
			} else if ("facebook-login".equalsIgnoreCase(what)) {
				new TapWhat(this).facebookLogin(data);
			} else if ("facebook-logout".equalsIgnoreCase(what)) {
				new TapWhat(this).facebookLogout(data);
			} else if ("facebook-logger".equalsIgnoreCase(what)) {
				new TapWhat(this).facebookLogger(data);
			} else if ("pop".equalsIgnoreCase(what)) {
				new TapWhat(this).pop(data);
			} else if ("dismiss".equalsIgnoreCase(what)) {
				new TapWhat(this).dismiss(data);
			} else if ("share-url".equalsIgnoreCase(what)) {
				new TapWhat(this).share(data);
			} else if ("need".equalsIgnoreCase(what)) {
				new TapWhat(this).need(data);
			} else if ("set".equalsIgnoreCase(what)) {
				new TapWhat(this).set(data);
			} else if ("keyboard".equalsIgnoreCase(what)) {
				new TapWhat(this).keyboard(data);
			} else if ("tel".equalsIgnoreCase(what)) {
				new TapWhat(this).phone(data);
			} else if ("mailto".equalsIgnoreCase(what)) {
				new TapWhat(this).mailto(data);
			} else if ("navigator".equalsIgnoreCase(what)) {
				new TapWhat(this).navigator(data);
			} else if ("component".equalsIgnoreCase(what)) {
				new TapWhat(this).component(data);
			} else if ("http-sync".equalsIgnoreCase(what)) {
				new TapWhat(this).httpSync(data);
			} else {
				Tap.log(data);
			}
		} catch (Exception error) {
			Tap.log(error);
		}
	}

	/**
	 * Holds a link back to its TapWebView so code that has only the view can reach the wrapper
	 * through getTapParent.
	 */
	public class InnerWebView extends WebView {

		private final TapWebView parent;

		public TapWebView getTapParent() {
			return parent;
		}

		public InnerWebView(Context context, TapWebView parent) {
			super(context);
			this.parent = parent;
		}

	}

}
