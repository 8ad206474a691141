package com.solralio.way2wl.ui.reservation;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solralio.way2wl.R;
import com.solralio.way2wl.WLApplication;
import com.solralio.way2wl.ui.framework.BaseFragment;
import com.solralio.way2wl.way2.api.response.CabTypesResponse;
import com.solralio.way2wl.way2.model.Reservation;

import java.util.List;

/**
 * Lists the cab types of the application's reservation with the selected ones marked. A tap on
 * "any" (id 0) selects it alone; a tap on another type toggles it and clears "any", and clearing
 * the last one selects "any" again. Back returns to the reservation summary.
 */
public class ReservationVehicleTypeFragment extends BaseFragment {

    private Reservation mReservation;
    private VehicleTypeAdapter mAdapter;

    private class VehicleTypeAdapter extends ArrayAdapter<CabTypesResponse.CabType> {

        public VehicleTypeAdapter(Context context, List<CabTypesResponse.CabType> list) {
            super(context, R.layout.reservation_list_vehicle_item, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused; its title and mark are both set again below.
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.reservation_list_vehicle_item, parent, false);
            }
            CabTypesResponse.CabType cab = getItem(position);
            ((TextView) view.findViewById(R.id.title)).setText(cab.getName());
            // INVISIBLE keeps the space, so rows keep their layout whether marked or not.
            view.findViewById(R.id.selected_image).setVisibility(cab.isSelected() ? View.VISIBLE : View.INVISIBLE);
            return view;
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_taxi_reservation_vehicle);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the activity's items while this screen is showing.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_reservation_vecicle, container, false);

        // Read on every view creation, so a reservation replaced while away is the one shown.
        mReservation = WLApplication.getInstance().getReservation();
        // Shows the reservation's own list, so the marks follow its state.
        mAdapter = new VehicleTypeAdapter(getActivity(), mReservation.getCabTypes());

        ListView listView = (ListView) root.findViewById(R.id.listView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int type = mAdapter.getItem(position).getId();
                // The selection is a bit mask of the type ids; an empty mask selects "any"
                mReservation.setVehicleType(type == 0 ? 0 : mReservation.getSelectedVehicleTypes() ^ type);
                // Redraws the rows so the marks show the new selection.
                mAdapter.notifyDataSetChanged();
            }
        });

        return root;
    }
}
