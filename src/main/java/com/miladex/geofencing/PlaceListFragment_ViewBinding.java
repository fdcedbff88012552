/*
 * Binds PlaceListFragment's list, empty view and tips layout from the root view and sends taps on
 * the close image to onClickImageClose through a debouncing listener. unbind may run once; it
 * nulls those fields and detaches the listener.
 */
package com.miladex.geofencing;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.miladex.ui.EmptyView;

import net.cybrook.trackviex.R;

public class PlaceListFragment_ViewBinding implements Unbinder {

  private PlaceListFragment target;

  /**
   * Kept only so unbind can detach its click listener.
   */
  private View imageCloseView;

  public PlaceListFragment_ViewBinding(final PlaceListFragment target, View source) {
    this.target = target;

    target._recyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field '_recyclerView'", RecyclerView.class);
    target._emptyVw = Utils.findRequiredViewAsType(source, R.id.empty_vw, "field '_emptyVw'", EmptyView.class);
    target._layoutTips = Utils.findRequiredViewAsType(source, R.id.layout_tips, "field '_layoutTips'", RelativeLayout.class);
    imageCloseView = Utils.findRequiredView(source, R.id.image_close, "method 'onClickImageClose'");
    imageCloseView .setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClickImageClose();
        }
      });
  }

  @Override
  public void unbind() {
    PlaceListFragment target = this.target;
    // A second unbind throws because target was set to null by the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._recyclerView = null;
    target._emptyVw = null;
    target._layoutTips = null;

    imageCloseView.setOnClickListener(null);
    imageCloseView = null;
  }
}
