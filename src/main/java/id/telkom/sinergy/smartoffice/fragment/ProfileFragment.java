/*
 * Shows and edits the signed-in user's profile, read from and written back to the cloud user
 * record. On creation each field is filled from the current user. The phone and birthday fields
 * get input helpers, and the buttons start the profile update or a password change. The update
 * collects only changed values, checks the phone prefix and picks one of two update calls. Both
 * calls end in updateProfileCompleted, which hides loading, reports the result and then syncs
 * CloudUser in the background.
 */
package id.telkom.sinergy.smartoffice.fragment;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.brivelor.cloud.storage.IdentityData;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.UserFields;
import com.brivelor.cloud.storage.callback.KiiUserCallBack;
import com.brivelor.cloud.storage.callback.KiiUserUpdateCallback;

import id.telkom.sinergy.smartoffice.R;
import id.telkom.sinergy.smartoffice.cloud.CloudUser;
import id.telkom.sinergy.smartoffice.constant.TabData;
import id.telkom.sinergy.smartoffice.dialog.ChangePasswordDialog;

import java.util.Calendar;
import java.util.Locale;

public class ProfileFragment extends BaseFragment {

	private EditText textEmail;
	private EditText textFullname;
	private EditText textPhone;
	private EditText textBirthday;
	private RadioGroup radioGroupGender;
	private RadioButton radioButtonGender;
	private CheckBox checkMarried;
	private ImageButton buttonPickerBirthday;
	private Button buttonUpdateProfile;
	private Button buttonChangePassword;

	public ProfileFragment() {
	}

	public static ProfileFragment newInstance() {
		return new ProfileFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
		textEmail = rootView.findViewById(R.id.profile_email);
		textFullname = rootView.findViewById(R.id.profile_fullname);
		radioGroupGender = rootView.findViewById(R.id.profile_gender_group);
		textPhone = rootView.findViewById(R.id.profile_phone);
		textBirthday = rootView.findViewById(R.id.profile_birthday);
		buttonPickerBirthday = rootView.findViewById(R.id.profile_birthday_picker);
		checkMarried = rootView.findViewById(R.id.profile_married);
		buttonUpdateProfile = rootView.findViewById(R.id.profile_update);
		buttonChangePassword = rootView.findViewById(R.id.profile_change_password);

		final KiiUser user = KiiUser.getCurrentUser();
		textEmail.setText(user.getEmail());
		textEmail.setEnabled(false);
		textFullname.setText(user.getDisplayname());

		// Any stored gender other than MALE, ignoring case, selects the female button.
		radioGroupGender.check(user.getString("gender").equalsIgnoreCase("MALE") ? R.id.profile_gender_male : R.id.profile_gender_female);

		// check for phone number
		final String phone = user.getPhone();
		textPhone.setText(TextUtils.isEmpty(phone) ? "" : phone);

		// handle phone number input
		textPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				String input = textPhone.getText().toString();
				if (hasFocus) {
					textPhone.setText(TextUtils.isEmpty(input) ? "+62" : input);
				} else {
					// A field left holding only the prefix counts as empty, so an untouched field
					// saves no phone.
					if (input.equals("+62")) {
						textPhone.setText("");
					} else {
						textPhone.setText(input);
					}
				}
			}
		});

		// set birthday
		final String birthday = user.getString("birthday", null);
		textBirthday.setText(TextUtils.isEmpty(birthday) ? "" : birthday);

		// handle birthday clicked
		buttonPickerBirthday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens on today's date, not on the stored birthday.
				Calendar c = Calendar.getInstance(Locale.getDefault());
				int mYear = c.get(Calendar.YEAR);
				int mMonth = c.get(Calendar.MONTH);
				int mDay = c.get(Calendar.DAY_OF_MONTH);

				final DatePickerDialog datePicker = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						Calendar cal = Calendar.getInstance(Locale.getDefault());
						cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						cal.set(Calendar.MONTH, monthOfYear);
						cal.set(Calendar.YEAR, year);
						int y = cal.get(Calendar.YEAR);
						// Calendar months are zero-based, so one is added for display; picking 5
						// March 1990 gives monthOfYear 2, m 3, and the format gets d 5, m 3, y
						// 1990.
						int m = (cal.get(Calendar.MONTH) + 1);
						int d = cal.get(Calendar.DAY_OF_MONTH);
						textBirthday.setText(getString(R.string.value_birthday, d, m, y));
					}
				}, mYear, mMonth, mDay);
				datePicker.show();
			}
		});

		// set married
		checkMarried.setChecked(user.getBoolean("isMarried", false));

		// update profile
		buttonUpdateProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only values that differ from the stored ones are added, so an unchanged form
				// sends just country and marital status.
				final KiiUser user = KiiUser.getCurrentUser();

				UserFields userFields = new UserFields();
				// Country is set to ID on every update.
				userFields.putCountry("ID");

				IdentityData identityData = null;

				String fullname = textFullname.getText().toString();
				if (!user.getDisplayname().equals(fullname)) {
					userFields.putDisplayName(fullname);
				}

				int selectedGenderId = radioGroupGender.getCheckedRadioButtonId();
				// The checked button's label, uppercased, is the stored gender value, matching the
				// MALE check made at load; for example a label Male becomes MALE.
				radioButtonGender = rootView.findViewById(selectedGenderId);
				String gender = radioButtonGender.getText().toString().toUpperCase();
				if (!gender.equals(user.getString("gender"))) {
					userFields.set("gender", gender);
				}

				String phone = textPhone.getText().toString();
				// An empty phone field skips the phone step, and the stored phone stays as it is.
				if (!TextUtils.isEmpty(phone)) {
					boolean prefixInternational = phone.startsWith("+62");

					// A non-empty number without the +62 prefix stops the whole update before the
					// loading indicator is shown.
					if (!prefixInternational) {
						Toast.makeText(getContext(), "Format phone number failed, use international country code +62!", Toast.LENGTH_LONG).show();
						return;
					} else {
						if (!phone.equals(user.getPhone())) {
							// A changed phone travels as identity data built from the account
							// email plus the new number, not through userFields.
							IdentityData.Builder builder = IdentityData.Builder.newWithEmail(user.getEmail());
							builder.withPhone(phone);
							identityData = builder.build();
						}
					}
				}

				String birthday = textBirthday.getText().toString();
				if (!birthday.equals(user.getString("birthday", null))) {
					userFields.set("birthday", birthday);
				}

				// Marital status is sent on every update, changed or not.
				userFields.set("isMarried", checkMarried.isChecked());

				activity.showLoading("Updating user profiles...");
				// identityData is non-null only for a valid, changed phone, which selects the
				// update overload that carries it.
				if (identityData != null) {
					user.update(identityData, userFields, new KiiUserUpdateCallback() {
						@Override
						public void onUpdateCompleted(KiiUser kiiUser, Exception e) {
							updateProfileCompleted(kiiUser, e);
						}
					});
				} else {
					user.update(userFields, new KiiUserUpdateCallback() {
						@Override
						public void onUpdateCompleted(KiiUser kiiUser, Exception e) {
							updateProfileCompleted(kiiUser, e);
						}
					});
				}
			}
		});

		// change password
		buttonChangePassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChangePasswordDialog.show(getContext(), new ChangePasswordDialog.ChangePasswordCallback() {
					@Override
					public void done(String oldPassword, String newPassword, String confirmPassword) {
						activity.showLoading("Changing password...");
						// The library call takes the new password first and the old one second.
						KiiUser.getCurrentUser().changePassword(new KiiUserCallBack() {
							@Override
							public void onChangePasswordCompleted(int token, Exception e) {
								activity.hideLoading();
								if (e != null) {
									activity.toastLong("Error changing password, cause : " + e.getMessage());
								} else {
									activity.toastShort("Password changed...");
								}
							}
						}, newPassword, oldPassword);
					}
				});
			}
		});

		return rootView;
	}

	public void onPrepareOptionsMenu(Menu menu) {
		activity.showOptionsMenu(TabData.PROFILE);
	}

	/**
	 * Both update paths end here. On success the host shows its toast first, then
	 * CloudUser.updateInBackground runs with the returned user; that step's outcome is only
	 * logged, so the user sees nothing if it fails.
	 */
	private void updateProfileCompleted(KiiUser kiiUser, Exception e) {
		activity.hideLoading();

		if (e != null) {
			activity.toastLong("Error updating user, cause : " + e.getMessage());
		} else {
			activity.toastShort("Update user success...");
			CloudUser.updateInBackground(kiiUser, new CloudUser.CloudUserCallback() {
				@Override
				public void done(Exception e) {
					if (e != null) {
						Log.e("CloudUser", "Updating cloud user failed");
					} else {
						Log.i("CloudUser", "Updating cloud user succeed");
					}
				}
			});
		}
	}
}
