/*
 * Holds the state of one measurement run and keeps it in step with the detector. update splits a
 * message payload on semicolons and, by message type, passes the tokens to idleUpdate, daqUpdate
 * or doneUpdate before setting the detector status. Status, HV, voltage, duration, spectrum and
 * timestamp live in the Detector, and the six fitted values live in WAMResults, so most accessors
 * delegate. The Parcel constructor must read fields in the same order that writeToParcel writes
 * them.
 */
package it.vellevel.gammaedu;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Acquisition implements Parcelable {
	private Detector detector;
	private String environment;
	private String runName;
	private int elapsed;
	private WAMResults results;
	private SimpleLocation location;
	private boolean isSaved;
	private String photoUriPath;


	public Acquisition() {
		this.detector = new Detector();
		this.environment = "N/A";
		this.runName = "unnamed";
		this.results = new WAMResults();
		this.location = null;
		this.isSaved = false;
		this.photoUriPath = null;
	}

	/**
	 * Reads in writeToParcel's order: detector, environment, run name, elapsed, results, a
	 * location flag (with the location only when it is true), the saved flag, then the photo path.
	 * Changing one side alone shifts every later read.
	 */
	public Acquisition(Parcel source) {
		this.detector = new Detector(source);
		this.environment = source.readString();
		this.runName = source.readString();
		this.elapsed = source.readInt();
		this.results = new WAMResults(source);
		this.location = source.readBoolean() ? new SimpleLocation(source) : null;
		this.isSaved = source.readBoolean();
		this.photoUriPath = source.readString();

	}

	/**
	 * Replaces the detector and zeroes the six results in place with value and uncertainty 0.0.
	 * Elapsed is left as it was.
	 */
	public void reset() {
		this.environment = "N/A";
		this.runName = "unnamed";
		this.detector = new Detector();
		this.results.setCpsK(new UDouble(0.0, 0.0));
		this.results.setCpsBi(new UDouble(0.0, 0.0));
		this.results.setCpsTl(new UDouble(0.0, 0.0));
		this.results.setAbbK(new UDouble(0.0, 0.0));
		this.results.setAbbU(new UDouble(0.0, 0.0));
		this.results.setAbbTh(new UDouble(0.0, 0.0));
		this.location = null;
		this.isSaved = false;
		this.photoUriPath = null;
	}

	public DetectorStatus getDetectorStatus() {
		return this.detector.getStatus();
	}

	public void setStatus(DetectorStatus status) {
		this.detector.setStatus(status);
	}

	/**
	 * Takes the numeric flag from the payload, so any nonzero value turns HV on.
	 */
	public void setHV(int isOn) {
		this.detector.setHV(isOn != 0);
	}

	public boolean getHV() {
		return this.detector.getHV();
	}

	public String getRunName() {
		return runName;
	}

	public void setRunName(String runName) {
		// Spaces become underscores before the name goes into getFilename; e.g. "my run" is stored
		// as "my_run".
		this.runName = runName.replaceAll(" ", "_");
	}

	public String getFilename() {
		// The timestamp comes from the spectrum and is formatted down to the minute, so the same
		// run name saved twice within one minute yields the same filename.
		String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm").format(this.getTimeStamp());
		return timeStamp + "_" + this.getRunName();
	}

	public void setTimeStamp(Date timeStamp) {
		Spectrum spe = this.getSpectrum();
		// Copies bins, live time and real time into a new spectrum, changing only its date.
		this.setSpectrum(new Spectrum(spe.getBins(), timeStamp, spe.getLivetime(), spe.getRealtime()));
	}

	public Date getTimeStamp() {
		return this.getSpectrum().getDateTime();
	}

	public void setDuration(int duration) {
		this.detector.setDuration(duration);
	}

	public int getDuration() {
		return this.detector.getDuration();
	}

	public int getElapsed() {
		return elapsed;
	}

	public void setElapsed(int elapsed) {
		this.elapsed = elapsed;
	}

	public String getEnvironment() {
		return this.environment;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	public UDouble getCpsK() {
		return this.results.getCpsK();
	}

	public void setCpsK(UDouble val) {
		this.results.setCpsK(val);
	}

	public UDouble getCpsBi() {
		return this.results.getCpsBi();
	}

	public void setCpsBi(UDouble val) {
		this.results.setCpsBi(val);
	}

	public UDouble getCpsTl() {
		return this.results.getCpsTl();
	}

	public void setCpsTl(UDouble val) {
		this.results.setCpsTl(val);
	}

	public UDouble getAbbK() {
		return this.results.getAbbK();
	}

	public void setAbbK(UDouble val) {
		this.results.setAbbK(val);
	}

	public UDouble getAbbU() {
		return this.results.getAbbU();
	}

	public void setAbbU(UDouble val) {
		this.results.setAbbU(val);
	}

	public UDouble getAbbTh() {
		return this.results.getAbbTh();
	}

	public void setAbbTh(UDouble val) {
		this.results.setAbbTh(val);
	}

	public UDouble getTotalActivity() {
		UDouble ret = new UDouble();
		// Each abundance is scaled by a fixed weight and summed, and the scaled uncertainties are
		// combined in quadrature. E.g. K 1.0±0.1, U 2.0±0 and Th 0±0 give 313+24.7=337.7 ±
		// sqrt(31.3²)=31.3.
		ret.setValue(this.getAbbK().getValue() * 313 + this.getAbbU().getValue() * 12.35 + this.getAbbTh().getValue() * 4.06);
		double K = this.getAbbK().getUnc() * 313;
		double U = this.getAbbU().getUnc() * 12.35;
		double Th = this.getAbbTh().getUnc() * 4.06;
		ret.setUnc(Math.sqrt(Math.pow(K, 2) + Math.pow(U, 2) + Math.pow(Th, 2)));
		return ret;
	}

	public void setSpectrum(Spectrum spectrum) {
		this.detector.setSpectrum(spectrum);
	}

	public Spectrum getSpectrum() {
		return this.detector.getSpectrum();
	}

	public int getVoltage() {
		return this.detector.getVoltage();
	}

	public void setLocation(SimpleLocation location) {
		this.location = location;
	}

	public SimpleLocation getLocation() {
		return this.location;
	}

	public boolean hasLocation() {
		return this.location != null;
	}

	public boolean isSaved() {
		return isSaved;
	}

	public void setSaved() {
		isSaved = true;
	}

	/**
	 * Tokens 0 and 1 are the HV flag and the voltage, read for every handled message type.
	 */
	private void idleUpdate(String[] toks) {
		this.setHV(Integer.parseInt(toks[0]));
		this.detector.setVoltage(Integer.parseInt(toks[1]));
	}

	/**
	 * Tokens 2 to 5 are run name, duration, elapsed and the serialized spectrum. The new spectrum
	 * takes the phone's current time as its date and replaces the previous one.
	 */
	private void daqUpdate(String[] toks) {
		this.idleUpdate(toks);
		this.setRunName(toks[2]);
		this.setDuration(Integer.parseInt(toks[3]));
		this.setElapsed(Integer.parseInt(toks[4]));
		int[] bins = GSMessage.deserializeSpectrum(toks[5]);
		Spectrum sp = new Spectrum(bins, new Date(), this.getElapsed());
		this.setSpectrum(sp);
	}

	/**
	 * Needs at least 20 tokens: 6 to 17 are six value/uncertainty pairs, and 18 and 19 calibrate
	 * the spectrum. Calibration must follow daqUpdate, which replaces the spectrum.
	 */
	private void doneUpdate(String[] toks) {
		this.idleUpdate(toks);
		this.daqUpdate(toks);
		this.setCpsK(new UDouble(Double.parseDouble(toks[6]), Double.parseDouble(toks[7])));
		this.setCpsBi(new UDouble(Double.parseDouble(toks[8]), Double.parseDouble(toks[9])));
		this.setCpsTl(new UDouble(Double.parseDouble(toks[10]), Double.parseDouble(toks[11])));
		this.setAbbK(new UDouble(Double.parseDouble(toks[12]), Double.parseDouble(toks[13])));
		this.setAbbU(new UDouble(Double.parseDouble(toks[14]), Double.parseDouble(toks[15])));
		this.setAbbTh(new UDouble(Double.parseDouble(toks[16]), Double.parseDouble(toks[17])));
		this.getSpectrum().calibrateWith(Double.parseDouble(toks[18]), Double.parseDouble(toks[19]));
		
	}

	/**
	 * A short or malformed payload throws ArrayIndexOutOfBoundsException or NumberFormatException
	 * before the status is set. Other types are split and then ignored. Type 17 parses like 15 and
	 * only sets a different status.
	 */
	public void update(GSMessage msg) {

		String[] toks = msg.getPayload().split(";");

		switch(msg.getType()) {
			case 16: // idle update
				Log.d("HND", "IDLEUPDATE");
				this.idleUpdate(toks);
				this.detector.setStatus(DetectorStatus.IDLE);
				break;
			case 15: // acquisition update
				Log.d("HND", "DAQUPDATE");
				this.daqUpdate(toks);
				this.detector.setStatus(DetectorStatus.DAQ);
				break;
			case 17: // calculation update
				Log.d("HND", "CALCUPDATE");
				this.daqUpdate(toks);
				this.detector.setStatus(DetectorStatus.CALC);
				break;
			case 18: // done update
				Log.d("HND", "DONEUPDATE");
				this.doneUpdate(toks);
				this.detector.setStatus(DetectorStatus.DONE);
				break;
		}
	}

	public void setPhotoUri(String photoUriPath) {
		this.photoUriPath = photoUriPath;
	}

	public String getPhotoUri() {
		return this.photoUriPath;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		this.detector.writeToParcel(parcel, i);
		parcel.writeString(this.environment);
		parcel.writeString(this.runName);
		parcel.writeInt(this.elapsed);
		this.results.writeToParcel(parcel, i);
		// A flag tells whether a location follows, since an acquisition may have none.
		parcel.writeBoolean(this.location != null);
		if (this.location != null)
			this.location.writeToParcel(parcel, i);
		parcel.writeBoolean(this.isSaved);
		parcel.writeString(this.photoUriPath);
	}

	public static final Creator<Acquisition> CREATOR = new Creator<Acquisition>() {
		@Override
		public Acquisition createFromParcel(Parcel parcel) {
			return new Acquisition(parcel);
		}

		@Override
		public Acquisition[] newArray(int size) {
			return new Acquisition[size];
		}
	};
}
