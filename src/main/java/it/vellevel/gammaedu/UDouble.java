/*
 * Holds a number with a non-negative uncertainty, converts it to and from text of the form "value
 * ± unc", and writes it to an Android Parcel as two doubles so CREATOR can rebuild it. The
 * constructors and setUnc store the absolute value of the uncertainty, while setValue accepts any
 * value.
 */
package it.vellevel.gammaedu;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class UDouble implements Parcelable {

    // this is used to regenerate your object. All Parcelables must have a CREATOR that implements these two methods
    public static final Parcelable.Creator<UDouble> CREATOR = new Parcelable.Creator<UDouble>() {
        public UDouble createFromParcel(Parcel in) {
            return new UDouble(in);
        }

        public UDouble[] newArray(int size) {
            return new UDouble[size];
        }
    };

    private double value;
    private double unc;

    @Override
    public int describeContents() {
        return 0;
    }

    public UDouble() {
        value = 0;
        unc = 0;
    }

    /**
     * Reads value then unc, the order writeToParcel writes them, so several UDoubles in one parcel
     * can be read back one after another.
     */
    public UDouble(Parcel in)
    {
        value = in.readDouble();
        unc = in.readDouble();
    }

    public UDouble(double val, double uncert) {
        value = val;
        unc = uncert;

        if (uncert < 0) {
            unc = -uncert;
        }
    }

    /**
     * True when the uncertainty does not exceed the value, e.g. 5 ± 2 passes while -1 ± 0.5 fails.
     */
    private boolean isValid() {
        if (unc <= value) {
            return true;
        } else {
            return false;
        }
    }

    public double getValue() {
        return value;
    }

    public double getUnc() {
        return unc;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public void setUnc(double unc) {
        this.unc = unc < 0 ? -unc : unc;
    }

    @NonNull
    @Override
    public String toString() {
        String ret = Double.toString(value);
        ret += " \u00B1 ";
        ret += Double.toString(unc);
        return ret;
    }

    /**
     * Splits on the exact " ± " separator that toString produces, so "1.5 ± 0.2" parses. Text
     * without the separator, or with it twice, gives a token count other than 2 and is rejected. A
     * non-numeric token makes Double.parseDouble throw NumberFormatException.
     */
    public static UDouble parseUDouble(String toParse) throws IllegalArgumentException {
        String[] tokens = toParse.split(" \u00B1 ");

        if (tokens.length != 2) {
            throw new IllegalArgumentException("Invalid string");
        }

        return new UDouble(Double.parseDouble(tokens[0]), Double.parseDouble(tokens[1]));
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(value);
        dest.writeDouble(unc);
    }
}
