/*
 * Stand-in for the gamma-ray detector, a Bluetooth device that can't be had here. It is compiled
 * with the tests and the start, and answers the app on Robolectric's shared Bluetooth socket in
 * the detector's wire format: a type byte, the payload's byte length as a big-endian int, then the
 * payload in UTF-8.
 */
package it.vellevel.gammaedu;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

public class DetectorStandIn {
    /** High voltage while HV is on, in volts; 0 while off. */
    public static final int VOLTAGE = 700;
    /** The calibration it reports: energy in keV = bin * M + Q. */
    public static final double M = 1.5, Q = 0;
    public static final int BINS = 2048;
    /**
     * Sensitivities that turn window count rates into abundances: cps per % K, per ppm eU and per
     * ppm eTh for this detector.
     */
    public static final double SENS_K = 4.0, SENS_U = 0.4, SENS_TH = 0.2;
    /** Energy windows in keV around 1460 (K), 1764 (Bi) and 2614 (Tl). */
    public static final double[][] WINDOWS = {{1370, 1570}, {1660, 1860}, {2410, 2810}};

    private static final int IDLE = 16, ACQUIRING = 15, CALCULATING = 17, DONE = 18;

    private final double[] rates;
    private final DataInputStream in;
    private final DataOutputStream out;
    private boolean hv = true;
    private int status = IDLE;
    private String runName = "";
    private int duration;
    private long startedAt;

    private DetectorStandIn(double[] rates, BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = shadowOf(socket);
        this.rates = rates;
        this.in = new DataInputStream(shadow.getOutputStreamSink());
        this.out = new DataOutputStream(shadow.getInputStreamFeeder());
    }

    /**
     * Readies the host as a phone with this detector: Bluetooth on, the detector bonded under the
     * app's detector_name and answering on the shared socket, and a notification sound. rates
     * holds the count rate (cps) of each bin.
     */
    public static DetectorStandIn pairWithHost(double[] rates) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(context.getString(R.string.detector_name));
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        AudioManager audio = context.getSystemService(AudioManager.class);
        for (int stream : new int[]{AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION}) {
            audio.setStreamVolume(stream, audio.getStreamMaxVolume(stream) / 2, 0);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        DetectorStandIn detector = new DetectorStandIn(rates,
                device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        Thread thread = new Thread(detector::serve, "detector");
        thread.setDaemon(true);
        thread.start();
        return detector;
    }

    /**
     * Starts a run from the detector's own controls, as if before the app links to it.
     */
    public void measure(String runName, int seconds) throws IOException {
        answer(12, runName + ";" + seconds);
    }

    /**
     * The detector answers from its own thread: runs the host's main looper until the app has
     * taken what it waits for, and fails after 10 s.
     */
    public static void awaitApp(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The app did not get there in 10 s");
            }
            Thread.sleep(5);
        }
    }

    /**
     * A plain rate spectrum: a falling background and the peaks of K (1460 keV), Bi (1764 keV)
     * and Tl (2614 keV).
     */
    public static double[] plainRates() {
        double[] rates = new double[BINS];
        for (int i = 0; i < BINS; i++) {
            double energy = i * M + Q;
            rates[i] = 2.0 * Math.exp(-energy / 400) + peak(energy, 1460, 0.08)
                    + peak(energy, 1764, 0.03) + peak(energy, 2614, 0.02);
        }
        return rates;
    }

    private static double peak(double energy, double centre, double height) {
        double sigma = 0.03 * centre;
        return height * Math.exp(-Math.pow(energy - centre, 2) / (2 * sigma * sigma));
    }

    /**
     * Answers every frame until the link ends (type 19 or the app's side going away).
     */
    private void serve() {
        try {
            while (true) {
                int type = in.readUnsignedByte();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                if (!answer(type, new String(payload, StandardCharsets.UTF_8))) {
                    break;
                }
            }
            out.close();
        } catch (IOException e) {
            // The link is gone.
        }
    }

    /**
     * Returns false once the link is to end.
     */
    private boolean answer(int type, String payload) throws IOException {
        switch (type) {
            case 10:
            case 11:
                hv = type == 10;
                break;
            case 12:
                String[] toks = payload.split(";");
                runName = toks[0];
                duration = Integer.parseInt(toks[1]);
                startedAt = SystemClock.uptimeMillis();
                status = ACQUIRING;
                break;
            case 13:
                status = IDLE;
                break;
            case 14:
                poll();
                break;
            case 19:
                status = IDLE;
                return false;
        }
        return true;
    }

    private void poll() throws IOException {
        String state = (hv ? 1 : 0) + ";" + (hv ? VOLTAGE : 0);
        if (status == IDLE) {
            send(IDLE, state);
            return;
        }
        int elapsed = (int) Math.min(duration, (SystemClock.uptimeMillis() - startedAt) / 1000);
        if (status == ACQUIRING && elapsed >= duration) {
            status = CALCULATING;
        } else if (status == CALCULATING) {
            status = DONE;
        }
        int[] counts = new int[rates.length];
        StringBuilder run = new StringBuilder(state + ";" + runName + ";" + duration + ";" + elapsed + ";");
        for (int i = 0; i < rates.length; i++) {
            counts[i] = (int) Math.round(rates[i] * elapsed);
            run.append(i == 0 ? "" : ",").append(counts[i]);
        }
        if (status == DONE) {
            double[] sensitivities = {SENS_K, SENS_U, SENS_TH};
            StringBuilder cps = new StringBuilder();
            StringBuilder abundances = new StringBuilder();
            for (int w = 0; w < WINDOWS.length; w++) {
                int total = 0;
                for (int i = bin(WINDOWS[w][0]); i <= bin(WINDOWS[w][1]); i++) {
                    total += counts[i];
                }
                double rate = (double) total / elapsed;
                double unc = Math.sqrt(total) / elapsed;
                cps.append(";").append(rate).append(";").append(unc);
                abundances.append(";").append(rate / sensitivities[w]).append(";").append(unc / sensitivities[w]);
            }
            run.append(cps).append(abundances).append(";").append(M).append(";").append(Q);
        }
        send(status, run.toString());
    }

    private static int bin(double energy) {
        return (int) Math.round((energy - Q) / M);
    }

    private void send(int type, String payload) throws IOException {
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        out.writeByte(type);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }
}
