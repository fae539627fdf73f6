/*
 * Walks the started activity's view tree depth-first, skipping every subtree that is not shown,
 * and collects each TextView with text. The texts are then ordered by their top edge on the screen
 * and printed one per line.
 */
package jp.selmetia.app.Selmetia0015;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Not a test: starts the app and prints the texts that its screen shows, from top to bottom.
 * Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Runs the posted showSOS, without which the tree would hold no SOS screen.
        shadowOf(Looper.getMainLooper()).idle();
        List<TextView> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        // List.sort is stable, so texts with the same top keep their depth-first tree order.
        texts.sort((a, b) -> Integer.compare(top(a), top(b)));
        for (TextView text : texts) {
            System.out.println(text.getText());
        }
    }

    private static void collect(View view, List<TextView> texts) {
        // isShown is false when the view or any ancestor is not visible, so returning here skips
        // the whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Subclasses of TextView, such as buttons, are collected too; empty texts are left out.
        if (view instanceof TextView && ((TextView)view).getText().length() > 0) {
            texts.add((TextView)view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                collect(((ViewGroup)view).getChildAt(i), texts);
            }
        }
    }

    private static int top(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Index 1 of the screen location is the y coordinate of the view's top edge.
        return location[1];
    }
}
