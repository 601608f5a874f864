// Stand-in for the iButton reader: a Bluetooth serial (RFCOMM/SPP) bridge to a temperature-logger
// iButton, which can't be had here. It answers the line protocol of ibuttonreader.ReaderTask (READ,
// START key=value..., STOP, QUIT; see ReaderTask) over a pair of streams and keeps the logger's clock,
// mission settings and samples between sessions. Under Robolectric: serveInBackground(
// shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder()).
package ch.belvanor.ladycycle.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class IButtonReaderStub {

    /** One logged temperature in degrees Celsius. */
    public static class Sample {
        public final Date date;
        public final float value;

        public Sample(Date date, float value) {
            this.date = date;
            this.value = value;
        }
    }

    private long clockOffset;             // logger clock minus this machine's clock, ms
    private int sampleRate = 1440;
    private boolean secondsUnit;
    private boolean highResolution = true;
    private boolean rtcSync = true;
    private boolean alarmEnabled;
    private boolean startDelayEnabled;
    private double minTemperature;
    private double maxTemperature;
    private boolean rollover;
    private boolean startOnAlarm;
    private boolean missionActive = true;
    private long missionDelay;
    private Date missionStart;
    private int deviceSampleCount = 120;  // samples logged over the logger's life, earlier missions included
    private final List<Sample> samples = new ArrayList<>();
    private final List<String> commands = new ArrayList<>();

    /** A logger whose mission started ten days ago at 06:30 and logged one waking temperature a day. */
    public IButtonReaderStub() {
        float[] values = {36.40f, 36.35f, 36.45f, 36.40f, 36.30f, 36.45f, 36.80f, 36.85f, 36.75f, 36.90f};
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 6);
        c.set(Calendar.MINUTE, 30);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, -values.length);
        missionStart = c.getTime();
        for (float value : values) {
            samples.add(new Sample(c.getTime(), value));
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        deviceSampleCount += samples.size();
    }

    /** Serves one session: answers commands until QUIT or the end of the input. */
    public void serve(InputStream fromApp, OutputStream toApp) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(fromApp, StandardCharsets.US_ASCII));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            synchronized (this) {
                commands.add(line);
            }
            if (line.equals("QUIT")) {
                return;
            }
            toApp.write(answer(line).getBytes(StandardCharsets.US_ASCII));
            toApp.flush();
        }
    }

    /** Serves one session on a daemon thread (the thread ends with QUIT or the end of the input). */
    public Thread serveInBackground(final InputStream fromApp, final OutputStream toApp) {
        Thread thread = new Thread(() -> {
            try {
                serve(fromApp, toApp);
            } catch (IOException e) {
                System.err.println("IButtonReaderStub: " + e);
            }
        }, "IButtonReaderStub");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** The answer to one command line, each answer line ending in "\n". */
    public synchronized String answer(String line) {
        String[] words = line.split(" ");
        try {
            switch (words[0]) {
                case "READ":
                    return read();
                case "START":
                    return start(words);
                case "STOP":
                    missionActive = false;
                    return "OK\n";
                default:
                    return "ERR unknown command " + words[0] + "\n";
            }
        } catch (ParseException | RuntimeException e) {
            return "ERR " + e.getMessage() + "\n";
        }
    }

    private static SimpleDateFormat format() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    }

    private static String flag(boolean value) {
        return value ? "1" : "0";
    }

    private String read() {
        SimpleDateFormat f = format();
        StringBuilder sb = new StringBuilder();
        sb.append("TIME ").append(f.format(getDeviceTime())).append('\n');
        sb.append("RATE ").append(sampleRate).append('\n');
        sb.append("MISSION ").append(flag(missionActive)).append('\n');
        sb.append("DELAY ").append(missionDelay).append('\n');
        sb.append("STAMP ").append(missionStart == null ? "-" : f.format(missionStart)).append('\n');
        sb.append("MISSIONCOUNT ").append(samples.size()).append('\n');
        sb.append("DEVICECOUNT ").append(deviceSampleCount).append('\n');
        sb.append("HIGHRES ").append(flag(highResolution)).append('\n');
        sb.append("SECONDS ").append(flag(secondsUnit)).append('\n');
        for (Sample s : samples) {
            sb.append("SAMPLE ").append(f.format(s.date)).append(' ')
                    .append(String.format(Locale.US, "%.4f", s.value)).append('\n');
        }
        return sb.append("END\n").toString();
    }

    /** A new mission: sets the clock (RTC=1) and the settings, and clears the mission's log. */
    private String start(String[] words) throws ParseException {
        Map<String, String> v = new HashMap<>();
        for (int i = 1; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            if (eq > 0) {
                v.put(words[i].substring(0, eq), words[i].substring(eq + 1));
            }
        }
        for (String key : new String[] {"TIME", "RATE", "DELAY"}) {
            if (!v.containsKey(key)) {
                return "ERR missing " + key + "\n";
            }
        }
        int rate = Integer.parseInt(v.get("RATE"));
        long delay = Long.parseLong(v.get("DELAY"));
        if (rate <= 0 || delay < 0) {
            return "ERR bad RATE or DELAY\n";
        }
        rtcSync = "1".equals(v.get("RTC"));
        if (rtcSync) {
            clockOffset = format().parse(v.get("TIME")).getTime() - System.currentTimeMillis();
        }
        sampleRate = rate;
        missionDelay = delay;
        highResolution = "1".equals(v.get("HIGHRES"));
        secondsUnit = "1".equals(v.get("SECONDS"));
        alarmEnabled = "1".equals(v.get("ALARM"));
        startDelayEnabled = "1".equals(v.get("STARTDELAY"));
        rollover = "1".equals(v.get("ROLLOVER"));
        startOnAlarm = "1".equals(v.get("SUTA"));
        minTemperature = Double.parseDouble(v.getOrDefault("MIN", "0"));
        maxTemperature = Double.parseDouble(v.getOrDefault("MAX", "0"));
        // Only the settings are stored. Unlike a real temperature logger, this stub never logs
        // samples on its own as its clock passes missionStart at the set rate, so only addSample
        // ever adds one. Rollover, start-on-alarm, the alarm flag and the MIN/MAX limits have no
        // effect on logging here.
        missionStart = new Date(getDeviceTime().getTime() + delay * 60000L);
        samples.clear();
        missionActive = true;
        return "OK\n";
    }

    // state, for tests

    public synchronized Date getDeviceTime() {
        return new Date(System.currentTimeMillis() + clockOffset);
    }

    public synchronized void addSample(Date date, float value) {
        samples.add(new Sample(date, value));
        deviceSampleCount++;
    }

    public synchronized List<Sample> getSamples() {
        return new ArrayList<>(samples);
    }

    public synchronized List<String> getCommands() {
        return new ArrayList<>(commands);
    }

    public synchronized boolean isMissionActive() {
        return missionActive;
    }

    public synchronized int getSampleRate() {
        return sampleRate;
    }

    public synchronized long getMissionDelay() {
        return missionDelay;
    }

    public synchronized Date getMissionStart() {
        return missionStart;
    }

    public synchronized boolean isHighResolution() {
        return highResolution;
    }

    public synchronized boolean isSecondsUnit() {
        return secondsUnit;
    }

    public synchronized boolean isRtcSync() {
        return rtcSync;
    }

    public synchronized boolean isAlarmEnabled() {
        return alarmEnabled;
    }

    public synchronized double getMinTemperature() {
        return minTemperature;
    }

    public synchronized double getMaxTemperature() {
        return maxTemperature;
    }
}
