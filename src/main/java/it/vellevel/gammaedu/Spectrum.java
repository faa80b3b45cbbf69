package it.vellevel.gammaedu;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Spectrum.java
 * The spectrum is composed by a histogram (energy spectrum), the livetime and realtime
 * of acquisition.
 * A parcel array can be defined to carry an instance of the class between the fragments.
 * Moreover an implementation of the Parcelable interface allows use the object with Bundle.
 */

public class Spectrum implements Parcelable{
    private double livetime, realtime;
    private int[] bins;
    /**
     * Linear calibration: energy in keV = bin * m + q.
     */
    private double m, q;
    private Date timestamp;


    public static final Parcelable.Creator<Spectrum> CREATOR = new Parcelable.Creator<Spectrum>() {
        public Spectrum createFromParcel(Parcel source) {
            return new Spectrum(source);
        }
        public Spectrum[] newArray(int size) {
            return new Spectrum[size];
        }
    };

    /**
     * Simple constructor
     */
    public Spectrum(){
        // Defaults are 2048 empty bins, m = 1 and q = 0 so that bin number equals energy, and a
        // timestamp at epoch 0.
        livetime = 0.0;
        realtime = 0.0;
        bins = new int[2048];
        m = 1.0;
        q = 0.0;
        timestamp = new Date(0);
    }

    /**
     * Constructor
     * @param bins energy spectrum
     * @param timestamp the date of the acquisition
     * @param livetime
     * @param realtime
     */
    public Spectrum(int[] bins, Date timestamp, double livetime, double realtime){
        this.livetime = livetime;
        this.realtime = realtime;
        // The array is stored as given, so later writes by the caller change this spectrum.
        this.bins = bins;
        m = 1.0;
        q = 0.0;
        this.timestamp = timestamp;
    }

    /**
     * Constructor
     * real time = live time
     * @param bins
     * @param timestamp
     * @param livetime
     */
    public Spectrum(int[] bins, Date timestamp, double livetime) {
        this.livetime = livetime;
        this.realtime = livetime;
        this.bins = bins;
        m = 1.0;
        q = 0.0;
        this.timestamp = timestamp;
    }

    /**
     * Constructor.
     * The parcelable of the object is taken in input. The object is created using it.
     * @param source
     */
    public Spectrum(Parcel source) {
        // The read order must match writeToParcel exactly: bins, timestamp millis, livetime,
        // realtime, m, q.
        bins = source.createIntArray();
        timestamp = new Date(source.readLong());
        livetime = source.readDouble();
        realtime = source.readDouble();
        m = source.readDouble();
        q = source.readDouble();

    }

    /**
     * Get the acquisition Live time
     * @return double
     */
    public double getLivetime() { return livetime; }

    /**
     * Get the acquisition Real time
     * @return double
     */
    public double getRealtime() { return realtime; }

    /**
     * Get bins of the energy spectrum
     * @return array of integer
     */
    public int[] getBins() { return bins; }

    /**
     * Set the calibration coefficients
     * @param m
     * @param q
     */
    public void calibrateWith(double m, double q) {
        this.m = m;
        this.q = q;
    }
    public double getM() {
        return m;
    }
    public double getQ() {
        return q;
    }

    /**
     * Get date and time of the acquisition
     * @return Date format
     */
    public Date getDateTime()
    {
        return timestamp;
    }

    /**
     * Calculate the area of the peak in the energy spectrum
     * @param ELow
     * @param EHigh
     * @return the number of counts
     */
    public int binIntegral(int ELow, int EHigh) {
        // Both bounds are inclusive array indices. Any index outside 0..bins.length − 1 throws
        // ArrayIndexOutOfBoundsException.
        int tot = 0;
        for(int i = ELow; i <= EHigh; i++) {
            tot += bins[i];
        }
        return tot;
    }

    /**
     * Calculate the counts per second from the area of the peak
     * @param ELow
     * @param EHigh
     * @return number of cps
     */
    public double binCps(int ELow, int EHigh) {
        // This is double division, so a livetime of 0 yields Infinity, or NaN when the integral is
        // also 0.
        return binIntegral(ELow, EHigh) / livetime;
    }

    public double energyCps(double ELow, double EHigh){
        return energyIntegral(ELow, EHigh) / livetime;
    }
    public int energyIntegral(double EnLow, double EnHigh) {
        int ELow, EHigh;
        // Energies are rounded to the nearest bin. For example, with m = 1.5 and q = 0, 1400 keV
        // gives 933.33, which becomes bin 933.
        ELow = energyToBin(EnLow);
        EHigh = energyToBin(EnHigh);
        return binIntegral(ELow, EHigh);
    }
    /**
     * Ratio of counts at 20–1400 keV to counts at 1400–3000 keV, with the 1400 keV bin counted in
     * both. The calibration must place 3000 keV inside the array: with m = 1.5 and q = 0 it lands
     * in bin 2000, which fits in 2048. A zero high count gives Infinity or NaN.
     */
    public double MMGC() {
        int tot_low, tot_high;
        tot_low = energyIntegral(20.0, 1400.0);
        tot_high = energyIntegral(1400, 3000);
        return (double)tot_low / tot_high;
    }


    //Convert energy in bins
    public double binToEnergy(int bin) {
        return bin * m + q;
    }
    public int energyToBin(double kevs) {
        return (int) Math.round((kevs - q) / m);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Implementation of Parcelable.
     * @param out
     * @param flags
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This field order is what Spectrum(Parcel) reads back.
        out.writeIntArray(bins);
        out.writeLong(timestamp.getTime());
        out.writeDouble(livetime);
        out.writeDouble(realtime);
        out.writeDouble(m);
        out.writeDouble(q);
    }

    /**
     * Write the spectrum in SPE format, including the calibration coefficients
     * @param fo
     * @throws IOException
     */
    public void writeSPE(OutputStream fo) throws IOException {

        // Uses the platform default charset, and closing it at the end also closes fo.
        OutputStreamWriter stream = new OutputStreamWriter(fo);
        stream.write("$SPEC_ID:\n");
        stream.write("spectrum.java\n");
        stream.write("$DATE_MEA:\n");
        SimpleDateFormat date_fmt =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:00", Locale.getDefault());
        stream.write(date_fmt.format(timestamp));
        stream.write("\n");
        stream.write("$MEAS_TIM:\n");
        stream.write(String.format(Locale.US, "%.0f %.0f\n", livetime, realtime));
        // Gives the first and last bin index, for example "0 2047" for 2048 bins, followed by one
        // count per line.
        stream.write(String.format(Locale.US, "$DATA:\n0 %d\n", bins.length - 1));
        for (int bin : bins) {
            stream.write(Integer.toString(bin));
            stream.write("\n");
        }
        stream.write("$ENER_FIT:\n");
        // The offset q is written before the slope m.
        stream.write(String.format(Locale.US, "%.3f %.3f\n", q, m));

        stream.close();
    }
}
