/*
 * Checks that ScrollView2 passes every scroll change, together with itself, to its listener, and
 * that after the listener is set to null further changes reach nobody and do not throw.
 */
package jp.selmetia.app.Selmetia0015;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScrollView2Test {
    @Test
    public void scrollChangesReachTheListenerUntilItIsNull() {
        ScrollView2 scrollView = new ScrollView2(RuntimeEnvironment.getApplication());
        List<Object> calls = new ArrayList<>();
        // The lambda records the five arguments of each call as one list.
        scrollView.setOnScrollViewListener((view, x, y, oldX, oldY) -> calls.add(Arrays.asList(view, x, y, oldX, oldY)));

        scrollView.onScrollChanged(3, 40, 0, 0);
        // The arguments come in the order view, x, y, oldX, oldY.
        assertEquals(Arrays.asList(Arrays.asList(scrollView, 3, 40, 0, 0)), calls);

        scrollView.setOnScrollViewListener(null);
        scrollView.onScrollChanged(0, 10, 3, 40);
        // Still one call: the change made after the null listener went nowhere.
        assertEquals(1, calls.size());
    }
}
