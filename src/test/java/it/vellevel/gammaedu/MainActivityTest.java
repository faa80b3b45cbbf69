/*
 * Runs the app's jobs under Robolectric end to end. start builds MainActivity, waits for the
 * service binding, then puts a recording Messenger in front of the real one. Every message type
 * the activity sends is thus logged in sent and still reaches BluetoothService. Helpers pair
 * DetectorStandIn with the host, move the main looper's clock, act as camera, GPS and document
 * picker by answering the intents the activity starts, and read back files and content URIs. Tests
 * check screens, view texts, sent types and written files against the rates, windows and
 * sensitivities DetectorStandIn exposes.
 */
package it.vellevel.gammaedu;

import static android.os.Looper.getMainLooper;
import static it.vellevel.gammaedu.DetectorStandIn.awaitApp;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.navigation.Navigation;

import com.github.mikephil.charting.charts.BarChart;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Each job run the way a user runs it: through MainActivity, its fragments and the real
 * BluetoothService, with the detector stand-in bonded where a job needs the detector.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Per-bin count rates handed to pairWithHost; the tests expect a bin's count to be
     * Math.round(rate × seconds counted).
     */
    private static final double[] RATES = DetectorStandIn.plainRates();
    /**
     * Extra that holds the requested permission names; grantNext uses it to tell permission
     * requests apart from other started activities.
     */
    private static final String PERMISSIONS = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /** Types of the messages the activity has sent to the service. */
    private final List<Integer> sent = new ArrayList<>();

    /**
     * Must run before any helper that touches activity, sent or the service; every test reaches it
     * directly or through connect, startRun or openSaved.
     */
    private void start() throws Exception {
        // FileProvider keeps its roots in a static cache, which would outlive this test's files dir.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // Granting these before setup keeps this activity from asking; the first test denies them
        // on purpose to watch the requests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // mService can be wrapped only after the binding has set it, so the test waits on mBound
        // first.
        awaitApp(() -> activity.mBound);
        Messenger service = activity.mService;
        // The wrapper records each GSMessage type and forwards a copy; Message.obtain(m) is needed
        // because m is recycled once this handler returns.
        activity.mService = new Messenger(new Handler(getMainLooper(), m -> {
            sent.add(((GSMessage) m.obj).getType());
            try {
                service.send(Message.obtain(m));
            } catch (RemoteException e) {
                // A failed forward fails the test rather than dropping the message unseen.
                throw new AssertionError(e);
            }
            return true;
        }));
    }

    private void connect() throws Exception {
        // Pairing comes before start so the bonded device already exists when the service looks
        // for it.
        DetectorStandIn.pairWithHost(RATES);
        start();
        click(R.id.button_new);
        // The input screen is where a successful connection leaves the app, so later steps begin
        // there.
        awaitApp(() -> screen() == R.id.inputFragment);
    }

    private int screen() {
        // Id of the nav destination now shown, compared with the fragment ids in R.id.
        return Navigation.findNavController(activity, R.id.nav_host_fragment_content_main).getCurrentDestination().getId();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs the work the click posted, such as navigation or a toast, before the test
        // looks.
        shadowOf(getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String voltage() {
        // The voltage is the title of a toolbar menu item, such as "0 V" after VOFF.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.voltage_text).getTitle().toString();
    }

    /** Moves the host's clock on by whole seconds: the activity polls the detector each second. */
    private static void elapse(int seconds) {
        // Runs every main-looper task due within the span, in time order, so delayed work fires as
        // it would in real time.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private Intent next(String action) {
        Intent intent;
        do {
            // Each call consumes the queue of started intents, skipping those with other actions,
            // so a later call sees only what came after.
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && !action.equals(intent.getAction()));
        assertNotNull("no " + action + " started", intent);
        return intent;
    }

    /** Clicks a result screen button and returns the intent offered in the chooser it opens. */
    private Intent chosen(int button) {
        click(button);
        // The chooser carries the intent the user would pick as its EXTRA_INTENT.
        return next(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Writes a 40x20 JPEG with the given EXIF orientation where uri points. */
    private static void writePhoto(Uri uri, int orientation) throws Exception {
        // 40 wide by 20 high, so a photo turned by 90° later shows as 20 by 40.
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File jpeg = File.createTempFile("photo", ".jpg");
        try (OutputStream out = new FileOutputStream(jpeg)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // ExifInterface edits the temp file in place; the finished bytes are then copied to uri.
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
        exif.saveAttributes();
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(uri)) {
            Files.copy(jpeg.toPath(), out);
        }
    }

    /** The camera app: answers the capture intent by writing a photo to its EXTRA_OUTPUT. */
    private void takePhoto() throws Exception {
        // A camera activity with a matching filter is registered so the capture intent resolves.
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);
        click(R.id.capturedPhotoView);
        Intent capture = next(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo must go to MediaStore, and the acquisition must hold that URI before the
        // result comes back.
        assertEquals(MediaStore.AUTHORITY, uri.getAuthority());
        assertEquals(uri.toString(), activity.acquisition.getPhotoUri());
        writePhoto(uri, ExifInterface.ORIENTATION_NORMAL);
        // RESULT_OK with no data is enough, since the photo already sits at EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        shadowOf(getMainLooper()).idle();
    }

    /** A GPS fix reaches the app's location listener. */
    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(3);
        // Stamped with the current elapsed realtime, as a fresh fix would be.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the fix to the listeners registered with LocationManager.
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(getMainLooper()).idle();
    }

    private void fillIn(String runName, String environment, String minutes) {
        ((EditText) activity.findViewById(R.id.editTextRunName)).setText(runName);
        ((EditText) activity.findViewById(R.id.editTextEnvironment)).setText(environment);
        ((EditText) activity.findViewById(R.id.editTextMinutes)).setText(minutes);
    }

    /**
     * Minutes "1" makes a 60 s run; the start test shows "2" becoming 120 s.
     */
    private void startRun() throws Exception {
        connect();
        takePhoto();
        fillIn("river bank", "meadow", "1");
        click(R.id.imageViewStart);
        // Each test moves the clock one second before waiting for the acquisition screen to appear
        // after a start.
        elapse(1);
        awaitApp(() -> screen() == R.id.acquisitionFragment);
    }

    /** One second on: the activity polls, and the detector's run update (a new spectrum) arrives. */
    private void step() throws InterruptedException {
        // step needs each run update to install a new Spectrum object, since it compares
        // references; an update with the same object would not end the wait.
        Spectrum before = activity.acquisition.getSpectrum();
        elapse(1);
        awaitApp(() -> activity.acquisition.getSpectrum() != before);
    }

    /** Steps on until the detector has counted at least the given seconds. */
    private void runUntil(int elapsed) throws InterruptedException {
        // Moves one second at a time, so the count reached can pass the target; callers read
        // getElapsed afterwards.
        while (activity.acquisition.getElapsed() < elapsed) {
            step();
        }
    }

    private void runTo(DetectorStatus status) throws InterruptedException {
        // Steps through every status on the way, e.g. DAQ then CALC before DONE.
        while (activity.acquisition.getDetectorStatus() != status) {
            step();
        }
    }

    /** A finished run with a GPS fix: 60 s of counts, then calculating, then done. */
    private void runToDone() throws Exception {
        startRun();
        // The fix arrives after the run has started; the saved file later shows it as the run's
        // location.
        fix(44.5, 11.25);
        runTo(DetectorStatus.DONE);
        awaitApp(() -> screen() == R.id.resultFragment);
    }

    /** A saved run on file, opened with the main menu's Old button. */
    private Acquisition openSaved(boolean withLocation) throws Exception {
        start();
        Acquisition saved = new Acquisition();
        // A done update built by hand; the tests read back from it the run name dune, 3.1 ± 0.2
        // for cps_K and 8.2 ± 0.6 ppm for ab_Th.
        saved.update(new GSMessage(18, 0, "1;700;dune;60;60;1,2,3;3.1;0.2;1.2;0.1;0.6;0.1;1.4;0.1;2.5;0.3;8.2;0.6;1.5;0"));
        saved.setEnvironment("beach");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "site.jpg");
        // The insert gives a MediaStore content URI for writePhoto to fill.
        Uri photo = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // ROTATE_90 lets the KMZ test see the turn: 40×20 is stored, 20×40 is shared.
        writePhoto(photo, ExifInterface.ORIENTATION_ROTATE_90);
        saved.setPhotoUri(photo.toString());
        if (withLocation) saved.setLocation(new SimpleLocation(44.49, 11.34, 5));
        // The file holds the Gson JSON of the acquisition, the same form the save test reads back.
        open(new Gson().toJson(saved));
        awaitApp(() -> screen() == R.id.resultFragment);
        return saved;
    }

    /** Picks a file that holds the given text with the main menu's Old button. */
    private void open(String json) throws Exception {
        // A cache-dir file, returned by file URI, is what the picker hands back.
        File file = new File(activity.getCacheDir(), "saved.json");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(json);
        }
        click(R.id.button_old);
        Intent open = next(Intent.ACTION_OPEN_DOCUMENT);
        // The open request asks for JSON documents only.
        assertEquals("application/json", open.getType());
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(getMainLooper()).idle();
    }

    /** Answers the activity's next permission request, granting all it asks, and returns what it asked. */
    private static List<String> grantNext(Activity asking) {
        Intent ask;
        do {
            ask = shadowOf(asking).getNextStartedActivity();
        } while (ask.getStringArrayExtra(PERMISSIONS) == null);
        String[] names = ask.getStringArrayExtra(PERMISSIONS);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        // The result lists the names with a zero-filled int array; 0 is
        // PackageManager.PERMISSION_GRANTED, so every permission reads as granted.
        shadowOf(asking).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra(PERMISSIONS, names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]));
        shadowOf(getMainLooper()).idle();
        return List.of(names);
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void startsToTheMainMenuAndAsksForBluetooth() throws Exception {
        // With everything granted by start, the only prompt expected is the request to enable
        // Bluetooth.
        start();
        assertEquals(R.id.FirstFragment, screen());
        assertTrue(activity.findViewById(R.id.toolbar).isShown());
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        assertTrue(activity.findViewById(R.id.button_new).isShown());
        assertTrue(activity.findViewById(R.id.button_old).isShown());
        assertTrue("the real BluetoothService is bound", activity.mBound);
        next(BluetoothAdapter.ACTION_REQUEST_ENABLE);

        // A first launch with nothing granted asks one request at a time: Bluetooth, then location.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // A second activity built after the denial shows the order of the requests.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(List.of(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN), grantNext(first));
        // The listener count before the location grant, so one added afterwards shows GPS updates
        // starting on the grant.
        int before = shadowOf(first.getSystemService(LocationManager.class)).getLocationUpdateListeners().size();
        assertEquals(List.of(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.INTERNET), grantNext(first));
        assertTrue("GPS updates start", shadowOf(first.getSystemService(LocationManager.class)).getLocationUpdateListeners().size() > before);
    }

    @Test
    public void connectsToTheDetector() throws Exception {
        connect();
        // Type 1, connect, is the first message the activity sends.
        assertEquals(1, (int) sent.get(0));
        assertEquals(2, activity.connectionState);
        assertEquals(DetectorStatus.IDLE, activity.acquisition.getDetectorStatus());
        // The detector's voltage is shown as "<VOLTAGE> V" once connected.
        assertEquals(DetectorStandIn.VOLTAGE + " V", voltage());
        // The connecting dialog is dismissed once the link is up.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

    }

    @Test
    public void cancelsAConnectionFromItsDialog() throws Exception {
        DetectorStandIn.pairWithHost(RATES);
        BluetoothSocket link = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next()
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        // With connect blocked, the service stays at state 1 and the dialog stays up for the test
        // to cancel.
        shadowOf(link).blockConnect();
        start();
        click(R.id.button_new);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(1, activity.connectionState);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        awaitApp(() -> activity.connectionState == 0);
        assertFalse(dialog.isShowing());
        // The service's write drops 19 while state is 1, then close shuts the socket and reports
        // 0; the link thread's own failure is not reported again, as socket is by then null and no
        // longer its linkSocket.
        assertEquals(List.of(1, 19), sent);
        assertFalse(link.isConnected());
        elapse(3);
        // Three seconds on, sent still holds only 1 and 19, so no poll of type 14 went out.
        assertEquals("no polling", List.of(1, 19), sent);
    }

    @Test
    public void startsAMeasurementOnlyWithEveryInput() throws Exception {
        connect();
        // Text fields are filled but no photo has been taken, and the missing_inputs toast shows
        // that the photo is a required input.
        fillIn("river bank", "meadow", "2");
        click(R.id.imageViewStart);
        assertEquals(activity.getString(R.string.missing_inputs), ShadowToast.getTextOfLatestToast());
        takePhoto();
        ((EditText) activity.findViewById(R.id.editTextMinutes)).setText("");
        // This time the photo is present but the minutes are empty, and still no start of type 12
        // is sent.
        click(R.id.imageViewStart);
        assertFalse(sent.contains(12));

        fillIn("river bank", "meadow", "2");
        click(R.id.imageViewStart);
        assertTrue(sent.contains(12));
        assertEquals("meadow", activity.acquisition.getEnvironment());
        elapse(1);
        awaitApp(() -> screen() == R.id.acquisitionFragment);
        // Two minutes become 120 s at the detector, and the space in the run name comes back as an
        // underscore.
        assertEquals("the detector took 'river bank;120'", 120, activity.acquisition.getDuration());
        assertEquals("river_bank", activity.acquisition.getRunName());
    }

    @Test
    public void followsTheMeasurementToItsResults() throws Exception {
        startRun();
        fix(44.5, 11.25);
        // At least 20 seconds are counted before the screen is checked mid-run.
        runUntil(20);

        int elapsed = activity.acquisition.getElapsed();
        BarChart chart = activity.findViewById(R.id.chart);
        for (int i = 0; i < RATES.length; i++) {
            // Each bar equals its bin's rate times the seconds counted, rounded; a rate of 1.5 at
            // 20 s gives 30.
            assertEquals(Math.round(RATES[i] * elapsed), chart.getData().getDataSetByIndex(0).getEntryForIndex(i).getY(), 0);
        }
        // Time left is 60 − elapsed, shown as h:m:s and as the progress of a circle whose max is
        // 60.
        assertEquals(MeasureTimer.hmsTimeFormatter(60 - elapsed), text(R.id.textViewTimeAcquisition));
        ProgressBar circle = activity.findViewById(R.id.progressBarAcquisition);
        assertEquals(60, circle.getMax());
        assertEquals(60 - elapsed, circle.getProgress());
        assertEquals("river_bank", text(R.id.runNameTextView));
        assertEquals(MeasureTimer.hmsTimeFormatter(elapsed), text(R.id.elapsedTextView));
        assertEquals("meadow", text(R.id.environmentTextView));
        assertEquals(String.format(Locale.getDefault(), "%.5f°", 44.5), text(R.id.latitudeTextView));
        assertEquals(String.format(Locale.getDefault(), "%.5f°", 11.25), text(R.id.longitudeTextView));

        runTo(DetectorStatus.CALC);
        assertEquals(activity.getString(R.string.calculating), text(R.id.textViewTimeAcquisition));
        assertEquals(View.GONE, activity.findViewById(R.id.imageViewStop).getVisibility());
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records each MediaPlayer created from here on, to see the sound play when the run is
        // done.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        step();
        awaitApp(() -> screen() == R.id.resultFragment);
        assertTrue("the notification sound plays", players.get(0).isReallyPlaying());

        // Expected K counts: bins round(start / M) through round(end / M) inclusive, each rate ×
        // 60 rounded; cps is counts / 60 with error √counts / 60, so 120 counts give 2.0 ± 0.2.
        double[] window = DetectorStandIn.WINDOWS[0];
        int counts = 0;
        for (int i = (int) Math.round(window[0] / DetectorStandIn.M); i <= Math.round(window[1] / DetectorStandIn.M); i++) {
            counts += Math.round(RATES[i] * 60);
        }
        assertEquals(String.format(Locale.getDefault(), "%.1f ± %.1f", counts / 60.0, Math.sqrt(counts) / 60),
                text(R.id.cps_K));
        // Abundance divides both the cps and its error by SENS_K.
        assertEquals(String.format(Locale.getDefault(), "%.1f ± %.1f %%", counts / 60.0 / DetectorStandIn.SENS_K,
                Math.sqrt(counts) / 60 / DetectorStandIn.SENS_K), text(R.id.ab_K));
        // Thorium abundance must equal the Tl cps divided by SENS_TH.
        assertEquals(activity.acquisition.getAbbTh().getValue(),
                activity.acquisition.getCpsTl().getValue() / DetectorStandIn.SENS_TH, 1e-9);
        assertTrue(text(R.id.ab_U).endsWith(" ppm"));
    }

    @Test
    public void savesADoneRunAndDisconnects() throws Exception {
        runToDone();
        // A done run asks at once to create a document titled filename + ".json".
        Intent save = next(Intent.ACTION_CREATE_DOCUMENT);
        Acquisition run = activity.acquisition;
        assertEquals(run.getFilename() + ".json", save.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(run.getFilename().endsWith("_river_bank"));
        File file = new File(activity.getCacheDir(), "run.json");
        // Cleared so that only what follows the save is seen.
        sent.clear();
        shadowOf(activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        awaitApp(() -> !sent.isEmpty());

        assertTrue(run.isSaved());
        // After the file is written, the activity sends 19 and nothing else.
        assertEquals("STOPDISC follows", List.of(19), sent);
        Acquisition read = new Gson().fromJson(new String(Files.readAllBytes(file.toPath())), Acquisition.class);
        assertEquals("river_bank", read.getRunName());
        assertEquals("meadow", read.getEnvironment());
        // Values are compared through toString, which covers both value and error.
        assertEquals(run.getCpsK().toString(), read.getCpsK().toString());
        assertEquals(run.getAbbU().toString(), read.getAbbU().toString());
        assertArrayEquals(run.getSpectrum().getBins(), read.getSpectrum().getBins());
        assertEquals(DetectorStandIn.M, read.getSpectrum().getM(), 0);
        assertEquals(44.5, read.getLocation().getLatitude(), 0);
        assertEquals(11.25, read.getLocation().getLongitude(), 0);
        assertEquals(DetectorStatus.DONE, read.getDetectorStatus());
    }

    @Test
    public void savesARunTheDetectorWasAlreadyMeasuring() throws Exception {
        // DetectorStandIn is already running a run named field before the app connects, so New
        // leads straight to the acquisition screen.
        DetectorStandIn.pairWithHost(RATES).measure("field", 2);
        start();
        click(R.id.button_new);
        awaitApp(() -> screen() == R.id.acquisitionFragment);
        runTo(DetectorStatus.DONE);
        awaitApp(() -> screen() == R.id.resultFragment);
        File file = new File(activity.getCacheDir(), "field.json");
        shadowOf(activity).receiveResult(next(Intent.ACTION_CREATE_DOCUMENT), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        shadowOf(getMainLooper()).idle();
        // No photo was ever taken for this run, yet it saves.
        assertTrue("saved without a photo", activity.acquisition.isSaved());
        assertEquals("field", new Gson().fromJson(new String(Files.readAllBytes(file.toPath())), Acquisition.class).getRunName());
    }

    @Test
    public void stopsFromTheDialogAndWithBack() throws Exception {
        startRun();
        click(R.id.imageViewStop);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the stop dialog sends 13, and the next tick brings back the input screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(sent.contains(13));
        elapse(1);
        awaitApp(() -> screen() == R.id.inputFragment);

        fillIn("river bank", "meadow", "1");
        click(R.id.imageViewStart);
        elapse(1);
        awaitApp(() -> screen() == R.id.acquisitionFragment);
        sent.clear();
        // Back on the acquisition screen sends 13 first, as the stop dialog does.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertEquals(13, (int) sent.get(0));
        elapse(1);
        awaitApp(() -> screen() == R.id.inputFragment);
    }

    @Test
    public void switchesTheHighVoltage() throws Exception {
        connect();
        // Commands set on the view model reach the detector as 11 for VOFF and 10 for VON.
        activity.viewModel.setCommand("VOFF");
        elapse(1);
        awaitApp(() -> !activity.acquisition.getHV());
        assertEquals(0, activity.acquisition.getVoltage());
        assertEquals("0 V", voltage());
        activity.viewModel.setCommand("VON");
        elapse(1);
        awaitApp(() -> activity.acquisition.getHV());
        assertEquals(DetectorStandIn.VOLTAGE + " V", voltage());
        assertTrue(sent.containsAll(List.of(10, 11)));
    }

    @Test
    public void startsANewAcquisitionFromResults() throws Exception {
        openSaved(true);
        // New from the results goes back to the main menu with a fresh acquisition: status NONE
        // and no photo.
        click(R.id.newResultButton);
        assertEquals(R.id.FirstFragment, screen());
        assertEquals(DetectorStatus.NONE, activity.acquisition.getDetectorStatus());
        assertNull(activity.acquisition.getPhotoUri());
        assertNull(activity.viewModel.getPhoto().getValue());

    }

    @Test
    public void backOnTheInputScreenDisconnectsToTheMainMenu() throws Exception {
        connect();
        // Back on the input screen sends 19 and returns to the main menu disconnected.
        activity.getOnBackPressedDispatcher().onBackPressed();
        awaitApp(() -> activity.connectionState == 0);
        assertEquals(19, (int) sent.get(sent.size() - 1));
        assertEquals(R.id.FirstFragment, screen());
        assertEquals(DetectorStatus.NONE, activity.acquisition.getDetectorStatus());
    }

    @Test
    public void takesAPhotoOfTheSite() throws Exception {
        connect();
        takePhoto();
        ImageView box = activity.findViewById(R.id.capturedPhotoView);
        Bitmap shown = ((BitmapDrawable) box.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        int pixel = shown.getPixel(20, 10);
        // The centre pixel keeps the photo's red within JPEG error, so the taken photo itself is
        // what the view shows.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60);

        String taken = activity.acquisition.getPhotoUri();
        click(R.id.capturedPhotoView);
        shadowOf(activity).receiveResult(next(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_CANCELED, null);
        shadowOf(getMainLooper()).idle();
        assertEquals("a cancelled retake keeps the photo taken", taken, activity.acquisition.getPhotoUri());
    }

    @Test
    public void opensASavedRun() throws Exception {
        openSaved(true);
        assertEquals("dune", text(R.id.runNameTextView));
        assertEquals(String.format(Locale.getDefault(), "%.1f ± %.1f", 3.1, 0.2), text(R.id.cps_K));
        assertEquals(String.format(Locale.getDefault(), "%.1f ± %.1f ppm", 8.2, 0.6), text(R.id.ab_Th));
        assertNotNull(((ImageView) activity.findViewById(R.id.imageViewPhoto)).getDrawable());
        assertTrue(activity.acquisition.isSaved());

        // Files that hold no run leave the main menu and its acquisition as they were.
        click(R.id.newResultButton);
        // Empty text and cut-off JSON both fail to give a run.
        for (String broken : new String[]{"", "{\"runName\": "}) {
            open(broken);
            assertEquals(R.id.FirstFragment, screen());
            assertEquals(DetectorStatus.NONE, activity.acquisition.getDetectorStatus());
        }
        // A run saved without a photo opens, and its KMZ, which needs the photo, is not offered.
        Acquisition unpictured = new Acquisition();
        unpictured.update(new GSMessage(18, 0, "1;700;bare;60;60;1,2,3;3.1;0.2;1.2;0.1;0.6;0.1;1.4;0.1;2.5;0.3;8.2;0.6;1.5;0"));
        unpictured.setLocation(new SimpleLocation(44.49, 11.34, 5));
        open(new Gson().toJson(unpictured));
        awaitApp(() -> screen() == R.id.resultFragment);
        assertEquals("bare", text(R.id.runNameTextView));
        // The share chooser still opens, but without a stream attached.
        assertNull(chosen(R.id.shareResultButton).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sharesAKmzWithTheTurnedPhoto() throws Exception {
        Acquisition saved = openSaved(true);
        Intent send = chosen(R.id.shareResultButton);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri kmz = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The KMZ is handed out through the app's FileProvider authority.
        assertEquals("it.vellevel.gammaedu.fileprovider", kmz.getAuthority());
        String name = saved.getFilename();
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(read(kmz)))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                entries.add(entry.getName());
                byte[] data = zip.readAllBytes();
                if (entry.getName().endsWith(".kml")) {
                    String kml = new String(data);
                    assertTrue(kml.contains("<coordinates>11.34,44.49</coordinates>"));
                    assertTrue(kml.contains("Environment: beach"));
                    // &#177; is the XML character reference for ±.
                    assertTrue(kml.contains(String.format(Locale.getDefault(), "%.1f &#177; %.1f", 8.2, 0.6)));
                    assertTrue(kml.contains("src=\"" + name + ".jpeg\""));
                } else {
                    Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);
                    assertEquals("turned by its EXIF orientation", 20, photo.getWidth());
                    assertEquals(40, photo.getHeight());
                }
            }
        }
        // The KML entry comes first, then the photo, both named after getFilename().
        assertEquals(List.of(name + ".kml", name + ".jpeg"), entries);
    }

    @Test
    public void sharesAndViewsNothingWithoutALocation() throws Exception {
        openSaved(false);
        click(R.id.shareResultButton);
        assertEquals(activity.getString(R.string.missing_location), ShadowToast.getTextOfLatestToast());
        click(R.id.viewResultButton);
        Intent intent;
        // Drains every started intent: none may be a chooser.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            assertNotEquals(Intent.ACTION_CHOOSER, intent.getAction());
        }
    }

    @Test
    public void viewsTheKml() throws Exception {
        Acquisition saved = openSaved(true);
        Intent view = chosen(R.id.viewResultButton);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().getPath().endsWith(saved.getFilename() + ".kml"));
        String kml = new String(read(view.getData()));
        assertTrue(kml.contains("<coordinates>11.34,44.49</coordinates>"));
        // The KML opened for viewing carries no img tag, unlike the one inside the KMZ.
        assertFalse(kml.contains("<img"));
    }

    @Test
    public void restoresARunningAcquisitionOnResume() throws Exception {
        startRun();
        Uri photo = Uri.parse(activity.acquisition.getPhotoUri());
        fix(45.1, 7.6);
        // Destroying the activity must release its GPS listener and end its polling.
        controller.pause().stop().destroy();
        assertTrue("GPS released", shadowOf(activity.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
        sent.clear();
        // A late state 2 reaching the destroyed activity's messenger must not start polling again.
        activity.mMessenger.send(Message.obtain(null, 1, 2, 0));
        elapse(3);
        assertFalse("polling ended", sent.contains(14));
        // The service answers the messenger of the activity that is gone.
        Handler gone = new BluetoothActivity.IncomingHandler(null);
        // A handler with no activity must take both a state reply and a detector frame without
        // failing.
        gone.handleMessage(Message.obtain(null, 1, 2, 0));
        gone.handleMessage(Message.obtain(null, 2, new GSMessage(16, 0, "1;700")));

        // A new activity restores the running run's environment, photo and location from what the
        // destroyed one kept.
        MainActivity recreated = Robolectric.buildActivity(MainActivity.class).setup().get();
        Acquisition restored = recreated.acquisition;
        assertEquals("meadow", restored.getEnvironment());
        assertEquals(photo.toString(), restored.getPhotoUri());
        assertEquals(45.1, restored.getLocation().getLatitude(), 0);
        assertEquals(7.6, restored.getLocation().getLongitude(), 0);
        assertNotNull(recreated.viewModel.getPhoto().getValue());
    }
}
