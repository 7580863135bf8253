/*
 * Starts the app from its launcher intent with native graphics on a fixed 360x640 dp xhdpi screen.
 * For each screen it reaches, it prints the class and visible texts and writes a PNG of the decor
 * view under target/. The one test checks that launching builds the SessionManager and CBApp
 * singletons and shows the version line. It then checks that the splash is still open after 2400
 * ms, is finishing by 2500 ms, and with no session hands over to LoginActivity.
 */
package id.telkom.sinergy.smartoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.obnono.cubeacon.CBApp;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import id.telkom.sinergy.smartoffice.activity.LoginActivity;
import id.telkom.sinergy.smartoffice.activity.SplashActivity;
import id.telkom.sinergy.smartoffice.helper.SessionManager;

/**
 * J1, and the README's start command: launches the app from the manifest's launcher intent, prints
 * each screen it reaches with its visible texts and saves a PNG of it under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchTest extends AppTest {

    @Test
    public void launchShowsVersionThenLoginWithoutSession() throws Exception {
        Activity splash = launch();
        show(splash);
        assertTrue(splash instanceof SplashActivity);
        assertNotNull(SessionManager.getInstance());
        assertNotNull(CBApp.getInstance());
        assertTrue(visibleTexts(splash).contains("Version 0.5.0"));

        // The splash finishes somewhere between 2400 and 2500 ms of looper time; the two steps pin
        // it inside that window.
        advance(2400);
        assertFalse(splash.isFinishing());
        advance(100);
        assertTrue(splash.isFinishing());
        Activity login = next(splash);
        show(login);
        assertEquals(LoginActivity.class, login.getClass());
    }

    private static void show(Activity activity) throws Exception {
        System.out.println("Screen: " + activity.getClass().getName());
        System.out.println("Texts: " + visibleTexts(activity));
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the screen qualifier fixes.
        // FileOutputStream resolves the path against the working directory and throws if target/
        // is missing.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved: " + png.getAbsolutePath());
    }
}
