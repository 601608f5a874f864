/*
 * Resolves the launcher activity through the package manager, builds it with that intent and
 * replays the taps. Each tap looks up a view with find in the topmost dialog, or else the screen.
 * It then prints the view tree, the menu titles and any showing dialog. copy runs before and
 * after, so state carries from one run to the next.
 */
package ch.belvanor.ladycycle;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command of the README (not part of the test run): starts the manifest's launcher
 * activity as Android does and prints what its screen shows. With -Dstart.data=DIR the app's data
 * (settings, database, files) is read from DIR before the start and written back after it, as on a
 * phone between two starts; -Dstart.taps="A|B|=text" taps the views showing A, then B, in the open
 * dialog (or the screen), and types text into its text field.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An empty property means no data directory, and neither copy runs.
        String data = System.getProperty("start.data", "");
        if (!data.isEmpty()) {
            copy(new File(data), context.getDataDir());
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Asks the package manager for the launcher activity instead of naming a class, so the run
        // follows whatever activity the manifest declares.
        ResolveInfo launcher = context.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(context, launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), intent)
                .setup().get();
        // Idles the main looper so work posted during the start has run before any tap or print.
        shadowOf(activity.getMainLooper()).idle();
        // The bar is escaped because split takes a regex. An unset property gives one empty
        // string, which is skipped.
        for (String tap : System.getProperty("start.taps", "").split("\\|")) {
            if (!tap.isEmpty()) {
                tap(activity, tap);
            }
        }

        System.out.println("=== " + activity.getTitle() + " (" + launcher.activityInfo.name + ")");
        print(activity.getWindow().getDecorView(), "");
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        StringBuilder items = new StringBuilder("menu:");
        for (int i = 0; i < menu.size(); i++) {
            items.append(i == 0 ? " " : " | ").append(menu.getItem(i).getTitle());
        }
        System.out.println(items);
        Dialog dialog = openDialog();
        if (dialog != null) {
            System.out.println("=== dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
        // Written back only after printing, so the directory holds the state the next run starts
        // from.
        if (!data.isEmpty()) {
            copy(context.getDataDir(), new File(data));
        }
    }

    /**
     * Scans from the most recently shown dialog backwards, so a dialog opened on top of another
     * wins; returns null when none is showing.
     */
    private static Dialog openDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private static void tap(Activity activity, String tap) {
        Dialog dialog = openDialog();
        View view = find(dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView(), tap);
        if (view == null) {
            throw new AssertionError("Nothing shows " + tap);
        } else if (view instanceof EditText) {
            ((EditText) view).setText(tap.substring(1));
        } else if (view.getParent() instanceof AdapterView) {
            // A list row is clicked through its AdapterView so the item click listener receives
            // the row's position and id.
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        // Idles after each tap so that a dialog it opens is showing before the next tap looks for
        // it.
        shadowOf(activity.getMainLooper()).idle();
    }

    private static View find(View view, String tap) {
        // Views that are not visible are never matched, and neither are their children.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A tap starting with = matches the first visible EditText. Any other tap matches a
        // TextView other than an EditText whose text equals it exactly. The search is depth first
        // in child order, so the first match wins.
        if (tap.startsWith("=") ? view instanceof EditText
                : view instanceof TextView && !(view instanceof EditText) && tap.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), tap);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Copies a directory tree, replacing existing files; files found only in the target stay. A
     * source that is not a directory is ignored.
     */
    private static void copy(File from, File to) throws IOException {
        if (!from.isDirectory()) {
            return;
        }
        try (Stream<Path> paths = Files.walk(from.toPath())) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // The walk's first path is the root itself, which relativizes to an empty path and
                // so maps to the target directory.
                Path target = to.toPath().resolve(from.toPath().relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Prints each visible view with text, and each resource image as its entry name in brackets.
     * It recurses into children at the same indent, so the output is flat, and continuation lines
     * of multi-line text keep the indent.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText().toString().replace("\n", "\n" + indent));
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int id = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            // Only a positive id names a resource; other images are left out.
            if (id > 0) {
                System.out.println(indent + "[" + view.getResources().getResourceEntryName(id) + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
