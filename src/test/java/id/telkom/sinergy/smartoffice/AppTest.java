package id.telkom.sinergy.smartoffice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.callback.KiiObjectCallBack;
import com.brivelor.cloud.storage.callback.KiiQueryCallBack;
import com.brivelor.cloud.storage.callback.KiiUserCallBack;
import com.brivelor.cloud.storage.query.KiiQuery;
import com.brivelor.cloud.storage.query.KiiQueryResult;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import id.telkom.sinergy.smartoffice.activity.MainActivity;
import id.telkom.sinergy.smartoffice.cloud.CloudUser;

/**
 * Plays the host's part: starts activities the way the system would and drives the main looper.
 * Robolectric keeps static fields from test to test, so the singletons and the cloud stand-in's
 * data are dropped after each test; the next test's SmartOffice sets them up again.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> controller : controllers) {
            // Finished first, as the app's own exits do: TabData's fragments outlive the activity,
            // and an unfinished one would hand its views' state on to the next test's.
            controller.get().finish();
            controller.close();
        }
        KiiUser.logOut();
        CloudUser.logout();
        for (String singleton : new String[]{"com.obnono.cubeacon.CBApp", "com.obnono.cubeacon.CBManager",
                "com.obnono.cubeacon.CBDevice", "com.obnono.cubeacon.Foreground"}) {
            Field instance = Class.forName(singleton).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        for (Field field : Class.forName("com.brivelor.cloud.storage.Cloud").getDeclaredFields()) {
            if (Map.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                ((Map<?, ?>) field.get(null)).clear();
            }
        }
    }

    /** Starts the activity that the manifest's launcher intent names. */
    protected Activity launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
    }

    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    protected Activity start(Intent intent) throws Exception {
        return start((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    protected ActivityController<?> controllerOf(Activity activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new AssertionError(activity + " was not started here");
    }

    /** Starts the activity that {@code from} asked for last. */
    protected Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        return start(intent);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Saves an office beacon into bucket "Beacon", as the administrator would. */
    protected static void saveBeacon(String name, String uuid, int major, int minor) {
        KiiObject beacon = Kii.bucket("Beacon").object();
        beacon.set("name", name);
        beacon.set("uuid", uuid);
        beacon.set("major", major);
        beacon.set("minor", minor);
        beacon.set("color", "#1565C0");
        beacon.save(new KiiObjectCallBack() {
            @Override
            public void onSaveCompleted(int token, KiiObject object, Exception exception) {
            }
        });
        idle();
    }

    /** Every object in the cloud bucket. */
    protected static List<KiiObject> bucket(String name) {
        final List<KiiObject> objects = new ArrayList<>();
        Kii.bucket(name).query(new KiiQueryCallBack<KiiObject>() {
            @Override
            public void onQueryCompleted(int token, KiiQueryResult<KiiObject> result, Exception e) {
                objects.addAll(result.getResult());
            }
        }, new KiiQuery());
        idle();
        return objects;
    }

    /** Makes an account in the cloud, as a colleague's phone would have, and leaves it logged out. */
    protected static void createAccount(String email, String password, String name, String gender) {
        KiiUser user = KiiUser.builderWithEmail(email).build();
        user.setDisplayname(name);
        user.set("gender", gender);
        user.register(new KiiUserCallBack() {
        }, password);
        idle();
        KiiUser.logOut();
    }

    /** Types the credentials into LoginActivity and presses its "login" button. */
    protected static void logIn(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_username)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        idle();
    }

    /** From the launcher through Splash and Login to MainActivity, with one office beacon saved. */
    protected MainActivity openMain(String email, String password) throws Exception {
        saveBeacon(OFFICE, OFFICE_UUID, 1, 2);
        Activity splash = launch();
        advance(2500);
        Activity login = next(splash);
        logIn(login, email, password);
        return (MainActivity) next(next(login));
    }

    protected static final String OFFICE = "Office Lobby";
    protected static final String OFFICE_UUID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";

    /** The texts a person sees on the activity's screen, in layout order. */
    protected static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
