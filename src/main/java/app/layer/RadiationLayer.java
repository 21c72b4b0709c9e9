/*
 * Map layer that downloads the latest radiation grid as JSON, keeps it as a list of GridCell, and
 * hands that list to the map controller. mPending records whether the controller still needs the
 * data. It starts true, restore pushes the list and clears the flag, and removeFrom clears the
 * controller's data and sets the flag again. As a result, each restore after a removal pushes the
 * data once.
 */
package app.layer;

import com.cyvetec.greentest.server.model.GridCell;

import app.details.MapController;
import json.JsonMapper;
import app.server.RadiationApi;
import util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class RadiationLayer implements Layer {
    ArrayList<GridCell> mRadiationData = new ArrayList<>();
    private boolean mPending = true;

    private RadiationApi mLoader = new RadiationApi();

    @Override
    public String getName() {
        return "Radiation";
    }

    @Override
    public void removeFrom(MapController ctrl) {
        ctrl.setRadiationData(null);
        mPending = true;
    }

    @Override
    public void load(MapController controller, Callback2 listener) {
        // With cached data, onDone fires at once. The fetch below still runs, replaces the list
        // with its cells and fires onDone again.
        if (mRadiationData.size() != 0) {
            listener.onDone();
        }

        // onDone fires on failure as well as on success, so the caller always learns that the load
        // ended. On failure the previous list is kept.
        mLoader.fetchLatestData(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDone();
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    try {
                        JsonMapper mapper = new JsonMapper();
                        GridCell[] grid = mapper.fromJson(response.body().charStream(), GridCell[].class);
                        // The parsed array is copied into a new list, which replaces the old data
                        // instead of appending to it.
                        mRadiationData = new ArrayList<>(Arrays.asList(grid));
                    } catch (NullPointerException ex) {
                        Logger.log("GET radiation data - empty result?");
                    }

                } else {
                    Logger.log("Unable to GET radiation data");
                    Logger.log("Request:  " + response.request() + " " + response.request().body());
                    try {
                        Logger.log("Response: " + response.body().string());
                    } catch (IOException e) {
                        // Ignore
                    }
                }
                // The response is closed on both branches before onDone is called.
                response.close();
                listener.onDone();
            }
        });
    }

    @Override
    public void restore(MapController ctrl) {
        // Data that arrives after restore has cleared the flag is not pushed until removeFrom sets
        // the flag again.
        if (mPending) {
            ctrl.setRadiationData(mRadiationData);
            mPending = false;
        }
    }
}
