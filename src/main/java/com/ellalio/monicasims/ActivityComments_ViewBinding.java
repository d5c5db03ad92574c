/*
 * Binds ActivityComments' four view fields to their views by id and clears them again on unbind.
 */
package com.ellalio.monicasims;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ActivityComments_ViewBinding implements Unbinder {
  private ActivityComments target;

  @UiThread
  public ActivityComments_ViewBinding(ActivityComments target) {
    // Without a given source view, the window's decor view is searched.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ActivityComments_ViewBinding(ActivityComments target, View source) {
    this.target = target;

    // Each field is found by id and cast to the stated class; the quoted name identifies the field
    // if the view is missing or has another type.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.rv_list = Utils.findRequiredViewAsType(source, R.id.rv_list, "field 'rv_list'", RecyclerView.class);
    target.pb_progress = Utils.findRequiredViewAsType(source, R.id.pb_progress, "field 'pb_progress'", ProgressBar.class);
    target.et_comments = Utils.findRequiredViewAsType(source, R.id.et_comments, "field 'et_comments'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ActivityComments target = this.target;
    // target is cleared before the fields, so a second unbind call throws instead of running
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.rv_list = null;
    target.pb_progress = null;
    target.et_comments = null;
  }
}
