/*
 * Binds ActivityQandaViewAdmin's toolbar, list and progress bar fields to the views with the same
 * ids, and sets them back to null on unbind. Lookups run against the activity's decor view, so the
 * layout must be set before the one-argument constructor runs.
 */
package com.ellalio.monicasims;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ActivityQandaViewAdmin_ViewBinding implements Unbinder {
  private ActivityQandaViewAdmin target;

  @UiThread
  public ActivityQandaViewAdmin_ViewBinding(ActivityQandaViewAdmin target) {
    // The decor view is the root, so each id is found anywhere in the inflated window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ActivityQandaViewAdmin_ViewBinding(ActivityQandaViewAdmin target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.rv_list = Utils.findRequiredViewAsType(source, R.id.rv_list, "field 'rv_list'", RecyclerView.class);
    target.pb_progress = Utils.findRequiredViewAsType(source, R.id.pb_progress, "field 'pb_progress'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ActivityQandaViewAdmin target = this.target;
    // The target reference is dropped before the fields are cleared, so a repeated unbind throws
    // instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.rv_list = null;
    target.pb_progress = null;
  }
}
