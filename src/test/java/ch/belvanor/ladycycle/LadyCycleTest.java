/*
 * Runs the main activity under Robolectric against days stored through DayData. The tests check
 * the main page after the cycles are built at start, the password dialog, and the recalculation of
 * a flagged change on resume. setUp makes AsyncTask work run directly on the calling thread, and
 * gives each test a fresh database.
 */
package ch.belvanor.ladycycle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LadyCycleTest {

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DayData.freshDatabase();
    }

    /** The start builds the cycles from the stored days and the main page shows the current one. */
    @Test
    public void startShowsTheCurrentCycleOfTheStoredDays() {
        DayData.twoCycles();
        // Closing the database and clearing the shared reference leaves the start to set up the
        // database itself from the stored days.
        LadyCycle.database.close();
        LadyCycle.database = null;

        LadyCycle activity = Robolectric.buildActivity(LadyCycle.class).setup().get();
        // Tasks run at once, but their results are posted to the main looper; idling it delivers
        // them before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.mainpage_cycle) + " 2", text(activity, R.id.cyclenr));
        // twoCycles starts the open cycle 32 days ago, so counting that day as day 1 makes today
        // day 33.
        assertEquals(activity.getString(R.string.mainpage_day) + " 33", text(activity, R.id.main_cycle_duration));
        // after the fertile time (infertile) with the default logo style 4
        assertEquals(4, LadyCycle.fertilityStatus);
        assertEquals(R.drawable.womanlogo4_unfruchtbar3,
                shadowOf(((android.widget.ImageView) activity.findViewById(R.id.womanlogo)).getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(R.string.mainpage_overdue) + " 4 " + activity.getString(R.string.mainpage_dayst),
                text(activity, R.id.main_cycle_finished));
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // no password stored: none asked for
    }

    /** The password chosen in the tutorial is asked for at start until the right one is entered. */
    @Test
    public void aStoredPasswordIsAskedForAtStart() {
        PreferenceManager.getDefaultSharedPreferences(LadyCycle.appContext).edit().putString("pwdprotect", "rose").commit();
        LadyCycle activity = Robolectric.buildActivity(LadyCycle.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.pwdprotect_enterpwd), shadowOf(dialog).getTitle().toString());
        // Not cancelable, so only the right password can dismiss it.
        assertFalse(shadowOf(dialog).isCancelable());
        enter(dialog, "tulip");
        assertEquals(activity.getString(R.string.pwdprotect_wrongpwd), ShadowToast.getTextOfLatestToast());
        // Fetched again because the wrong password may have shown a fresh dialog; the latest one
        // must still be showing.
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        enter(dialog, "rose");
        assertFalse(dialog.isShowing());
    }

    /**
     * Types the password into the dialog's view, presses the positive button and idles the main
     * looper, so the toast or dismissal has happened before the caller asserts.
     */
    private static void enter(AlertDialog dialog, String password) {
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A change flagged by another screen is recalculated when the main page shows again. */
    @Test
    public void flaggedChangesAreRecalculatedOnReturn() {
        // Days ten to three ago form an eight-day cycle, leaving two days empty; the bleeding
        // stored one day ago then begins cycle 2, with today as its day 2.
        DayData.cycle(10, 8);
        ActivityController<LadyCycle> controller = Robolectric.buildActivity(LadyCycle.class).setup();
        // Recalculated by hand so the first cycle exists before the new day is added; the resume
        // must then pick up the change through entriesChanged alone.
        LadyCycle.database.recalculate();
        DayData.addDay(1, "periode", 3);
        LadyCycle.entriesChanged = true;
        // Pausing and resuming runs onResume again, where the flag is expected to trigger the
        // recalculation and be cleared.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(LadyCycle.entriesChanged);
        assertEquals(controller.get().getString(R.string.mainpage_cycle) + " 2", text(controller.get(), R.id.cyclenr));
        assertEquals(controller.get().getString(R.string.mainpage_day) + " 2", text(controller.get(), R.id.main_cycle_duration));
    }

    private static String text(LadyCycle activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
