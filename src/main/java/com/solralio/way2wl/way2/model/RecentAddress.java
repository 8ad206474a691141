/*
 * Wraps an android Address so that addresses from several origins can be shown and counted the
 * same way: a plain name, a Foursquare venue JSON object, a Google prediction JSON object, an
 * address picked on the map, or a database row. Each constructor records its origin in mSource,
 * and getAddressString chooses a text format from that value. The hit count is loaded from the
 * row's Used column and raised in memory by addHit.
 */
package com.solralio.way2wl.way2.model;

import android.database.Cursor;
import android.location.Address;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Easy use class for recent addresses
 */
public class RecentAddress {
    /**
     * Both the map constructor and the cursor constructor use ADDRESS_MAP, so a row loaded from
     * the database is formatted like a map pick.
     */
    public static final int ADDRESS_NONE = 0;
    public static final int ADDRESS_MAP = 1;
    public static final int ADDRESS_FOURSQUARE = 2;
    public static final int ADDRESS_GOOGLE = 3;
    /**
     * Set only by the Google branch of the JSON constructor; null for every other source.
     */
    private String mGoogleReference;
    private Address mAddress;
    private String mName;
    private boolean bDropoff;
    /**
     * Set only by the cursor constructor; null otherwise.
     */
    private Integer mDbId;     //Database id
    private Integer mSource;

    private int mHits;

    public RecentAddress(String name) {
        mSource = ADDRESS_NONE;
        mName = name;
    }

    /**
     * A source other than Foursquare or Google leaves every field unset, including mSource and
     * mAddress.
     */
    public RecentAddress(JSONObject address, int source) {

        if (source == ADDRESS_FOURSQUARE) {
            try {
                // mSource is assigned before parsing, so a JSONException still leaves a Foursquare
                // entry, with whatever fields were set before the throw.
                mSource = ADDRESS_FOURSQUARE;
                mAddress = new Address(Locale.getDefault());
                mAddress.setFeatureName(address.getString("name"));
                JSONObject location = address.getJSONObject("location");
                mAddress.setLatitude(location.getDouble("lat"));
                mAddress.setLongitude(location.getDouble("lng"));

                // City, state and postal code are read only when the location also has a street
                // address, so a venue that has only a city keeps just its name and coordinates.
                if (location.has("address")) {
                    if (location.has("address")) {
                        mAddress.setAddressLine(0, location.getString("address"));
                    }
                    if (location.has("city")) {
                        mAddress.setLocality(location.getString("city"));
                    }
                    if (location.has("state")) {
                        mAddress.setAdminArea(location.getString("state"));
                    }
                    if (location.has("postalCode")) {
                        mAddress.setPostalCode(location.getString("postalCode"));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (source == ADDRESS_GOOGLE) {
            // Set outside the try, so even a failed parse is marked Google. Because reference is
            // read before the Address is created, a missing reference leaves mAddress null.
            mSource = ADDRESS_GOOGLE;
            try {
                mGoogleReference = address.getString("reference");
                mAddress = new Address(Locale.getDefault());
                String val;
                JSONObject term;

                JSONArray terms = address.getJSONArray("terms");
                // With two or more terms, the first two become the address line and later terms
                // fill locality, admin area and country in that order. For example, terms Main,
                // St, Springfield, IL and USA give line "Main St", locality Springfield, admin
                // area IL and country USA. With fewer than two terms, the description becomes the
                // feature name instead.
                if (terms.length() >= 2) {
                    val = terms.getJSONObject(0).getString("value");
                    term = terms.getJSONObject(1);
                    val = val + " " + term.getString("value");
                    mAddress.setAddressLine(0, val);
                    if (terms.length() > 2) {
                        val = terms.getJSONObject(2).getString("value");
                        mAddress.setLocality(val);
                    }
                    if (terms.length() > 3) {
                        val = terms.getJSONObject(3).getString("value");
                        mAddress.setAdminArea(val);
                    }
                    if (terms.length() > 4) {
                        val = terms.getJSONObject(4).getString("value");
                        mAddress.setCountryName(val);
                    }
                } else {
                    mAddress.setFeatureName(address.getString("description"));
                }

            } catch (JSONException e) {
                // Missing terms leave the remaining address fields unset
            }
        }

    }

    /**
     * Keeps the given Address object itself, so later changes to it show through this entry.
     */
    public RecentAddress(Address address, boolean dropoff) {
        this.bDropoff = dropoff;
        this.mAddress = address;
        mSource = ADDRESS_MAP;
    }

    /**
     * The cursor must sit on a row that has all the columns named below. Only an is_dropoff value
     * of exactly 1 counts as drop-off.
     */
    public RecentAddress(Cursor c) {
        mDbId = c.getInt(c.getColumnIndex("_id"));
        mAddress = new Address(Locale.getDefault());
        mAddress.setAddressLine(0, c.getString(c.getColumnIndex("AddressLine1")));
        mAddress.setLocality(c.getString(c.getColumnIndex("AddressCity")));
        mAddress.setAdminArea(c.getString(c.getColumnIndex("AddressState")));
        mAddress.setPostalCode(c.getString(c.getColumnIndex("AddressZip")));
        mAddress.setLatitude(c.getDouble(c.getColumnIndex("AddressLat")));
        mAddress.setLongitude(c.getDouble(c.getColumnIndex("AddressLng")));
        mHits = c.getInt(c.getColumnIndex("Used"));
        bDropoff = c.getInt(c.getColumnIndex("is_dropoff")) == 1;
        mSource = ADDRESS_MAP;
    }

    public Address getAddress() {
        return mAddress;
    }

    public boolean isDropoff() {
        return bDropoff;
    }

    /**
     * For map and cursor entries this yields something like "12 Main St, Springfield". A null
     * locality is concatenated as the text "null". A Google entry falls back to its feature name
     * when its address line is empty or null, which happens when there were fewer than two terms.
     */
    public String getAddressString() {
        String addressString = null;
        switch (mSource) {
            case ADDRESS_NONE:
                addressString = mName;
                break;
            case ADDRESS_MAP:
                addressString = mAddress.getAddressLine(0) + ", " + mAddress.getLocality();
                break;
            case ADDRESS_FOURSQUARE:
                addressString = mAddress.getFeatureName() + ", " + mAddress.getLocality();
                break;
            case ADDRESS_GOOGLE:
                if (mAddress.getAddressLine(0) != null && mAddress.getAddressLine(0).length() > 0) {
                    addressString = mAddress.getAddressLine(0) + ", " + mAddress.getLocality();
                } else {
                    addressString = mAddress.getFeatureName();
                }

        }
        return addressString;
    }

    /**
     * The Foursquare and cursor constructors set coordinates; the Google constructor does not.
     */
    public LatLng getLocation() {
        return new LatLng(mAddress.getLatitude(), mAddress.getLongitude());
    }

    public int getHits() {
        return mHits;
    }

    public void setHits(int hits) {
        this.mHits = hits;
    }

    /**
     * Changes only the in-memory count, which the cursor constructor reads from the Used column.
     */
    public void addHit() {
        this.mHits = mHits + 1;
    }

    /**
     * Delegates so that string conversion shows the same per-source text, which may be null.
     */
    public String toString() {
        return getAddressString();
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public int getSource() {
        return mSource;
    }

    public String getGoogleReference() {
        return mGoogleReference;
    }

}
