/*
 * Hosts an in-app web browser opened on the intent's url extra, with back, forward, home and
 * refresh controls and an address field. The WebView client keeps currentURL and the loading flag
 * current as pages start and finish, and the chrome client keeps currentTitle. The address field
 * shows the URL while focused and the title otherwise. The refresh button reads the loading flag
 * to choose between stopping and reloading. The back key and the back and home buttons close
 * through doFinish, so the WebView is destroyed before the activity finishes.
 */
package cyrimex.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;

import cn.cyrimex.R;

import java.lang.reflect.Method;

public class BrowserActivity extends Activity implements View.OnClickListener {
	private String currentURL = "";
	private String currentTitle = "";
	private boolean loading = false;
	private WebView webView;
	private Handler handler = new Handler();
	private EditText tvBrowserInput;
	private ImageView btnBrowserForward;
	private ImageView btnBrowserRefresh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);
		webView = (WebView) findViewById(R.id.wvBrowser);
		tvBrowserInput = (EditText) findViewById(R.id.tvBrowserInput);
		webView.requestFocus();
		setupMenu();

		currentURL = getIntent().getStringExtra("url");
		if (!currentURL.startsWith("http://") && !currentURL.startsWith("https://")) {
			currentURL = "http://" + currentURL;
		}
		tvBrowserInput.setText(currentURL);
		tvBrowserInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean focus) {
				EditText tvInput = (EditText) view;
				tvInput.setText(focus ? currentURL : currentTitle);
			}
		});

		WebSettings settings = webView.getSettings();
		settings.setDefaultTextEncodingName("gbk");
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setAppCacheEnabled(true);
		settings.setSaveFormData(true);
		settings.setSavePassword(true);
		settings.setDomStorageEnabled(true);
		settings.setGeolocationEnabled(true);

		try {
			// On API 16 and up, pages from file URLs are denied access to other files and to other
			// origins. The setters are looked up by reflection, and any failure is ignored.
			if (android.os.Build.VERSION.SDK_INT >= 16) {
				Class<?> clazz = webView.getSettings().getClass();
				Method method = clazz.getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
				if (method != null) {
					method.invoke(webView.getSettings(), false);
				}
				Method fileMethod = clazz.getMethod("setAllowFileAccessFromFileURLs", boolean.class);
				if (fileMethod != null) {
					fileMethod.invoke(webView.getSettings(), false);
				}
			}
		} catch (Exception e) {
			// ignored
		}

		// Posting delays the first load until onCreate returns, after both clients below are
		// installed, so that load also reports to them.
		handler.post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(currentURL);
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, final String title) {
				super.onReceivedTitle(view, title);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						currentTitle = title;
						tvBrowserInput.setText(title);
					}
				});
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				// No prompt is shown, so no page is given the location.
				callback.invoke(origin, false, false);
				super.onGeolocationPermissionsShowPrompt(origin, callback);
			};
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Keeps every followed link inside this WebView and records its URL for the
				// refresh button.
				currentURL = url;
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedSslError(WebView webView,
					SslErrorHandler sslErrorHandler,
					SslError sslError) {
				// Cancelling makes a page with a certificate error stop loading instead of being
				// shown.
				sslErrorHandler.cancel();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				loading = false;
				btnBrowserRefresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_browser_refresh));
				// The forward icon shows its off state whenever there is no forward history.
				if (webView.canGoForward()) {
					btnBrowserForward.setImageDrawable(getResources().getDrawable(R.drawable.ic_browser_forward));
				} else {
					btnBrowserForward.setImageDrawable(getResources().getDrawable(R.drawable.ic_browser_forward_off));
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				currentURL = url;
				// The refresh icon becomes a cancel icon for the duration of the load.
				btnBrowserRefresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_browser_refresh_cancel));
				loading = true;
				InputMethodManager imm = (InputMethodManager) BrowserActivity.this
						.getSystemService(INPUT_METHOD_SERVICE);
				// Hides the keyboard and returns focus to the page; if the address field had
				// focus, its listener swaps the text back to the title.
				imm.hideSoftInputFromWindow(tvBrowserInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				webView.requestFocus();

				super.onPageStarted(view, url, favicon);
			}
		});
	}

	private void setupMenu() {
		ImageView btnBrowserBack = (ImageView) findViewById(R.id.btnBrowserBack);
		btnBrowserBack.setOnClickListener(this);

		btnBrowserForward = (ImageView) findViewById(R.id.btnBrowserForward);
		btnBrowserForward.setOnClickListener(this);

		ImageView btnBrowserHome = (ImageView) findViewById(R.id.btnBrowserHome);
		btnBrowserHome.setOnClickListener(this);

		btnBrowserRefresh = (ImageView) findViewById(R.id.btnBrowserRefresh);
		btnBrowserRefresh.setOnClickListener(this);

		ImageView btnBrowserMenu = (ImageView) findViewById(R.id.btnBrowserMenu);
		btnBrowserMenu.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBrowserBack: {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				doFinish();
			}
		}
			break;
		case R.id.btnBrowserForward: {
			if (webView.canGoForward()) {
				webView.goForward();
			}
		}
			break;
		case R.id.btnBrowserHome: {
			doFinish();
		}
			break;
		case R.id.btnBrowserRefresh: {
			// While loading the button acts as cancel; otherwise it reloads the last recorded URL.
			if (loading) {
				webView.stopLoading();
			} else {
				webView.loadUrl(currentURL);
			}
		}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// The back key walks the page history first and closes the browser only at its start;
		// other keys return false, reported as not handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				doFinish();
			}
		} else {
			handled = false;
		}

		return handled;
	}

	private void doFinish() {
		// Destroying the WebView first releases it on every exit that goes through doFinish.
		webView.destroy();
		finish();
	}
}
