package com.telteno.ms.ui.safelogin;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.DigitalParentingActivationActivity;
import com.telteno.ms.ui.UiHelper;
import com.telteno.ms.ui.WelcomeScreenActivity;
import com.telteno.ms.ui.safelogin.SafeLoginCommon.SafeLoginState;
import com.telteno.ms.ui.safelogin.SafeLoginCommon.UiState;
import com.telteno.ms.ui.tutorial.TutorialActivity;

import org.json.JSONObject;

import java.util.Locale;

import app.core.ActivationHelper;
import app.core.ActivityHost;
import app.core.NrsResponseParser;
import app.core.ViewModelHelper;

/**
 * This activity shows the activation page inside a web view,
 * covering scenarios such as login, upgrade, user switch or showing the home page.
 */
public class SafeLoginActivity extends ActivityHost implements View.OnClickListener, Handler.Callback {

	/**
	 * The web view used to show the login page.
	 */
	WebView webView;

	/** This is the handler which allows us for delayed tasks execution */
	private Handler handler;

	private boolean createAccount;
	private boolean showHome;
	private UiState uiState;

	/** This is the container taking the embedded web views */
	private FrameLayout container;

	/** The view model for this view */
	private SafeLoginViewModel viewModel;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiHelper.lockOrientationForSmallScreen(this);

		setContentView(R.layout.safe_login_root);

		// Initialize Handler
		handler = new Handler(this);

		// Setup retry button
		findViewById(R.id.login_retry_button).setOnClickListener(this);
		container = (FrameLayout) findViewById(R.id.safe_login_webview_container);

		// Initialize intent data
		createAccount = getIntent().getBooleanExtra("safe.create.account", false);
		showHome = getIntent().getBooleanExtra("safe.show.home", false);

		viewModel = ViewModelHelper.ofActivity(this).get(SafeLoginViewModel.class);
		viewModel.intent = getIntent();
		// Determine the login state from the intent, unless it is already known
		if (viewModel.state == null) {
			if (viewModel.intent.getBooleanExtra("safe.show.home", false)) {
				viewModel.state = SafeLoginState.STATE_SHOW_HOMEPAGE;
			} else if (viewModel.intent.getBooleanExtra("safe.switchuser", false)) {
				viewModel.state = SafeLoginState.STATE_SWITCH_USER;
			} else {
				ActivationHelper.getInstance();
				if (ActivationHelper.isActivated()
						|| !TextUtils.isEmpty(ApplicationSettings.getInstance().getString(Key.SAFE_ACTIVATION_CODE))) {
					ActivationHelper.getInstance();
					if ("https://%1$s.gateway.api.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty()) {
						viewModel.state = SafeLoginState.STATE_UPGRADE_TO_GET_CCR_CREDENTIALS;
					} else {
						viewModel.state = SafeLoginState.STATE_UPGRADE;
					}
				} else {
					viewModel.state = SafeLoginState.STATE_LOGIN;
				}
			}
		}
		viewModel.uiState.observe(new ViewPager.e() {
			@Override
			public final void ˏ(Object value) {
				UiState uiState = (UiState) value;
				if(uiState != null) {
					switch(uiState) {
					case STATE_FINISH_UI:
						finish();
						break;
					case STATE_START_WELCOME_FINISH_UI:
						startActivity(new Intent(getApplicationContext(), WelcomeScreenActivity.class));
						setResult(RESULT_FIRST_USER);
						finish();
						break;
					case STATE_START_DIGIPARENTING_ACTIVATION_FINISH_UI:
						startActivity(new Intent(getApplicationContext(), DigitalParentingActivationActivity.class));
						finish();
						break;
					case STATE_START_ACTIVATION:
					case STATE_ERROR:
						updateUiState(uiState);
						break;
					default:
						break;
					}
				}
			}
		});

		// Initialize (or reinitialize) UI state
		if (!getIntent().getBooleanExtra("safe.isrelogin", false)
				&& !showHome
				&& ApplicationSettings.getInstance().getString(Key.SAFE_ACTIVATION_CODE) != null) {
			handler.sendEmptyMessageDelayed(102, 1000L);
		} else {
			// Show static text while WebView is loading
			if (savedInstanceState == null) {
				updateUiState(UiState.STATE_LOADING_PAGE);
			}

			// Setup WebView
			setupWebView();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(webView != null) {
			webView.resumeTimers();
		}
	}

	@Override
	public void onPause() {
		if(webView != null) {
			webView.pauseTimers();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (webView != null) {
			container.removeView(webView);
			webView.destroy();
			webView = null;
		}

		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save WebView state
		if (webView != null) {
			webView.saveState(outState);
		}

		// Save state
		outState.putSerializable("loading_state", uiState);
		outState.putBoolean("safe.show.home", showHome);
		outState.putBoolean("safe.create.account", createAccount);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Initialize WebView state
		uiState = (UiState) savedInstanceState
				.getSerializable("loading_state");
		showHome = savedInstanceState.getBoolean("safe.show.home");
		createAccount = savedInstanceState.getBoolean("safe.create.account");
		if (webView != null) {
			webView.restoreState(savedInstanceState);
		}
	}

	@Override
	public void onBackPressed() {
		// Check for extra to return to main activity
		if (getIntent().getBooleanExtra("safe.start.main.on.back", false)) {
			TutorialActivity.launchMain(this);
		}

		// Track cancellation of user switch request
		if (viewModel.state == SafeLoginState.STATE_SWITCH_USER) {
			TrackingHelper.getInstance().onEvent(49, "cancelled");
		}

		super.onBackPressed();
	}

	/**
	 * Handler for click events.
	 *
	 * @param view
	 *            The clicked view
	 */
	@Override
	public void onClick(View view) {
		// Update state - this will handle proper button states
		updateUiState(UiState.STATE_LOADING_PAGE);

		// Retry loading after a delay
		handler.sendEmptyMessageDelayed(100, 1000L);
	}

	/**
	 * Updates the visible views for the given UI state.
	 *
	 * @param state the new UI state
	 */
	private void updateUiState(UiState state) {
		uiState = state;
		switch(uiState) {
		case STATE_LOADING_PAGE:
			container.setVisibility(View.GONE);
			findViewById(R.id.login_status_wrapper).setVisibility(View.VISIBLE);

			// Show status indicator
			findViewById(R.id.login_progress_wheel).setVisibility(View.VISIBLE);
			// Hide status text
			findViewById(R.id.login_status_text).setVisibility(View.GONE);

			// Hide retry button
			findViewById(R.id.login_retry_button).setVisibility(View.GONE);
			break;
		case STATE_START_ACTIVATION:
			container.setVisibility(View.GONE);
			findViewById(R.id.login_status_wrapper).setVisibility(View.VISIBLE);

			// Show status indicator
			findViewById(R.id.login_progress_wheel).setVisibility(View.VISIBLE);

			// Hide status text
			findViewById(R.id.login_status_text).setVisibility(View.GONE);

			// Hide retry button
			findViewById(R.id.login_retry_button).setVisibility(View.GONE);
			if (webView != null) {
				webView.stopLoading();
			}
			handler.sendEmptyMessageDelayed(101, 1000L);
			break;
		case STATE_ERROR:
			container.setVisibility(View.GONE);
			findViewById(R.id.login_status_wrapper).setVisibility(View.VISIBLE);
			// Hide status indicator
			findViewById(R.id.login_progress_wheel).setVisibility(View.GONE);

			TextView errorText = (TextView) findViewById(R.id.login_status_text);
			errorText.setText(getResources().getString(R.string.generic_error_network_error)
					+ "\n\n"
					+ getResources().getString(R.string.safe_login_error_code) + ": "
					+ viewModel.retryCount);
			// Show status text
			errorText.setVisibility(View.VISIBLE);

			// Show retry button
			findViewById(R.id.login_retry_button).setVisibility(View.VISIBLE);

			// Stop any running loading
			if (webView != null) {
				webView.stopLoading();
			}
			break;
		case STATE_SHOW_PAGE:
			container.setVisibility(View.VISIBLE);
			findViewById(R.id.login_status_wrapper).setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * Initialize WebView for activation and profile management
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		// setup web view
		if (webView == null) {
			webView = new WebView(this, null);

			NrsResponseParser.applyLocale(this);
			webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			// Setup web view and settings
			webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			webView.setScrollbarFadingEnabled(true);
			configureWebSettings();

			CookieManager.getInstance().setAcceptCookie(true);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);

			webView.getSettings().setSupportMultipleWindows(true);
			final SafeLoginActivity self = this;
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onCreateWindow(WebView view, boolean isDialog,
						boolean isUserGesture, Message resultMsg) {
					// Open links that request a new window in an external browser
					WebView.HitTestResult result = view.getHitTestResult();
					if(result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
						String data = result.getExtra();
						if(!TextUtils.isEmpty(data)) {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
							self.startActivity(browserIntent);
							return true;
						}
					}
					return false;
				}
			});

			webView.setWebViewClient(new WebViewClient() {
			    /*
			     * Pass the navigation to the view model
			     */
				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					// Ignore for error state
					if (uiState == UiState.STATE_ERROR || showHome) {
						return;
					}

					viewModel.handleNavigation(url);
				}

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Ignore for error state
                    if (uiState == UiState.STATE_ERROR) {
                        return;
                    }

                    // Show WebView
                    updateUiState(UiState.STATE_SHOW_PAGE);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    SafeLoginViewModel m = viewModel;
                    // Errors of the redirect host are ignored
                    if(!failingUrl.toLowerCase(Locale.ENGLISH).startsWith("https://" + m.redirectHost.toLowerCase(Locale.ENGLISH) + "/")) {
                        m.retryCount = errorCode;
                        if(m.executor != null) {
                            m.executor.shutdownNow();
                            m.executor = null;
                        }
                        m.uiState.postValue(UiState.STATE_ERROR);
                    }
                }


                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

					error.getUrl();
					error.getPrimaryError();

					/* Store the SSL error as error code */
					SafeLoginViewModel m = viewModel;
					m.retryCount = error.getPrimaryError();

					/* Cancel loading on any SSL error */
                    handler.cancel();

					if(m.executor != null) {
						m.executor.shutdownNow();
						m.executor = null;
					}

					m.uiState.postValue(UiState.STATE_ERROR);
                }
            });

			// Clear cookies unless the home page is shown
			if (!showHome) {
				CookieManager.getInstance().removeAllCookie();
			}

			container.addView(webView);
		}

		webView.addJavascriptInterface(viewModel.jsInterface, "SafeAppInfoProvider");

		// create post data, from intent data
		String activationUrl = viewModel.getActivationUrl();
		String featureJson = SafeLoginUrlUtility.buildFeatureParams(viewModel.state);

		// Post the data to the activation URL
		webView.postUrl(activationUrl,
				featureJson != null ? featureJson.getBytes() : new byte[0]);

		viewModel.appIconData.observe(new ViewPager.e() {
			@Override
			public final void ˏ(Object value) {
				final AppIconResponseData data = (AppIconResponseData) value;
				if(data != null && data.iconData != null && !data.packageName.isEmpty() && !data.callbackName.isEmpty() && !data.iconData.isEmpty()) {
					if (webView != null) {
						final String callbackName = data.callbackName;
						final String packageName = data.packageName;
						final String iconData    = data.iconData;
						webView.post(new Runnable() {
							@Override
							public void run() {
								webView.loadUrl("javascript:window["+JSONObject.quote(callbackName)+"]("+JSONObject.quote(packageName)+", "+JSONObject.quote(iconData)+")");
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Configure all settings needed for our WebView
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void configureWebSettings() {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setBuiltInZoomControls(false);
		settings.setSaveFormData(false);
		settings.setSavePassword(false);
		settings.setLoadsImagesAutomatically(true);

		settings.setDomStorageEnabled(true);

		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowContentAccess(false);
	}

	/**
	 * Handle messages for delayed login
	 *
	 * @param msg
	 *            Message structure
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case 100:
				setupWebView();
				break;
			case 101:
				if (webView != null) {
					container.removeView(webView);
					webView.destroy();
					webView = null;
				}
				break;
			default:
				return false;
		}
		return true;
	}

}
