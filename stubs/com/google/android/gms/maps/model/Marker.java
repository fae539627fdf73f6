// Stand-in for Google Play services (see README): a marker on a map, drawn by no one.
package com.google.android.gms.maps.model;

import java.util.Collection;

public class Marker {
    private final Collection<Marker> markers;

    public Marker(Collection<Marker> markers) {
        this.markers = markers;
        markers.add(this);
    }

    public void remove() {
        markers.remove(this);
    }
}
