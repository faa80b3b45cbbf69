/*
 * Pairs the detector with the host before the activity is built, so the bonded device and the
 * answering socket are in place when MainActivity starts. awaitApp then pumps the main looper
 * until the app reaches each expected state, and each state is captured from the activity's decor
 * view into a PNG. The run fails if the app takes longer than 10 s to reach either state.
 */
package it.vellevel.gammaedu;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.navigation.Navigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start on its host, Robolectric: a phone with Bluetooth on and the detector stand-in
 * bonded, permissions granted. It opens MainActivity, writes target/start.png (the main menu),
 * clicks New and writes target/start-connected.png once the detector has answered.
 * Run with: mvn -B test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
    @Test
    public void start() throws Exception {
        // This must come before buildActivity, since the activity looks for a bonded detector as
        // it starts.
        DetectorStandIn.pairWithHost(DetectorStandIn.plainRates());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // setup() takes the activity through create, start, resume and layout, so the decor view
        // has a size when it is drawn.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The screenshot waits until the app has bound, so it shows the menu as the user would see
        // it once ready.
        DetectorStandIn.awaitApp(() -> activity.mBound);
        screenshot(activity, "target/start.png");

        activity.findViewById(R.id.button_new).performClick();
        // Clicking New leads to the input screen only after the detector has answered, so the test
        // waits for that destination.
        DetectorStandIn.awaitApp(() -> Navigation.findNavController(activity,
                R.id.nav_host_fragment_content_main).getCurrentDestination().getId() == R.id.inputFragment);
        screenshot(activity, "target/start-connected.png");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The voltage item's title shows what the app read from the detector's poll reply.
        System.out.println("Connected: input screen shown, toolbar shows "
                + toolbar.getMenu().findItem(R.id.voltage_text).getTitle());
    }

    private static void screenshot(MainActivity activity, String file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so this depends on the view having
        // been laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless; the quality value 100 is ignored for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file);
    }
}
