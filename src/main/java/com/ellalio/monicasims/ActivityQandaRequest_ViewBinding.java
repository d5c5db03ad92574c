/*
 * ButterKnife binding for ActivityQandaRequest: each constructor looks up the annotated views in a
 * root view, by default the window's decor view, and assigns them to the matching activity fields,
 * failing when a required view is missing or has the wrong type. unbind sets those fields and the
 * stored target to null, and a second call throws IllegalStateException.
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

/**
 * The activity is held only between construction and unbind; a null target marks the bindings as
 * cleared.
 */
public class ActivityQandaRequest_ViewBinding implements Unbinder {
  private ActivityQandaRequest target;

  @UiThread
  public ActivityQandaRequest_ViewBinding(ActivityQandaRequest target) {
    // The one-argument form used for an activity searches its whole decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ActivityQandaRequest_ViewBinding(ActivityQandaRequest target, View source) {
    this.target = target;

    // Each lookup passes a field description that is used in the error message when the id is
    // missing or the view type does not match. The classes given here must agree with the field
    // types declared in the activity.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.img_header_post_avatar = Utils.findRequiredViewAsType(source, R.id.img_header_post_avatar, "field 'img_header_post_avatar'", ImageView.class);
    target.txt_header_post_content = Utils.findRequiredViewAsType(source, R.id.txt_header_post_content, "field 'txt_header_post_content'", TextView.class);
    target.img_button_camera = Utils.findRequiredViewAsType(source, R.id.img_button_camera, "field 'img_button_camera'", ImageView.class);
    target.img_button_video = Utils.findRequiredViewAsType(source, R.id.img_button_video, "field 'img_button_video'", ImageView.class);
    target.img_button_folder = Utils.findRequiredViewAsType(source, R.id.img_button_folder, "field 'img_button_folder'", ImageView.class);
    target.btn_text_qa = Utils.findRequiredViewAsType(source, R.id.btn_text_qa, "field 'btn_text_qa'", Button.class);
    target.btn_image_qa = Utils.findRequiredViewAsType(source, R.id.btn_image_qa, "field 'btn_image_qa'", Button.class);
    target.btn_video_qa = Utils.findRequiredViewAsType(source, R.id.btn_video_qa, "field 'btn_video_qa'", Button.class);
    target.btn_send_request = Utils.findRequiredViewAsType(source, R.id.btn_send_request, "field 'btn_send_request'", Button.class);
    target.img_image_qa = Utils.findRequiredViewAsType(source, R.id.img_image_qa, "field 'img_image_qa'", ImageView.class);
    target.et_text = Utils.findRequiredViewAsType(source, R.id.et_text, "field 'et_text'", EditText.class);
    target.txt_request_info = Utils.findRequiredViewAsType(source, R.id.txt_request_info, "field 'txt_request_info'", TextView.class);
    target.img_play_qa = Utils.findRequiredViewAsType(source, R.id.img_play_qa, "field 'img_play_qa'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is copied to a local and then cleared before the fields are reset, so the guard
    // above rejects any repeated call.
    ActivityQandaRequest target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.img_header_post_avatar = null;
    target.txt_header_post_content = null;
    target.img_button_camera = null;
    target.img_button_video = null;
    target.img_button_folder = null;
    target.btn_text_qa = null;
    target.btn_image_qa = null;
    target.btn_video_qa = null;
    target.btn_send_request = null;
    target.img_image_qa = null;
    target.et_text = null;
    target.txt_request_info = null;
    target.img_play_qa = null;
  }
}
