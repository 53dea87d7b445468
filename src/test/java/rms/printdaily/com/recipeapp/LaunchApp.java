package rms.printdaily.com.recipeapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import rms.printdaily.com.recipeapp.activity.ActivityLogin;
import stubs.devices.DigitalScale;
import stubs.devices.LabelPrinter;
import stubs.devices.Plc;

/**
 * The start command, not a test (Surefire's default includes skip it):
 *   mvn -B -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 * Starts the stand-in backend and devices, launches the manifest's launcher activity under
 * Robolectric and prints the first screen's visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        Backend.start();
        new DigitalScale(19001, Arrays.asList(12.34, 12.5)).start();
        new Plc(19002).start();
        new LabelPrinter(19003, null).start();
        new LabelPrinter(19004, null).start();
        new Plc(19005).start();
        Activity a = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.print("=== " + a.getClass().getSimpleName() + " visible texts ===\n" + Backend.texts(a.getWindow().getDecorView()));
    }
}
