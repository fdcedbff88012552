/*
 * Fills the fragment's four view fields from the inflated layout and clears them again on unbind.
 * Each lookup is required and throws when the view is missing or has the wrong type, so the
 * constructor must run on the inflated fragment_cloud_file_list. Unbind may be called only once.
 */
package com.miladex.storage;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.miladex.ui.EmptyView;

import in.srain.cube.views.ptr.PtrFrameLayout;

import net.cybrook.trackviex.R;

/**
 * Binds the refresh frame, list, empty view and selection bar of fragment_cloud_file_list. The
 * folder fragments use it too, since they have no bindings of their own.
 */
public class CloudFileListBaseFragment_ViewBinding implements Unbinder {
  private CloudFileListBaseFragment target;

  @UiThread
  public CloudFileListBaseFragment_ViewBinding(CloudFileListBaseFragment target, View source) {
    this.target = target;

    target._ptrFrameLayout = Utils.findRequiredViewAsType(source, R.id.ptr_frame, "field '_ptrFrameLayout'", PtrFrameLayout.class);
    target._recyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field '_recyclerView'", RecyclerView.class);
    target._emptyVw = Utils.findRequiredViewAsType(source, R.id.empty_vw, "field '_emptyVw'", EmptyView.class);
    target._selectionBar = Utils.findRequiredViewAsType(source, R.id.selection_bar, "field '_selectionBar'", MultiSelectionBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CloudFileListBaseFragment target = this.target;
    // The first unbind sets target to null, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After these fields are nulled, the fragment's null checks on _selectionBar and _emptyVw see
    // that the views are gone.
    target._ptrFrameLayout = null;
    target._recyclerView = null;
    target._emptyVw = null;
    target._selectionBar = null;
  }
}
