/*
 * Drives the app's main activity in Robolectric tests through what is on screen. open installs the
 * in-memory keystore provider before building the activity. Reading and lookup walk the view tree
 * depth-first. tap acts on the latest AlertDialog while it is showing and on the activity
 * otherwise; choose, dialogText, inDialog and field always use the latest dialog. tap and choose
 * then run the main looper, so the click's effects have happened before the test checks the
 * screen.
 */
package au.com.miberex.smsgateway;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.Predicate;

import au.com.miberex.smsgateway.stubs.AndroidKeyStoreStub;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Opens the screen and reads and presses what a user sees on it. */
final class Screens {
    private Screens() {}

    static MainActivity open() {
        // Installed before the activity is built, so the provider is already present during the
        // lifecycle calls that setup() makes.
        AndroidKeyStoreStub.install();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String text(Activity activity) { return text(activity.getWindow().getDecorView()); }

    static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden or gone view is skipped together with all its children, so text lists only what
        // a user could see; children marked VISIBLE under an invisible parent are left out too.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and EditTexts are TextViews too, so their labels and contents also appear, one
        // per line.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    static View find(View view, Predicate<View> match) {
        // Checks the parent before its children and returns the first match; unlike collect, this
        // also searches hidden views.
        if (match.test(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the button labelled so on the screen or, when one is open, in the latest dialog. */
    static void tap(Activity activity, String label) {
        AlertDialog dialog = dialog();
        // The latest dialog can still be returned after it was dismissed, so isShowing decides
        // whether to search the dialog or the activity behind it.
        View root = dialog != null && dialog.isShowing()
                ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        // Any TextView whose text equals the label matches, not only buttons; contentEquals
        // compares against the CharSequence without turning it into a String.
        View button = find(root, v -> v instanceof TextView && label.contentEquals(((TextView) v).getText()));
        if (button == null) throw new AssertionError("No button " + label + " in\n" + text(root));
        button.performClick();
        // Runs the tasks queued on the main looper, so whatever the click posted has happened
        // before the caller reads the screen.
        idle();
    }

    /** Chooses the item labelled so in the latest dialog's list. */
    static void choose(String label) {
        ListView list = dialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // No item view is passed; the list's click listener gets the position, and the
                // position also serves as the row id.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        throw new AssertionError("No item " + label);
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    static String dialogText() { return text(dialog().getWindow().getDecorView()); }

    /** The first view of that type in the latest dialog. */
    static <T extends View> T inDialog(Class<T> type) {
        // Gives null when no view of that type is found, since Class.cast lets null through.
        return type.cast(find(dialog().getWindow().getDecorView(), type::isInstance));
    }

    static EditText field(String label) {
        // Fields are matched by their content description, not by hint or text.
        return (EditText) find(dialog().getWindow().getDecorView(),
                v -> v instanceof EditText && label.contentEquals(v.getContentDescription()));
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
}
