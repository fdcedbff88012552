/*
 * Binds PlaceEditFragment's views. The constructor looks up the arrive and leave rows, the two
 * switches, the tip text and the remove button in the given root view and stores them in the
 * fragment's fields. Clicks on the two rows and the button go to arriveClick, leaveClick and
 * removePlace through debouncing listeners. unbind may run once; it nulls the fragment fields,
 * detaches the listeners and drops the held views.
 */
package com.miladex.geofencing;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.kyleduo.switchbutton.SwitchButton;

import net.cybrook.trackviex.R;

public class PlaceEditFragment_ViewBinding implements Unbinder {

  /**
   * Set by the constructor and nulled by unbind; a null value marks the bindings as already
   * cleared.
   */
  private PlaceEditFragment target;

  /**
   * Views with click handlers are kept so unbind can remove their listeners.
   */
  private View arrivesView;

  private View leavesView;

  private View btnRemoveView;

  public PlaceEditFragment_ViewBinding(final PlaceEditFragment target, View source) {
    this.target = target;

    // findRequiredView fails when the id is missing from source; the description string names the
    // field and method for that error.
    View view = Utils.findRequiredView(source, R.id.control_place_arrives, "field '_placeArrives' and method 'arriveClick'");
    target._placeArrives = Utils.castView(view, R.id.control_place_arrives, "field '_placeArrives'", RelativeLayout.class);
    arrivesView = view;
    arrivesView .setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.arriveClick();
        }
      });
    view = Utils.findRequiredView(source, R.id.control_place_leaves, "field '_placeLeaves' and method 'leaveClick'");
    target._placeLeaves = Utils.castView(view, R.id.control_place_leaves, "field '_placeLeaves'", RelativeLayout.class);
    leavesView = view;
    leavesView .setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.leaveClick();
        }
      });
    target._toggleArrive = Utils.findRequiredViewAsType(source, R.id.toggle_arrive, "field '_toggleArrive'", SwitchButton.class);
    target._toggleLeave = Utils.findRequiredViewAsType(source, R.id.toggle_leave, "field '_toggleLeave'", SwitchButton.class);
    target._textPlaceTip = Utils.findRequiredViewAsType(source, R.id.text_place_tip, "field '_textPlaceTip'", TextView.class);
    // The remove button has no field on the fragment; it is looked up only to attach its click
    // handler.
    btnRemoveView = Utils.findRequiredView(source, R.id.btn_remove, "method 'removePlace'");
    btnRemoveView .setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.removePlace();
        }
      });
  }

  @Override
  public void unbind() {
    PlaceEditFragment target = this.target;
    // A second unbind throws here because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._placeArrives = null;
    target._placeLeaves = null;
    target._toggleArrive = null;
    target._toggleLeave = null;
    target._textPlaceTip = null;

    arrivesView.setOnClickListener(null);
    arrivesView = null;
    leavesView.setOnClickListener(null);
    leavesView = null;
    btnRemoveView.setOnClickListener(null);
    btnRemoveView = null;
  }
}
