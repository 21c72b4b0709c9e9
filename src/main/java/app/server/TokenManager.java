package app.server;

import android.content.Context;
import android.os.Looper;

import json.JsonMapper;

import util.Logger;
import util.Prefs;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.server.model.TokenResponse;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Singleton that holds one static token for all API classes. init must run before any request, or
 * client is null.
 */
public class TokenManager {

    /**
     * Base URL (scheme, host, port) that every backend request is sent to in place of the one its
     * builder names; null keeps the builders' own. Runs and tests set it, for instance with
     * -Dgreentest.server=http://127.0.0.1:8443.
     */
    public static String serverUrl = System.getProperty("greentest.server");
    private static volatile TokenManager instance;
    private static String token;
    private OkHttpClient client;

    private TokenManager() {
    }

    /** The url on serverUrl's scheme, host and port, or unchanged while serverUrl is null. */
    public static HttpUrl serverUrl(HttpUrl url) {
        HttpUrl base = serverUrl == null ? null : HttpUrl.get(serverUrl);
        return base == null ? url : url.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
    }

    public static TokenManager getInstance() {
        if (instance == null) {
            instance = new TokenManager();
        }
        return instance;
    }

    /**
     * synchronized plus the null check means requests that hit 401 at the same time trigger one
     * fetch; later callers return once token is set. On failure token stays null.
     */
    private synchronized void fetchToken() {

        if (token != null) {
            return;
        }

        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host("backend.example")
                .port(Integer.valueOf("8443"))
                .addPathSegment("appusers")
                .addPathSegment("gettoken")
                .addQueryParameter("UUID", GreentestApplication.userGuid)
                .build();

        // The password goes in the body, out of the URL that servers and proxies log.
        Request request = new Request.Builder()
                .url(url)
                .post(new FormBody.Builder().add("password", GreentestApplication.userPassword).build())
                .build();
        // Without the authenticator: a 401 here is the answer, not a reason to fetch a token again.
        try (Response response = client.newBuilder().authenticator(Authenticator.NONE).build().newCall(request).execute()) {

            if (response.isSuccessful()) {
                token = new JsonMapper().fromJson(response.body().charStream(), TokenResponse.class).token;
                saveToken();
                Logger.log("new token received");
            } else {
                Logger.log("Unable to GET new token");
                Logger.log("Request:  " + request.method() + " " + request.url().encodedPath() + " " + request.body());
                Logger.log("Response: " + response.code() + " " + response.message());
            }
        } catch (IOException e) {
            Logger.log("Unable to POST measures! IO Error!");
            e.printStackTrace();
        }
    }

    /**
     * OkHttp authenticator hook. Returning null stops the retry and hands the 401 back to the
     * caller. Otherwise the request is retried once with Basic credentials built from the user
     * GUID and the new token.
     */
    private Request authenticate(Route route, Response response) {
        Logger.log("Server return 401. Try to get new token");
        token = null; // Clear EXISTED Token and try to get new one
        fetchToken();
        return token != null
                ? response.request().newBuilder()
                        .header("Authorization", Credentials.basic(GreentestApplication.userGuid, token))
                        .build()
                : null;
    }

    private void saveToken() {
        if (token != null) {
            Prefs.putString("user-token", token);
        }
    }

    /**
     * Tries memory, then Prefs, and fetches over the network only off the main thread. With no
     * token it returns an empty string, which is sent as an empty Authorization header.
     */
    String authHeader() {
        if (token == null)
            token = Prefs.getString("user-token", null);

        if ((token == null) &&
                (Looper.getMainLooper() != Looper.myLooper()))
            fetchToken();

        return (token != null) ? Credentials.basic(GreentestApplication.userGuid, token) : "";
    }

    public void init(Context context) {
        // 10 * 1024 * 1024 = 10,485,760 bytes. A null context builds the client with no cache.
        Cache cache = (context != null) ? new Cache(context.getCacheDir(), 10 * 1024 * 1024) : null;

        client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().url(serverUrl(chain.request().url())).build()))
                .authenticator((route, response) -> authenticate(route, response))
                .cache(cache)
                .build();
    }

    Call newCall(Request request) {
        return client.newCall(request);
    }
}
