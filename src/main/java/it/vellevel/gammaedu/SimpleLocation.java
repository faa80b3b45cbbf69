package it.vellevel.gammaedu;

import android.location.Location;
import android.os.Parcel;

import java.util.Locale;

/**
 * The part of a GPS fix that an acquisition keeps: latitude and longitude in degrees and the
 * accuracy in metres.
 */
public class SimpleLocation {
    private final double latitude;
    private final double longitude;
    private final double accuracy;

    public SimpleLocation(Location location) {
        this(location.getLatitude(), location.getLongitude(), location.getAccuracy());
    }

    public SimpleLocation(double latitude, double longitude, double accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }

    /**
     * Reads latitude, longitude and accuracy, the order writeToParcel writes them.
     */
    public SimpleLocation(Parcel source) {
        this(source.readDouble(), source.readDouble(), source.readDouble());
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
        parcel.writeDouble(accuracy);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public String getFormattedLatitudeInDegree() {
        return String.format(Locale.getDefault(), "%.5f°", latitude);
    }

    public String getFormattedLongitudeInDegree() {
        return String.format(Locale.getDefault(), "%.5f°", longitude);
    }
}
