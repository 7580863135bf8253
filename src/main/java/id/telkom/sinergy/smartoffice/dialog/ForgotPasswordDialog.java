/*
 * Shows a modal dialog that asks for an email address for password recovery. The positive button
 * rejects an empty or badly formed address with a toast and leaves the dialog open. A valid
 * address goes to the caller's callback and then the dialog closes; the actual recovery request is
 * left to the caller.
 */
package id.telkom.sinergy.smartoffice.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import id.telkom.sinergy.smartoffice.R;

public class ForgotPasswordDialog {

    private final Context context;
    private final ForgotPasswordCallback callback;
    private AlertDialog.Builder builder;
    private View view;
    private EditText textEmail;

    /**
     * Private so callers use show(), which builds and displays the dialog through this
     * constructor.
     */
    private ForgotPasswordDialog(Context context, ForgotPasswordCallback callback) {
        this.context = context;
        this.callback = callback;
        initializeDialog();
    }

    public static void show(@NonNull Context context, @NonNull ForgotPasswordCallback callback) {
        new ForgotPasswordDialog(context, callback);
    }

    @SuppressLint("InflateParams")
    private void initializeDialog() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.dialog_forgot_password, null);

        textEmail = view.findViewById(R.id.forgot_email);

        builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
        builder.setTitle(R.string.dialog_forgot_password_title);
        builder.setView(view);
        builder.setNegativeButton(R.string.dialog_forgot_password_negative_button, null);
        // Real handling is attached after show() so the dialog stays open on invalid input
        builder.setPositiveButton(R.string.dialog_forgot_password_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // getButton only returns the button after show(); this listener replaces the default
        // close-on-click behaviour so invalid input keeps the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is not trimmed, so an address with leading or trailing spaces fails the
                // pattern check below.
                String email = textEmail.getText().toString();

                if (TextUtils.isEmpty(email)) {
                    Toast.makeText(context, R.string.toast_message_recovery_email_empty, Toast.LENGTH_LONG).show();
                } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    Toast.makeText(context, R.string.toast_message_invalid_email_address, Toast.LENGTH_LONG).show();
                } else {
                    callback.done(email);
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Gets the address exactly as typed, already known to be non-empty and well formed.
     */
    public interface ForgotPasswordCallback {
        void done(String email);
    }
}
