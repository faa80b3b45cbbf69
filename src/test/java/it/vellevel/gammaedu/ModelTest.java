/*
 * Checks the app's data model (acquisition state, spectra, uncertain values, results and timer
 * text) by feeding it the same semicolon-separated detector messages it receives at run time and
 * asserting what comes back. done() builds one finished, saved and placed run that assertSameRun
 * compares field by field after each round trip. Robolectric supplies the real Parcel for the
 * parcel round trip.
 */
package it.vellevel.gammaedu;

import static org.junit.Assert.*;

import android.os.Parcel;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    /**
     * Fields in order: HV flag, voltage, run name, duration, elapsed seconds, then comma-separated
     * bin counts.
     */
    private static final String RUN = "1;700;run one;60;60;5,6,7,8";
    /**
     * Starts with ";" so it can be appended to RUN; holds twelve result values followed by
     * calibration M 1.5 and Q 0.25.
     */
    private static final String RESULTS = ";2.5;0.2;1.5;0.1;0.5;0.05;1.2;0.1;3.4;0.3;9.8;0.7;1.5;0.25";

    private static Acquisition done() {
        Acquisition acquisition = new Acquisition();
        // Type 18 is the finished-run message; the test expects it to set DONE, the results and
        // the calibration in one update.
        acquisition.update(new GSMessage(18, 0, RUN + RESULTS));
        acquisition.setEnvironment("meadow");
        acquisition.setPhotoUri("content://media/external/images/media/1");
        acquisition.setLocation(new SimpleLocation(44.49, 11.34, 4.0));
        acquisition.setSaved();
        return acquisition;
    }

    private static void assertSameRun(Acquisition expected, Acquisition actual) {
        assertEquals(DetectorStatus.DONE, actual.getDetectorStatus());
        assertTrue(actual.getHV());
        assertEquals(700, actual.getVoltage());
        // The space in "run one" is expected to come back as an underscore.
        assertEquals("run_one", actual.getRunName());
        assertEquals("meadow", actual.getEnvironment());
        assertEquals(60, actual.getDuration());
        assertEquals(60, actual.getElapsed());
        assertArrayEquals(new int[]{5, 6, 7, 8}, actual.getSpectrum().getBins());
        assertEquals(1.5, actual.getSpectrum().getM(), 0);
        assertEquals(0.25, actual.getSpectrum().getQ(), 0);
        assertEquals(60, actual.getSpectrum().getLivetime(), 0);
        // Timestamps are compared in whole seconds, so only the seconds have to survive the round
        // trip.
        assertEquals(expected.getTimeStamp().getTime() / 1000, actual.getTimeStamp().getTime() / 1000);
        // Uncertain values are compared through their text, which includes both value and
        // uncertainty.
        assertEquals(expected.getCpsK().toString(), actual.getCpsK().toString());
        assertEquals(expected.getCpsTl().toString(), actual.getCpsTl().toString());
        assertEquals(expected.getAbbTh().toString(), actual.getAbbTh().toString());
        assertEquals(44.49, actual.getLocation().getLatitude(), 0);
        assertEquals(11.34, actual.getLocation().getLongitude(), 0);
        assertEquals(4.0, actual.getLocation().getAccuracy(), 0);
        assertTrue(actual.isSaved());
        assertEquals(expected.getPhotoUri(), actual.getPhotoUri());
    }

    @Test
    public void acquisitionSurvivesParcelAndGson() {
        Acquisition acquisition = done();
        Parcel parcel = Parcel.obtain();
        acquisition.writeToParcel(parcel, 0);
        // Rewinding is needed because reading starts where writing stopped.
        parcel.setDataPosition(0);
        assertSameRun(acquisition, Acquisition.CREATOR.createFromParcel(parcel));

        Gson gson = new Gson();
        assertSameRun(acquisition, gson.fromJson(gson.toJson(acquisition), Acquisition.class));

        acquisition.reset();
        // The same parcel is reused: rewinding before the write overwrites the earlier run instead
        // of appending to it.
        parcel.setDataPosition(0);
        acquisition.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Acquisition unplaced = Acquisition.CREATOR.createFromParcel(parcel);
        assertFalse(unplaced.hasLocation());
        assertFalse(unplaced.isSaved());
    }

    @Test
    public void acquisitionFollowsEachDetectorUpdate() {
        Acquisition acquisition = new Acquisition();
        assertEquals(DetectorStatus.NONE, acquisition.getDetectorStatus());
        acquisition.update(new GSMessage(16, 0, "0;0"));
        assertEquals(DetectorStatus.IDLE, acquisition.getDetectorStatus());
        assertFalse(acquisition.getHV());
        // Type 15 is acquiring (DAQ); the livetime follows the elapsed field, 30, not the
        // duration, 120.
        acquisition.update(new GSMessage(15, 0, "1;700;run;120;30;1,2"));
        assertEquals(DetectorStatus.DAQ, acquisition.getDetectorStatus());
        assertEquals(700, acquisition.getVoltage());
        assertEquals(120, acquisition.getDuration());
        assertEquals(30, acquisition.getElapsed());
        assertEquals(30, acquisition.getSpectrum().getLivetime(), 0);
        // Type 17 is calculating, and each update replaces the bins rather than adding to them.
        acquisition.update(new GSMessage(17, 0, "1;700;run;120;120;3,4"));
        assertEquals(DetectorStatus.CALC, acquisition.getDetectorStatus());
        assertArrayEquals(new int[]{3, 4}, acquisition.getSpectrum().getBins());
        acquisition.update(new GSMessage(99, 0, "x"));
        assertEquals("an unknown type changes nothing", DetectorStatus.CALC, acquisition.getDetectorStatus());
        acquisition.update(new GSMessage(18, 0, RUN + RESULTS));
        assertEquals(DetectorStatus.DONE, acquisition.getDetectorStatus());
        assertEquals(2.5, acquisition.getCpsK().getValue(), 0);
        assertEquals(0.05, acquisition.getCpsTl().getUnc(), 0);
        assertEquals(9.8, acquisition.getAbbTh().getValue(), 0);

        acquisition.reset();
        assertEquals(DetectorStatus.NONE, acquisition.getDetectorStatus());
        assertEquals(0, acquisition.getAbbTh().getValue(), 0);
        assertFalse(acquisition.hasLocation());
        assertNull(acquisition.getPhotoUri());
    }

    @Test
    public void totalActivityAndFileName() {
        Acquisition acquisition = new Acquisition();
        // The Th abundance is left unset, so only K and U feed the expected total.
        acquisition.setAbbK(new UDouble(1.0, 0.1));
        acquisition.setAbbU(new UDouble(2.0, 0));
        UDouble total = acquisition.getTotalActivity();
        assertEquals(337.7, total.getValue(), 1e-9);
        assertEquals(31.3, total.getUnc(), 1e-9);

        Date date = new Date(1700000000000L);
        acquisition.setTimeStamp(date);
        acquisition.setRunName("river bank");
        // The file name is the timestamp in minutes, then the run name with spaces turned into
        // underscores.
        assertEquals(new SimpleDateFormat("yyyy_MM_dd_HH_mm").format(date) + "_river_bank", acquisition.getFilename());
    }

    @Test
    public void spectrumIntegralsRatesAndCalibration() {
        int[] bins = new int[2048];
        // Bins 0..933 hold 2 counts and bins 934..2047 hold 1, so any integral is easy to count by
        // hand.
        for (int i = 0; i < bins.length; i++) bins[i] = i < 934 ? 2 : 1;
        // The third argument, 10, is the divisor for rates: binCps(1, 3) is 6 counts / 10 = 0.6.
        Spectrum spectrum = new Spectrum(bins, new Date(0), 10, 12);
        // Bin ranges are inclusive: bins 1, 2 and 3 at 2 counts each give 6.
        assertEquals(6, spectrum.binIntegral(1, 3));
        assertEquals(0.6, spectrum.binCps(1, 3), 1e-12);
        spectrum.calibrateWith(1.5, 0);
        // 1400 / 1.5 = 933.33, rounded to bin 933.
        assertEquals(933, spectrum.energyToBin(1400));
        assertEquals(1500.0, spectrum.binToEnergy(1000), 0);
        // 20 to 1400 keV is bins 13..933 (2 counts each); 1400 to 3000 keV is bins 933..2000.
        assertEquals(921 * 2, spectrum.energyIntegral(20, 1400));
        // 1842 counts / 10 s = 184.2 cps.
        assertEquals(184.2, spectrum.energyCps(20, 1400), 1e-9);
        // The ratio of low-energy to high-energy counts: bin 933 (2 counts) plus bins 934..2000
        // (1067 counts of 1) make the denominator.
        assertEquals(1842.0 / (2 + 1067), spectrum.MMGC(), 1e-12);
        // A zero livetime yields an infinite rate, since dividing a double by zero does not throw.
        assertTrue(Double.isInfinite(new Spectrum(new int[]{1}, new Date(0), 0).binCps(0, 0)));
    }

    @Test
    public void spectrumWritesSpe() throws Exception {
        Spectrum spectrum = new Spectrum(new int[]{3, 0, 9}, new Date(0), 60, 61);
        spectrum.calibrateWith(1.5, 0.25);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        spectrum.writeSPE(out);
        String spe = out.toString();
        // Each section is a "$NAME:" line followed by its values.
        assertTrue(spe.startsWith("$SPEC_ID:\nspectrum.java\n$DATE_MEA:\n"));
        // DATA gives the first and last bin index (0 2); ENER_FIT gives Q then M to three
        // decimals.
        assertTrue(spe.endsWith("$MEAS_TIM:\n60 61\n$DATA:\n0 2\n3\n0\n9\n$ENER_FIT:\n0.250 1.500\n"));
    }

    @Test
    public void uDoubleTextAndResults() {
        UDouble value = new UDouble(1.5, -0.2);
        // A negative uncertainty is printed as its absolute value.
        assertEquals("1.5 \u00B1 0.2", value.toString());
        UDouble parsed = UDouble.parseUDouble(value.toString());
        assertEquals(1.5, parsed.getValue(), 0);
        assertEquals(0.2, parsed.getUnc(), 0);
        // Parsing needs the spaces around the ± sign.
        assertThrows(IllegalArgumentException.class, () -> UDouble.parseUDouble("1.5\u00B10.2"));

        // Twelve values in value and uncertainty pairs; the fifth, 5, is the Tl rate and the last,
        // 12, is the Th abundance uncertainty.
        WAMResults results = new WAMResults(new double[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
        assertEquals(5, results.getCpsTl().getValue(), 0);
        assertEquals(12, results.getAbbTh().getUnc(), 0);
        // Any count other than twelve is rejected.
        assertThrows(IllegalArgumentException.class, () -> new WAMResults(new double[11]));
    }

    @Test
    public void timerTextDropsHours() {
        assertEquals("07:30", MeasureTimer.hmsTimeFormatter(450));
        // 3725 s is 1 h 2 min 5 s; the hour is dropped, leaving "02:05".
        assertEquals("02:05", MeasureTimer.hmsTimeFormatter(3725));
    }
}
