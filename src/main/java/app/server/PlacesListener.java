/*
 * Adapts an OkHttp callback to a single onPlacesLoaded call. A transport failure gives an empty
 * list, a non-success reply is logged and also gives an empty list, and a successful reply is
 * parsed as a JSON array of Place.
 */
package app.server;

import com.cyvetec.greentest.server.model.Place;

import json.JsonMapper;

import util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Reads a /places reply, a JSON array of Place, and hands the places on, on OkHttp's thread. A
 * failed request hands on an empty list.
 */
public interface PlacesListener extends Callback {

    void onPlacesLoaded(ArrayList<Place> places);

    @Override
    default void onFailure(Call call, IOException e) {
        Logger.log("Unable to GET places! IO Error!");
        onPlacesLoaded(new ArrayList<>());
    }

    @Override
    default void onResponse(Call call, Response response) throws IOException {
        ArrayList<Place> places = new ArrayList<>();
        // try-with-resources closes the response and its body on every path, including when
        // parsing throws.
        try (Response reply = response) {
            if (reply.isSuccessful()) {
                // The body is read as a character stream straight into the parser, with no
                // intermediate string.
                places.addAll(Arrays.asList(new JsonMapper().fromJson(reply.body().charStream(), Place[].class)));
            } else {
                Logger.log("Unable to GET places");
                Logger.log("Response: " + reply);
            }
        }
        // This runs after the reply is closed. If reading or parsing throws, the exception leaves
        // onResponse and this call is skipped.
        onPlacesLoaded(places);
    }
}
