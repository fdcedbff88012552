package com.miladex.base;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.cybrook.trackviex.R;

/**
 * Both toolbar views are optional and stay null when the layout lacks them.
 */
public class VFragmentActivity_ViewBinding implements Unbinder {
  private VFragmentActivity target;

  @UiThread
  public VFragmentActivity_ViewBinding(VFragmentActivity target, View source) {
    this.target = target;

    target._toolbar = Utils.findOptionalViewAsType(source, R.id.toolbar, "field '_toolbar'", Toolbar.class);
    target._toolbarUser = Utils.findOptionalViewAsType(source, R.id.toolbar_user, "field '_toolbarUser'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VFragmentActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._toolbar = null;
    target._toolbarUser = null;
  }
}
