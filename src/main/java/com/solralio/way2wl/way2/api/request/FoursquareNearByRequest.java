/*
 * Asks the Foursquare venue search for places near a coordinate and turns each returned venue into
 * a RecentAddress tagged as a Foursquare address. The whole query is built into the GET URL:
 * client credentials, API version, position and result limit. For that reason no body and no
 * response class are passed to RestRequest. Headers extend the base set, and parseNetworkResponse
 * is overridden to walk response.venues instead of using the base class's Content-Type dispatch.
 */
package com.solralio.way2wl.way2.api.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonSyntaxException;
import com.solralio.way2wl.util.VLog;
import com.solralio.way2wl.way2.api.WLEnvironment;
import com.solralio.way2wl.way2.model.RecentAddress;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoursquareNearByRequest extends RestRequest<ArrayList<RecentAddress>> {

  public static final String TAG = FoursquareNearByRequest.class.getSimpleName();

  public static final String CLIENT_ID = "YOUR_FOURSQUARE_CLIENT_ID";
  public static final String CLIENT_SECRET = "YOUR_FOURSQUARE_CLIENT_SECRET";
  public static final String FOURSQUARE_API_VERSION = "20140402";
  /**
   * Upper bound on venues requested per search, sent as the limit parameter.
   */
  public static final Integer FOURSQUARE_LIMIT = 30;

  static final String FOURSQUARE_URL = "https://api.foursquare.com/v2/venues/search?";

  public FoursquareNearByRequest(final LatLng latLng,
							Response.Listener<ArrayList<RecentAddress>> listener,
							Response.ErrorListener errorListener, String tag) {

    // Latitude and longitude are joined with a comma in the ll parameter, as Java prints doubles,
    // so 40.7 and -74.0 give "&ll=40.7,-74.0".
    super(Method.GET, FOURSQUARE_URL+
            "client_id=" + CLIENT_ID +
            "&client_secret=" + CLIENT_SECRET +
            "&v=" + FOURSQUARE_API_VERSION +
            "&ll=" + latLng.latitude + ","+latLng.longitude +
            "&limit=" + FOURSQUARE_LIMIT, null, null, listener, errorListener, tag);
  }

  @Override
  public Map<String, String> getHeaders() throws AuthFailureError {
    Map<String, String> params = super.getHeaders();

    params.put("Accept", "application/json");
    params.put("Cache-Control", "no-cache");
    params.put("Connection", "keep-alive");
    params.put("Content-Type", "application/x-www-form-urlencoded");
    params.put("Pragma", "no-cache");

    // keep credentials out of the log
    Map<String, String> loggedParams = new HashMap<>(params);
    if (loggedParams.containsKey("Authorization")) {
      loggedParams.put("Authorization", "***");
    }
    // Logged on every call, not only in debug builds; the masked copy leaves the returned map
    // untouched.
    VLog.debug(TAG, ">>> HEADERS: " + loggedParams);

    return params;
  }

  @Override
  public String getBodyContentType() {
    return  "application/json";
  }

  @Override
  protected Response<ArrayList<RecentAddress>> parseNetworkResponse(NetworkResponse response) {
    Response<ArrayList<RecentAddress>> result = null;
    try {
      String jsonString =
          new String(response.data, HttpHeaderParser.parseCharset(response.headers));

      // Expects a top-level object whose "response" member holds a "venues" array; a missing
      // member or a wrong type throws JSONException.
      JSONObject nearbyPlacesJSON = (new JSONObject(jsonString)).getJSONObject("response");

      JSONArray venues = nearbyPlacesJSON.getJSONArray("venues");
      int count = venues.length();
      // Presized to the venue count, and the order of venues in the reply is kept.
      ArrayList<RecentAddress> nearbyList = new ArrayList<>(count);
      for ( int i = 0 ; i < count ; i++) {
        JSONObject venue = venues.getJSONObject(i);
        RecentAddress address = new RecentAddress(venue, RecentAddress.ADDRESS_FOURSQUARE);
        nearbyList.add(address);
      }

      // log info
      if (WLEnvironment.isDebug()) {
        // Logging comes after parsing, so a body that fails to parse is not logged here.
        VLog.debug(TAG, "<<< " + response.statusCode + " "
            + ((response.notModified) ? "NOT_MODIFIED" : "") + super.getUrl());
        VLog.debug(TAG, "<<< HEADERS: " + response.headers);
        VLog.debug(TAG, "<<< BODY: " + jsonString);
      }

      result = Response.success(nearbyList, HttpHeaderParser.parseCacheHeaders(response));
    } catch (UnsupportedEncodingException e) {
      result = Response.error(new ParseError(e));
    } catch (JsonSyntaxException e) {
      result = Response.error(new ParseError(e));
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return result;
  }
}
