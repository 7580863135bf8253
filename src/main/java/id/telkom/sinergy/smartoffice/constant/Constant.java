/*
 * Shared constant values: the app credentials and site for the imported cloud storage client, and
 * the string keys under which session data and the attendance filter settings are stored.
 */
package id.telkom.sinergy.smartoffice.constant;

import com.brivelor.cloud.storage.Kii;

public final class Constant {
    public static final String KII_APP_ID = "YOUR_KII_APP_ID";
    public static final String KII_APP_KEY = "YOUR_KII_APP_KEY";
    public static final Kii.Site KII_SITE = Kii.Site.SG;

    public static final String SESSION_TOKEN = "sessionTokenKii";
    public static final String USER_OBJECT_URI = "userObjectUri";

    /**
     * AttendanceFilterDialog reads these keys through SessionManager to restore the last chosen
     * filter.
     */
    public static final String FILTER_CHECK_IN = "filterCheckIn";
    public static final String FILTER_CHECK_OUT = "filterCheckOut";
    public static final String FILTER_LIMIT = "filterLimit";
    public static final String FILTER_SORT = "filterSort";
}
