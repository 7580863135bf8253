/*
 * Base activity that gives subclasses a shared blocking progress dialog, helpers for opening other
 * activities, and toast shortcuts. onCreate creates the dialog, so it must run before showLoading
 * or hideLoading. The string-resource overloads resolve the text and delegate to the String
 * versions.
 */
package id.telkom.sinergy.smartoffice.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import id.telkom.sinergy.smartoffice.R;

public class BaseAppCompatActivity extends AppCompatActivity {
    /**
     * Set to the activity itself in onCreate, for subclasses that need a Context inside callbacks.
     */
    protected Context context;
    protected ProgressDialog loading;
    private Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        loading = new ProgressDialog(this);
        loading.setIndeterminate(true);
        // Back presses and outside touches cannot cancel it, so it stays up until hideLoading is
        // called.
        loading.setCancelable(false);
        loading.setCanceledOnTouchOutside(false);
    }

    public void showLoading() {
        showLoading(R.string.text_loading);
    }

    public void showLoading(@StringRes int resId) {
        showLoading(getString(resId));
    }

    public void showLoading(@NonNull String message) {
        loading.setMessage(message);
        loading.show();
    }

    public void hideLoading() {
        loading.dismiss();
    }

    /**
     * Starts the target activity first and then finishes this one, so this activity leaves the
     * back stack.
     */
    public void openActivityAndCloseThis(Class<?> cls) {
        openActivity(cls);
        finish();
    }

    public void openActivity(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
    }

    public void toastLong(@StringRes int resId) {
        toastLong(getString(resId));
    }

    public void toastLong(@NonNull String message) {
        // Only the latest toast is kept in the field; showing a new toast does not cancel an
        // earlier one.
        toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.show();
    }

    public void toastShort(@StringRes int resId) {
        toastShort(getString(resId));
    }

    public void toastShort(@NonNull String message) {
        toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.show();
    }
}
