/*
 * Connects ActivityLogin's two TextInputLayout fields to the views with the same ids, and sets
 * them back to null on unbind. The one-argument constructor searches the activity's decor view, so
 * it must run after the layout has been set. unbind works only once.
 */
package com.ellalio.monicasims;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputLayout;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ActivityLogin_ViewBinding implements Unbinder {
  private ActivityLogin target;

  @UiThread
  public ActivityLogin_ViewBinding(ActivityLogin target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ActivityLogin_ViewBinding(ActivityLogin target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is missing or the view has another type; the
    // string names the field in that error.
    target.wrapper_username = Utils.findRequiredViewAsType(source, R.id.wrapper_username, "field 'wrapper_username'", TextInputLayout.class);
    target.wrapper_password = Utils.findRequiredViewAsType(source, R.id.wrapper_password, "field 'wrapper_password'", TextInputLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ActivityLogin target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.wrapper_username = null;
    target.wrapper_password = null;
  }
}
