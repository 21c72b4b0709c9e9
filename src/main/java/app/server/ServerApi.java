/*
 * Wraps the backend endpoints for user registration and verification, device update timestamps,
 * places, measures, and two endpoints without an explicit port. Every request goes through the
 * TokenManager client, whose interceptor can rebase the URL onto a configured server and whose
 * authenticator retries a 401 with a freshly fetched token. Most methods enqueue and report to the
 * caller's Callback on an OkHttp background thread. fetchLastUpdates, patchMeasures and
 * postMeasures block on execute and return their result, so they belong off the main thread.
 */
package app.server;

import app.database.MeasurementDatabase;

import json.JsonMapper;

import util.Logger;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.server.model.DeviceData;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ServerApi {
    /**
     * Media type of the JSON bodies sent by patchMeasures and postMeasures.
     */
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    HttpUrl measuresUrl;
    HttpUrl placesUrl;
    private TokenManager tokens;

    public ServerApi() {
        this.measuresUrl = new HttpUrl.Builder()
                .scheme("https")
                .host("backend.example")
                .port(Integer.valueOf("8443"))
                .addPathSegment("measures")
                .build();
        this.placesUrl = new HttpUrl.Builder()
                .scheme("https")
                .host("backend.example")
                .port(Integer.valueOf("8443"))
                .addPathSegment("places")
                .build();
        // Shared singleton that supplies both the Authorization header and the HTTP client.
        tokens = TokenManager.getInstance();
    }

    /**
     * Basic credentials built from the user GUID and the token, or an empty string when no token
     * can be obtained.
     */
    private String authHeader() {
        return tokens.authHeader();
    }

    /**
     * Asks the server to start email verification for this UUID; sent without an Authorization
     * header.
     */
    public void requestVerification(String uuid, String email, Callback callback) {
        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host("backend.example")
                .port(Integer.valueOf("8443"))
                .addPathSegment("appusers")
                .addPathSegment("getVerification")
                .addQueryParameter("UUID", uuid)
                .addQueryParameter("email", email)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        tokens.newCall(request).enqueue(callback);
    }

    /**
     * Sends the three locally stored last-update timestamps as query parameters and parses the
     * reply into DeviceData. Returns null when the status is not 2xx, when the body fails to
     * parse, or on IOException, so callers must handle null.
     */
    public DeviceData fetchLastUpdates() {
        Logger.log("Retrieve last updates from server");
        MeasurementDatabase storage = GreentestApplication.storage;
        long lastFormulas = storage.getCalcFunctionsLastUpdateTime();
        long lastDevNumbers = storage.getDeviceNumbersLastUpdate();
        long lastDevFuncts = storage.getDeviceConstructionsLastUpdate();
        Logger.log("Retrieve timestamps : functions: " + lastFormulas + " devNumbers: " + lastDevNumbers + " devFuncs: " + lastDevFuncts);
        // The query names differ from the storage getters: devFuncs carries the device
        // constructions timestamp.
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme("https")
                .host("backend.example")
                .port(Integer.valueOf("8443"))
                .addPathSegment("updates")
                .addPathSegment("getLastUpdates")
                .addQueryParameter("formulas", String.valueOf(lastFormulas))
                .addQueryParameter("devFuncs", String.valueOf(lastDevFuncts))
                .addQueryParameter("devNumbers", String.valueOf(lastDevNumbers))
                .addQueryParameter("newStyle", String.valueOf(1));
        Request request = new Request.Builder()
                .url(builder.build())
                .header("Authorization", this.authHeader())
                .get()
                .build();
        DeviceData updates = null;

        // execute blocks this thread; try-with-resources closes the response on every path.
        try (Response response = tokens.newCall(request).execute()) {
            if (response.isSuccessful()) {
                try {
                    JsonMapper mapper = new JsonMapper();
                    // Parse errors are caught apart from IO errors, so a 2xx reply with an empty
                    // or malformed body only logs and leaves updates null.
                    updates = mapper.fromJson(response.body().charStream(), DeviceData.class);
                    Logger.log("Last Updates:");
                    Logger.log("   " + mapper.toJson(updates));
                } catch (Exception e) {
                    Logger.log("Unable to GET last updates from server. Empty result?");
                }
            } else {
                Logger.log("Unable to GET last updates from server");
                Logger.log("Request:  " + request + " " + request.body());
                // Reading the error body can throw IOException, which the outer catch handles.
                Logger.log("Response: " + response.body().string());
            }
        } catch (IOException e) {
            Logger.log("Unable to GET last updates from server! IO Error!");
            e.printStackTrace();
        }

        return updates;
    }

    /**
     * With no port set the https default 443 applies; no Authorization header is sent.
     */
    public void fetchAndroidVersion(Callback callback) {
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme("https")
                .host("backend.example")
                .addPathSegment("cgi-bin")
                .addPathSegment("android-version");

        Request request = new Request.Builder()
                .url(builder.build())
                .get()
                .build();

        tokens.newCall(request).enqueue(callback);
    }

    /**
     * placeid carries the device UUID; locale is the bare language code, such as "en".
     */
    public void fetchPlaces(String deviceUUID, Callback callback) {
        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host("backend.example")
                .port(Integer.valueOf("8443"))
                .addPathSegment("places")
                .addQueryParameter("placeid", deviceUUID)
                .addQueryParameter("locale", Locale.getDefault().getLanguage())
                .build();

        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", this.authHeader())
                .get()
                .build();

        tokens.newCall(request).enqueue(callback);
    }

    /**
     * Returns the enqueued Call so the caller can cancel the pending request; no Authorization
     * header is sent.
     */
    public Call fetchWikiLinks(Callback callback) {
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme("https")
                .host("backend.example")
                .addPathSegment("wiki")
                .addPathSegment("api.php")
                .addQueryParameter("action", "query")
                .addQueryParameter("format", "json")
                .addQueryParameter("formatversion", "2")
                .addQueryParameter("prop", "links")
                .addQueryParameter("generator", "links")
                .addQueryParameter("gpllimit", "max")
                .addQueryParameter("pageids", "19");

        Request request = new Request.Builder()
                .url(builder.build())
                .get()
                .build();

        Call call = tokens.newCall(request);
        call.enqueue(callback);
        return call;
    }

    /**
     * Sends the JSON as a PATCH and returns true only for a 2xx status; any other status or
     * IOException logs and returns false.
     */
    public boolean patchMeasures(String json) {

        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host("backend.example")
                .port(Integer.valueOf("8443"))
                .addPathSegment("measures")
                .build();

        Request req = new Request.Builder()
                .url(url)
                .header("Authorization", authHeader())
                .patch(RequestBody.create(JSON_TYPE, json))
                .build();

        try (Response response = tokens.newCall(req).execute()) {
            if (response.isSuccessful()) {
                return true;
            } else {
                Logger.log("Unable to PATCH measures");
                Logger.log("Request:  " + req + " " + req.body());
                try {
                    // A failure to read the error body is ignored, so the method still reaches
                    // return false.
                    Logger.log("Response: " + response.body().string());
                } catch (IOException ignored) { }
            }
        } catch (IOException e) {
            Logger.log("Unable to PATCH measures! IO Error!");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the JSON with PUT and returns true only for a 2xx status. Unlike patchMeasures, a
     * failure logs the Response object, not its body.
     */
    public boolean postMeasures(String json) {
        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host("backend.example")
                .port(Integer.valueOf("8443"))
                .addPathSegment("measures")
                .build();

        Request req = new Request.Builder()
                .url(url)
                .header("Authorization", authHeader())
                .put(RequestBody.create(JSON_TYPE, json))
                .build();

        try (Response response = tokens.newCall(req).execute()) {
            if (response.isSuccessful()) {
                Logger.log("Measures posted successfully");
                return true;
            } else {
                Logger.log("Unable to POST measurements");
                Logger.log("Request:  " + req + " " + req.body());
                Logger.log("Response: " + response);
            }
        } catch (IOException e) {
            Logger.log("Unable to POST measures! IO Error!");
            e.printStackTrace();
        }

        return false;
    }

    public Call register(String email, Callback callback) {
        String locale = Locale.getDefault().getLanguage();
        // Only Chinese gets a region suffix, "zh" becoming "zh-CN"; other codes such as "en" are
        // sent unchanged.
        if ("zh".equals(locale)) locale += "-CN";

        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host("backend.example")
                .port(Integer.valueOf("8443"))
                .addPathSegment("appusers")
                .addPathSegment("regnew")
                .addQueryParameter("email", email)
                .addQueryParameter("UUID", GreentestApplication.userGuid)
                .addQueryParameter("locale", locale)
                .build();

        // The password goes in the body, out of the URL that servers and proxies log.
        Request request = new Request.Builder()
                .url(url)
                .post(new FormBody.Builder().add("password", GreentestApplication.userPassword).build())
                .build();

        // Returns the enqueued Call so the caller can cancel registration.
        Call call = tokens.newCall(request);
        call.enqueue(callback);
        return call;
    }

    /**
     * A null name leaves out the search parameter, so only location and locale are sent.
     */
    public void searchNearby(double lat, double lng, Callback callback) {
        searchPlaces(null, lat, lng, callback);
    }

    /**
     * Adds search only for a non-null name, lat and lng only when neither is NaN, and locale
     * always. Passing Double.NaN searches by name alone; a null name with NaN coordinates sends
     * only the locale.
     */
    public void searchPlaces(String name, double lat, double lng, Callback callback) {
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme("https")
                .host("backend.example")
                .port(Integer.valueOf("8443"))
                .addPathSegment("places");

        if (name != null) {
            builder.addQueryParameter("search", name);
        }

        if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
            builder
                    .addQueryParameter("lat", String.valueOf(lat))
                    .addQueryParameter("lng", String.valueOf(lng));
        }

        builder.addQueryParameter("locale", Locale.getDefault().getLanguage());

        Request request = new Request.Builder()
                .url(builder.build())
                .header("Authorization", authHeader())
                .get()
                .build();

        // A GET request has no body, so the logged body part prints null.
        Logger.log("Search places request:  " + request + " " + request.body());

        tokens.newCall(request).enqueue(callback);
    }

    /**
     * Sends the PIN with UUID and email as query parameters, without an Authorization header.
     */
    public void verifyPinCode(String uuid, String email, String pinCode, Callback callback) {

        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host("backend.example")
                .port(Integer.valueOf("8443"))
                .addPathSegment("appusers")
                .addPathSegment("verify")
                .addQueryParameter("UUID", uuid)
                .addQueryParameter("email", email)
                .addQueryParameter("pinCode", pinCode)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        tokens.newCall(request).enqueue(callback);
    }
}
