/*
 * Bundles six UDouble results in a fixed-size array, reached by index through paired getters and
 * setters, and passes them between Android components as a Parcelable. It can be built from
 * defaults, a parcel, an existing UDouble array, or a flat array of value/uncertainty pairs.
 * writeToParcel and the parcel constructor both walk the six slots in index order, so each UDouble
 * is read back into the slot it was written from.
 */
package it.vellevel.gammaedu;

import android.os.Parcel;
import android.os.Parcelable;

public class WAMResults implements Parcelable {

    public static final Creator<WAMResults> CREATOR = new Creator<WAMResults>() {
        @Override
        public WAMResults createFromParcel(Parcel in) {
            return new WAMResults(in);
        }

        @Override
        public WAMResults[] newArray(int size) {
            return new WAMResults[size];
        }
    };
    /**
     * Slot order: 0 CpsK, 1 CpsBi, 2 CpsTl, 3 AbbK, 4 AbbU, 5 AbbTh.
     */
    private UDouble[] values;

    public WAMResults() {
        values = new UDouble[6];
        for (int i = 0; i < 6; ++i) {
            values[i] = new UDouble();
        }
    }

    public WAMResults(Parcel in) {
        values = new UDouble[6];
        for (int i = 0; i < 6; ++i) {
            values[i] = new UDouble(in);
        }
    }

    /**
     * Stores the given array itself rather than a copy, so later changes to it show through the
     * getters. Arrays longer than six are accepted, but only the first six entries are written to
     * a parcel.
     */
    public WAMResults(UDouble[] values) throws IllegalArgumentException {
        if (values.length < 6) {
            throw new IllegalArgumentException("Invalid WAMResults values");
        }

        this.values = values;
    }

    /**
     * For example, slot 2 takes values[4] as its value and values[5] as its uncertainty. Entries
     * beyond index 11 are ignored, and the UDouble constructor makes negative uncertainties
     * positive.
     */
    public WAMResults(double[] values) throws IllegalArgumentException {
        if (values.length < 12) {
            throw new IllegalArgumentException ("Invalid WAMResults values");
        }

        // values holds (value, uncertainty) pairs
        this.values = new UDouble[6];
        for (int i = 0; i < 6; ++i) {
            this.values[i] = new UDouble(values[2 * i], values[2 * i + 1]);
        }
    }

    public UDouble getCpsK() {
        return values[0];
    }

    public void setCpsK(UDouble val) {
        values[0] = val;
    }

    public UDouble getCpsBi() {
        return values[1];
    }

    public void setCpsBi(UDouble val) {
        values[1] = val;
    }

    public UDouble getCpsTl() {
        return values[2];
    }

    public void setCpsTl(UDouble val) {
        values[2] = val;
    }

    public UDouble getAbbK() {
        return values[3];
    }

    public void setAbbK(UDouble val) {
        values[3] = val;
    }

    public UDouble getAbbU() {
        return values[4];
    }

    public void setAbbU(UDouble val) {
        values[4] = val;
    }

    public UDouble getAbbTh() {
        return values[5];
    }

    public void setAbbTh(UDouble val) {
        values[5] = val;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each slot must hold a non-null UDouble here, since the setters accept any reference.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        for (int i = 0; i < 6; ++i) {
            values[i].writeToParcel(dest, flags);
        }
    }
}
