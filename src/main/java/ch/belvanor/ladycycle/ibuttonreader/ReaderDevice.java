package ch.belvanor.ladycycle.ibuttonreader;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The state of an iButton temperature logger as read through the reader (clock, mission settings,
 * counters and logged samples), and the mission settings written back to it. ReaderTask fills and
 * sends the fields.
 */
public class ReaderDevice {

	/** One logged temperature. shifted marks a sample counted to the next day. */
	public static class Sample {
		public Date date;
		public float value;
		public boolean shifted;
	}

	Date deviceTime = new Date();
	int sampleRate;
	int missionSampleCount;
	int deviceSampleCount;
	Date missionTimeStamp = new Date(0);
	boolean missionActive;
	long missionDelay;
	boolean highResolution;
	boolean secondsUnit;
	boolean rtcSync;
	boolean alarmEnabled;
	boolean startDelayEnabled;
	double minTemperature;
	double maxTemperature;
	boolean rollover;
	boolean startOnAlarm;
	Sample[] samples = new Sample[0];

	/**
	 * Takes the values of the old java.util.Date getters: year counted from 1900, month from 0.
	 */
	public void setDeviceTime(int year, int month, int day, int hour, int min, int sec) {
		deviceTime = new GregorianCalendar(year + 1900, month, day, hour, min, sec).getTime();
	}

	public Date getDeviceTime() {
		return deviceTime;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getMissionSampleCount() {
		return missionSampleCount;
	}

	public int getDeviceSampleCount() {
		return deviceSampleCount;
	}

	public Date getMissionTimeStamp() {
		return missionTimeStamp;
	}

	public void setMissionActive(boolean missionActive) {
		this.missionActive = missionActive;
	}

	public boolean isMissionStarted() {
		return missionActive;
	}

	/** Minutes from the mission start command until logging starts. */
	public void setMissionDelay(long minutes) {
		this.missionDelay = minutes;
	}

	public long getMissionStartDelay() {
		return missionDelay;
	}

	public void setHighResolution(boolean highResolution) {
		this.highResolution = highResolution;
	}

	public boolean isHighResolution() {
		return highResolution;
	}

	/** The sample rate counts seconds, else minutes. */
	public void setSecondsUnit(boolean secondsUnit) {
		this.secondsUnit = secondsUnit;
	}

	public boolean isSecondsUnit() {
		return secondsUnit;
	}

	public void setRtcSync(boolean rtcSync) {
		this.rtcSync = rtcSync;
	}

	public void setAlarmEnabled(boolean alarmEnabled) {
		this.alarmEnabled = alarmEnabled;
	}

	public void setStartDelayEnabled(boolean startDelayEnabled) {
		this.startDelayEnabled = startDelayEnabled;
	}

	/** Alarm thresholds in degrees Celsius. */
	public void setMinTemperature(double minTemperature) {
		this.minTemperature = minTemperature;
	}

	public void setMaxTemperature(double maxTemperature) {
		this.maxTemperature = maxTemperature;
	}

	/** rollover: overwrite the oldest samples when the log is full; startOnAlarm: start logging at a temperature alarm. */
	public void setLoggingFlags(boolean rollover, boolean startOnAlarm) {
		this.rollover = rollover;
		this.startOnAlarm = startOnAlarm;
	}

	public Sample[] getSamples() {
		return samples;
	}
}
