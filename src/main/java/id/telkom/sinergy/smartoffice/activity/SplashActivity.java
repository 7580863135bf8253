/*
 * Decides where the app goes at launch. If a user is already signed in, it refreshes that user.
 * Otherwise, if a session token is saved, it logs in with it. Otherwise it waits 2.5 seconds and
 * opens LoginActivity. The refresh and token-login paths both end in settingUpSDK. On success it
 * saves the access token, queries every object in the "Beacon" bucket, hands the list to CBApp for
 * setup, and opens MainActivity once that setup reports no error. An error in the first step sends
 * the user to login. Query or setup errors only log and toast, so the splash screen stays open.
 */
package id.telkom.sinergy.smartoffice.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.obnono.cubeacon.CBApp;
import com.obnono.cubeacon.callback.GetCallback;
import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.callback.KiiQueryCallBack;
import com.brivelor.cloud.storage.callback.KiiUserCallBack;
import com.brivelor.cloud.storage.query.KiiQuery;
import com.brivelor.cloud.storage.query.KiiQueryResult;

import id.telkom.sinergy.smartoffice.R;
import id.telkom.sinergy.smartoffice.constant.Constant;
import id.telkom.sinergy.smartoffice.helper.SessionManager;

import java.util.List;

public class SplashActivity extends BaseAppCompatActivity {

    private static final String TAG = SplashActivity.class.getSimpleName();

    private TextView loadingText, versionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        loadingText = findViewById(R.id.splash_text);
        versionText = findViewById(R.id.splash_version);
        versionText.setText(getString(R.string.app_version, "0.5.0"));

        KiiUser currentUser = KiiUser.getCurrentUser();
        if (currentUser == null) {
            String tokenKii = SessionManager.getInstance().getString(Constant.SESSION_TOKEN);
            if (TextUtils.isEmpty(tokenKii)) {
                // No previous session found, continue to LoginActivity
                loadingText.setText(R.string.text_loading);
                // A Handler created here in onCreate runs the Runnable on the UI thread after 2500
                // ms, so the login screen opens from the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openActivityAndCloseThis(LoginActivity.class);
                    }
                }, 2500);
            } else {
                // We have previous session stored, try renewal process
                loadingText.setText(R.string.text_updating_user_session);
                // The callback hands over the logged-in user; settingUpSDK reads that user only
                // when no exception came back.
                KiiUser.loginWithToken(new KiiUserCallBack() {
                    @Override
                    public void onLoginCompleted(int token, KiiUser user, Exception e) {
                        settingUpSDK(user, e);
                    }
                }, tokenKii);
            }
        } else {
            // User already logged in, refresh the user data
            loadingText.setText(R.string.text_fetching_user_data);
            currentUser.refresh(new KiiUserCallBack() {
                @Override
                public void onRefreshCompleted(int token, Exception e) {
                    // The refresh callback gives no user, so the captured currentUser is passed on
                    // instead.
                    settingUpSDK(currentUser, e);
                }
            });
        }

    }

    /**
     * Precondition: user is non-null whenever e is null. Both callers meet this, since the token
     * login returns the user and the refresh path reuses the existing one.
     */
    private void settingUpSDK(final KiiUser user, Exception e) {
        if (e != null) {
            Log.e(TAG, e.getMessage());
            toastLong(e.getMessage());
            // Any failure in the login or refresh step goes back to LoginActivity and closes the
            // splash.
            openActivityAndCloseThis(LoginActivity.class);
        } else {
            // Login success, save the session token
            SessionManager.getInstance().setString(Constant.SESSION_TOKEN, user.getAccessToken());

            // Login success, we need to initialize sdk things
            KiiQuery queryAll = new KiiQuery();
            // A KiiQuery built with no clause matches every object in the bucket, so all beacon
            // records are fetched.
            Kii.bucket("Beacon").query(new KiiQueryCallBack<KiiObject>() {
                @Override
                public void onQueryCompleted(int token, KiiQueryResult<KiiObject> result, Exception e) {
                    if (e != null) {
                        Log.e(TAG, e.getMessage());
                        toastLong(e.getMessage());
                    } else {
                        List<KiiObject> beaconList = result.getResult();
                        // The raw KiiObject list is handed to CBApp unchanged. MainActivity opens
                        // only from this callback, after setup reports no exception.
                        CBApp.getInstance().settingUpSdkInBackground(beaconList, new GetCallback<Boolean>() {
                            @Override
                            public void done(Exception e, Boolean isSuccess) {
                                if (e != null) {
                                    Log.e(TAG, e.getMessage());
                                    toastLong(e.getMessage());
                                } else {
                                    openActivityAndCloseThis(MainActivity.class);
                                }
                            }
                        });
                    }
                }
            }, queryAll);
        }
    }

}
