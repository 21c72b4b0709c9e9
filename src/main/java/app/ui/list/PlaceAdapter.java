/*
 * Lists places by their main text and lets a listener react to taps, exposing each row's place id
 * on the holder. The list is empty until setPlaces supplies one, and each call replaces the whole
 * list and redraws every row.
 */
package app.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import listener.OnItemClickListener;

import com.cyvetec.greentest.R;
import com.cyvetec.greentest.server.model.Place;

import java.util.ArrayList;

public class PlaceAdapter extends RecyclerView.Adapter<PlaceAdapter.PlaceHolder> {

    private LayoutInflater inflater;
    private ArrayList<Place> places;
    private OnItemClickListener listener;

    public PlaceAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return places == null ? 0 : places.size();
    }

    @Override
    public void onBindViewHolder(final PlaceHolder holder, int position) {
        holder.textView.setText(places.get(position).mainText);
        // Stored so a click listener can read the id from the holder it receives.
        holder.placeId = places.get(position).placeId;
    }

    @Override
    public PlaceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_places, parent, false);
        final PlaceHolder holder = new PlaceHolder(view);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before setListener are ignored; the adapter position is read when the
                // click happens.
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

    public void setPlaces(ArrayList<Place> places) {
        // The given list is kept by reference, not copied; a null list shows zero rows.
        this.places = places;
        notifyDataSetChanged();
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public static class PlaceHolder extends RecyclerView.ViewHolder {
        TextView textView;
        public String placeId;

        PlaceHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.text);
        }
    }
}
