package ch.belvanor.ladycycle.ibuttonreader;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import ch.belvanor.ladycycle.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * Runs one command on the paired iButton reader over a Bluetooth RFCOMM (serial port) socket and
 * shows the logger's state afterwards. Run as execute(Command, IButtonActivity, BluetoothDevice
 * [, ReaderDevice for startMission]).
 *
 * Protocol: ASCII lines ending in "\n"; times are the logger's local time, yyyy-MM-dd'T'HH:mm:ss.
 * <pre>
 * READ                   -> state lines "KEY value": TIME, RATE, MISSION (0/1), DELAY (minutes), STAMP
 *                           (mission start or "-"), MISSIONCOUNT, DEVICECOUNT, HIGHRES (0/1), SECONDS (0/1);
 *                           then "SAMPLE time value" lines (degrees Celsius); then "END"
 * START KEY=value ...    -> "OK"; keys TIME RATE DELAY HIGHRES SECONDS RTC ALARM STARTDELAY MIN MAX
 *                           ROLLOVER SUTA (flags 0/1); starts a new mission, clearing the log
 * STOP                   -> "OK"; ends the mission
 * QUIT                   -> no answer; ends the session
 * </pre>
 * Any command may be answered with "ERR text". After START or STOP the task sends READ.
 */
public class ReaderTask extends AsyncTask<Object, Void, ReaderDevice> {

	public enum Command { read, startMission, stopMission }

	/** The serial port profile. */
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static final String TAG = "ReaderTask";

	private final IButtonActivity activity;
	private String error;

	public ReaderTask(IButtonActivity activity) {
		this.activity = activity;
	}

	@Override
	protected ReaderDevice doInBackground(Object... params) {
		Command command = (Command) params[0];
		BluetoothDevice bluetoothDevice = (BluetoothDevice) params[2];
		BluetoothSocket socket = null;
		try {
			socket = bluetoothDevice.createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
			OutputStream out = socket.getOutputStream();
			try {
				if (command == Command.startMission) {
					send(out, "START " + missionFields((ReaderDevice) params[3]));
					expectOk(in);
				} else if (command == Command.stopMission) {
					send(out, "STOP");
					expectOk(in);
				}
				send(out, "READ");
				return readDevice(in);
			} finally {
				try {
					send(out, "QUIT");
				} catch (IOException e) {
					// the reader has gone already
				}
			}
		} catch (Exception e) {
			// IOException, SecurityException (Bluetooth permission) or an answer that does not parse
			Log.e(TAG, "Reader " + command + " failed", e);
			error = e.getMessage() != null ? e.getMessage() : e.toString();
			return null;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					Log.w(TAG, "Closing the socket failed", e);
				}
			}
		}
	}

	@Override
	protected void onPostExecute(ReaderDevice device) {
		if (device != null) {
			activity.showDevice(device);
		} else {
			Toast.makeText(activity, activity.getString(R.string.ibutton_readerror, error), Toast.LENGTH_LONG).show();
		}
	}

	private static void send(OutputStream out, String line) throws IOException {
		out.write((line + "\n").getBytes("US-ASCII"));
		out.flush();
	}

	private static String answer(BufferedReader in) throws IOException {
		String line = in.readLine();
		if (line == null) {
			throw new IOException("The reader closed the connection");
		}
		if (line.startsWith("ERR")) {
			throw new IOException(line.substring(3).trim());
		}
		return line;
	}

	private static void expectOk(BufferedReader in) throws IOException {
		String line = answer(in);
		if (!line.equals("OK")) {
			throw new IOException("Unexpected answer: " + line);
		}
	}

	private static SimpleDateFormat timeFormat() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
	}

	private static String flag(boolean value) {
		return value ? "1" : "0";
	}

	static String missionFields(ReaderDevice d) {
		return "TIME=" + timeFormat().format(d.deviceTime) + " RATE=" + d.sampleRate + " DELAY=" + d.missionDelay
				+ " HIGHRES=" + flag(d.highResolution) + " SECONDS=" + flag(d.secondsUnit) + " RTC=" + flag(d.rtcSync)
				+ " ALARM=" + flag(d.alarmEnabled) + " STARTDELAY=" + flag(d.startDelayEnabled)
				+ " MIN=" + String.format(Locale.US, "%.2f", d.minTemperature)
				+ " MAX=" + String.format(Locale.US, "%.2f", d.maxTemperature)
				+ " ROLLOVER=" + flag(d.rollover) + " SUTA=" + flag(d.startOnAlarm);
	}

	static ReaderDevice readDevice(BufferedReader in) throws IOException, ParseException {
		SimpleDateFormat format = timeFormat();
		ReaderDevice device = new ReaderDevice();
		ArrayList<ReaderDevice.Sample> samples = new ArrayList<ReaderDevice.Sample>();
		String line;
		while (!(line = answer(in)).equals("END")) {
			int space = line.indexOf(' ');
			String key = space < 0 ? line : line.substring(0, space);
			String value = space < 0 ? "" : line.substring(space + 1).trim();
			if (key.equals("TIME")) {
				device.deviceTime = format.parse(value);
			} else if (key.equals("RATE")) {
				device.sampleRate = Integer.parseInt(value);
			} else if (key.equals("MISSION")) {
				device.missionActive = value.equals("1");
			} else if (key.equals("DELAY")) {
				device.missionDelay = Long.parseLong(value);
			} else if (key.equals("STAMP")) {
				if (!value.equals("-")) {
					device.missionTimeStamp = format.parse(value);
				}
			} else if (key.equals("MISSIONCOUNT")) {
				device.missionSampleCount = Integer.parseInt(value);
			} else if (key.equals("DEVICECOUNT")) {
				device.deviceSampleCount = Integer.parseInt(value);
			} else if (key.equals("HIGHRES")) {
				device.highResolution = value.equals("1");
			} else if (key.equals("SECONDS")) {
				device.secondsUnit = value.equals("1");
			} else if (key.equals("SAMPLE")) {
				String[] parts = value.split(" ");
				ReaderDevice.Sample sample = new ReaderDevice.Sample();
				sample.date = format.parse(parts[0]);
				sample.value = Float.parseFloat(parts[1]);
				samples.add(sample);
			} else {
				Log.w(TAG, "Unknown reader line: " + line);
			}
		}
		device.samples = samples.toArray(new ReaderDevice.Sample[samples.size()]);
		return device;
	}
}
