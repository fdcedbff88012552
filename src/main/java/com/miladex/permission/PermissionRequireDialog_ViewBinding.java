/*
 * Looks up the notice text and Continue button in the dialog's view and stores them in its fields;
 * unbind clears both.
 */
package com.miladex.permission;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.cybrook.trackviex.R;

public class PermissionRequireDialog_ViewBinding implements Unbinder {
  private PermissionRequireDialog target;

  public PermissionRequireDialog_ViewBinding(PermissionRequireDialog target, View source) {
    this.target = target;

    target._permissionRequire = Utils.findRequiredViewAsType(source, R.id.text_permission_require, "field '_permissionRequire'", TextView.class);
    // Both views must be TextView instances, or the lookup fails with an exception naming the
    // field.
    target._continueBtn = Utils.findRequiredViewAsType(source, R.id.continue_btn, "field '_continueBtn'", TextView.class);
  }

  @Override
  public void unbind() {
    PermissionRequireDialog target = this.target;
    // A second unbind throws here instead of clearing fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._permissionRequire = null;
    target._continueBtn = null;
  }
}
