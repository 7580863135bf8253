/*
 * Drives the social-network sign-in activity, which shows its pages in a WebView. The activity
 * loads the provider's connect page, and the test then plays page loads and load errors through
 * the WebView's client to check how the activity finishes. A result page ends it with RESULT_OK
 * and the page's query parameters as typed extras. A load error ends it with RESULT_FIRST_USER and
 * the WebView's error code and description.
 */
package com.brivelor.cloud.storage.social.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brivelor.cloud.storage.Kii;

import org.junit.Test;

import id.telkom.sinergy.smartoffice.AppTest;

/**
 * J14: the social-network sign-in page, against the stand-in's apps base URL.
 */
public class SocialSignInTest extends AppTest {
    /**
     * Web-auth path of the app under the SDK's apps base URL; the connect and result pages both
     * sit under it.
     */
    private static final String WEBAUTH = Kii.getKiiAppsBaseURL() + "/apps/YOUR_KII_APP_ID/integration/webauth/";

    /**
     * The chosen provider goes to the activity as the "provider" extra and shows up as the connect
     * page's id parameter.
     */
    private Activity signIn(String provider) {
        Intent intent = new Intent().putExtra("provider", provider);
        return start(KiiSocialNetworkConnectorLoginActivity.class, intent);
    }

    /**
     * The activity's WebView is the first child of its content view.
     */
    private static WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Pages don't really load under Robolectric, so the test calls the installed client's
     * onPageFinished as if the URL had finished loading.
     */
    private static void finishLoading(Activity activity, String url) {
        WebView webView = webView(activity);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    @Test
    public void resultPageEndsWithItsParametersAsExtras() {
        Activity activity = signIn("google");
        assertEquals(WEBAUTH + "connect?id=google", shadowOf(webView(activity)).getLastLoadedUrl());
        assertTrue(webView(activity).getSettings().getJavaScriptEnabled());

        finishLoading(activity, WEBAUTH + "connect?id=google");
        // A page that comes before the result page leaves the activity running.
        assertFalse("another page of the flow", activity.isFinishing());
        finishLoading(activity, WEBAUTH + "result?kii_succeeded=true&kii_access_token=T1&kii_expires_in=3600"
                + "&kii_user_id=U1&provider_user_id=P1&kii_new_user=true");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("kii_succeeded", false));
        assertEquals("T1", result.getStringExtra("kii_access_token"));
        // kii_expires_in arrives as a long, and the success and new-user flags arrive as booleans,
        // not as strings.
        assertEquals(3600L, result.getLongExtra("kii_expires_in", 0));
        assertEquals("U1", result.getStringExtra("kii_user_id"));
        assertEquals("P1", result.getStringExtra("provider_user_id"));
        assertTrue(result.getBooleanExtra("kii_new_user", false));
    }

    @Test
    public void failedSignInAndLoadErrorEndWithTheirCodes() {
        Activity failed = signIn("kii");
        finishLoading(failed, WEBAUTH + "result?kii_succeeded=false&kii_error_code=USER_NOT_FOUND");
        // A failed sign-in still finishes with RESULT_OK. The failure shows in kii_succeeded and
        // the error code, and no token extra is added because the URL carries none.
        assertEquals(Activity.RESULT_OK, shadowOf(failed).getResultCode());
        Intent result = shadowOf(failed).getResultIntent();
        assertFalse(result.getBooleanExtra("kii_succeeded", true));
        assertEquals("USER_NOT_FOUND", result.getStringExtra("kii_error_code"));
        assertFalse(result.hasExtra("kii_access_token"));

        Activity broken = signIn("dropbox");
        WebView webView = webView(broken);
        // The connect page fails to load; its error code and description come back unchanged as
        // extras.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host not found", WEBAUTH + "connect?id=dropbox");
        assertTrue(broken.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(broken).getResultCode());
        assertEquals(-2, shadowOf(broken).getResultIntent().getIntExtra("webview_error_code", 0));
        assertEquals("host not found", shadowOf(broken).getResultIntent().getStringExtra("webview_error_description"));
    }
}
