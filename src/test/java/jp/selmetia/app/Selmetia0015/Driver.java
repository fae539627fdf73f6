/*
 * Helpers that drive the app in Robolectric tests where the main looper runs only when told to.
 * start builds the activity and runs the looper so that the posted SOS screen appears. tap and
 * chooseInDialog then advance the fake clock by 500 ms, so the next action is not swallowed by the
 * screens' lock.
 */
package jp.selmetia.app.Selmetia0015;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Drives the app as a person would, for the tests. */
final class Driver {
    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without this idle the showSOS posted in onCreate would not have run and mainContainer
        // would be empty.
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pass(long millis) {
        // Advances the fake clock and runs every task that falls due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps, then lets the 500 ms lock of the screens run out. */
    static void tap(View view) {
        view.performClick();
        pass(500);
    }

    static void chooseInDialog(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        pass(500);
    }

    static SOSDetailFragment openForm(MainActivity activity) {
        tap(activity.findViewById(R.id.sos_button));
        // Gives null when no form opened, and a ClassCastException when something else sits in
        // modalContainer.
        return (SOSDetailFragment)activity.getSupportFragmentManager().findFragmentById(R.id.modal_container);
    }
}
