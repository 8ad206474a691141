/*
 * Keeps the signed-in account in memory and the auth token as JSON in the private 'session'
 * preferences, so the token survives restarts while the account does not. The constructor restores
 * a saved token, and setToken writes or removes it synchronously with commit. Token turns a
 * lowercase 'bearer' type into 'Bearer' and hides both secrets in its string form.
 */
package com.solralio.way2wl.way2;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.annotations.Expose;
import com.solralio.way2wl.way2.model.Account;
import com.solralio.way2wl.way2.util.JsonUtils;

public class Session {
    private static final String PREFS_NAME = "session";
    private static final String KEY_TOKEN = "token";

    private SharedPreferences prefs;

    private Account account;
    private Token token;

    public Session(Context context) {
        // Reads preferences on construction, so each new Session starts from the last token saved
        // by any instance.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // If persisted token present
        String tokenJson = prefs.getString(KEY_TOKEN, null);
        if (tokenJson != null) {
            // Recreate it
            token = JsonUtils.fromJson(tokenJson, Token.class, null);
            // Normalize a lowercase 'bearer' type to 'Bearer'
            token.type = token.type.equals("bearer") ? "Bearer" : token.type;
        }
    }

    public Token getToken() {
        return token;
    }

    public void setToken(final Token token) {
        this.token = token;
        // Persist the token, or drop it when cleared
        if (token != null)
            prefs.edit().putString(KEY_TOKEN, JsonUtils.toJson(token)).commit();
        else
            prefs.edit().remove(KEY_TOKEN).commit();

    }

    public Account getAccount() {
        return account;
    }

    /**
     * The account is held only in this object and is never written to preferences.
     */
    public void setAccount(final Account account) {
        this.account = account;
    }

    public static class Token {
        @Expose
        public String type;
        @Expose
        public String accessToken;
        @Expose
        public String refreshToken;

        public Token(String type, String accessToken, String refreshToken) {
            // Same normalization as on restore, so a token built here or reloaded from storage
            // carries 'Bearer'; a null type throws here.
            this.type = type.equals("bearer") ? "Bearer" : type;
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
        }

        @Override
        public String
        toString() {
            // Prints, for example, Token{type='Bearer', accessToken='***', refreshToken=null}, so
            // this method never exposes the secrets.
            return "Token{" +
                    "type='" + type + '\'' +
                    ", accessToken=" + mask(accessToken) +
                    ", refreshToken=" + mask(refreshToken) +
                    '}';
        }

        private static String mask(String value) {
            return value == null ? "null" : "'***'";
        }
    }
}
