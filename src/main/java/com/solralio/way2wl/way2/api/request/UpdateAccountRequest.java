/*
 * Builds a PUT whose body is a map of the three fields, built before the super call; the response
 * is parsed as a plain Object and reported under the caller's tag.
 */
package com.solralio.way2wl.way2.api.request;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * Updates the account's e-mail and names, a PUT with Account's field names:
 * {"email": "...", "firstName": "...", "lastName": "..."}
 */
public class UpdateAccountRequest extends RestRequest<Object> {

    public UpdateAccountRequest(String baseUrl, String email, String firstName, String lastName,
                                Response.Listener<Object> listener, Response.ErrorListener errorListener, String tag) {
        super(Method.PUT, baseUrl, body(email, firstName, lastName), Object.class, listener, errorListener, tag);
    }

    /**
     * Static because it runs inside the super call, before the instance exists; a HashMap keeps no
     * insertion order, so the serialized key order may differ from the comment above.
     */
    private static Object body(String email, String firstName, String lastName) {
        Map<String, String> body = new HashMap<String, String>();
        body.put("email", email);
        body.put("firstName", firstName);
        body.put("lastName", lastName);
        return body;
    }
}
