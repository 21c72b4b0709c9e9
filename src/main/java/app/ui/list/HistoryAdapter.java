/*
 * Shows the stored measurements of one product category as selectable rows, each with a timestamp,
 * a colour-coded result and a place name fetched from the server. The constructor loads the list
 * once from storage and finds the row matching the given selected id. Binding reads that list,
 * fills a per-adapter device-name cache and starts an asynchronous place request. That answer is
 * written back only if the holder still shows the same measurement. Row clicks are passed to the
 * listener set through setListener, together with the holder, whose getMeasurementResult gives the
 * clicked measurement.
 */
package app.ui.list;

import android.annotation.SuppressLint;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import listener.OnItemClickListener;
import util.FontLoader;
import util.Logger;
import com.google.gson.Gson;

import app.server.ServerApi;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.MeasurementResult;
import com.cyvetec.greentest.R;
import com.cyvetec.greentest.activity.MainActivity;
import com.cyvetec.greentest.server.model.Place;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryHolder> {

    private MainActivity activity;
    private LayoutInflater inflater;
    private ArrayList<MeasurementResult> measurements;
    /**
     * Device names are cached by device id for the adapter's lifetime; only the first lookup for
     * an id reaches storage.
     */
    private SparseArray<String> deviceNames = new SparseArray<>();
    private SparseArray<String> placeNames = new SparseArray<>();
    private OnItemClickListener listener;
    private int threshold;
    private String unit;
    private long selectedId;
    /**
     * Index of the row whose id equals selectedId; it stays 0 when no row matches or the list is
     * empty.
     */
    private int selectedPosition;
    private ServerApi placeFetcher;

    public HistoryAdapter(MainActivity activity, int category, int threshold, String unit, long selectedId) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        // Loaded once here and never reloaded by this adapter, so later storage changes appear
        // only in a new adapter.
        this.measurements = GreentestApplication.storage.getMeasurementsForProduct(category);

        this.selectedId = selectedId;

        // The linear scan stops at the first match, so with duplicate ids the earliest row is
        // chosen.
        int i = 0;
        for (MeasurementResult measurementResult : measurements) {
            if (measurementResult.id == selectedId) {
                selectedPosition = i;
                break;
            }
            i++;
        }

        this.threshold = threshold;
        this.unit = unit;

        placeFetcher = new ServerApi();
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return measurements == null ? 0 : measurements.size();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(final HistoryHolder holder, int position) {
        holder.measurement = measurements.get(position);

        // Set on every bind, including the null case, so a recycled view that showed the selected
        // row loses its highlight.
        holder.itemView.setBackground(
                measurements.get(position).id == selectedId ?
                        activity.getResources().getDrawable(R.drawable.list_item_history_bg_checked) :
                        null
        );
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        holder.timestampView.setText(sdf.format(measurements.get(position).timestamp));

        String deviceName;
        int deviceId = measurements.get(position).deviceId;
        // The cache is keyed by device id alone, so the product id of the first row seen for that
        // device decides the stored name.
        if ((deviceName = deviceNames.get(deviceId)) == null) {
            deviceName = GreentestApplication.storage.getDeviceName(measurements.get(position).productId, deviceId);
            deviceNames.put(deviceId, deviceName);
        }

        long value = measurements.get(position).resultValue;

        if (measurements.get(position).resultValue == -1) {
            FontLoader.formatRawValue(measurements.get(position).rawValue, deviceName);
        }

        holder.valueView.setText(measurements.get(position).getNitratesText());
        // Example with threshold 50: 40 is green, 70 is yellow because it is below 100, and 120 is
        // red. With threshold 20, a value of 25 stays green, since the colour change also needs at
        // least 30.
        holder.valueView.setTextColor(
                value >= 30 && value >= threshold ?   // at or above threshold: yellow below double threshold, red above
                        FontLoader.getColor(value < threshold * 2 ? R.color.normal_yellow : R.color.normal_red) :

                        FontLoader.getColor(R.color.normal_green)
        );

        // The place text of the row bound before is cleared. Measurements without a place send no
        // request and keep the view empty.
        holder.placeView.setText(null);
        if (measurements.get(position).place == null) {
            return;
        }
        // A request is issued on every bind. Its callbacks may arrive off the main thread, so the
        // view is only touched through runOnUiThread, and only while the holder still shows the
        // measurement the request was made for.
        placeFetcher.fetchPlaces(measurements.get(position).place, new Callback() {
            // Captured when the request is made, then compared by reference when the answer
            // arrives.
            private final MeasurementResult measurement = holder.measurement;

            private void bindPlace(HistoryHolder holder, Place place) {
                if (holder.measurement == measurement) holder.placeView.setText(place.mainText);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Logger.log("Unable to GET place! IO Error!");
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Non-success answers are logged with the request and response lines and leave the
                // place view empty.
                if(response.isSuccessful()) {
                    try {
                        // A null parse result skips the update; a null body or similar null access
                        // is caught and only logged.
                        Place place = new Gson().fromJson(response.body().charStream(), Place.class);
                        if (place != null)
                            activity.runOnUiThread(() -> bindPlace(holder, place));
                    } catch (NullPointerException e) {
                        Logger.log("GET place - empty result?");
                    }
                } else {
                    Logger.log("Unable to GET place");
                    Logger.log("Request:  " + response.request() + " " + response.request().body());
                    Logger.log("Response: " + response);
                }
                // Reached on both the success and the failure-status branches, releasing the
                // response.
                response.close();
            }
        });
    }

    @Override
    public HistoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_history, parent, false);
        final HistoryHolder holder = new HistoryHolder(view);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so it follows later moves of the row; during
                // layout changes RecyclerView may report NO_POSITION (-1).
                if (listener != null) {
                    listener.onItemClick(
                            holder.getAdapterPosition(),
                            v,
                            holder
                    );
                }
            }
        });

        return holder;
    }

    /**
     * Holds the row views plus the measurement last bound, which click handlers read through
     * getMeasurementResult and place callbacks use to detect recycling.
     */
    public class HistoryHolder extends RecyclerView.ViewHolder {
        TextView valueView;
        TextView timestampView;
        TextView placeView;
        MeasurementResult measurement;

        private HistoryHolder(View itemView) {
            super(itemView);
            this.timestampView = itemView.findViewById(R.id.timestamp);
            this.placeView = itemView.findViewById(R.id.place);
            this.valueView = itemView.findViewById(R.id.value);
        }

        public MeasurementResult getMeasurementResult() {
            return measurement;
        }
    }
}
