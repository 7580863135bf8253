/*
 * Collects email, password, full name and gender from a form, checks that the text fields are
 * filled, then registers a cloud user with that email and password. On success it starts creating
 * a matching profile record through CloudUser without waiting for it, stores the user's access
 * token in SessionManager, and closes with RESULT_OK. A failed registration shows a toast and
 * leaves the form open. Up navigation closes with RESULT_CANCELED.
 */
package id.telkom.sinergy.smartoffice.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.callback.KiiUserCallBack;

import id.telkom.sinergy.smartoffice.R;
import id.telkom.sinergy.smartoffice.cloud.CloudUser;
import id.telkom.sinergy.smartoffice.constant.Constant;
import id.telkom.sinergy.smartoffice.helper.SessionManager;

public class RegisterActivity extends BaseAppCompatActivity {

    /**
     * Views are looked up once in onCreate and read on each register click.
     */
    private EditText textEmail, textPassword, textFullname;
    private RadioGroup radioGroupGender;
    private RadioButton radioButtonGender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        textEmail = findViewById(R.id.register_email);
        textPassword = findViewById(R.id.register_password);
        textFullname = findViewById(R.id.register_fullname);
        radioGroupGender = findViewById(R.id.register_gender_group);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The result is set before closing so the caller can tell a cancelled registration from
        // RESULT_OK.
        setResult(RESULT_CANCELED);
        onBackPressed();
        return true;
    }

    /**
     * Fields are checked in order: email, password, full name. The first empty one gets focus and
     * a toast, and nothing is sent. TextUtils.isEmpty only rejects zero-length text, so a field
     * holding just spaces passes.
     */
    public void onRegisterClicked(View v) {
        String email = textEmail.getText().toString();
        if (TextUtils.isEmpty(email)) {
            textEmail.requestFocus();
            toastShort(R.string.toast_message_email_empty);
            return;
        }

        String password = textPassword.getText().toString();
        if (TextUtils.isEmpty(password)) {
            textPassword.requestFocus();
            toastShort(R.string.toast_message_password_empty);
            return;
        }

        String fullname = textFullname.getText().toString();
        if (TextUtils.isEmpty(fullname)) {
            textFullname.requestFocus();
            toastShort(R.string.toast_message_fullname_empty);
            return;
        }

        // Get selected radio button from radioGroup
        int selectedId = radioGroupGender.getCheckedRadioButtonId();
        radioButtonGender = findViewById(selectedId);
        // The button label is upper-cased before storing, so a label "Male" is saved as "MALE".
        String gender = radioButtonGender.getText().toString().toUpperCase();

        // The loading dialog stays up until the register callback, which hides it on both success
        // and failure.
        showLoading(R.string.dialog_message_registering);
        KiiUser.Builder builder = KiiUser.builderWithEmail(email);
        final KiiUser kiiUser = builder.build();
        kiiUser.setDisplayname(fullname);
        // Gender is stored as a custom "gender" field on the cloud user, next to the display name.
        kiiUser.set("gender", gender);
        // The password is passed as the last argument, after the callback.
        kiiUser.register(new KiiUserCallBack() {
            @Override
            public void onRegisterCompleted(int token, KiiUser user, Exception e) {
                hideLoading();
                if (e != null) {
                    toastLong(getString(R.string.toast_message_register_failed, e.getMessage()));
                } else {
                    // The profile record is created in the background. Its outcome is only logged,
                    // so the activity closes with RESULT_OK even if that save fails.
                    CloudUser.registerInBackground(user, new CloudUser.CloudUserCallback() {
                        @Override
                        public void done(Exception e) {
                            if (e != null) {
                                Log.e("CloudUser", "Registering cloud user failed");
                            } else {
                                Log.i("CloudUser", "Registering cloud user succeed");
                            }
                        }
                    });

                    // Save this session token
                    SessionManager.getInstance().setString(Constant.SESSION_TOKEN, user.getAccessToken());

                    // RESULT_OK must be set before onBackPressed finishes the activity, or the
                    // caller would not receive it.
                    setResult(RESULT_OK);
                    onBackPressed();
                }
            }
        }, password);

    }

}
