/*
 * Sends a password change as a POST. The passwords are kept in this request's own map instead of
 * being passed to RestRequest, and getBody serializes that map itself each time it is called.
 */
package com.solralio.way2wl.way2.api.request;

import com.android.volley.Response;
import com.solralio.way2wl.way2.api.response.PasswordUpdateResponse;
import com.solralio.way2wl.way2.util.JsonUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Changes the account's password. Body: {"oldPassword": "...", "newPassword": "..."}
 */
public class UpdateAccountPasswordRequest extends RestRequest<PasswordUpdateResponse> {
    private final Map<String, String> body = new HashMap<String, String>();

    public UpdateAccountPasswordRequest(String baseUrl, String oldPassword, String newPassword,
                                        Response.Listener<PasswordUpdateResponse> listener, Response.ErrorListener errorListener, String tag) {
        // Null goes to the parent as the body, so the passwords are never handed to it; the body
        // comes only from the override below.
        super(Method.POST, baseUrl, null, PasswordUpdateResponse.class, listener, errorListener, tag);

        body.put("oldPassword", oldPassword);
        body.put("newPassword", newPassword);
    }

    /**
     * Not logged, to keep the passwords out of the log.
     */
    @Override
    public byte[] getBody() {
        // UTF-8 keeps the bytes of non-ASCII passwords.
        return JsonUtils.toJson(body).getBytes(StandardCharsets.UTF_8);
    }
}
