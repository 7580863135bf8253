/*
 * Application subclass that, at process start, initializes SessionManager, then Kii with the app
 * id, key and site from Constant, and then CBApp, so each activity can rely on these being set up.
 */
package id.telkom.sinergy.smartoffice;

import android.app.Application;

import com.obnono.cubeacon.CBApp;
import com.brivelor.cloud.storage.Kii;

import id.telkom.sinergy.smartoffice.constant.Constant;
import id.telkom.sinergy.smartoffice.helper.SessionManager;

public class SmartOffice extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SessionManager.initialize(this);
        Kii.initialize(this, Constant.KII_APP_ID, Constant.KII_APP_KEY, Constant.KII_SITE, true);
        CBApp.initialize(this);
    }
}
