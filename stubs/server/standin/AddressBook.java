// Stand-in for the map data behind the place-autocomplete service and the device's geocoder: the
// street addresses of standin/addresses.json (one city), searched by text and by position.
package standin;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class AddressBook {

    /** One listed address, with the field names of addresses.json. */
    public static class Entry {
        public String number;
        public String street;
        public String city;
        public String state;
        public String zip;
        public String country;
        public double lat;
        public double lng;

        /** "150 Fayetteville St" */
        public String line1() {
            return number + " " + street;
        }

        /** "150 Fayetteville St, Raleigh, NC 27601, US" */
        public String full() {
            return line1() + ", " + city + ", " + state + " " + zip + ", " + country;
        }
    }

    private static List<Entry> entries;

    private AddressBook() {
    }

    public static synchronized List<Entry> all() {
        if (entries == null) {
            try {
                Reader in = new InputStreamReader(AddressBook.class.getResourceAsStream("/standin/addresses.json"), StandardCharsets.UTF_8);
                List<Entry> read = new Gson().fromJson(in, TypeToken.getParameterized(List.class, Entry.class).getType());
                in.close();
                entries = Collections.unmodifiableList(read);
            } catch (java.io.IOException e) {
                throw new IllegalStateException("standin/addresses.json is not readable", e);
            }
        }
        return entries;
    }

    /**
     * The addresses whose full text contains every word of the text typed (commas count as
     * spaces, case ignored), in list order; none for blank text.
     */
    public static List<Entry> find(String text) {
        List<Entry> result = new ArrayList<Entry>();
        String[] words = text.toLowerCase(Locale.US).replace(',', ' ').trim().split("\\s+");
        if (words[0].isEmpty()) return result;
        for (Entry entry : all()) {
            String full = entry.full().toLowerCase(Locale.US);
            boolean all = true;
            for (String word : words) {
                if (!full.contains(word)) {
                    all = false;
                    break;
                }
            }
            if (all) result.add(entry);
        }
        return result;
    }

    /** The listed address nearest to the point. */
    public static Entry nearest(double lat, double lng) {
        // Any point gets the closest listed address however far off it is, with null only for an
        // empty list; a geocoder may find nothing.
        Entry best = null;
        double bestDistance = Double.MAX_VALUE;
        double scale = Math.cos(Math.toRadians(lat));
        for (Entry entry : all()) {
            double dLat = entry.lat - lat;
            double dLng = (entry.lng - lng) * scale;
            double distance = dLat * dLat + dLng * dLng;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = entry;
            }
        }
        return best;
    }
}
