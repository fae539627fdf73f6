/*
 * Robolectric tests of the map picker, opened through item 1 of the form's place button. @Before
 * grants location permissions and seeds a last known GPS position of 35, 135 before the map opens,
 * so the camera starts there. longPress sends a touch relative to the map view's centre and holds
 * it on the fake clock; the tests then check the single marker, that save writes the point into
 * the form and closes the map, that cancel changes nothing, and that a connection reported before
 * the map is ready still centres it.
 */
package jp.selmetia.app.Selmetia0015;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static jp.selmetia.app.Selmetia0015.Driver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SOSMapFragmentTest {
    private MainActivity activity;
    private View form;
    private SOSMapFragment map;

    @Before
    public void openMap() {
        activity = start();
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        Location device = new Location(LocationManager.GPS_PROVIDER);
        device.setLatitude(35.0);
        device.setLongitude(135.0);
        // Set before the map opens, as the camera is placed from this position.
        shadowOf((LocationManager)activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, device);

        form = Driver.openForm(activity).getView();
        tap(form.findViewById(R.id.button1));
        chooseInDialog(1);
        // The map sits in modalContainer2, above the form.
        map = (SOSMapFragment)activity.getSupportFragmentManager().findFragmentById(R.id.modal_container2);
    }

    private void longPress(float dx, float dy) {
        // Touches go to the view of the child fragment in map_container2, which draws the map.
        View view = map.getChildFragmentManager().findFragmentById(R.id.map_container2).getView();
        long now = SystemClock.uptimeMillis();
        // dx and dy are pixel offsets from the view's centre, so (0, 0) hits the device's
        // position.
        float x = view.getWidth() / 2f + dx, y = view.getHeight() / 2f + dy;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for 1000 ms on the fake clock is longer than the platform's long-press timeout,
        // so the gesture counts as a long press.
        pass(1000);
        view.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void longPressSetsOneMarkerAndSaveHandsThePointToTheForm() {
        assertEquals("MAPからポイントを特定します。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The label stays hidden because Play services reports itself available here.
        assertEquals(View.INVISIBLE, map.getView().findViewById(R.id.no_map_label).getVisibility());
        View save = map.getView().findViewById(R.id.save_button);
        assertEquals(View.INVISIBLE, save.getVisibility());

        // The camera is on the device's position, so the centre of the map is that point.
        longPress(0, 0);
        // The second press moves the single marker instead of adding another, which the size of 1
        // checks.
        longPress(256, 0);
        assertEquals(View.VISIBLE, save.getVisibility());
        // Reads the private field map and then its markers list by reflection; renaming either
        // breaks the test.
        List<?> markers = ReflectionHelpers.getField(ReflectionHelpers.getField(map, "map"), "markers");
        assertEquals(1, markers.size());

        tap(save);
        // The expected longitude assumes 256 pixels span 360 / 2^18 degrees, one 256-px tile at
        // zoom 18 at this density, so the point 256 px east of the centre lies 0.00137 degrees
        // east while the latitude stays 35.0.
        assertEquals(String.format("緯度:%f\n経度:%f", 35.0, 135.0 + 360 / Math.pow(2, 18)), ((TextView)form.findViewById(R.id.value1)).getText().toString());
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.modal_container2));
    }

    @Test
    public void connectionBeforeTheMapIsReadyStillCentresOnTheDevice() {
        tap(map.getView().findViewById(R.id.cancel_button));
        tap(form.findViewById(R.id.button1));
        // clickOnItem without waiting and then executePendingTransactions make the new map
        // fragment exist at once, before the looper has let its map become ready.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        activity.getSupportFragmentManager().executePendingTransactions();
        map = (SOSMapFragment)activity.getSupportFragmentManager().findFragmentById(R.id.modal_container2);
        // Play services may report the connection before the map is ready.
        map.onConnected(null);
        idle();

        longPress(0, 0);
        tap(map.getView().findViewById(R.id.save_button));
        // The centre is still the device's position, so the early onConnected was not lost.
        assertEquals(String.format("緯度:%f\n経度:%f", 35.0, 135.0), ((TextView)form.findViewById(R.id.value1)).getText().toString());
    }

    @Test
    public void cancelClosesTheMapAndLeavesThePlace() {
        longPress(0, 0);
        tap(map.getView().findViewById(R.id.cancel_button));
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.modal_container2));
        // Cancelling after a marker was set discards it; the place stays "未指定".
        assertEquals("未指定", ((TextView)form.findViewById(R.id.value1)).getText().toString());
    }
}
