/*
 * Binds ActivityCreateAccount's seven view fields, six input wrappers and the terms text, to their
 * views by id, and clears them again on unbind.
 */
package com.ellalio.monicasims;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ActivityCreateAccount_ViewBinding implements Unbinder {
  private ActivityCreateAccount target;

  @UiThread
  public ActivityCreateAccount_ViewBinding(ActivityCreateAccount target) {
    // Without a given source view, the activity window's decor view is searched, so the layout
    // must already be set before binding.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ActivityCreateAccount_ViewBinding(ActivityCreateAccount target, View source) {
    this.target = target;

    // Each field is looked up by id and cast to the stated class; the quoted field name identifies
    // which binding failed if the view is missing or has another type.
    target.wrapper_first_name = Utils.findRequiredViewAsType(source, R.id.wrapper_first_name, "field 'wrapper_first_name'", TextInputLayout.class);
    target.wrapper_last_name = Utils.findRequiredViewAsType(source, R.id.wrapper_last_name, "field 'wrapper_last_name'", TextInputLayout.class);
    target.wrapper_email = Utils.findRequiredViewAsType(source, R.id.wrapper_email, "field 'wrapper_email'", TextInputLayout.class);
    target.wrapper_username = Utils.findRequiredViewAsType(source, R.id.wrapper_username, "field 'wrapper_username'", TextInputLayout.class);
    target.wrapper_psw = Utils.findRequiredViewAsType(source, R.id.wrapper_psw, "field 'wrapper_psw'", TextInputLayout.class);
    target.wrapper_retype_psw = Utils.findRequiredViewAsType(source, R.id.wrapper_retype_psw, "field 'wrapper_retype_psw'", TextInputLayout.class);
    target.txt_terms = Utils.findRequiredViewAsType(source, R.id.txt_terms, "field 'txt_terms'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ActivityCreateAccount target = this.target;
    // target is set to null before the fields are cleared, so calling unbind a second time throws
    // instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The fields are set back to null so the activity no longer holds references to these views
    // after unbinding.
    target.wrapper_first_name = null;
    target.wrapper_last_name = null;
    target.wrapper_email = null;
    target.wrapper_username = null;
    target.wrapper_psw = null;
    target.wrapper_retype_psw = null;
    target.txt_terms = null;
  }
}
