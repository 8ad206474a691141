package com.solralio.way2wl.way2.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.solralio.way2wl.AppTest;
import com.solralio.way2wl.WLApplication;
import com.solralio.way2wl.way2.Session;
import com.solralio.way2wl.way2.api.RestApi;
import com.solralio.way2wl.way2.api.RestError;
import com.solralio.way2wl.way2.api.Way2Api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

import standin.BackEnd;

/**
 * A 401 on any call but the token calls refreshes the token and sends the failed call again; a
 * listener may leave while it is told.
 */
public class Way2ApiImplTest extends AppTest {
    /** What the listeners hear: "+tag" for a success, "-tag" for an error. */
    private final List<String> heard = new ArrayList<String>();

    /**
     * After the tokens expire, listeners hear the refresh succeed, then the resent call once, and
     * the token changes.
     */
    @Test
    public void a401RefreshesTheTokenAndSendsTheCallAgain() throws Exception {
        Way2Api api = signedUpAndListening();
        Session session = WLApplication.getInstance().getSession();
        String expired = session.getToken().accessToken;
        BackEnd.expireTokens();
        api.loadCabTypes(29);
        waitToHear("+/cabs/car-types");
        assertEquals(Arrays.asList("+/oauth/token", "+/cabs/car-types"), heard);
        assertNotEquals(expired, session.getToken().accessToken);
    }

    @Test
    public void aFailedTokenCallIsNotRefreshed() throws Exception {
        Way2Api api = signedUpAndListening();
        // A wrong password fails the token call itself, and nothing else is tried after it.
        api.login(EMAIL, "wrong");
        waitToHear("-/oauth/token?grant_type=client_credentials");
        assertEquals(Arrays.asList("-/oauth/token?grant_type=client_credentials"), heard);

        heard.clear();
        // With an unknown refresh token the refresh fails too. The car-types call is not resent,
        // and its own error is never reported.
        WLApplication.getInstance().getSession().setToken(new Session.Token("bearer", "unknown", "unknown"));
        api.loadCabTypes(29);
        waitToHear("-/oauth/token");
        assertEquals(Arrays.asList("-/oauth/token"), heard);
    }

    private Way2Api signedUpAndListening() throws Exception {
        signedUp(true);
        final Way2Api api = WLApplication.way2Api();
        // Told first, it leaves at its first answer: the listeners after it are still told
        api.addListener(new RestApi.Listener() {
            public void onSuccess(String requestId, Object result) {
                api.removeListener(this);
            }

            public void onError(String requestId, RestError error) {
                api.removeListener(this);
            }
        });
        // Added second, this is the listener a removal during the loop would be the one to skip.
        api.addListener(new RestApi.Listener() {
            public void onSuccess(String requestId, Object result) {
                heard.add("+" + requestId);
            }

            public void onError(String requestId, RestError error) {
                heard.add("-" + requestId);
            }
        });
        return api;
    }

    /** Waits for the answer, then lets anything it set going arrive too. */
    private void waitToHear(final String what) throws Exception {
        waitFor(what, new Callable<Boolean>() {
            public Boolean call() {
                return heard.contains(what);
            }
        });
        // Settling first lets the exact-list checks also catch any late extra answer.
        settle();
    }
}
