// Stand-in for Google Play services (see README): the map's state, with no map drawn. A long press
// on its view gives the point under the finger, in the Web Mercator projection: 256 px for 360
// degrees at zoom 0, doubling at each level, with the camera's target at the view's centre.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public static class UiSettings {
        private boolean zoomControlsEnabled = true;

        public void setZoomControlsEnabled(boolean enabled) {
            zoomControlsEnabled = enabled;
        }
    }

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom;
    private boolean myLocationEnabled;
    private OnMapLongClickListener onMapLongClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Only a flag is kept here, and no position dot is drawn as in Play services.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        if (update.zoom != null) {
            zoom = update.zoom;
        }
    }

    /**
     * The options are ignored and nothing is drawn, where Play services places the marker at the
     * options' position.
     */
    public Marker addMarker(MarkerOptions options) {
        return new Marker(markers);
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    void longPress(float x, float y) {
        if (onMapLongClickListener == null) {
            return;
        }
        double pixels = 256 * Math.pow(2, zoom);
        double mercator = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(target.latitude) / 2)) - (y - view.getHeight() / 2f) * 2 * Math.PI / pixels;
        onMapLongClickListener.onMapLongClick(new LatLng(Math.toDegrees(Math.atan(Math.sinh(mercator))), target.longitude + (x - view.getWidth() / 2f) * 360 / pixels));
    }
}
