package com.solralio.way2wl.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solralio.way2wl.R;
import com.solralio.way2wl.WLApplication;
import com.solralio.way2wl.ui.framework.BaseFragment;
import com.solralio.way2wl.util.VLog;
import com.solralio.way2wl.way2.api.RestApi;
import com.solralio.way2wl.way2.api.RestError;
import com.solralio.way2wl.way2.api.response.ReservationResponse;
import com.solralio.way2wl.way2.model.Reservation;
import com.solralio.way2wl.way2.model.cabInfo;

/**
 * Shows the active reservation on a map and polls its status while the screen is started. Each
 * status response, or error, reposts the poll after 500 ms.
 */
public class TaxiTrackingFragment extends BaseFragment implements RestApi.Listener {
    private static final String TAG = "TaxiTrackingFragment";
    private TextView mStatus;
    private TextView mEta;
    private View mInfoView;
    private Reservation mReservation;

    Marker mTaxiMarker = null;
    Handler timerHandler = new Handler();

    private GoogleMap mMap;

    /**
     * Each run sends one status request. The reply arrives in onSuccess, which schedules the next
     * run.
     */
    Runnable TAXI_UPDATE = new Runnable() {
        @Override
        public void run() {
            WLApplication.getInstance().getWay2Api().reservationStatus(mReservation);
        }
    };

    /**
     * -1 means no reservation was given; onCreate then pops the fragment off the back stack.
     */
    private int reservationID = -1;

    private MapFragment mMapFragment = null;
    private int count = 1;

    public TaxiTrackingFragment() {
    }

    public TaxiTrackingFragment(int reservationID) {
        this.reservationID = reservationID;
        // Kept in the arguments too, so the id is back when the system makes the fragment again.
        Bundle args = new Bundle();
        args.putInt("reservationID", reservationID);
        setArguments(args);
    }

    /**
     * Creates a new instance of this fragment for the application's active reservation.
     * The parameters are not used.
     *
     * @return A new instance of fragment TaxiTrackingFragment.
     */
    public static TaxiTrackingFragment newInstance(String name, String sessionName) {
        // The reservation id is read from the application at creation time; the constructor
        // keeps it in the arguments.
        return new TaxiTrackingFragment(WLApplication.getInstance().getActiveReservation());
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_taxi_reservation_track);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
            reservationID = getArguments().getInt("reservationID", -1);
        if (reservationID != -1) {

            mReservation = WLApplication.dataSource().getReservationDetailsByReservationID(reservationID);
            if (mReservation == null){
                VLog.error(TAG, "Active reservation with " + reservationID + " not exist!!!!");
                // Popping the back stack does not stop this method, and the view is still made;
                // the pop stops the screen, taking back the poll that onStart posted, before
                // anything reads the null mReservation.
                fragmentManager().popBackStack();
            }
        } else {
            VLog.error(TAG, "Active reservation not set");
            fragmentManager().popBackStack();
        }

        setHasOptionsMenu(true);
    }

    @Override
    public boolean onBackPressed() {
        // Stores the latest cab info on the way back. Returning false lets the default back
        // handling run.
        WLApplication.dataSource().updateReservation(mReservation.getDbId(), mReservation);
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        setUpMapIfNeeded();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered before the first poll is posted, so the first status reply is not missed. A
        // zero delay queues the poll to run after the screen is set up.
        WLApplication.getInstance().getWay2Api().addListener(this);
        timerHandler.postDelayed(TAXI_UPDATE, 0);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering stops onSuccess from rescheduling and the posted poll is taken back, which
        // ends polling until onStart.
        WLApplication.getInstance().getWay2Api().removeListener(this);
        timerHandler.removeCallbacks(TAXI_UPDATE);
        // The application's active reservation is cleared whenever the fragment stops, including
        // when it only goes into the background.
        WLApplication.getInstance().clearReservation();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mMap != null) mMap.clear();
        // The next view has a new map fragment, so its map and markers are obtained again.
        mMap = null;
        mTaxiMarker = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        v = inflater.inflate(R.layout.fragment_taxi_view, container, false);

        mMapFragment = MapFragment.newInstance();
        // The commit is asynchronous, so the map is usually not ready for the setUpMapIfNeeded
        // call that follows. onResume and each status reply retry it.
        fragmentManager().beginTransaction().add(R.id.map_container, mMapFragment).commit();

        setUpMapIfNeeded();
        mStatus = (TextView) v.findViewById(R.id.status);
        mEta = (TextView) v.findViewById(R.id.address);

        mInfoView = v.findViewById(R.id.info_group);

        return v;
    }

    @Override
    public void updateViews() {
        if (mReservation != null) {
            cabInfo cabInfo = mReservation.getCabInfo();
            // An empty or null cab id means no cab is assigned yet, so the whole info group is
            // hidden.
            if (cabInfo.getId() != null && cabInfo.getId().length() > 0) {
                mInfoView.setVisibility(View.VISIBLE);
                mStatus.setText(String.format(getString(R.string.notification_status_message_tracking), cabInfo.getId()));
                // ETA text appears only for a positive ETA. Zero or a negative value hides it.
                if (mReservation.getCabInfo().getEta() > 0) {
                    mEta.setVisibility(View.VISIBLE);
                    mEta.setText(getString(R.string.notification_eta_message) + " " + mReservation.getETAString());
                } else {
                    mEta.setVisibility(View.GONE);
                }
            } else {
                mInfoView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Obtains the map from the map fragment if it has not been obtained yet and, on success,
     * places the pickup and drop-off markers.
     *
     * @return true if the map is available.
     */
    private boolean setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the MapFragment.
            mMap = mMapFragment.getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {

                // The pickup and drop-off markers are added once, only on the call that first
                // obtains the map. Each addMarker also moves the camera, so the view ends on the
                // drop-off point.
                LatLng pickup = new LatLng(mReservation.getPickupAddress().getLatitude(), mReservation.getPickupAddress().getLongitude());
                addMarker(pickup, R.drawable.location_icon_a);

                LatLng destination = new LatLng(mReservation.getDropOffAddress().getLatitude(), mReservation.getDropOffAddress().getLongitude());
                addMarker(destination, R.drawable.location_icon_b);
            }
        }
        return mMap != null;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    private Marker addMarker(LatLng position, int marker_icon) {

        BitmapDescriptor bd = null;

        // If fromResource throws NullPointerException, maps initialization is run and the
        // descriptor is created again below.
        try{
            bd = BitmapDescriptorFactory.fromResource(marker_icon);
        }catch (NullPointerException e){
            MapsInitializer.initialize(getActivity());
        }
        if(bd==null)
            bd =  BitmapDescriptorFactory.fromResource(marker_icon);

        Marker marker =null;

        try{
            marker= mMap.addMarker(new MarkerOptions()
                    .position(position)
                    .icon(bd)
            );
            // Zoom 17 is used for every camera move in this fragment.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(position, 17);
            mMap.animateCamera(cameraUpdate);
        }catch (NullPointerException e){
            VLog.error(TAG,"addMarker",e);

        }
        return marker;
    }

    /**
     * Offsets a position north and east by 10*count metres each, then increments count. With
     * count=1, a point at the equator moves by about 0.0000898 degrees in each direction.
     */
    private LatLng testMove(LatLng oldPos) {
        double earth_radius = 6378137;

        double dn = (double) 10 * count;
        double de = (double) 10 * (count++);

        //Coordinate offsets in radians
        double dLat = dn / earth_radius;
        // The longitude offset is divided by cos(latitude) because east-west metres per degree
        // shrink toward the poles.
        double dLon = de / (earth_radius * Math.cos(Math.PI * oldPos.latitude / 180));

        //OffsetPosition, decimal degrees
        double lat = oldPos.latitude + (dLat * 180 / Math.PI);
        double lon = oldPos.longitude + (dLon * 180 / Math.PI);
        return new LatLng(lat, lon);
    }

    @Override
    public void onSuccess(String requestID, Object data) {
        if ("/reservations/??{status}".equals(requestID)) {
            ReservationResponse response = (ReservationResponse) data;
            cabInfo cabInfo = response.getCabInfo();
            if (cabInfo != null) {

                // The ETA from the response replaces the cab's value only when it is positive.
                if (response.getEta() > 0) {
                    cabInfo.setEta(response.getEta());
                }
                mReservation.setCabInfo(cabInfo);
                mReservation.setStatusCode(response.getStatusCode());
                WLApplication.dataSource().updateReservation(mReservation.getDbId(), mReservation);

                if (setUpMapIfNeeded()) {
                    LatLng taxi = cabInfo.getLocation();
                    // (0,0) is treated as "no taxi location"; in that case the camera stays on the
                    // pickup point until a taxi marker exists.
                    if (!taxi.equals(new LatLng(0, 0))) {
                        if (mTaxiMarker == null) {
                            mTaxiMarker = addMarker(cabInfo.getLocation(), R.drawable.location_icon_c);
                            // The marker title is the cab id, shown in the info window.
                            mTaxiMarker.setTitle(cabInfo.getId());
                            mTaxiMarker.showInfoWindow();
                        } else {
                            mTaxiMarker.setPosition(taxi);
                            CameraUpdate pos = CameraUpdateFactory.newLatLngZoom(taxi, 17);
                            mMap.animateCamera(pos);
                        }
                    } else{
                        if (mTaxiMarker == null){
                            LatLng pickup = new LatLng(mReservation.getPickupAddress().getLatitude(), mReservation.getPickupAddress().getLongitude());
                            CameraUpdate pos = CameraUpdateFactory.newLatLngZoom(pickup, 17);
                            mMap.animateCamera(pos);
                        }

                    }
                }

            }
            updateViews();
            // Reschedules polling only for status replies, and even when cabInfo is null. A reply
            // to a poll sent before a stop and start replaces the poll that onStart posted.
            timerHandler.removeCallbacks(TAXI_UPDATE);
            timerHandler.postDelayed(TAXI_UPDATE, 500);
        }
    }

    @Override
    public void onError(String requestID, RestError error) {
        // A failed status request, a network error say, does not end the tracking.
        if ("/reservations/??{status}".equals(requestID)) {
            timerHandler.removeCallbacks(TAXI_UPDATE);
            timerHandler.postDelayed(TAXI_UPDATE, 500);
        }
    }
}
