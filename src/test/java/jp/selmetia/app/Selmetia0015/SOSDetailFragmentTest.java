/*
 * Robolectric tests of the report form that opens over the SOS screen: the kind, quantity and
 * method spinners, the date picker, attaching a photo or taking one, the required fields and the
 * mail it sends, and fetching the place with its denial and timeout paths. Every test gets a fresh
 * activity and form from @Before. The helpers fake what the system would return, through shadows:
 * activity results, granted permissions, location fixes and dialog choices, and then run the
 * looper so the form's callbacks have finished before anything is checked.
 */
package jp.selmetia.app.Selmetia0015;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static jp.selmetia.app.Selmetia0015.Driver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SOSDetailFragmentTest {
    private MainActivity activity;
    private SOSDetailFragment fragment;
    private View form;

    @Before
    public void openForm() {
        activity = start();
        // Opened anew before each test, so no state passes from one test to the next.
        fragment = Driver.openForm(activity);
        form = fragment.getView();
    }

    private String text(int id) {
        return ((TextView)form.findViewById(id)).getText().toString();
    }

    private void select(int spinner, int item) {
        ((Spinner)form.findViewById(spinner)).setSelection(item);
        // idle lets any work that the selection queued on the main looper run before the form is
        // read.
        idle();
    }

    private String latestTitle() {
        // Error messages are shown as dialog titles, so tests read them from here.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /** Picks the file through the photo button's ACTION_GET_CONTENT. */
    private void attach(File file) {
        tap(form.findViewById(R.id.button2));
        chooseInDialog(0);
        // The photo button starts a chooser; the intent to pick a file travels inside it as
        // EXTRA_INTENT.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent)started.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Delivering a file URI with RESULT_OK acts as if the user had picked that file.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private File picture(int width, int height) throws Exception {
        File file = new File(activity.getCacheDir(), "picked.png");
        // ImageIO from the desktop JVM writes a black PNG of the given size into the cache
        // directory.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // The fix goes to every listener registered with the location manager; idle runs what
        // those listeners post.
        shadowOf((LocationManager)activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    @Test
    public void kindRebuildsQuantityAndMethodSpinners() {
        Spinner quantity = form.findViewById(R.id.spinner_b);
        Spinner method = form.findViewById(R.id.spinner_c);
        View quantityRow = (View)quantity.getParent();
        View methodRow = (View)method.getParent();
        // With item 0, no kind chosen, both rows start hidden.
        assertEquals(View.GONE, quantityRow.getVisibility());
        assertEquals(View.GONE, methodRow.getVisibility());

        // Kind 1 counts animals, so only the quantity row appears; kind 3 also needs the method
        // row, and going back to 0 hides both rows again.
        select(R.id.spinner_a, 1);
        assertEquals(View.VISIBLE, quantityRow.getVisibility());
        assertEquals("１匹（羽、頭）", quantity.getAdapter().getItem(1));
        assertEquals(View.GONE, methodRow.getVisibility());

        select(R.id.spinner_a, 3);
        assertEquals("１本", quantity.getAdapter().getItem(1));
        assertEquals(View.VISIBLE, methodRow.getVisibility());
        assertEquals("投棄", method.getAdapter().getItem(1));

        select(R.id.spinner_a, 0);
        assertEquals(View.GONE, quantityRow.getVisibility());
        assertEquals(View.GONE, methodRow.getVisibility());
    }

    @Test
    public void datePickerSetsTheDateTodayAtFirst() {
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()), text(R.id.value3));

        tap(form.findViewById(R.id.button3));
        DatePickerDialog picker = (DatePickerDialog)ShadowDialog.getLatestDialog();
        // The month is zero-based here: 0 is January, which the form shows as 01.
        picker.updateDate(2026, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2026/01/05", text(R.id.value3));
    }

    @Test
    public void attachedPhotoIsScaledToMaxpxAndAnUnreadableOneShowsTheStorageError() throws Exception {
        // The longer side is cut to 640 px and the ratio kept: 2000 × 1000 becomes 640 × 320, a
        // factor of 0.32, saved as tmp/photo.jpg in the cache directory.
        attach(picture(2000, 1000));
        BufferedImage saved = ImageIO.read(new File(activity.getCacheDir(), "tmp/photo.jpg"));
        assertEquals(640, saved.getWidth());
        assertEquals(320, saved.getHeight());
        assertEquals("指定済み", text(R.id.value2));

        // A file that does not exist cannot be read; the form must show the error and also hide
        // the overlay and release back_locked, or the screen would stay blocked.
        attach(new File(activity.getCacheDir(), "missing.png"));
        assertEquals("写真を保存できませんでした。", latestTitle());
        assertEquals(View.INVISIBLE, form.findViewById(R.id.processing_view).getVisibility());
        assertFalse(activity.back_locked);
    }

    @Test
    public void cameraAsksForStorageThenMakesARowThatACancelledCaptureDeletes() {
        tap(form.findViewById(R.id.button2));
        // Item 1 is the camera, which first asks for storage permission; Robolectric never answers
        // the request, so the test grants it and calls the result callback itself.
        chooseInDialog(1);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent capture = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // EXTRA_OUTPUT is a new row under the external images table, into which the camera would
        // write.
        Uri row = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(row.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // A cancelled capture must delete exactly that row, so no empty image is left behind.
        assertEquals(Arrays.asList(row), shadowOf(activity.getContentResolver()).getDeletedUris());
    }

    @Test
    public void sendNeedsTheRequiredFieldsThenOpensTheMailChooserWithThePhoto() throws Exception {
        View send = form.findViewById(R.id.sos_button);
        tap(send);
        assertEquals("赤字の項目は入力必須です。", latestTitle());

        // setLocation fills the place without the map; kind 2 with a quantity but no method still
        // fails, and reset makes sure the title checked next comes from a new dialog.
        fragment.setLocation(new LatLng(36.5, 139.25));
        select(R.id.spinner_a, 2);
        select(R.id.spinner_b, 1);
        ShadowAlertDialog.reset();
        tap(send);
        assertEquals("赤字の項目は入力必須です。", latestTitle());
        // No activity was started, so the mail is not sent while a required field is empty.
        assertNull(shadowOf(activity).getNextStartedActivity());

        select(R.id.spinner_c, 1);
        ((EditText)form.findViewById(R.id.value5)).setText("山田");
        attach(picture(100, 100));
        tap(send);

        // The mail intent is wrapped in a chooser and taken out of EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] { "sos@example.jp" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("不法投棄の通報", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body lists the fields in a fixed order; the place is written as latitude and
        // longitude joined by a comma, and empty fields keep their label with nothing after it.
        assertEquals("【発見場所】緯度,経度：36.5,139.25\n【発見日】" + text(R.id.value3) + "\n【種類】家電（テレビ、冷蔵庫など）\n【量】１台\n【行為】投棄\n【氏名】山田\n【連絡先】\n【備考】\n\n【写真】",
                mail.getStringExtra(Intent.EXTRA_TEXT));
        // The photo is shared through a FileProvider whose authority is the package name plus
        // ".fileprovider", pointing at tmp/photo.jpg.
        assertEquals(Uri.parse("content://jp.selmetia.app.Selmetia0015.fileprovider/tmp/photo.jpg"), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void currentPositionFillsThePlace() {
        // Permissions are granted up front, so no request appears and item 0 starts fetching the
        // current position with the overlay shown.
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        tap(form.findViewById(R.id.button1));
        chooseInDialog(0);
        assertEquals(View.VISIBLE, form.findViewById(R.id.processing_view).getVisibility());

        fix(35.5, 139.75);
        // Each coordinate is printed with six decimal places.
        assertEquals("緯度:35.500000\n経度:139.750000", text(R.id.value1));
        assertEquals(View.INVISIBLE, form.findViewById(R.id.processing_view).getVisibility());

        // Asking again releases the client of the first fix.
        GoogleApiClient first = ReflectionHelpers.getField(fragment, "mLocationClient");
        tap(form.findViewById(R.id.button1));
        chooseInDialog(0);
        assertFalse(first.isConnected());
    }

    @Test
    public void refusedLocationPermissionHidesTheOverlay() {
        tap(form.findViewById(R.id.button1));
        chooseInDialog(0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Both location permissions are refused; the overlay must hide and the place must stay
        // "未指定".
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        assertEquals(View.INVISIBLE, form.findViewById(R.id.processing_view).getVisibility());
        assertEquals("未指定", text(R.id.value1));
    }

    @Test
    public void noFixWithinTenSecondsShowsTheRetryDialogWhoseRetryTriesAgain() {
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        tap(form.findViewById(R.id.button1));
        chooseInDialog(0);
        // Ten seconds pass on the fake clock with no fix, which brings up the failure dialog with
        // a retry item and hides the overlay.
        pass(10000);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("位置情報取得失敗：位置情報サービス設定をご確認ください", latestTitle());
        assertEquals("再試行", shadowOf(retry).getItems()[0]);
        assertEquals(View.INVISIBLE, form.findViewById(R.id.processing_view).getVisibility());

        // Choosing retry starts a new request, which the next fix completes.
        chooseInDialog(0);
        fix(35.5, 139.75);
        assertEquals("緯度:35.500000\n経度:139.750000", text(R.id.value1));
    }
}
