/*
 * Requests radiation readings and places from the backend over HTTPS. Each request carries the
 * Authorization header from the shared TokenManager and goes through its client, which must be
 * initialised first. fetchLatestData chains two asynchronous calls: it asks for the last available
 * date, then fetches the data for that date. The second response goes to the caller's callback,
 * and a failure of either request goes to that callback's onFailure.
 */
package app.server;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public class RadiationApi {
    private TokenManager tokens;

    public RadiationApi() {
        tokens = TokenManager.getInstance();
    }

    private void fetchLastDate(final Callback callback) {
        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host("backend.example")
                .port(Integer.valueOf("8443"))
                .addPathSegment("radiation")
                .addPathSegment("getLastDate")
                .build();

        // authHeader runs on the calling thread: with no stored token it fetches one synchronously
        // off the main thread, and on the main thread it yields an empty header.
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", tokens.authHeader())
                .get()
                .build();

        // Forwards both outcomes unchanged to the caller's callback.
        tokens.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                callback.onResponse(call, response);
            }
        });
    }

    /**
     * HttpUrl encodes the date as a query value; note the path segment is getLastData, not
     * getLastDate.
     */
    private void fetchDataForDate(String date, final Callback callback) {
        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host("backend.example")
                .port(Integer.valueOf("8443"))
                .addPathSegment("radiation")
                .addPathSegment("getLastData")
                .addQueryParameter("date", date)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", tokens.authHeader())
                .get()
                .build();

        tokens.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                callback.onResponse(call, response);
            }
        });
    }

    /**
     * Coordinates and area are sent in Double.toString form, so 48.5 becomes "48.5"; the caller's
     * callback receives the response directly.
     */
    public void fetchByArea(double lat, double lng, double area, Callback callback) {
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme("https")
                .host("backend.example")
                .port(Integer.valueOf("8443"))
                .addPathSegment("places")
                .addQueryParameter("lat", String.valueOf(lat))
                .addQueryParameter("lng", String.valueOf(lng))
                .addQueryParameter("area", String.valueOf(area));

        Request request = new Request.Builder()
                .url(builder.build())
                .header("Authorization", tokens.authHeader())
                .get()
                .build();

        tokens.newCall(request).enqueue(callback);
    }

    public void fetchLatestData(final Callback callback) {

        fetchLastDate(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body as the date and closes the first response before
                // the second request is enqueued.
                String date = response.body().string();
                fetchDataForDate(date, callback);
            }
        });
    }
}
