// Stand-in for com.google.android.gms.maps.MapFragment: a small working replacement written from the
// app's callers (TaxiTrackingFragment, ReservationAddressSelectFragment).
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Shows a plain placeholder in the map's colour; its GoogleMap exists while the view does. A click
 * or long click on the placeholder is a tap on the map's camera target.
 */
public class MapFragment extends Fragment {
    private static final int MAP_COLOUR = 0xFFE8E4D8;

    private GoogleMap mMap;

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(getActivity());
        view.setBackgroundColor(MAP_COLOUR);
        mMap = new GoogleMap();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMap.onPlaceholderClick(false);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mMap.onPlaceholderClick(true);
                return true;
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMap = null;
    }

    /**
     * The map, or null while the fragment has no view.
     */
    public GoogleMap getMap() {
        return mMap;
    }
}
