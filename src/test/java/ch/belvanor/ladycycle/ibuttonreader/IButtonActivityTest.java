/*
 * Exercises the screen that reads and controls a paired Bluetooth temperature logger over an
 * RFCOMM socket, with an IButtonReaderStub answering on the socket's streams. Setup grants the
 * connect permission and registers one bonded device. Each action that opens a connection is
 * preceded by socket(true), and the stub keeps the logger's mission, sample rate and samples
 * across those sessions. The tests check the displayed logger state, starting and stopping a
 * mission, importing checked samples into days, the day-change cut-off and the error toasts.
 */
package ch.belvanor.ladycycle.ibuttonreader;

import android.Manifest;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import ch.belvanor.ladycycle.DayData;
import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;
import ch.belvanor.ladycycle.stub.IButtonReaderStub;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IButtonActivityTest {

    private BluetoothDevice reader;
    /**
     * JUnit makes a new instance per test, so every test begins with a fresh stub whose state
     * carries through all sessions within that test.
     */
    private final IButtonReaderStub stub = new IButtonReaderStub();
    private IButtonActivity activity;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DayData.freshDatabase();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        reader = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(reader).setName("iButton Reader");
        // With a single bonded device, the spinner's first row is this reader.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(reader));
    }

    /** The reader's next session: a fresh socket, served by the stand-in. */
    private BluetoothSocket socket(boolean served) throws IOException {
        // Called before each connecting action, so that action works on a new socket.
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = reader.createRfcommSocketToServiceRecord(ReaderTask.SPP_UUID);
        if (served) {
            // The stub reads what the activity writes from the output sink and puts its replies
            // into the input feeder.
            stub.serveInBackground(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        }
        return socket;
    }

    private void open() {
        activity = Robolectric.buildActivity(IButtonActivity.class).setup().get();
        // Idles the main looper so work posted during setup has run before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ListView openAndRead() throws IOException {
        open();
        // The socket has to be prepared before the click, because the read task runs inline as
        // soon as the button is pressed.
        socket(true);
        click(R.id.readButton);
        return activity.findViewById(R.id.dataListView);
    }

    @Test
    public void listsThePairedReaderAndReadShowsTheLogger() throws IOException {
        ListView list = openAndRead();
        Spinner spinner = activity.findViewById(R.id.deviceSpinner);
        View row = spinner.getAdapter().getView(0, null, spinner);
        assertEquals("iButton Reader", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("00:11:22:33:44:55", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        assertEquals(DateFormat.getDateInstance().format(stub.getDeviceTime()), text(R.id.RTCViewDate));
        // The rate and its unit sit in separate views; the stub reports one sample per 1440
        // minutes, which is one per day.
        assertEquals("1440 minutes", text(R.id.sampleRateView) + " " + text(R.id.sampleRateUnit));
        // Samples in the current mission, over the total held on the device.
        assertEquals("10/130", text(R.id.missionSampleCountView) + "/" + text(R.id.deviceSampleCountView));
        assertEquals("Mission running", text(R.id.missionInProgressView));
        assertEquals(10, list.getCount());
        // Each row ends with the temperature written to four decimals.
        assertTrue(((TextView) list.getAdapter().getView(0, null, list)).getText().toString().endsWith(": 36.4000"));
    }

    @Test
    public void startAndStopChangeTheMissionAndAPastStartIsRefused() throws IOException {
        openAndRead();
        ((TextView) activity.findViewById(R.id.sampleRateView)).setText("60");
        socket(true);
        click(R.id.startButton);
        assertTrue(stub.isMissionActive());
        assertEquals(60, stub.getSampleRate());
        // A newly started mission shows no samples.
        assertEquals("0", text(R.id.missionSampleCountView));
        socket(true);
        click(R.id.stopButton);
        assertFalse(stub.isMissionActive());
        assertEquals("No mission", text(R.id.missionInProgressView));

        // Choosing yesterday as the mission start gives a negative delay before the start.
        click(R.id.missionStartDateButton);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No socket is served for this start; the test expects the refusal toast and the mission
        // to stay stopped.
        click(R.id.startButton);
        assertEquals(activity.getString(R.string.ibutton_errornegativedelay), ShadowToast.getTextOfLatestToast());
        assertFalse(stub.isMissionActive());
    }

    @Test
    public void importPutsTheChosenSamplesIntoTheDaysAndRefusesOneInTheFuture() throws IOException {
        Calendar future = Calendar.getInstance();
        future.add(Calendar.DAY_OF_MONTH, 2);
        // An extra sample two days ahead, which the import has to refuse.
        stub.addSample(future.getTime(), 36.7f);
        ListView list = openAndRead();
        // Only checked rows are imported.
        for (int row = 8; row <= 10; row++) {
            list.setItemChecked(row, true);
        }
        click(R.id.importButton);
        assertEquals(36.75, LadyCycle.database.findDay(DayData.iso(2)).temperature, 1e-9);
        assertEquals(36.9, LadyCycle.database.findDay(DayData.iso(1)).temperature, 1e-9);
        // An id of -1 means no stored day: nothing for three days back, and nothing for the future
        // sample's day two days ahead.
        assertEquals(-1, LadyCycle.database.findDay(DayData.iso(3)).id);
        assertEquals(-1, LadyCycle.database.findDay(DayData.iso(-2)).id);
        // The refused future sample produces its own toast without stopping the others, and the
        // success toast comes last.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.ibutton_sampleinfuture)));
        assertEquals(activity.getString(R.string.ibutton_importsuccess), ShadowToast.getTextOfLatestToast());
        assertTrue(LadyCycle.dataChanged);
    }

    @Test
    public void samplesAfterTheDayChangeTimeCountForTheNextDayOnceOnly() throws IOException {
        Calendar six = Calendar.getInstance();
        // The cut-off is stored as a full timestamp, but only its time of day, 06:00, is shown and
        // used.
        six.set(Calendar.HOUR_OF_DAY, 6);
        six.set(Calendar.MINUTE, 0);
        PreferenceManager.getDefaultSharedPreferences(LadyCycle.appContext).edit()
                .putLong("ibuttondaychangetime", six.getTimeInMillis()).commit();
        openAndRead().setItemChecked(9, true);
        assertEquals("Samples from 06:00 on count for the next day.", text(R.id.timedaychange));
        // Importing the same row twice must not shift it twice.
        click(R.id.importButton);
        click(R.id.importButton);
        // The value sits on today, yesterday has no row and no future toast appears, so the shift
        // past the cut-off was applied once.
        assertEquals(36.9, LadyCycle.database.findDay(DayData.iso(0)).temperature, 1e-9);
        assertEquals(-1, LadyCycle.database.findDay(DayData.iso(1)).id);
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.ibutton_sampleinfuture)));
    }

    @Test
    public void theScreenSaysWhenTheReaderFailsOrBluetoothIsMissing() throws IOException {
        open();
        // Closing the socket before the click makes the read fail, and the toast adds the
        // failure's text after a fixed prefix.
        socket(false).close();
        click(R.id.readButton);
        assertTrue(ShadowToast.showedToast("The reader did not answer: socket closed"));

        // Without Bluetooth support, opening the screen is enough to show the warning.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        open();
        assertEquals(activity.getString(R.string.ibutton_nobluetooth), ShadowToast.getTextOfLatestToast());
    }
}
