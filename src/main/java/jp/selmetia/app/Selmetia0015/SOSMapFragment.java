/*
 * Lets the user pick a point on a Google map by long-pressing it and hands that point to the SOS
 * detail screen. The outer fragment owns the toolbar, the marker, the chosen LatLng and the
 * location client. The nested InnerMapFragment2 hosts the map and reaches the outer instance
 * through the static field that. initialize either adds the map or shows a no-map label. The map's
 * onStart connects the location client after a permission check, and onConnected and onMapReady
 * each finish setup once both the map and the connection exist, centering on the device. Saving
 * passes the point to an SOSDetailFragment in the modal container and closes this modal.
 */
package jp.selmetia.app.Selmetia0015;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class SOSMapFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Static so the static nested map fragment can use it; set in onAttach.
     */
    private static MainActivity mainActivity;

    /**
     * The most recently created instance, assigned in onCreateView. Every callback of
     * InnerMapFragment2 works on this one instance.
     */
    private static SOSMapFragment that;

    private TextView noMapLabel;
    private FrameLayout legendView;
    private boolean locked = false;

    /**
     * Hidden until a long press on the map stores a point, so save can only be tapped once latLng
     * holds a value.
     */
    private Button saveButton;

    private GoogleMap map;
    private Marker marker;
    private GoogleApiClient mLocationClient;
    /**
     * Last fix from onLocationChanged; cleared when the map fragment's view is created.
     */
    private Location location;
    private LocationRequest mLocationRequest;

    /**
     * Point from the latest long press, which save passes on.
     */
    private LatLng latLng;

    private int width, height;
    private float factor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout.LayoutParams params;

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sos_map, container, false);

        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        // Scales like SOSFragment: a 720 px wide container gives 720 / 320 = 2.25.
        factor = width / 320.0f;

        FrameLayout toolbar = view.findViewById(R.id.toolbar);
        params = new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height * factor));
        toolbar.setLayoutParams(params);
        TextView label = view.findViewById(R.id.title_label);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * factor);
        Button button = view.findViewById(R.id.cancel_button);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, button.getTextSize() * factor);
        button.setPadding((int)(button.getPaddingLeft() * factor), 0, (int)(button.getPaddingLeft() * factor), 0);
        saveButton = view.findViewById(R.id.save_button);
        saveButton.setVisibility(View.INVISIBLE);
        saveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, saveButton.getTextSize() * factor);
        saveButton.setPadding((int)(saveButton.getPaddingLeft() * factor), 0, (int)(saveButton.getPaddingLeft() * factor), 0);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (locked) {
                    return;
                }

                setLock();

                // Cancel closes the modal without passing any point on.
                mainActivity.removeModal2(that);
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (locked) {
                    return;
                }

                setLock();

                save();
            }
        });

        noMapLabel = view.findViewById(R.id.no_map_label);
        noMapLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, noMapLabel.getTextSize() * factor);

        that = this;

        // Cleared so a recreated view does not reuse an earlier map or marker. onConnected returns
        // early until onMapReady sets map again.
        map = null;
        marker = null;

        noMapLabel.setVisibility(View.INVISIBLE);

        mainActivity.checkGooglePlayAvailability();

        // Instruction dialog shown each time the view is created; its OK button only dismisses it.
        AlertDialog.Builder dialog = new AlertDialog.Builder(mainActivity)
                .setTitle("MAPからポイントを特定します。")
                .setMessage("発見した場所を指で長押ししてください。")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        dialog.show();

        return view;
    }

    /**
     * Either shows the no-map label or adds InnerMapFragment2 to map_container2 through the child
     * fragment manager. The map fragment's onCreateView then starts the map and location setup.
     */
    public void initialize(boolean useMap) {
        Fragment fragment;

        if (!useMap) {
            noMapLabel.setVisibility(View.VISIBLE);
        }
        else {
            fragment = new InnerMapFragment2();
            getChildFragmentManager().beginTransaction().add(R.id.map_container2, fragment).commit();
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Same slide animations as SOSFragment: opening slides in from the right, and closing
        // mirrors it.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
            }
            else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
            }
        }
        else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
            }
            else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
            }
        }
        else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    /**
     * Blocks both toolbar buttons for 500 ms after a handled tap; the Handler posts the reset on
     * the calling thread's looper.
     */
    private void setLock() {
        locked = true;

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                locked = false;
            }
        }, 500);
    }

    private void save() {
        // The detail screen is looked up in the modal container. If a different fragment is there,
        // or none, the point is dropped, but the modal still closes.
        Fragment fragment = mainActivity.getSupportFragmentManager().findFragmentById(mainActivity.modalContainer.getId());
        if (fragment instanceof SOSDetailFragment) {
            ((SOSDetailFragment)fragment).setLocation(latLng);
        }

        mainActivity.removeModal2(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mainActivity = (MainActivity)activity;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // When Play services offers a resolution, it is started on the activity with request code
        // 9000, so its result arrives in the activity, not here. Failures without a resolution,
        // and a failed intent send, are ignored.
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(mainActivity, 9000);
            }
            catch (IntentSender.SendIntentException e) {
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // On Android 6.0 and later, both location permissions must be granted at run time, and
        // without both, setup stops here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int checkFine = ContextCompat.checkSelfPermission(mainActivity, android.Manifest.permission.ACCESS_FINE_LOCATION);
            int checkCoarse = ContextCompat.checkSelfPermission(mainActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION);

            if (checkFine != PackageManager.PERMISSION_GRANTED || checkCoarse != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        // The client can connect before the map is ready; onMapReady then calls this again.
        if (map == null) {
            return;
        }

        // Shows the device location layer, centers on the last known fix if there is one, then
        // asks for updates using the request built in InnerMapFragment2.
        map.setMyLocationEnabled(true);
        Location location = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
        if (location != null) {
            map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
        }

        LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, that);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reads the latest location after the delay; the value is not used
                Location currentLocation = SOSMapFragment.this.location;
            }
        }, 10000);
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Receives the answer to the request that InnerMapFragment2.onStart makes with code 1,
        // because that request is issued on this fragment. Only the first result, fine location,
        // is checked before connecting.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationClient.connect();
                }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // map is non-null here, because updates are only requested from onConnected after its map
        // check. The first fix centers the camera, then updates are removed and the client
        // disconnected, so only one fix is used.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));

        if (that.mLocationClient != null) {
            if (that.mLocationClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(that.mLocationClient, that);
            }
            that.mLocationClient.disconnect();
            // A null client also stops InnerMapFragment2.onStart from connecting again later.
            that.mLocationClient = null;
        }
        this.location = location;
    }

    /**
     * Map host. Being a static nested class, it reaches the outer picker only through that and the
     * static mainActivity.
     */
    public static class InnerMapFragment2 extends SupportMapFragment implements OnMapReadyCallback {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);

            that.location = null;

            getMapAsync(this);

            // Asks for fixes about every 5 s, never faster than every 1 s, and only after the
            // device has moved at least 10 m.
            that.mLocationRequest = LocationRequest.create();
            that.mLocationRequest.setInterval(5000);
            that.mLocationRequest.setFastestInterval(1000);
            that.mLocationRequest.setSmallestDisplacement(10);

            // The client is built here but connected in onStart, once the permissions are checked.
            that.mLocationClient = new GoogleApiClient.Builder(mainActivity)
                    .addConnectionCallbacks(that)
                    .addOnConnectionFailedListener(that)
                    .addApi(LocationServices.API)
                    .build();

            return view;
        }

        @Override
        public void onMapReady(GoogleMap map) {
            that.map = map;

            if (that.map != null) {
                that.map.getUiSettings().setZoomControlsEnabled(false);

                // Starts at zoom 18 over a fixed point until the device location moves the camera.
                that.map.moveCamera(CameraUpdateFactory.zoomTo(18.0f));
                that.map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(36.996112400000000, 139.936988500000010)));
                that.map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                    @Override
                    public void onMapLongClick(LatLng latLng) {
                        // Only one marker is kept: the previous one is removed before the new
                        // point is marked.
                        if (that.marker != null) {
                            that.marker.remove();
                        }

                        that.marker = that.map.addMarker(new MarkerOptions().position(latLng));
                        that.latLng = latLng;
                        that.saveButton.setVisibility(View.VISIBLE);
                    }
                });

                if (that.mLocationClient != null && that.mLocationClient.isConnected()) {
                    // Completes the location setup that onConnected skipped. onConnected does not
                    // read its bundle, so null is passed.
                    that.onConnected(null);
                }
            }
            else {
                that.noMapLabel.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onStart() {
            super.onStart();

            // A null client means a fix was already taken in onLocationChanged, so nothing
            // connects.
            if (that.mLocationClient != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int checkFine = ContextCompat.checkSelfPermission(mainActivity, android.Manifest.permission.ACCESS_FINE_LOCATION);
                    int checkCoarse = ContextCompat.checkSelfPermission(mainActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION);

                    if (checkFine == PackageManager.PERMISSION_GRANTED && checkCoarse == PackageManager.PERMISSION_GRANTED) {
                        that.mLocationClient.connect();
                    }
                    else {
                        // The permissions are requested on the outer fragment, so the answer
                        // reaches its onRequestPermissionsResult with code 1.
                        that.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                    }
                }
                else {
                    that.mLocationClient.connect();
                }
            }
        }

        @Override
        public void onStop() {
            // Stops updates and disconnects while the map is hidden. The client is kept, so
            // onStart can connect it again.
            if (that.mLocationClient != null) {
                if (that.mLocationClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(that.mLocationClient, that);
                }
                that.mLocationClient.disconnect();
            }

            super.onStop();
        }
    }
}
