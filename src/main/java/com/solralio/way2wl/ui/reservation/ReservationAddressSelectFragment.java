/*
 * Map screen for choosing a reservation's pickup address and then its drop-off address. A position
 * can come from typed text, with suggestions from the Places web service and the local
 * recent-address store, or from a map tap, a camera move, an autocomplete pick or the last known
 * location. Each of these goes through addMarker, which records it in current_location_marker and
 * shows its reverse-geocoded address on the current-location button. Confirm geocodes the typed
 * text, falling back to that position, and stores the result in the reservation. In pickup mode it
 * then switches to drop-off mode, and in drop-off mode it opens ReservationFragment; onBackPressed
 * returns from drop-off mode to pickup mode. The MAP_UPDATE runnable polls until the map exists,
 * then starts location tracking for unconfirmed reservations and draws the stored addresses of a
 * confirmed one.
 */
package com.solralio.way2wl.ui.reservation;

import android.app.FragmentManager;
import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solralio.way2wl.R;
import com.solralio.way2wl.WLApplication;
import com.solralio.way2wl.ui.framework.BaseActivity;
import com.solralio.way2wl.ui.framework.BaseFragment;
import com.solralio.way2wl.util.VLog;
import com.solralio.way2wl.way2.model.RecentAddress;
import com.solralio.way2wl.way2.model.Reservation;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReservationAddressSelectFragment extends BaseFragment implements
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        LocationListener,
        GoogleMap.OnMapLongClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnCameraChangeListener,
        AdapterView.OnItemClickListener {

    /**
     * The fragment tag
     */
    public static final String TAG = "TaxiPickUpAddressFragment";

    /**
     * Registered in onConnected: updates every 5000 ms nominally, accepted as often as every 16
     * ms, at high-accuracy priority.
     */
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(5000)
            .setFastestInterval(16)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);


    /**
     * Created and connected lazily by setUpLocationClientIfNeeded; disconnected and set back to
     * null in onDestroyView.
     */
    private LocationClient mLocationClient;
    private AutoCompleteTextView mAddressText;
    private Button mCurrentLocation;
    /**
     * Null until setUpMapIfNeeded gets it from mMapFragment; reset to null in onDestroyView, so
     * each new view sets up its own map.
     */
    private GoogleMap mMap;

    // Google Places API utilities
    private static final String TYPE_AUTOCOMPLETE = "/autocomplete";
    private static final String OUT_JSON = "/json";

    /**
     * Read again from the string resource on every autocomplete call.
     */
    private String API_KEY;

    // Timer handler
    Handler timerHandler = new Handler();
    /**
     * A new map fragment is created in every onCreateView.
     */
    private MapFragment mMapFragment = null;


    /**
     * True in pickup mode, false in drop-off mode. It decides which reservation address confirm
     * writes, which title the screen and current marker get, and whether confirm advances to
     * drop-off mode or opens the reservation screen.
     */
    private boolean bPickUp = true;

    /**
     * Set when the screen switches to drop-off mode or when updateViews draws a confirmed
     * reservation; onBackPressed reads its position to restore pickup mode and then clears it.
     */
    private Marker mPickupMarker = null;
    private Marker mDropoffMarker = null;

    /**
     * Options of the last chosen position, never added to the map itself. They are used as the
     * fallback location in updateReservationLocation and as the target of the current-location
     * button; null until a first position is chosen.
     */
    private MarkerOptions current_location_marker = null;


    /**
     * Factory method for this fragment; the parameters are not used.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of this fragment.
     */
    public static ReservationAddressSelectFragment newInstance(String param1, String param2) {
        // Uses the no-argument constructor, so the fragment starts in pickup mode.
        return new ReservationAddressSelectFragment();
    }
    public ReservationAddressSelectFragment() {
        // Required empty public constructor
    }
    /**
     * Passing false opens the screen directly in drop-off mode.
     */
    public ReservationAddressSelectFragment(boolean pickup) {
        bPickUp = pickup;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The instance is retained when the activity is recreated, so fields such as bPickUp and
        // current_location_marker carry over while the views are rebuilt in onCreateView.
        setRetainInstance(true); // use this to make the instance of the fragment to be retained when it is detached!
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every options-menu item while this fragment supplies the menu.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_pickup_address, container, false);

        mMapFragment = MapFragment.newInstance();

        // The map is not ready as soon as this transaction is committed, which is why MAP_UPDATE
        // polls for it below.
        fragmentManager().beginTransaction().add(R.id.map_container, mMapFragment).commit();

        mAddressText = (AutoCompleteTextView) root.findViewById(R.id.pickup_address_text);
        // Suggestions come from the adapter's filter, which merges recent addresses with Places
        // predictions.
        mAddressText.setAdapter(new PlacesAutoCompleteAdapter(getActivity(), R.layout.address_autocomplete_item));
        mAddressText.setOnItemClickListener(this);

        mCurrentLocation = (Button) root.findViewById(R.id.location_address);
        mCurrentLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until a position has been chosen. After that it recentres the map
                // and copies the button's label, which addMarker set to the reverse-geocoded
                // address, into the text field.
                if (current_location_marker != null) {
                    moveCamera(current_location_marker.getPosition());
                    mAddressText.setText(mCurrentLocation.getText());
                }
            }
        });

        Button confirm = (Button) root.findViewById(R.id.confirm);
        Reservation reservation = WLApplication.getInstance().getReservation();
        // For a confirmed reservation the button reads "update" when the reservation can still be
        // updated and is hidden otherwise; an unconfirmed one keeps the layout's label.
        if (reservation.isConfirmed()) {
            if (reservation.canUpdate()) {
                confirm.setText(R.string.label_update);
            } else {
                confirm.setVisibility(View.GONE);
            }
        }
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Reservation reservation = WLApplication.getInstance().getReservation();
                // When no address can be resolved, nothing happens and the button stays enabled.
                if (updateReservationLocation(reservation)) {
                    if (reservation.isConfirmed()) {
                        v.setEnabled(false);
                        FragmentManager fragmentManager =  ReservationAddressSelectFragment.this.fragmentManager();
                        int count = fragmentManager.getBackStackEntryCount();
                        // count - 1 is the top back-stack entry; popping it inclusively leaves
                        // this screen once a confirmed reservation's address is updated.
                        FragmentManager.BackStackEntry backEntry = fragmentManager.getBackStackEntryAt(count - 1);
                        fragmentManager.popBackStack(backEntry.getId(),
                                android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    } else if (setUpMapIfNeeded()) {

                        // Reached for an unconfirmed reservation only once the map exists. The
                        // button is disabled so another tap cannot submit again; the pickup branch
                        // re-enables it after switching modes.
                        v.setEnabled(false);

                        // In drop-off mode both addresses are now set, so the reservation screen
                        // replaces this one and is placed on the back stack.
                        if (!bPickUp)
                        {
                            fragmentManager().beginTransaction()
                                    .replace(R.id.fragment_address_pickup, new ReservationFragment(), getString(R.string.title_taxi_reservation))
                                    .addToBackStack(getString(R.string.title_taxi_reservation))
                                    .commit();
                        }
                        else
                        {
                            bPickUp = false;
                            // getTitle now returns the drop-off title because bPickUp was just
                            // cleared.
                            getActivity().setTitle(getTitle());

                            // The pickup marker, at the pickup address just set (typed or from
                            // the map), is kept on the map while the drop-off point is chosen, and
                            // onBackPressed uses it to restore pickup mode.
                            mPickupMarker = mMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(reservation.getPickupAddress().getLatitude(), reservation.getPickupAddress().getLongitude()))
                                    .title(getString(R.string.map_pickup_location))
                                    .draggable(false)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_icon_a)));

                            // The current position restarts at the pickup point, now titled as
                            // drop-off, and the button label is geocoded again.
                            addMarker(mPickupMarker.getPosition());

                            // Clearing the text makes the next confirm use the current marker
                            // position unless the user types a new address.
                            mAddressText.setText(null);
                            v.setEnabled(true);
                            mAddressText.requestFocus();
                            ((BaseActivity) getActivity()).hideInput(true);

                        }
                    }
                }
            }
        });

        // Starts polling for the map 100 ms after the view is created.
        timerHandler.postDelayed(MAP_UPDATE, 100);

        return root;
    }

    /**
     * Reports whether the map is available. The first call that gets a map registers the click and
     * camera listeners, turns on the my-location layer and initializes MapsInitializer; later
     * calls return at once. getMap can return null while the map fragment is not ready.
     */
    private boolean setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            mMap = mMapFragment.getMap();
            if (mMap != null) {
                // The Map is verified. It is now safe to manipulate the map.
                mMap.setOnMapLongClickListener(this);
                mMap.setOnMapClickListener(this);
                mMap.setOnCameraChangeListener(this);
                mMap.setMyLocationEnabled(true);
                MapsInitializer.initialize(this.getActivity());
            }
        }
        return mMap != null;

    }

    /**
     * Prefers the first of up to five geocoder matches for the typed text. When there is no text
     * or no match, it falls back to one reverse-geocoded result for current_location_marker, and
     * an IOException there leaves the result null. It returns false, leaving the reservation
     * unchanged, when neither source gives an address.
     */
    private boolean updateReservationLocation(Reservation reservation) {
        Geocoder geocoder;
        Address returnedAddress = null;
        List<Address> addresses = null;

        geocoder = new Geocoder(getActivity(), Locale.getDefault());
        if (mAddressText.getText().length() != 0) {
            returnedAddress = getLocation(mAddressText.getText().toString());
        }

        if (returnedAddress == null && current_location_marker != null) {
            try {
                addresses = geocoder.getFromLocation(current_location_marker.getPosition().latitude, current_location_marker.getPosition().longitude, 1);
                if (addresses != null && addresses.size() > 0) {
                    returnedAddress = addresses.get(0);
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        if (returnedAddress == null) {
            return false;
        } else {
            // bPickUp chooses which of the two reservation addresses receives the result.
            if (bPickUp) {
                reservation.setPickupAddress(returnedAddress);
            }
            else
            {
                reservation.setDropOffAddress(returnedAddress);
            }
            return true;
        }


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clears markers and detaches listeners, so the old map stops calling into this retained
        // fragment.
        if (mMap != null) {
            mMap.clear();
            mMap.setOnMapLongClickListener(null);
            mMap.setOnMapClickListener(null);
            mMap.setOnCameraChangeListener(null);
            // The next view has a new map fragment, whose map is obtained and set up again.
            mMap = null;
        }

        if (mLocationClient != null) {
            mLocationClient.disconnect();
            // Connected again by the next view's map set-up.
            mLocationClient = null;
        }
        // Cancels a pending poll, so MAP_UPDATE does not run against the destroyed view.
        timerHandler.removeCallbacks(MAP_UPDATE);
    }

    // Retries until the map is available, then starts location updates and fills the views
    private final Runnable MAP_UPDATE = new Runnable() {
        @Override
        public void run() {
            if ( ! setUpMapIfNeeded())
            {
                // Polls every 100 ms for as long as the map is unavailable, with no limit on
                // retries; onDestroyView takes the poll back.
                timerHandler.postDelayed(MAP_UPDATE, 100);
            }
            else
            {
                // Location tracking starts only for unconfirmed reservations; a confirmed one only
                // shows its stored addresses through updateViews.
                if ( ! WLApplication.getInstance().getReservation().isConfirmed())
                {
                    setUpLocationClientIfNeeded();
                }
                updateViews();

            }
        }
    };


    @Override
    public boolean onBackPressed() {
        // Handles Back only in drop-off mode of an unconfirmed reservation, switching back to
        // pickup mode and returning true; otherwise it returns false so the caller handles Back.
        if (!WLApplication.getInstance().getReservation().isConfirmed() && (!bPickUp)) {
            bPickUp = true;
            getActivity().setTitle(getTitle());

            // bPickup is true.  mPickupMarker has the pickup marker!
            mMap.clear();
            // Only the saved position is read; the pickup marker itself was removed from the map
            // by the clear above.
            moveCamera(mPickupMarker.getPosition());
            addMarker(mPickupMarker.getPosition());
            mAddressText.setText(null);

            // Cleared so a later switch to drop-off mode stores a fresh pickup marker.
            mPickupMarker = null;

            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getTitle() {
        return bPickUp ? getString(R.string.title_taxi_pickup_location) : getString(R.string.title_taxi_drop_location);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Creates and connects the client once; onConnected is called later with this fragment as the
     * callback.
     */
    private void setUpLocationClientIfNeeded() {
        if (mLocationClient == null) {
            mLocationClient = new LocationClient(getActivity(), this, this);

            mLocationClient.connect();
        }
    }

    /**
     * Acts only when the client is connected and the reservation is unconfirmed. It moves the
     * camera to the last known location and makes it the current position; a null last location
     * changes nothing.
     */
    public void showMyLocation(View view) {
        if (mLocationClient != null && mLocationClient.isConnected()
                && !WLApplication.getInstance().getReservation().isConfirmed()) {
            Location location = mLocationClient.getLastLocation();
            if (location != null) {
                LatLng pos = new LatLng(location.getLatitude(), location.getLongitude());
                moveCamera(pos);
                addMarker(pos);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Location updates are requested before the last known location is shown.
        mLocationClient.requestLocationUpdates(REQUEST, this);

        showMyLocation(null);
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        // A long press is handled exactly like a tap.
        this.onMapClick(latLng);
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // The tapped point is recorded here, and the camera move it starts is recorded again by
        // onCameraChange.
        moveCamera(latLng);
        addMarker(latLng);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Every camera move, including those animated by moveCamera, makes the camera centre the
        // current position, which means a reverse geocode on each change.
        addMarker(cameraPosition.target);
    }

    /**
     * Builds marker options only and does not add a marker to the map. The title follows the
     * current mode, and the button label becomes the first address line of the position, or empty
     * when geocoding fails.
     */
    private void addMarker(LatLng pos)
    {
        current_location_marker = new MarkerOptions()
                .position(pos)
                .title(getString(ReservationAddressSelectFragment.this.bPickUp ? R.string.map_pickup_location: R.string.map_drop_off_location))
                .draggable(false);

        String msg = getAddress(ReservationAddressSelectFragment.this.current_location_marker.getPosition().latitude, ReservationAddressSelectFragment.this.current_location_marker.getPosition().longitude);
        mCurrentLocation.setText(msg);
    }


    private void moveCamera(LatLng pos)
    {
        if (setUpMapIfNeeded()) {
            // Zoom level 17 is used for every recentring; nothing happens while the map is
            // unavailable.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(pos, 17);
            mMap.animateCamera(cameraUpdate);
        }
    }

    /**
     * Returns the first address line of the first reverse-geocoded result, or the empty string
     * when there is no result or any exception is thrown.
     */
    private String getAddress(double LATITUDE, double LONGITUDE)
    {
        String strAdd = "";

        Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(LATITUDE, LONGITUDE, 1);
            if (addresses != null && addresses.size() > 0) {
                Address returnedAddress = addresses.get(0);

                strAdd  = returnedAddress.getAddressLine(0);
                VLog.warn("My Current location address", ""+strAdd.toString());
            } else {
                VLog.warn("My Current location address", "No Address returned!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            VLog.warn("My Current location address", "Can not get Address!");
        }

        return strAdd;
    }

    /**
     * Asks for up to five matches and returns the first; returns null when there is none or any
     * exception is thrown.
     */
    private Address getLocation(String address)
    {
        Address returnedAddress = null;

        Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocationName(address, 5);
            if (addresses != null && addresses.size() > 0)
            {
                returnedAddress = addresses.get(0);
            } else {
                VLog.warn("My Current location address", "No Address returned!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            VLog.warn("My Current location address", "Can not get Address!");
        }

        return returnedAddress;
    }



    /**
     * Autocomplete.  Retrieve list from Google API server with info from user call.
     *
     * @param input the text typed so far
     * @return the suggested addresses, empty if the request fails
     */
    private synchronized ArrayList<String> autocomplete(String input) {
        // Called from the adapter's filter, and Filter runs performFiltering on a worker thread,
        // so this network request runs off the UI thread. synchronized lets only one request run
        // at a time.
        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        ArrayList<String> resultList = new ArrayList<String>(0);

        API_KEY = getString(R.string.google_places_api_key);

        try {
            String keyQuery = "?sensor=false&key=" + API_KEY;
            String inputQuery = "&input=" + URLEncoder.encode(input, "utf8");
            // For input "12 Main" the query ends with "&components=country:us&input=12+Main",
            // because URLEncoder encodes a space as "+". Suggestions are limited to the US.
            URL url = new URL(getString(R.string.url_places) + TYPE_AUTOCOMPLETE + OUT_JSON + keyQuery + "&components=country:us" + inputQuery);
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            // Load the results into a StringBuilder
            int read;
            char[] buff = new char[1024];
            // Reads the whole response in chunks of at most 1024 characters.
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e1) {
            // Any URL or I/O failure returns the empty list; the finally block still disconnects.
            return resultList;
        } catch (IOException e) {
            return resultList;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        try {
            // Create a JSON object hierarchy from the results
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            // Malformed JSON or a missing "predictions" array throws JSONException, which is
            // caught below; predictions added before the error are kept.
            JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");

            // Build an address from the first three terms of each prediction
            for (int i = 0; i < predsJsonArray.length(); i++) {
                JSONObject obj = predsJsonArray.getJSONObject(i);

                JSONArray terms = obj.getJSONArray("terms");

                // Each suggestion is built as "term0 term1, term2"; a prediction with fewer than
                // three terms is skipped.
                if (terms.length() < 3)
                    continue;
                // For example, terms "12", "Main St" and "Springfield" give "12 Main St,
                // Springfield"; terms after the third are dropped.
                String address = ((JSONObject)terms.get(0)).getString("value") + " "+((JSONObject)terms.get(1)).getString("value") + ", "+((JSONObject)terms.get(2)).getString("value");
                resultList.add(address);
            }
        } catch (JSONException e) {
        }

        return resultList;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        String str = (String) adapterView.getItemAtPosition(position);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard before the picked suggestion is geocoded.
        imm.hideSoftInputFromWindow(mAddressText.getWindowToken(), 0);

        // A suggestion the geocoder cannot find leaves the map and the current position unchanged.
        Address addr = getLocation(str);
        if(addr != null)
        {
            LatLng lat = new LatLng(addr.getLatitude(), addr.getLongitude());
            addMarker(lat);
            moveCamera(lat);
        }
    }

    /**
     * Rows are plain strings; the "recent" and "other" header rows are recognized by their text.
     */
    private class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

        public PlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId, R.id.text);
        }

        @Override
        public synchronized View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // The separator is shown only on the two header rows and hidden on address rows, which
            // matters because row views are recycled.
            View sep = view.findViewById(R.id.separator);
            String val = getItem(position);
            if(val.equals(getString(R.string.row_header_recent)) || val.equals(getString(R.string.row_header_other)))
                sep.setVisibility(View.VISIBLE);
            else
                sep.setVisibility(View.GONE);

            return view;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // A null constraint returns empty results with count 0.
                    FilterResults filterResults = new FilterResults();
                    if (constraint != null) {
                        ArrayList<String> result_list = autocomplete(constraint.toString());
                        // Web predictions and locally stored recent addresses are matched against
                        // the same typed text.
                        Cursor cursor = WLApplication.dataSource().filterAddresses(constraint.toString());


                        // With two recent matches and three predictions, the list becomes the
                        // recent header at 0, recents at 1 and 2, the other header at 3 and
                        // predictions at 4 to 6, seven rows in all. With no recent match, only the
                        // other header is put in front.
                        if(cursor.getCount() > 0)
                        {
                            int i = 0;
                            result_list.add(i++, getString(R.string.row_header_recent));
                            // The header occupies index 0, so the addresses go at indexes 1 to
                            // the cursor count.
                            while(i <= cursor.getCount())
                            {
                                RecentAddress recent = new RecentAddress(cursor);
                                result_list.add(i, recent.getAddressString());
                                cursor.moveToNext();
                                i++;
                            }

                            result_list.add(i, getString(R.string.row_header_other));
                        }
                        else
                            result_list.add(0, getString(R.string.row_header_other));
                        // The cursor is closed once its rows have been copied into strings.
                        cursor.close();


                        // Assign the data to the FilterResults
                        filterResults.values = result_list;
                        filterResults.count = result_list.size();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread and replaces the adapter's whole contents with the new
                    // list.
                    clear();
                    if (results != null && results.values != null) {
                        addAll((ArrayList<String>) results.values);
                    }
                    notifyDataSetChanged();
                }
            };
        }
    }

    /**
     * For a confirmed reservation with a ready map, it draws the pickup marker with icon a and the
     * drop-off marker with icon b. It then centres on the address of the current mode and fills
     * the text field with that address's short form.
     */
    @Override
    public void updateViews()
    {
        Reservation reservation = WLApplication.getInstance().getReservation();
        if(reservation.isConfirmed() &&  setUpMapIfNeeded())
        {
            Address address = reservation.getPickupAddress();
            LatLng pos_pickup = new LatLng(address.getLatitude(), address.getLongitude());
            mPickupMarker = mMap.addMarker(new MarkerOptions()
                    .position(pos_pickup)
                    .title(getString(R.string.map_pickup_location))
                    .draggable(false)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_icon_a)));

            address = reservation.getDropOffAddress();
            LatLng pos_dropoff = new LatLng(address.getLatitude(), address.getLongitude());
            mDropoffMarker = mMap.addMarker(new MarkerOptions()
                    .position(pos_dropoff)
                    .title(getString(R.string.map_drop_off_location))
                    .draggable(false)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_icon_b)));


            if(!bPickUp)
                pos_pickup = pos_dropoff;
            moveCamera(pos_pickup);
            mAddressText.setText(bPickUp ? reservation.getPickupAddressShort():reservation.getDropOffAddressShort());

        }
        // The confirm button is re-enabled whenever a view exists, whether or not the reservation
        // is confirmed.
        if(getView() != null)
            getView().findViewById(R.id.confirm).setEnabled(true);
    }

}
