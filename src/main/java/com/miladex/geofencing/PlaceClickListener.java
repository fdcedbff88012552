package com.miladex.geofencing;

import android.view.View;

/**
 * Told when a row of the place list is tapped, with the row's position.
 */
public interface PlaceClickListener {
    void onPlaceClick(View view, int position);
}
