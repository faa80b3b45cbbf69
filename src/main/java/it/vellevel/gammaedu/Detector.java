package it.vellevel.gammaedu;

import android.os.Parcel;

/**
 * What the detector last reported: status, high voltage flag and value, run duration in seconds
 * and spectrum. Plain fields, so Gson writes and reads it with its Acquisition.
 */
public class Detector {
    private DetectorStatus status;
    private boolean hv;
    private int voltage;
    private int duration;
    private Spectrum spectrum;

    public Detector() {
        this.status = DetectorStatus.NONE;
        this.spectrum = new Spectrum();
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public Detector(Parcel source) {
        this.status = DetectorStatus.valueOf(source.readString());
        this.hv = source.readBoolean();
        this.voltage = source.readInt();
        this.duration = source.readInt();
        this.spectrum = new Spectrum(source);
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.status.name());
        parcel.writeBoolean(this.hv);
        parcel.writeInt(this.voltage);
        parcel.writeInt(this.duration);
        this.spectrum.writeToParcel(parcel, flags);
    }

    public DetectorStatus getStatus() {
        return status;
    }

    public void setStatus(DetectorStatus status) {
        this.status = status;
    }

    public boolean getHV() {
        return hv;
    }

    public void setHV(boolean hv) {
        this.hv = hv;
    }

    public int getVoltage() {
        return voltage;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public Spectrum getSpectrum() {
        return spectrum;
    }

    public void setSpectrum(Spectrum spectrum) {
        this.spectrum = spectrum;
    }
}
