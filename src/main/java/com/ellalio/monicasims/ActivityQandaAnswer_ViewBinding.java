/*
 * Connects the answer screen's views to ActivityQandaAnswer's fields by looking up each one by id
 * in a source view and casting it to the field's type. Only img_play_request also gets a click
 * listener, which forwards taps to playVideoRequest. unbind reverses this: it nulls every bound
 * field, detaches that listener and clears the stored target, so a second call fails.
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
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ActivityQandaAnswer_ViewBinding implements Unbinder {
  private ActivityQandaAnswer target;

  /**
   * Kept so that unbind can remove the click listener set on this view.
   */
  private View viewImgPlayRequest;

  @UiThread
  public ActivityQandaAnswer_ViewBinding(ActivityQandaAnswer target) {
    // Uses the window's decor view as the root, so every id is searched across the whole window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ActivityQandaAnswer_ViewBinding(final ActivityQandaAnswer target, View source) {
    this.target = target;

    // Each lookup fails if the id is absent or has a different type; the quoted text names the
    // field in that failure message.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.txt_qanda_data = Utils.findRequiredViewAsType(source, R.id.txt_qanda_data, "field 'txt_qanda_data'", TextView.class);
    target.txt_qanda_username = Utils.findRequiredViewAsType(source, R.id.txt_qanda_username, "field 'txt_qanda_username'", TextView.class);
    target.txt_qanda_content = Utils.findRequiredViewAsType(source, R.id.txt_qanda_content, "field 'txt_qanda_content'", TextView.class);
    target.img_qanda_avatar = Utils.findRequiredViewAsType(source, R.id.img_qanda_avatar, "field 'img_qanda_avatar'", ImageView.class);
    target.btn_text_qa = Utils.findRequiredViewAsType(source, R.id.btn_text_qa, "field 'btn_text_qa'", Button.class);
    target.btn_image_qa = Utils.findRequiredViewAsType(source, R.id.btn_image_qa, "field 'btn_image_qa'", Button.class);
    target.btn_video_qa = Utils.findRequiredViewAsType(source, R.id.btn_video_qa, "field 'btn_video_qa'", Button.class);
    target.btn_send_answer = Utils.findRequiredViewAsType(source, R.id.btn_send_answer, "field 'btn_send_answer'", Button.class);
    target.img_button_camera = Utils.findRequiredViewAsType(source, R.id.img_button_camera, "field 'img_button_camera'", ImageView.class);
    target.img_button_video = Utils.findRequiredViewAsType(source, R.id.img_button_video, "field 'img_button_video'", ImageView.class);
    target.img_button_folder = Utils.findRequiredViewAsType(source, R.id.img_button_folder, "field 'img_button_folder'", ImageView.class);
    target.img_image_request = Utils.findRequiredViewAsType(source, R.id.img_image_request, "field 'img_image_request'", ImageView.class);
    target.img_image_qa = Utils.findRequiredViewAsType(source, R.id.img_image_qa, "field 'img_image_qa'", ImageView.class);
    target.et_text = Utils.findRequiredViewAsType(source, R.id.et_text, "field 'et_text'", EditText.class);
    // Looked up as a plain View first, so the same reference can be cast for the field and also
    // receive the listener.
    View view = Utils.findRequiredView(source, R.id.img_play_request, "field 'img_play_request' and method 'playVideoRequest'");
    target.img_play_request = Utils.castView(view, R.id.img_play_request, "field 'img_play_request'", ImageView.class);
    viewImgPlayRequest = view;
    // The debouncing listener drops rapid repeated taps before it calls playVideoRequest.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.playVideoRequest(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ActivityQandaAnswer target = this.target;
    // A null target means the bindings were already released, so a second call to unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.txt_qanda_data = null;
    target.txt_qanda_username = null;
    target.txt_qanda_content = null;
    target.img_qanda_avatar = null;
    target.btn_text_qa = null;
    target.btn_image_qa = null;
    target.btn_video_qa = null;
    target.btn_send_answer = null;
    target.img_button_camera = null;
    target.img_button_video = null;
    target.img_button_folder = null;
    target.img_image_request = null;
    target.img_image_qa = null;
    target.et_text = null;
    target.img_play_request = null;

    // Removing the listener drops its hold on the activity through the final target reference.
    viewImgPlayRequest.setOnClickListener(null);
    viewImgPlayRequest = null;
  }
}
