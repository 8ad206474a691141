package com.solralio.way2wl.way2.api.request;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts the account's phone number. Without a code the server sends a confirmation code to it (by
 * e-mail when byEmail); with one it confirms the phone. Body:
 * {"phoneNumber": "9195550123", "confirmationCode": "1234", "byEmail": false}
 */
public class RegisterPhoneRequest extends RestRequest<Object> {

    public RegisterPhoneRequest(String baseUrl, String phoneNumber, String confirmationCode, boolean byEmail,
                                Response.Listener<Object> listener, Response.ErrorListener errorListener, String tag) {
        super(Method.POST, baseUrl, body(phoneNumber, confirmationCode, byEmail), Object.class, listener, errorListener, tag);
    }

    /**
     * Static because it runs inside the super(...) call, before the instance exists.
     */
    private static Object body(String phoneNumber, String confirmationCode, boolean byEmail) {
        // HashMap keeps no order, so the keys may come out in a different order than in the
        // example above.
        Map<String, Object> body = new HashMap<String, Object>();
        // Sent as given; nothing here removes the punctuation that isPhoneValid allows.
        body.put("phoneNumber", phoneNumber);
        // A null code is left out of the JSON.
        body.put("confirmationCode", confirmationCode);
        // Boxed to a Boolean and sent as JSON true or false.
        body.put("byEmail", byEmail);
        return body;
    }
}
