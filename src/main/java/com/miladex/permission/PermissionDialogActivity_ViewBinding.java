/*
 * Wires the notice text, main layout and Continue button from the inflated view into
 * PermissionDialogActivity fields, with clicks routed to onClick. unbind clears them all and may
 * run only once per binding.
 */
package com.miladex.permission;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.miladex.base.VFragmentActivity_ViewBinding;

import net.cybrook.trackviex.R;

public class PermissionDialogActivity_ViewBinding extends VFragmentActivity_ViewBinding {
  private PermissionDialogActivity target;

  private View continueBtn;

  public PermissionDialogActivity_ViewBinding(final PermissionDialogActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target._permissionRequire = Utils.findRequiredViewAsType(source, R.id.text_permission_require, "field '_permissionRequire'", TextView.class);
    target._main = Utils.findRequiredView(source, R.id.layout_main, "field '_main'");
    view = Utils.findRequiredView(source, R.id.continue_btn, "method 'onClick'");
    continueBtn = view;
    // The debouncing listener drops a rapid second tap, so checkAndRequest is not started twice
    // from one burst of clicks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick();
      }
    });
  }

  @Override
  public void unbind() {
    PermissionDialogActivity target = this.target;
    // A second unbind throws here, before any field is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._permissionRequire = null;
    target._main = null;

    // The listener is detached so the view stops calling back into a target whose bindings are
    // gone.
    continueBtn.setOnClickListener(null);
    continueBtn = null;

    super.unbind();
  }
}
