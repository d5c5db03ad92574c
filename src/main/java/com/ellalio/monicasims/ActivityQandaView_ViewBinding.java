/*
 * Connects the view fields of ActivityQandaView to views found by id in a source view, and clears
 * them again on unbind.
 */
package com.ellalio.monicasims;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ActivityQandaView_ViewBinding implements Unbinder {
  private ActivityQandaView target;

  @UiThread
  public ActivityQandaView_ViewBinding(ActivityQandaView target) {
    // Uses the window's decor view as the source, so the activity's content view must already be
    // set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ActivityQandaView_ViewBinding(ActivityQandaView target, View source) {
    // The target is kept only so unbind can clear its fields.
    this.target = target;

    // Each lookup is required: a missing id or a view of another type fails with an exception
    // naming the field from the description string.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.rv_list = Utils.findRequiredViewAsType(source, R.id.rv_list, "field 'rv_list'", RecyclerView.class);
    target.pb_progress = Utils.findRequiredViewAsType(source, R.id.pb_progress, "field 'pb_progress'", ProgressBar.class);
    target.btn_qanda_view_send_request = Utils.findRequiredViewAsType(source, R.id.btn_qanda_view_send_request, "field 'btn_qanda_view_send_request'", Button.class);
    target.layout_header = Utils.findRequiredViewAsType(source, R.id.layout_header, "field 'layout_header'", LinearLayout.class);
    target.txt_header_post_content = Utils.findRequiredViewAsType(source, R.id.txt_header_post_content, "field 'txt_header_post_content'", TextView.class);
    target.img_header_post_avatar = Utils.findRequiredViewAsType(source, R.id.img_header_post_avatar, "field 'img_header_post_avatar'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ActivityQandaView target = this.target;
    // A second unbind call fails, because the first one nulls target below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to its views.
    target.toolbar = null;
    target.rv_list = null;
    target.pb_progress = null;
    target.btn_qanda_view_send_request = null;
    target.layout_header = null;
    target.txt_header_post_content = null;
    target.img_header_post_avatar = null;
  }
}
