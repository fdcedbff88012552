package com.miladex.geofencing;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.cybrook.trackviex.R;

/**
 * Binds the form fields and the add button of PlaceAddFragment's layout to the fragment.
 */
public class PlaceAddFragment_ViewBinding implements Unbinder {

    private PlaceAddFragment target;

    private View btnAddView;

    public PlaceAddFragment_ViewBinding(final PlaceAddFragment target, View source) {
        this.target = target;

        target._editName = Utils.findRequiredViewAsType(source, R.id.edit_place_name, "field '_editName'", EditText.class);
        target._editLat = Utils.findRequiredViewAsType(source, R.id.edit_place_lat, "field '_editLat'", EditText.class);
        target._editLng = Utils.findRequiredViewAsType(source, R.id.edit_place_lng, "field '_editLng'", EditText.class);
        target._editRadius = Utils.findRequiredViewAsType(source, R.id.edit_place_radius, "field '_editRadius'", EditText.class);
        target._checkArrive = Utils.findRequiredViewAsType(source, R.id.check_arrive, "field '_checkArrive'", CheckBox.class);
        target._checkLeave = Utils.findRequiredViewAsType(source, R.id.check_leave, "field '_checkLeave'", CheckBox.class);
        btnAddView = Utils.findRequiredView(source, R.id.btn_add, "method 'addPlace'");
        btnAddView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.addPlace();
            }
        });
    }

    @Override
    public void unbind() {
        PlaceAddFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target._editName = null;
        target._editLat = null;
        target._editLng = null;
        target._editRadius = null;
        target._checkArrive = null;
        target._checkLeave = null;

        btnAddView.setOnClickListener(null);
        btnAddView = null;
    }
}
