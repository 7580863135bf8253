/*
 * Login screen that checks the username and password fields, signs in through KiiUser, stores the
 * access token in SessionManager and moves on to SplashActivity. Registration runs in
 * RegisterActivity, started for a result with REGISTER_REQUEST_CODE and handled in
 * onActivityResult. A password reset takes an email from ForgotPasswordDialog and asks KiiUser to
 * send a reset email. Each network call is wrapped in showLoading and hideLoading from the base
 * class.
 */
package id.telkom.sinergy.smartoffice.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.brivelor.cloud.storage.KiiCallback;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.callback.KiiUserCallBack;

import id.telkom.sinergy.smartoffice.R;
import id.telkom.sinergy.smartoffice.constant.Constant;
import id.telkom.sinergy.smartoffice.dialog.ForgotPasswordDialog;
import id.telkom.sinergy.smartoffice.helper.SessionManager;

public class LoginActivity extends BaseAppCompatActivity{
    private static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Request code that onActivityResult matches to recognise the RegisterActivity result.
     */
    public static final int REGISTER_REQUEST_CODE = 1324;

    private EditText textUsername;
    private EditText textPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        textUsername = findViewById(R.id.login_username);
        textPassword = findViewById(R.id.login_password);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, and result codes other than OK and CANCELED, get no handling here.
        if(requestCode == REGISTER_REQUEST_CODE){
            if(resultCode == RESULT_OK){
                toastShort(R.string.toast_message_register_succeed);
                // A successful registration skips the login form and goes straight to
                // SplashActivity.
                openActivityAndCloseThis(SplashActivity.class);
            }else if(resultCode == RESULT_CANCELED){
                toastShort(R.string.toast_message_register_cancelled);
            }
        }
    }

    public void onLoginClicked(View view) {
        String username = textUsername.getText().toString();
        String password = textPassword.getText().toString();

        // The username is checked before the password, so when both are empty only the username
        // error shows and the username field gets focus.
        if (TextUtils.isEmpty(username)) {
            // Show error
            textUsername.requestFocus();
            toastShort(R.string.toast_message_username_empty);
        } else if (TextUtils.isEmpty(password)) {
            // Show error
            textPassword.requestFocus();
            toastShort(R.string.toast_message_password_empty);
        } else {
            showLoading(R.string.dialog_message_logging_in);
            // Login to kii
            KiiUser.logIn(new KiiUserCallBack() {
                @Override
                public void onLoginCompleted(int token, KiiUser user, Exception exception) {
                    // The loading dialog is hidden first, before either outcome is handled.
                    hideLoading();
                    if (exception != null) {
                        Log.e(TAG, exception.getMessage());
                        // The exception message is formatted into the failure string resource, so
                        // the user sees the cause.
                        toastLong(getString(R.string.toast_message_login_failed, exception.getMessage()));
                    } else {
                        // MainActivity's logout clears the token under the same key.
                        SessionManager.getInstance().setString(Constant.SESSION_TOKEN, user.getAccessToken());
                        toastShort(R.string.toast_message_login_succeed);
                        openActivityAndCloseThis(SplashActivity.class);
                    }
                }
            }, username, password);
        }
    }

    public void onRegisterClicked(View view) {
        Intent intent = new Intent(this, RegisterActivity.class);
        // Started for a result so that the registration outcome returns to onActivityResult.
        startActivityForResult(intent, REGISTER_REQUEST_CODE);
    }

    public void onForgotPasswordClicked(View view) {
        ForgotPasswordDialog.show(this, new ForgotPasswordDialog.ForgotPasswordCallback() {
            @Override
            public void done(String email) {
                // The reset request is sent only after the dialog returns an email. Failure shows
                // the exception message, and success shows a long toast.
                showLoading(R.string.dialog_message_requesting_password_reset);
                KiiUser.resetPassword(email, KiiUser.NotificationMethod.EMAIL, new KiiCallback<Void>() {
                    @Override
                    public void onComplete(Void aVoid, Exception e) {
                        hideLoading();
                        if (e != null) {
                            toastLong(getString(R.string.toast_message_reset_password_failed, e.getMessage()));
                        } else {
                            toastLong(R.string.toast_message_reset_password_succeed);
                        }
                    }
                });
            }
        });
    }
}
