// Stand-in for the app's back end (web surface under /way2, hail surface under /hail) and for the
// place-autocomplete service (under /places): one small HTTP server on localhost that keeps
// accounts, tokens and reservations in memory, and stands in for the dispatcher and the driver
// (dispatch) and for the SMS / e-mail that carries a confirmation code (printed, lastConfirmationCode).
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

public final class BackEnd {
    public static final int DEFAULT_PORT = 8077;
    private static final long DEFAULT_TOKEN_LIFETIME = 3600 * 1000L;
    /** A new password may not be one of this many most recent ones (the current one included). */
    private static final int PASSWORD_HISTORY = 3;
    private static final List<String> DISPATCH_STATES = Arrays.asList("ASSIGNED", "ACCEPTED", "ARRIVED", "PICKED_UP", "COMPLETED");
    private static final List<String> UPDATABLE_STATES = Arrays.asList("IN_QUEUE", "ASSIGNED", "ACCEPTED");
    /** requestedDate as the app sends it ("2024-05-01T10:00:00-0400"), or with "Z" or "-04:00". */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss[XXX][XX]");

    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private static final Random random = new Random();
    private static final Object lock = new Object();
    private static HttpServer server;
    private static JsonObject cabTypes;
    private static String eulaTemplate;

    private static final Map<String, Acct> accounts = new HashMap<String, Acct>(); // by e-mail, lower case
    private static final Map<String, Token> tokens = new HashMap<String, Token>(); // by access token
    private static final Map<String, Acct> refreshTokens = new HashMap<String, Acct>();
    private static final TreeMap<Integer, Ride> rides = new TreeMap<Integer, Ride>();
    private static long tokenLifetime = DEFAULT_TOKEN_LIFETIME;
    private static int nextRideId = 1001;

    private static class Acct {
        String email, password, firstName, lastName, phone, deviceToken;
        String phoneState = "CREATED";
        String code; // the last confirmation code sent
        boolean eulaAccepted;
        final LinkedList<String> passwords = new LinkedList<String>(); // newest first
    }

    private static class Token {
        Acct acct;
        long expiresAt;
    }

    private static class Ride {
        int id, companyId, eta;
        Acct acct;
        JsonObject request;
        String status = "IN_QUEUE";
        String cabId, driverName, driverPhone, driverLicence;
        double lat, lng;
    }

    /** An error answer: {"errorCode": code, "errorMessage": message} with a 4xx status. */
    public static class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private BackEnd() {
    }

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
    }

    public static void start() {
        start(DEFAULT_PORT);
    }

    /** Starts the server on localhost:port; does nothing when it is already running. */
    public static void start(int port) {
        synchronized (lock) {
            if (server != null) return;
            try {
                cabTypes = JsonParser.parseString(resource("cab-types.json")).getAsJsonObject();
                eulaTemplate = resource("eula.html");
                server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            } catch (IOException e) {
                throw new IllegalStateException("the back-end stand-in can't listen on port " + port, e);
            }
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(exchange);
                }
            });
            server.start();
            System.out.println("[BackEnd] listening on http://localhost:" + port + " (/way2, /hail, /places)");
        }
    }

    public static void stop() {
        synchronized (lock) {
            if (server == null) return;
            server.stop(0);
            server = null;
        }
    }

    /** Forgets every account, token, code and reservation, and restores the token lifetime. */
    public static void reset() {
        synchronized (lock) {
            accounts.clear();
            tokens.clear();
            refreshTokens.clear();
            rides.clear();
            tokenLifetime = DEFAULT_TOKEN_LIFETIME;
            nextRideId = 1001;
        }
    }

    /** The last confirmation code sent for the account with this e-mail, null when none. */
    public static String lastConfirmationCode(String email) {
        synchronized (lock) {
            Acct acct = accounts.get(email.toLowerCase(Locale.US));
            return acct == null ? null : acct.code;
        }
    }

    /** Makes every access token given so far expired; refresh tokens stay valid. */
    public static void expireTokens() {
        synchronized (lock) {
            for (Token token : tokens.values()) token.expiresAt = 0;
        }
    }

    /** The lifetime of access tokens given from now on. */
    public static void setTokenLifetime(long millis) {
        synchronized (lock) {
            tokenLifetime = millis;
        }
    }

    /** The id of the reservation made last, 0 when none. */
    public static int lastReservationId() {
        synchronized (lock) {
            return rides.isEmpty() ? 0 : rides.lastKey();
        }
    }

    /**
     * The dispatcher and the driver: moves the reservation to status (ASSIGNED, ACCEPTED, ARRIVED,
     * PICKED_UP or COMPLETED), with its cab (a null cab field keeps the one set before), the cab's
     * position and the ETA in seconds.
     *
     * @throws Fail for an unknown reservation, an unknown status or a canceled reservation.
     */
    public static void dispatch(int reservationId, String status, String cabId, String driverName, String driverPhone,
                                String driverLicence, double lat, double lng, int eta) {
        synchronized (lock) {
            Ride ride = rides.get(reservationId);
            if (ride == null) throw new Fail(404, "RESERVATION_NOT_FOUND", "No reservation " + reservationId + ".");
            if (!DISPATCH_STATES.contains(status)) throw new Fail(400, "INVALID_STATUS", "Unknown dispatch status " + status + ".");
            if ("CANCELED".equals(ride.status)) throw new Fail(409, "RESERVATION_CANCELED", "The reservation was canceled.");
            ride.status = status;
            if (cabId != null) ride.cabId = cabId;
            if (driverName != null) ride.driverName = driverName;
            if (driverPhone != null) ride.driverPhone = driverPhone;
            if (driverLicence != null) ride.driverLicence = driverLicence;
            ride.lat = lat;
            ride.lng = lng;
            ride.eta = eta;
            System.out.println("[BackEnd] reservation " + reservationId + " -> " + status + " (cab " + ride.cabId + ")");
        }
    }

    // ---- HTTP ----

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Reply(int status, JsonElement json) {
            this(status, "application/json", gson.toJson(json).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (lock) {
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI(),
                        exchange.getRequestHeaders().getFirst("Authorization"), body);
            }
        } catch (Fail fail) {
            JsonObject error = new JsonObject();
            error.addProperty("errorCode", fail.code);
            error.addProperty("errorMessage", fail.getMessage());
            reply = new Reply(fail.status, error);
        } catch (RuntimeException e) {
            // a body of the wrong shape, e.g. a string where an object belongs
            JsonObject error = new JsonObject();
            error.addProperty("errorCode", "INVALID_REQUEST");
            error.addProperty("errorMessage", e.toString());
            reply = new Reply(400, error);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private static Reply route(String method, URI uri, String authorization, String body) {
        String path = uri.getPath();
        Map<String, String> query = form(uri.getRawQuery());
        if (path.startsWith("/places/") && "GET".equals(method)) return places(path.substring(7), query);
        if (path.startsWith("/way2/")) return way2(method + " " + path.substring(5), query, authorization, body);
        if (path.startsWith("/hail/dispatch/") && "POST".equals(method)) {
            JsonObject in = object(body);
            int id = number(path.substring(15));
            dispatch(id, str(in, "statusCode"), str(in, "cabId"), str(in, "driverName"), str(in, "driverPhone"),
                    str(in, "driverLicenseNumber"), dbl(in, "latitude"), dbl(in, "longitude"), (int) dbl(in, "eta"));
            return new Reply(200, status(rides.get(id)));
        }
        if (path.startsWith("/hail/")) return hail(method, path.substring(5), query, authorize(authorization), body);
        throw notFound(method + " " + path);
    }

    // ---- web surface ----

    private static Reply way2(String call, Map<String, String> query, String authorization, String body) {
        if ("POST /registration/account".equals(call)) return register(object(body));
        if ("GET /registration/account/eula".equals(call)) {
            String app = required(query.get("app"), "EULA_INVALID_APP", "The app is required.");
            String html = eulaTemplate.replace("%APP%", app.replace("&", "&amp;").replace("<", "&lt;"));
            return new Reply(200, "application/octet-stream", html.getBytes(StandardCharsets.UTF_8));
        }
        if ("POST /oauth/token".equals(call)) return token(query, authorization, body);
        Acct acct = authorize(authorization);
        JsonObject empty = new JsonObject();
        switch (call) {
            case "GET /account":
                return new Reply(200, account(acct));
            case "PUT /account":
                return updateAccount(acct, object(body));
            case "POST /account/update-password": {
                JsonObject in = object(body);
                String newPassword = str(in, "newPassword");
                if (!acct.password.equals(str(in, "oldPassword")))
                    throw new Fail(400, "ACCOUNT_INVALID_PASSWORD", "The current password is not correct.");
                required(newPassword, "ACCOUNT_INVALID_DATA", "The new password is required.");
                if (acct.passwords.contains(newPassword))
                    throw new Fail(400, "ACCOUNT_PASSWORD_HISTORY_ERROR", "The new password must differ from your last " + PASSWORD_HISTORY + " passwords.");
                setPassword(acct, newPassword);
                return new Reply(200, empty);
            }
            case "POST /account/phones":
                return phone(acct, object(body));
            case "POST /account/device-token":
                acct.deviceToken = required(str(object(body), "deviceToken"), "ACCOUNT_INVALID_DATA", "The device token is required.");
                return new Reply(200, empty);
            case "GET /account/settings":
                empty.addProperty("eulaAccepted", acct.eulaAccepted);
                return new Reply(200, empty);
            case "POST /account/accept-eula":
                required(query.get("app"), "EULA_INVALID_APP", "The app is required.");
                acct.eulaAccepted = true;
                return new Reply(200, empty);
            default:
                throw notFound(call);
        }
    }

    private static Reply register(JsonObject in) {
        Acct acct = new Acct();
        acct.email = required(str(in, "email"), "REGISTRATION_INVALID_DATA", "The e-mail is required.");
        acct.firstName = required(str(in, "firstName"), "REGISTRATION_INVALID_DATA", "The first name is required.");
        acct.lastName = required(str(in, "lastName"), "REGISTRATION_INVALID_DATA", "The last name is required.");
        JsonObject phone = in.has("phone") && in.get("phone").isJsonObject() ? in.getAsJsonObject("phone") : new JsonObject();
        acct.phone = required(str(phone, "phoneNumber"), "REGISTRATION_INVALID_DATA", "The phone number is required.");
        setPassword(acct, required(str(in, "password"), "REGISTRATION_INVALID_DATA", "The password is required."));
        String key = acct.email.toLowerCase(Locale.US);
        if (accounts.containsKey(key))
            throw new Fail(409, "REGISTRATION_DUPLICATE_USER_ID", "An account with the e-mail " + acct.email + " exists already.");
        accounts.put(key, acct);
        sendCode(acct, false);
        return new Reply(201, account(acct));
    }

    private static Reply token(Map<String, String> query, String authorization, String body) {
        Map<String, String> form = form(body);
        String grant = query.containsKey("grant_type") ? query.get("grant_type") : form.get("grant_type");
        Acct acct;
        if ("client_credentials".equals(grant)) {
            acct = null;
            if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
                String[] credentials = new String(Base64.getMimeDecoder().decode(authorization.substring(6).trim()),
                        StandardCharsets.UTF_8).split(":", 2);
                acct = accounts.get(credentials[0].toLowerCase(Locale.US));
                if (acct != null && (credentials.length < 2 || !acct.password.equals(credentials[1]))) acct = null;
            }
            if (acct == null) throw new Fail(401, "INVALID_CREDENTIALS", "Wrong e-mail or password.");
        } else if ("refresh_token".equals(grant)) {
            acct = refreshTokens.get(form.get("refresh_token"));
            if (acct == null) throw new Fail(401, "INVALID_TOKEN", "The refresh token is not known.");
        } else {
            throw new Fail(400, "UNSUPPORTED_GRANT_TYPE", "Unsupported grant type " + grant + ".");
        }
        Token token = new Token();
        token.acct = acct;
        token.expiresAt = System.currentTimeMillis() + tokenLifetime;
        String access = UUID.randomUUID().toString();
        tokens.put(access, token);
        // the refresh token stays the same for the account's later refreshes
        String refresh = "refresh_token".equals(grant) ? form.get("refresh_token") : UUID.randomUUID().toString();
        refreshTokens.put(refresh, acct);
        JsonObject out = new JsonObject();
        out.addProperty("access_token", access);
        out.addProperty("token_type", "bearer");
        out.addProperty("refresh_token", refresh);
        out.addProperty("expires_in", tokenLifetime / 1000);
        return new Reply(200, out);
    }

    private static Acct authorize(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7))
            throw new Fail(401, "UNAUTHORIZED", "An access token is required.");
        Token token = tokens.get(authorization.substring(7).trim());
        if (token == null) throw new Fail(401, "INVALID_TOKEN", "The access token is not known.");
        if (System.currentTimeMillis() >= token.expiresAt) throw new Fail(401, "TOKEN_EXPIRED", "The access token has expired.");
        return token.acct;
    }

    private static Reply updateAccount(Acct acct, JsonObject in) {
        String email = required(str(in, "email"), "ACCOUNT_INVALID_DATA", "The e-mail is required.");
        String firstName = required(str(in, "firstName"), "ACCOUNT_INVALID_DATA", "The first name is required.");
        String lastName = required(str(in, "lastName"), "ACCOUNT_INVALID_DATA", "The last name is required.");
        Acct other = accounts.get(email.toLowerCase(Locale.US));
        if (other != null && other != acct)
            throw new Fail(409, "REGISTRATION_DUPLICATE_USER_ID", "An account with the e-mail " + email + " exists already.");
        accounts.remove(acct.email.toLowerCase(Locale.US));
        acct.email = email;
        acct.firstName = firstName;
        acct.lastName = lastName;
        accounts.put(email.toLowerCase(Locale.US), acct);
        return new Reply(200, account(acct));
    }

    /** Without a code: (re)sends a code for the number; with one: confirms the number when it matches. */
    private static Reply phone(Acct acct, JsonObject in) {
        String number = required(str(in, "phoneNumber"), "PHONE_INVALID", "The phone number is required.");
        String code = str(in, "confirmationCode");
        if (code == null) {
            acct.phone = number;
            sendCode(acct, in.has("byEmail") && in.get("byEmail").getAsBoolean());
        } else if (number.equals(acct.phone) && code.trim().equals(acct.code)) {
            acct.phoneState = "CONFIRMED";
        } else {
            throw new Fail(400, "PHONE_INVALID_CONFIRMATION_CODE", "The confirmation code is not correct.");
        }
        return new Reply(200, account(acct).get("phone"));
    }

    private static void sendCode(Acct acct, boolean byEmail) {
        acct.code = String.format(Locale.US, "%04d", random.nextInt(10000));
        acct.phoneState = "SENT_CC";
        System.out.println("[BackEnd] " + (byEmail ? "e-mail to " + acct.email : "SMS to " + acct.phone)
                + ": your confirmation code is " + acct.code);
    }

    private static void setPassword(Acct acct, String password) {
        acct.password = password;
        acct.passwords.addFirst(password);
        if (acct.passwords.size() > PASSWORD_HISTORY) acct.passwords.removeLast();
    }

    private static JsonObject account(Acct acct) {
        JsonObject out = new JsonObject();
        out.addProperty("email", acct.email);
        out.addProperty("firstName", acct.firstName);
        out.addProperty("lastName", acct.lastName);
        JsonObject phone = new JsonObject();
        phone.addProperty("phoneNumber", acct.phone);
        phone.addProperty("state", acct.phoneState);
        out.add("phone", phone);
        out.addProperty("eulaAccepted", acct.eulaAccepted);
        return out;
    }

    // ---- hail surface ----

    private static Reply hail(String method, String path, Map<String, String> query, Acct acct, String body) {
        String[] part = path.substring(1).split("/");
        if ("GET".equals(method) && part.length == 3 && "cabs".equals(part[0]) && "car-types".equals(part[1])) {
            return new Reply(200, types(part[2]));
        }
        if ("POST".equals(method) && "/reservations".equals(path)) {
            JsonObject request = checked(object(body));
            Ride ride = new Ride();
            ride.id = nextRideId++;
            ride.acct = acct;
            ride.companyId = request.get("companyId").getAsInt();
            ride.request = request;
            rides.put(ride.id, ride);
            return new Reply(201, status(ride));
        }
        if ("GET".equals(method) && "/trips".equals(path)) {
            int start = query.containsKey("start") ? number(query.get("start")) : 0;
            int limit = query.containsKey("limit") ? number(query.get("limit")) : 10;
            JsonArray out = new JsonArray();
            int index = 0;
            for (Ride ride : rides.descendingMap().values()) {
                if (ride.acct != acct) continue;
                if (index >= start && out.size() < limit) {
                    JsonObject trip = new JsonObject();
                    trip.add("request", ride.request);
                    trip.add("lastStatus", status(ride));
                    out.add(trip);
                }
                index++;
            }
            return new Reply(200, out);
        }
        if (part.length == 3 && "reservations".equals(part[0])) {
            Ride ride = rides.get(number(part[2]));
            if (ride == null || ride.acct != acct || ride.companyId != number(part[1]))
                throw new Fail(404, "RESERVATION_NOT_FOUND", "No reservation " + part[2] + " for company " + part[1] + ".");
            if ("GET".equals(method)) return new Reply(200, status(ride));
            if ("PUT".equals(method)) {
                if (!UPDATABLE_STATES.contains(ride.status))
                    throw new Fail(409, "RESERVATION_NOT_UPDATABLE", "A reservation " + ride.status + " can't be changed.");
                JsonObject request = checked(object(body));
                if (request.get("companyId").getAsInt() != ride.companyId)
                    throw new Fail(400, "RESERVATION_INVALID_COMPANY", "The company of a reservation can't be changed.");
                ride.request = request;
                return new Reply(200, status(ride));
            }
            if ("DELETE".equals(method)) {
                if ("COMPLETED".equals(ride.status) || "CANCELED".equals(ride.status))
                    throw new Fail(409, "RESERVATION_NOT_CANCELABLE", "A reservation " + ride.status + " can't be canceled.");
                ride.status = "CANCELED";
                return new Reply(200, status(ride));
            }
        }
        throw notFound(method + " /hail" + path);
    }

    private static JsonArray types(String companyId) {
        JsonArray types = cabTypes.getAsJsonArray(companyId);
        if (types == null) throw new Fail(404, "COMPANY_NOT_FOUND", "No company " + companyId + ".");
        return types;
    }

    /**
     * Checks a posted reservation and gives the request to keep: as posted, plus "vehicleType", the
     * mask of the chosen cab types, which the trip list is read with.
     */
    private static JsonObject checked(JsonObject in) {
        place(in, "pickupAddress", "pickupLocation", true);
        place(in, "dropOffAddress", "dropOffLocation", false);
        try {
            OffsetDateTime.parse(required(str(in, "requestedDate"), "RESERVATION_INVALID_DATE", "The date is required."), DATE);
        } catch (DateTimeParseException e) {
            throw new Fail(400, "RESERVATION_INVALID_DATE", "The date " + str(in, "requestedDate") + " is not an ISO date with a zone offset.");
        }
        JsonArray types = types(required(str(in, "companyId"), "COMPANY_NOT_FOUND", "The company is required."));
        if (dbl(in, "passengersCount") < 1) throw new Fail(400, "RESERVATION_INVALID_PASSENGERS", "At least one passenger is required.");
        int mask = 0;
        if (in.has("vehicleTypes") && in.get("vehicleTypes").isJsonArray()) {
            for (JsonElement chosen : in.getAsJsonArray("vehicleTypes")) {
                boolean known = chosen.getAsInt() == 0;
                for (JsonElement type : types) {
                    if (type.getAsJsonObject().get("id").getAsInt() == chosen.getAsInt()) known = true;
                }
                if (!known) throw new Fail(400, "RESERVATION_INVALID_VEHICLE_TYPE", "No cab type " + chosen + " at this company.");
                mask |= chosen.getAsInt();
            }
        }
        JsonObject request = in.deepCopy();
        request.addProperty("vehicleType", mask);
        return request;
    }

    /** A place needs an address line and a position on the earth, other than 0,0; a drop-off may be left out. */
    private static void place(JsonObject in, String addressName, String locationName, boolean required) {
        JsonObject address = in.has(addressName) && in.get(addressName).isJsonObject() ? in.getAsJsonObject(addressName) : new JsonObject();
        String code = required ? "RESERVATION_INVALID_PICKUP" : "RESERVATION_INVALID_DROP_OFF";
        if (str(address, "addressLine1") == null || str(address, "addressLine1").trim().isEmpty()) {
            if (required) throw new Fail(400, code, "The pick-up address is required.");
            return;
        }
        JsonObject location = in.has(locationName) && in.get(locationName).isJsonObject() ? in.getAsJsonObject(locationName) : new JsonObject();
        double lat = dbl(location, "latitude");
        double lng = dbl(location, "longitude");
        if ((lat == 0 && lng == 0) || Math.abs(lat) > 90 || Math.abs(lng) > 180)
            throw new Fail(400, code, "The position of " + str(address, "addressLine1") + " is missing.");
    }

    /** ReservationResponse's fields; the cab, its driver and the ETA once a cab is assigned. */
    private static JsonObject status(Ride ride) {
        JsonObject out = new JsonObject();
        out.addProperty("reservationId", ride.id);
        out.addProperty("companyId", ride.companyId);
        out.addProperty("statusCode", ride.status);
        if (ride.cabId != null) {
            out.addProperty("eta", ride.eta);
            out.addProperty("driverName", ride.driverName);
            out.addProperty("driverPhone", ride.driverPhone);
            out.addProperty("driverLicenseNumber", ride.driverLicence);
            JsonObject cab = new JsonObject();
            cab.addProperty("id", ride.cabId);
            cab.addProperty("driverName", ride.driverName);
            cab.addProperty("driverPhone", ride.driverPhone);
            cab.addProperty("driverLicenseNumber", ride.driverLicence);
            JsonObject location = new JsonObject();
            location.addProperty("latitude", ride.lat);
            location.addProperty("longitude", ride.lng);
            cab.add("location", location);
            cab.addProperty("eta", ride.eta);
            out.add("cabInfo", cab);
        }
        return out;
    }

    // ---- place service ----

    /** GET /autocomplete/json?input=...[&components=country:us]: the listed addresses matching the input. */
    private static Reply places(String path, Map<String, String> query) {
        // Google's Place Autocomplete requires a key and reports a bad request with HTTP 200 and a
        // status in the body. This stub ignores any key, and when the input is missing it answers
        // 400 with serve's errorCode and errorMessage body instead.
        if (!"/autocomplete/json".equals(path)) throw notFound("GET /places" + path);
        String input = required(query.get("input"), "INVALID_REQUEST", "The input is required.");
        String components = query.get("components");
        // The public service accepts several countries joined by "|". Here the whole text after
        // "country:" is taken as one code, so "us|country:pr" matches no entry and gives
        // ZERO_RESULTS.
        String country = components != null && components.startsWith("country:") ? components.substring(8) : null;
        JsonArray predictions = new JsonArray();
        // Every match is returned, whereas the public service gives at most five predictions.
        for (AddressBook.Entry entry : AddressBook.find(input)) {
            if (country != null && !country.equalsIgnoreCase(entry.country)) continue;
            JsonObject prediction = new JsonObject();
            // Each prediction has only description and terms, and each term only its value. The
            // public service also sends place_id, matched_substrings, structured_formatting and
            // types, and gives each term an offset.
            prediction.addProperty("description", entry.line1() + ", " + entry.city + ", " + entry.state + ", " + entry.country);
            JsonArray terms = new JsonArray();
            for (String value : new String[]{entry.number, entry.street, entry.city, entry.state, entry.country}) {
                JsonObject term = new JsonObject();
                term.addProperty("value", value);
                terms.add(term);
            }
            prediction.add("terms", terms);
            predictions.add(prediction);
        }
        JsonObject out = new JsonObject();
        out.addProperty("status", predictions.size() == 0 ? "ZERO_RESULTS" : "OK");
        out.add("predictions", predictions);
        return new Reply(200, out);
    }

    // ---- helpers ----

    private static Fail notFound(String call) {
        return new Fail(404, "NOT_FOUND", "No such call: " + call);
    }

    private static JsonObject object(String body) {
        try {
            JsonElement json = JsonParser.parseString(body);
            if (json.isJsonObject()) return json.getAsJsonObject();
        } catch (JsonSyntaxException ignored) {
            // answered below
        }
        throw new Fail(400, "INVALID_REQUEST", "The body is not a JSON object.");
    }

    private static String str(JsonObject in, String name) {
        return in.has(name) && !in.get(name).isJsonNull() ? in.get(name).getAsString() : null;
    }

    private static double dbl(JsonObject in, String name) {
        try {
            return in.has(name) && !in.get(name).isJsonNull() ? in.get(name).getAsDouble() : 0;
        } catch (NumberFormatException e) {
            throw new Fail(400, "INVALID_REQUEST", name + " is not a number.");
        }
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new Fail(404, "NOT_FOUND", text + " is not a number.");
        }
    }

    private static String required(String value, String code, String message) {
        if (value == null || value.trim().isEmpty()) throw new Fail(400, code, message);
        return value;
    }

    /** name=value pairs of a query or a form body, decoded. */
    private static Map<String, String> form(String text) {
        Map<String, String> out = new HashMap<String, String>();
        if (text == null || text.isEmpty()) return out;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String resource(String name) throws IOException {
        InputStream in = BackEnd.class.getResourceAsStream("/standin/" + name);
        if (in == null) throw new IOException("standin/" + name + " is not on the class path");
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
