package com.miladex.base;

import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.internal.Utils;

import net.cybrook.trackviex.R;

/**
 * Binds the required pager on top of the base bindings.
 */
public class VPagerActivity_ViewBinding extends VFragmentActivity_ViewBinding {
  private VPagerActivity target;

  @UiThread
  public VPagerActivity_ViewBinding(VPagerActivity target, View source) {
    super(target, source);
    this.target = target;

    target._pager = Utils.findRequiredViewAsType(source, R.id.pager, "field '_pager'", ViewPager.class);
  }

  @Override
  public void unbind() {
    VPagerActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._pager = null;

    super.unbind();
  }
}
