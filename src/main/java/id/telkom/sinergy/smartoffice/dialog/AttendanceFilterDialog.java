/*
 * Shows a modal dialog for choosing how the attendance log is filtered: whether check-ins and
 * check-outs are included, how many entries appear, and the sort order. The form is seeded from
 * values saved in SessionManager under the Constant filter keys. On confirm, the raw widget values
 * go to the caller's callback, and nothing in this code saves them back. show() is the only way
 * in: it creates the object, and the constructor builds and displays the dialog at once.
 */
package id.telkom.sinergy.smartoffice.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import id.telkom.sinergy.smartoffice.R;
import id.telkom.sinergy.smartoffice.constant.Constant;
import id.telkom.sinergy.smartoffice.helper.SessionManager;

public class AttendanceFilterDialog {

    private final Context context;
    private final AttendanceFilterCallback callback;
    private AlertDialog.Builder builder;
    private View view;
    private CheckBox checkIn, checkOut;
    private Spinner spinnerLimit;
    private RadioGroup filterGroup;
    private RadioButton filterButton;

    /**
     * Private so callers go through show(); nothing needs to keep the instance, because the button
     * listeners hold the state they use.
     */
    private AttendanceFilterDialog(Context context, AttendanceFilterCallback callback) {
        this.context = context;
        this.callback = callback;
        initializeDialog();
    }

    public static void show(@NonNull Context context, @NonNull AttendanceFilterCallback callback) {
        new AttendanceFilterDialog(context, callback);
    }

    @SuppressLint("InflateParams")
    private void initializeDialog() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.dialog_attendance_filter, null);

        checkIn = view.findViewById(R.id.attendance_check_in);
        checkOut = view.findViewById(R.id.attendance_check_out);
        spinnerLimit = view.findViewById(R.id.attendance_limit);
        filterGroup = view.findViewById(R.id.attendance_sort);

        boolean isCheckIn = SessionManager.getInstance().getBoolean(Constant.FILTER_CHECK_IN);
        checkIn.setChecked(isCheckIn);

        boolean isCheckOut = SessionManager.getInstance().getBoolean(Constant.FILTER_CHECK_OUT);
        checkOut.setChecked(isCheckOut);

        // Integer.MAX_VALUE stands for the "All" entry of the spinner
        int limit = SessionManager.getInstance().getInteger(Constant.FILTER_LIMIT);
        String limitItem;
        // For example, a stored 25 becomes "25", and the spinner entry is then found by its text.
        if (limit == Integer.MAX_VALUE) {
            limitItem = "All";
        } else {
            limitItem = String.valueOf(limit);
        }
        // If no spinner entry matches the text, getIndex falls back to position 0, so an unknown
        // stored limit selects the first entry.
        spinnerLimit.setSelection(getIndex(spinnerLimit, limitItem), true);

        boolean isSortAsc = SessionManager.getInstance().getBoolean(Constant.FILTER_SORT);
        // true selects the ascending button and false the descending one, so exactly one radio
        // button starts checked.
        filterButton = view.findViewById(isSortAsc ? R.id.attendance_sort_asc : R.id.attendance_sort_desc);
        filterButton.setChecked(true);

        builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
        builder.setTitle(R.string.dialog_attendance_filter_title);
        builder.setView(view);
        builder.setNegativeButton(R.string.dialog_attendance_filter_negative_button, null);
        // Real handling is attached after show() so the dialog closes only when we dismiss it
        builder.setPositiveButton(R.string.dialog_attendance_filter_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // getButton returns the button only after show(), which is why this listener is attached
        // here and not on the builder.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isCheckedIn = checkIn.isChecked();
                boolean isCheckedOut = checkOut.isChecked();
                // The limit is passed as the spinner's text, either a number string or "All", so
                // the callback must parse it and map "All" itself.
                String limit = spinnerLimit.getSelectedItem().toString();
                int selectedSortId = filterGroup.getCheckedRadioButtonId();

                // Reuses the field for whichever radio button is now checked; the group always has
                // one, because one was checked during setup.
                filterButton = view.findViewById(selectedSortId);
                // The sort is reported as the button's visible label, not its id, so callers that
                // compare against fixed strings depend on the layout's text.
                String sort = filterButton.getText().toString();
                callback.done(isCheckedIn, isCheckedOut, limit, sort);
                dialog.dismiss();
            }
        });
    }

    /**
     * Case-insensitive linear search over the spinner's items that returns the first match, or 0
     * when nothing matches.
     */
    private int getIndex(Spinner spinner, String myString) {
        int index = 0;

        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Receives the dialog's values only when the user presses the positive button; cancelling
     * never calls it.
     */
    public interface AttendanceFilterCallback {
        void done(boolean isCheckIn, boolean isCheckOut, String limit, String sort);
    }
}
