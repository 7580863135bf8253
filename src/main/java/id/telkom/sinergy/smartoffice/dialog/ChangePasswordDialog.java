/*
 * Shows a modal dialog for changing a password, with fields for the old, new and confirmation
 * passwords. The positive button checks the input in a fixed order and shows a toast for the first
 * problem it finds, keeping the dialog open. Only input that passes every check reaches the
 * callback, after which the dialog closes. No password is sent anywhere by this code; the caller
 * decides what to do with the values.
 */
package id.telkom.sinergy.smartoffice.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import id.telkom.sinergy.smartoffice.R;

public class ChangePasswordDialog {

    private final Context context;
    private final ChangePasswordCallback callback;
    private AlertDialog.Builder builder;
    private View view;
    private EditText textOldPass, textNewPass, textConfirmPass;

    /**
     * Private so callers use show(); the constructor builds and shows the dialog at once.
     */
    private ChangePasswordDialog(Context context, ChangePasswordCallback callback) {
        this.context = context;
        this.callback = callback;
        initializeDialog();
    }

    public static void show(@NonNull Context context, @NonNull ChangePasswordCallback callback) {
        new ChangePasswordDialog(context, callback);
    }

    @SuppressLint("InflateParams")
    private void initializeDialog() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.dialog_change_password, null);

        textOldPass = view.findViewById(R.id.password_old);
        textNewPass = view.findViewById(R.id.password_new);
        textConfirmPass = view.findViewById(R.id.password_confirm);

        builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
        builder.setTitle(R.string.dialog_change_password_title);
        builder.setView(view);
        builder.setNegativeButton(R.string.dialog_change_password_negative_button, null);
        // Real handling is attached after show() so the dialog stays open on invalid input
        builder.setPositiveButton(R.string.dialog_change_password_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // getButton only works after show(); this click listener replaces the default one, so the
        // dialog no longer closes by itself.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPass = textOldPass.getText().toString();
                String newPass = textNewPass.getText().toString();
                String confirmPass = textConfirmPass.getText().toString();

                // Checks run top to bottom and only the first failure is reported; for example,
                // old "a", new "a", confirm "b" shows the same-as-old message and never reports
                // the mismatch.
                if (TextUtils.isEmpty(oldPass)) {
                    Toast.makeText(context, R.string.toast_message_old_password_empty, Toast.LENGTH_LONG).show();
                    textOldPass.requestFocus();
                } else if (TextUtils.isEmpty(newPass)) {
                    Toast.makeText(context, R.string.toast_message_new_password_empty, Toast.LENGTH_LONG).show();
                    textNewPass.requestFocus();
                } else if (TextUtils.isEmpty(confirmPass)) {
                    Toast.makeText(context, R.string.toast_message_confirm_password_empty, Toast.LENGTH_LONG).show();
                    textConfirmPass.requestFocus();
                } else if (oldPass.equals(newPass)) {
                    Toast.makeText(context, R.string.toast_message_old_password_same_as_new, Toast.LENGTH_LONG).show();
                } else if (!newPass.equals(confirmPass)) {
                    Toast.makeText(context, R.string.toast_message_new_and_confirm_password_not_match, Toast.LENGTH_LONG).show();
                } else {
                    // confirmPass always equals newPass at this point, so callers can rely on
                    // that.
                    callback.done(oldPass, newPass, confirmPass);
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Called at most once per dialog, only with non-empty values where new differs from old and
     * matches the confirmation.
     */
    public interface ChangePasswordCallback {
        void done(String oldPass, String newPass, String confirmPass);
    }
}
