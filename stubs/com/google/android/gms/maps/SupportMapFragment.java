// Stand-in for Google Play services (see README): a fragment whose view is a plain solid-colour
// area in place of the map; a long press on it goes to the GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getActivity());
        view.setBackgroundColor(0xFFD8E8C8);
        map = new GoogleMap(view);
        GestureDetector detector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent event) {
                map.longPress(event.getX(), event.getY());
            }
        });
        view.setOnTouchListener((v, event) -> {
            detector.onTouchEvent(event);
            return true;
        });
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // This posts at once, so a call before onCreateView hands over null, where Play services
        // waits until the map exists.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
