/*
 * Connects the three ButterKnife-annotated views of ActivityDashboard to the views with matching
 * IDs, and clears them again on unbind. The one-argument constructor searches the activity's decor
 * view, and the other searches any root it is given.
 */
package com.ellalio.monicasims;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ActivityDashboard_ViewBinding implements Unbinder {
  private ActivityDashboard target;

  @UiThread
  public ActivityDashboard_ViewBinding(ActivityDashboard target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ActivityDashboard_ViewBinding(ActivityDashboard target, View source) {
    this.target = target;

    // Each lookup is required and typed, with the field name used in the error message.
    target.rv_list = Utils.findRequiredViewAsType(source, R.id.rv_list, "field 'rv_list'", RecyclerView.class);
    target.pb_progress = Utils.findRequiredViewAsType(source, R.id.pb_progress, "field 'pb_progress'", ProgressBar.class);
    target.txt_no_results = Utils.findRequiredViewAsType(source, R.id.txt_no_results, "field 'txt_no_results'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ActivityDashboard target = this.target;
    // A second unbind throws, because the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rv_list = null;
    target.pb_progress = null;
    target.txt_no_results = null;
  }
}
