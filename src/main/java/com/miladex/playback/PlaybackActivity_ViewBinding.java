/*
 * Looks up the playback container and bottom bar in the activity's view and stores them in its
 * fields; unbind clears both before the base binding is released.
 */
package com.miladex.playback;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.internal.Utils;

import com.miladex.base.VFragmentActivity_ViewBinding;

import net.cybrook.trackviex.R;

public class PlaybackActivity_ViewBinding extends VFragmentActivity_ViewBinding {
  private PlaybackActivity target;

  public PlaybackActivity_ViewBinding(PlaybackActivity target, View source) {
    super(target, source);

    this.target = target;

    target._layout = Utils.findRequiredViewAsType(source, R.id.llRemoteView, "field '_layout'", FrameLayout.class);
    // The view with this id must be a BottomBar, or lookup fails with an exception naming the
    // field.
    target._bottomBar = Utils.findRequiredViewAsType(source, R.id.bottom_bar, "field '_bottomBar'", BottomBar.class);
  }

  @Override
  public void unbind() {
    PlaybackActivity target = this.target;
    // A second unbind throws here, before any field is cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._layout = null;
    target._bottomBar = null;

    super.unbind();
  }
}
