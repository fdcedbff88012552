package com.miladex.geofencing;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import net.cybrook.trackviex.R;

/**
 * Rows of places, each with its name and what is watched there (arrive, leave, both or off).
 */
public class PlaceAdapter extends RecyclerView.Adapter<PlaceAdapter.PlaceViewHolder> {

    private final Context context;
    private ArrayList<PlaceInfo> places;
    private final PlaceClickListener listener;

    public PlaceAdapter(Context context, ArrayList<PlaceInfo> places, PlaceClickListener listener) {
        this.context = context;
        this.places = places;
        this.listener = listener;
    }

    public void updatePlaces(ArrayList<PlaceInfo> places) {
        this.places = places;
        notifyDataSetChanged();
    }

    @Override
    public PlaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PlaceViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_place, parent, false));
    }

    @Override
    public void onBindViewHolder(PlaceViewHolder holder, int position) {
        PlaceInfo place = places.get(position);
        holder.name.setText(place.getName());
        holder.state.setText(getStateText(place));
    }

    @Override
    public int getItemCount() {
        return places == null ? 0 : places.size();
    }

    static int getStateText(PlaceInfo place) {
        if (place.isArrive() && place.isLeave()) return R.string.place_state_arrive_leave;
        if (place.isArrive()) return R.string.place_state_arrive;
        if (place.isLeave()) return R.string.place_state_leave;
        return R.string.place_state_off;
    }

    class PlaceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView name;
        final TextView state;

        PlaceViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.place_name);
            state = itemView.findViewById(R.id.place_state);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            listener.onPlaceClick(view, getAdapterPosition());
        }
    }
}
