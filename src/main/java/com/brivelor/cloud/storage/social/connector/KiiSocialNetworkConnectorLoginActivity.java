/*
 * Runs a web-based sign-in with a social network provider inside a WebView and returns the outcome
 * to the calling activity as result extras. onCreate reads the provider name from the launching
 * intent, builds the connect URL under the apps base URL, loads it and shows a spinner dialog. The
 * inner WebViewClient compares each loaded URL with the result URL under the same base. When a
 * page under that URL finishes, it copies the query parameters into an Intent, sets RESULT_OK and
 * finishes. A WebView load error instead finishes with RESULT_FIRST_USER, the error code and the
 * description. The base URL is resolved once and cached in mAppsBaseURL, and both URL builds use
 * it.
 */
package com.brivelor.cloud.storage.social.connector;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.utils.Log;
import com.brivelor.cloud.storage.utils.SettingUtils;
import com.brivelor.cloud.storage.utils.Utils;

/**
 * The activity for social network connector login from UI. A WebView is
 * managed in this activity to redirect to social network connect site
 */
public class KiiSocialNetworkConnectorLoginActivity extends Activity {

	private static final String TAG = "KiiSocialNetworkConnectorLoginActivity";
	
	/**
	 * Intent extra key holding the provider name; its value becomes the connect URL's id query
	 * parameter and also decides whether JavaScript is enabled.
	 */
	static final String EXTRA_PROVIDER="provider";
	
	/**
	 * The keys from here on serve twice: as query parameter names read from the result URL and as
	 * extra names in the Intent returned to the caller.
	 */
	static final String KII_SUCCEEDED="kii_succeeded";
	static final String KII_ACCESS_TOKEN="kii_access_token";
	static final String KII_EXPIRES_IN="kii_expires_in";
	static final String KII_REFRESH_TOKEN="kii_refresh_token";
	
	static final String KII_USER_ID="kii_user_id";
	static final String PROVIDER_USER_ID="provider_user_id";
	static final String KII_NEW_USER="kii_new_user";
	
	static final String KII_ERROR_CODE="kii_error_code";
	static final String WEBVIEW_ERROR_CODE="webview_error_code";
	static final String WEBVIEW_ERROR_DESCRIPTION="webview_error_description";
	
	static final String OPEN_ID = "openID";
    static final String OPEN_ID_TOKEN = "id_token";
    static final String OPEN_ID_REFRESH_TOKEN = "refresh_token";
	
	static final String OAUTH_TOKEN = "oauth_token";
	static final String OAUTH_TOKEN_SECRET = "oauth_token_secret";
	static final String OAUTH_TOKEN_EXPIRES_IN = "oauth_token_expires_in";

    /**
     * Read from the launching intent in onCreate; onPageFinished checks it again to decide whether
     * the OpenID tokens are copied.
     */
    private String providerName = null;
	
	/**
	 * Cache filled by the first successful getKiiAppsBaseUrl call; while null or empty, the next
	 * call resolves it again.
	 */
	private String mAppsBaseURL = null;

	/**
	 * Spinner assigned at the end of onCreate and dismissed in onPageFinished.
	 */
	private ProgressDialog pd;
		
	public KiiSocialNetworkConnectorLoginActivity(){
		super();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		// With no launching intent there is no provider to sign in with, so the caller gets
		// RESULT_CANCELED and no WebView is built.
		if(intent == null)
		{
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
				
		//Create Webview
		WebView webView = new WebView(this);
		webView.setWebViewClient(new KiiSocialNetworkConnectorWebViewClient());
		webView.getSettings().setSavePassword(false);
		
		//Fix layout
		webView.getSettings().setUseWideViewPort(true);

		setContentView(webView);

		providerName = intent.getStringExtra(EXTRA_PROVIDER);

        // JavaScript is switched on only for the providers that shouldEnableJavaScript names; any
        // other provider loads with it off.
        if(shouldEnableJavaScript(providerName)){
            webView.getSettings().setJavaScriptEnabled(true);
        }
		
		//Create URL
		String path = Utils.path(getKiiAppsBaseUrl(this), "apps", Kii.getAppId(), "integration", "webauth", "connect");
		Uri uri = Uri.parse(path);
		uri = uri.buildUpon()
						.appendQueryParameter("id", providerName)
						.build();

		Log.v(TAG, "Url:"+uri.toString());
		
		//Load url
		webView.loadUrl(uri.toString());
		
		//Create progress dialog
		pd = ProgressDialog.show(this, null, null, true);
		// pd is assigned in this same onCreate call, before the WebView's page callbacks run,
		// because onPageFinished reads it.
		pd.setContentView(new ProgressBar(this));
	}

	private boolean shouldEnableJavaScript(String providerName) {
		// Compares the provider name exactly against eight named providers; any other name,
		// including a different letter case, returns false.
		return providerName.equals(KiiSocialNetworkConnector.Provider.GOOGLE.getProviderName())
				|| providerName.equals(KiiSocialNetworkConnector.Provider.GOOGLEPLUS.getProviderName())
				|| providerName.equals(KiiSocialNetworkConnector.Provider.DROPBOX.getProviderName())
                || providerName.equals(KiiSocialNetworkConnector.Provider.SINA.getProviderName())
				|| providerName.equals(KiiSocialNetworkConnector.Provider.LIVE.getProviderName())
				|| providerName.equals(KiiSocialNetworkConnector.Provider.YOUWILL.getProviderName())
                || providerName.equals(KiiSocialNetworkConnector.Provider.OPENID_CONNECT_SIMPLE.getProviderName())
                || providerName.equals(KiiSocialNetworkConnector.Provider.KII.getProviderName());

	}

	/**
	 * Tries three sources in order: the cached value, then Kii.getKiiAppsBaseURL(), then
	 * SettingUtils read through the context. The first value found is cached. Any exception from
	 * the settings lookup is rethrown as a RuntimeException. The method is synchronized, so
	 * concurrent callers share one cache fill.
	 */
	private synchronized String getKiiAppsBaseUrl(Context context) {
		if (!TextUtils.isEmpty(mAppsBaseURL)) {
			return mAppsBaseURL;
		}

		String baseUrl = Kii.getKiiAppsBaseURL();
		if (baseUrl != null) {
			mAppsBaseURL = baseUrl;
			return mAppsBaseURL;
		}

		try {
			mAppsBaseURL = SettingUtils.getKiiAppsBaseUrl(context);
		} catch (Exception e) {
			throw new RuntimeException("Unsupported base URL", e);
		}

		return mAppsBaseURL;
	}

	/**
	 * The WebViewClient which handles URL of the social network login page
	 */
	class KiiSocialNetworkConnectorWebViewClient extends WebViewClient{
		
		@Override
		public void onLoadResource(WebView view, String url) {
			// Rebuilds the result URL the same way onCreate builds the connect URL, with result as
			// the last segment.
			String path = Utils.path(getKiiAppsBaseUrl(view.getContext()), "apps", Kii.getAppId(), "integration", "webauth", "result");
			Uri signInUrl = Uri.parse(path);
			Uri uri = Uri.parse(url);
			// Once a request targets the result URL prefix, loading stops, so the view does not
			// follow pages beyond the result URL.
			if(uri.toString().startsWith(signInUrl.toString()))
			{
				//Stop loading any other page
				view.stopLoading();
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Any load error ends the flow. The caller receives RESULT_FIRST_USER with the WebView
			// error code and description instead of the KII_* extras.
			Intent result = new Intent();
			result.putExtra(WEBVIEW_ERROR_CODE, errorCode);
			result.putExtra(WEBVIEW_ERROR_DESCRIPTION, description);
			setResult(RESULT_FIRST_USER, result);
			
			finish();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			
			String path = Utils.path(getKiiAppsBaseUrl(view.getContext()), "apps", Kii.getAppId(), "integration", "webauth", "result");
			Uri signInUrl = Uri.parse(path);
			Uri uri = Uri.parse(url);
			
			// Dismissed on the first finished page of any URL, so the spinner covers only the
			// initial load.
			if(pd.isShowing())
			{
				pd.dismiss();
			}
			
			// Only a page under the result prefix ends the activity; pages from the provider's own
			// sign-in steps fall through and stay on screen.
			if(uri.toString().startsWith(signInUrl.toString()))
			{
				Log.v(TAG, "Webview finished url:"+url);
				Intent returnData = new Intent();
				
				//success?
				boolean succeeded = Boolean.parseBoolean(uri.getQueryParameter(KII_SUCCEEDED));
				returnData.putExtra(KII_SUCCEEDED, succeeded);
				
				if(succeeded)
				{
					//Success
					returnData.putExtra(KII_ACCESS_TOKEN, uri.getQueryParameter(KII_ACCESS_TOKEN));
					// The expiry is optional; when present it is parsed as a long, and a
					// non-numeric value throws NumberFormatException here.
					if(!Utils.isEmpty(uri.getQueryParameter(KII_EXPIRES_IN)))
					{
						long expiresAt = Long.parseLong(uri.getQueryParameter(KII_EXPIRES_IN));
						returnData.putExtra(KII_EXPIRES_IN, expiresAt);
					}
					if(!Utils.isEmpty(uri.getQueryParameter(KII_REFRESH_TOKEN)))
					{
						returnData.putExtra(KII_REFRESH_TOKEN, uri.getQueryParameter(KII_REFRESH_TOKEN));
					}
					// The user id, oauth token, provider user id and new-user flag are always put;
					// a missing string parameter arrives as a null extra. Only the empty-checked
					// values are left out.
					returnData.putExtra(KII_USER_ID, uri.getQueryParameter(KII_USER_ID));
					returnData.putExtra(OAUTH_TOKEN, uri.getQueryParameter(OAUTH_TOKEN));
					if(!Utils.isEmpty(uri.getQueryParameter(OAUTH_TOKEN_SECRET)))
					{
						returnData.putExtra(OAUTH_TOKEN_SECRET, uri.getQueryParameter(OAUTH_TOKEN_SECRET));
					}
					if(!Utils.isEmpty(uri.getQueryParameter(OAUTH_TOKEN_EXPIRES_IN)))
					{
						long expiresAt = Long.parseLong(uri.getQueryParameter(OAUTH_TOKEN_EXPIRES_IN));
						returnData.putExtra(OAUTH_TOKEN_EXPIRES_IN, expiresAt);
					}

					returnData.putExtra(PROVIDER_USER_ID, uri.getQueryParameter(PROVIDER_USER_ID));
					// A missing new-user value parses as false.
					returnData.putExtra(KII_NEW_USER, Boolean.parseBoolean(uri.getQueryParameter(KII_NEW_USER)));

                    // The OpenID id token, and its refresh token when present, are copied only
                    // when the activity was started for the OpenID Connect simple provider.
                    if(KiiSocialNetworkConnector.Provider.OPENID_CONNECT_SIMPLE.getProviderName().equals(providerName)){
                        returnData.putExtra(OPEN_ID_TOKEN, uri.getQueryParameter(OPEN_ID_TOKEN));
                        if(!Utils.isEmpty(uri.getQueryParameter(OPEN_ID_REFRESH_TOKEN)))
                        {
                            returnData.putExtra(OPEN_ID_REFRESH_TOKEN, uri.getQueryParameter(OPEN_ID_REFRESH_TOKEN));
                        }
                    }
				}
				else
				{
					//Failed
					returnData.putExtra(KII_ERROR_CODE, uri.getQueryParameter(KII_ERROR_CODE));
				}
				// RESULT_OK means only that the result URL was reached; callers read KII_SUCCEEDED
				// to tell success from failure.
				setResult(Activity.RESULT_OK, returnData);
				
				finish();
			}
		}
	}
}
