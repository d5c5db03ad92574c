/*
 * Binds the views of ActivityProfile. The constructors look up each view by id in the given root
 * and assign it to the matching field, and unbind clears them again. The one-argument constructor
 * searches from the window's decor view, so the content view must already be set.
 */
package com.ellalio.monicasims;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ActivityProfile_ViewBinding implements Unbinder {
  /**
   * Non-null while bound; unbind sets it to null.
   */
  private ActivityProfile target;

  @UiThread
  public ActivityProfile_ViewBinding(ActivityProfile target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ActivityProfile_ViewBinding(ActivityProfile target, View source) {
    this.target = target;

    // Throws, naming the quoted field, when the id is absent from the layout or the view is not of
    // the given class.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.txt_profile_display_name = Utils.findRequiredViewAsType(source, R.id.txt_profile_display_name, "field 'txt_profile_display_name'", TextView.class);
    target.img_profile_avatar = Utils.findRequiredViewAsType(source, R.id.img_profile_avatar, "field 'img_profile_avatar'", ImageView.class);
    target.txt_profile_username = Utils.findRequiredViewAsType(source, R.id.txt_profile_username, "field 'txt_profile_username'", TextView.class);
    target.txt_profile_email = Utils.findRequiredViewAsType(source, R.id.txt_profile_email, "field 'txt_profile_email'", TextView.class);
    target.et_profile_first_name = Utils.findRequiredViewAsType(source, R.id.et_profile_first_name, "field 'et_profile_first_name'", EditText.class);
    target.et_profile_last_name = Utils.findRequiredViewAsType(source, R.id.et_profile_last_name, "field 'et_profile_last_name'", EditText.class);
    target.btn_profile_subscription = Utils.findRequiredViewAsType(source, R.id.btn_profile_subscription, "field 'btn_profile_subscription'", Button.class);
    target.txt_profile_subscription = Utils.findRequiredViewAsType(source, R.id.txt_profile_subscription, "field 'txt_profile_subscription'", TextView.class);
    target.txt_profile_app_version = Utils.findRequiredViewAsType(source, R.id.txt_profile_app_version, "field 'txt_profile_app_version'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ActivityProfile target = this.target;
    // A second unbind throws, because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls each of the ten bound fields so the activity no longer holds its views after
    // unbinding.
    target.toolbar = null;
    target.txt_profile_display_name = null;
    target.img_profile_avatar = null;
    target.txt_profile_username = null;
    target.txt_profile_email = null;
    target.et_profile_first_name = null;
    target.et_profile_last_name = null;
    target.btn_profile_subscription = null;
    target.txt_profile_subscription = null;
    target.txt_profile_app_version = null;
  }
}
