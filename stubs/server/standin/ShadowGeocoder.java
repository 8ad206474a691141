// Stand-in for the device's geocoder (android.location.Geocoder) under Robolectric: a shadow that
// answers from the address list of AddressBook (standin/addresses.json), by text and by position.
package standin;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowGeocoder {

    /** The listed addresses matching the text typed (every word found in the address), at most maxResults. */
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> result = new ArrayList<Address>();
        for (AddressBook.Entry entry : AddressBook.find(locationName)) {
            if (result.size() == maxResults) break;
            result.add(toAddress(entry));
        }
        return result;
    }

    /** The listed address nearest to the point (one, when maxResults allows any). */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> result = new ArrayList<Address>();
        // Latitude and longitude are not range-checked in this stub, unlike Android's Geocoder,
        // which throws IllegalArgumentException outside ±90 and ±180.
        if (maxResults > 0) result.add(toAddress(AddressBook.nearest(latitude, longitude)));
        return result;
    }

    static Address toAddress(AddressBook.Entry entry) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, entry.line1());
        address.setSubThoroughfare(entry.number);
        address.setThoroughfare(entry.street);
        address.setLocality(entry.city);
        address.setAdminArea(entry.state);
        address.setPostalCode(entry.zip);
        address.setCountryCode(entry.country);
        address.setCountryName(new Locale("", entry.country).getDisplayCountry(Locale.US));
        address.setLatitude(entry.lat);
        address.setLongitude(entry.lng);
        return address;
    }
}
