/*
 * Fetches the cab types offered by one company with a GET, and turns the JSON array in the reply
 * into a CabTypesResponse. Headers come from RestRequest and are extended with JSON and no-cache
 * values. Parsing replaces the base class's Content-Type dispatch: the body is always read as an
 * array of cab types, then a local "any" entry is put in front of the server's types.
 */
package com.solralio.way2wl.way2.api.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonSyntaxException;
import com.solralio.way2wl.R;
import com.solralio.way2wl.WLApplication;
import com.solralio.way2wl.util.VLog;
import com.solralio.way2wl.way2.api.WLEnvironment;
import com.solralio.way2wl.way2.api.response.CabTypesResponse;
import com.solralio.way2wl.way2.util.JsonUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

public class CabTypesRequest extends RestRequest<CabTypesResponse> {
  private static final String TAG = CabTypesRequest.class.getSimpleName();

  public CabTypesRequest(String baseUrl, Integer companyId, Response.Listener<CabTypesResponse> listener, Response.ErrorListener errorListener, String tag) {
    // The URL is the base URL, a slash and the company id, so company 7 gives base + "/7". No
    // request object is passed, so no body string is set.
    super(Method.GET, baseUrl + "/" + companyId, null, CabTypesResponse.class, listener, errorListener, tag);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// Starts from the base headers so User-Agent and any Authorization stay set; the puts
		// below only add keys or overwrite keys of the same name.
		Map<String, String> params = super.getHeaders();

		// HTTP headers:
		params.put("Accept", "application/json");
		params.put("Cache-Control", "no-cache");
		params.put("Connection", "keep-alive");
		params.put("Content-Type", "application/json");
		params.put("Pragma", "no-cache");

		return params;
	}

	@Override
	public String getBodyContentType() {

		return  "application/json";
	}

  @Override
  protected Response<CabTypesResponse> parseNetworkResponse(NetworkResponse response) {
    Response<CabTypesResponse> result;

    try {
      String jsonString =
          new String(response.data, HttpHeaderParser.parseCharset(response.headers));

      // log info
      if (WLEnvironment.isDebug()) {
        VLog.debug(TAG, "<<< " + response.statusCode + " "
            + ((response.notModified) ? "NOT_MODIFIED" : "") + super.getUrl());
        VLog.debug(TAG, "<<< HEADERS: " + response.headers);
        VLog.debug(TAG, "<<< BODY: " + jsonString);
      }

      CabTypesResponse cabTypesResponse = new CabTypesResponse();

      // The body must be a bare JSON array of cab types; a syntax error ends in the ParseError
      // branch below.
      List<CabTypesResponse.CabType> cabTypesList = JsonUtils.arrayFromJson(jsonString, CabTypesResponse.CabType.class);

      // keep "ANY" as first element, selected, with id 0
      CabTypesResponse.CabType anyCabType = new CabTypesResponse.CabType();
      anyCabType.setSelected(true);
      anyCabType.setId(0);
      anyCabType.setName(WLApplication.getInstance().getContext().getString(R.string.cab_type_any));
      // Inserting at index 0 shifts the server's entries back by one. A reply of two types yields
      // three entries with "any" first, and an empty array yields the "any" entry alone.
      cabTypesList.add(0, anyCabType);

      cabTypesResponse.setTypes(cabTypesList);

      result = Response.success(cabTypesResponse, HttpHeaderParser.parseCacheHeaders(response));
    } catch (UnsupportedEncodingException e) {
      result = Response.error(new ParseError(e));
    } catch (JsonSyntaxException e) {
      result = Response.error(new ParseError(e));
    }

    return result;
  }
}
