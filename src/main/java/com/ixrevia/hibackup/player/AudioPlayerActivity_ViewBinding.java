/*
 * Connects AudioPlayerActivity's annotated fields to their views by id and routes clicks on six
 * views (play type, play, back, next, more, pre) to the activity's onClick. The constructor fills
 * the fields one by one and keeps each clickable view, so that unbind can detach its listener.
 * unbind then nulls every field and listener, and it throws if called a second time. When a view
 * is missing, the lookup fails with a message built from the description strings.
 */
package com.ixrevia.hibackup.player;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixrevia.hibackup.R;

public class AudioPlayerActivity_ViewBinding implements Unbinder {
  private AudioPlayerActivity target;

  private View view1f2;

  private View view1f3;

  private View view1f5;

  private View view1f6;

  private View view1f8;

  private View view1f9;

  /**
   * Uses the window's decor view as the search root, so any view in the activity's layout can be
   * found.
   */
  public AudioPlayerActivity_ViewBinding(AudioPlayerActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public AudioPlayerActivity_ViewBinding(final AudioPlayerActivity target, View source) {
    this.target = target;

    View view;
    target.name = Utils.findRequiredViewAsType(source, R.id.audio_name, "field 'name'", TextView.class);
    target.singer = Utils.findRequiredViewAsType(source, R.id.singer, "field 'singer'", TextView.class);
    // Looked up once and used both for the type field and for the click listener.
    view = Utils.findRequiredView(source, R.id.audio_play_type, "field 'type' and method 'onClick'");
    target.type = Utils.castView(view, R.id.audio_play_type, "field 'type'", ImageView.class);
    view1f2 = view;
    // DebouncingOnClickListener ignores further clicks until the main thread has run the click it
    // already accepted.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.positionTv = Utils.findRequiredViewAsType(source, R.id.position, "field 'positionTv'", TextView.class);
    target.seekBar = Utils.findRequiredViewAsType(source, R.id.seekbar, "field 'seekBar'", SeekBar.class);
    target.durationTv = Utils.findRequiredViewAsType(source, R.id.duration, "field 'durationTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.play_button, "field 'playButton' and method 'onClick'");
    target.playButton = Utils.castView(view, R.id.play_button, "field 'playButton'", ImageView.class);
    view1f6 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.videoView = Utils.findRequiredViewAsType(source, R.id.video_view, "field 'videoView'", VideoView.class);
    // back, next, more and pre get no field, only a click listener; each view is still kept for
    // unbind.
    view = Utils.findRequiredView(source, R.id.back, "method 'onClick'");
    view1f3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.next, "method 'onClick'");
    view1f8 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.more, "method 'onClick'");
    view1f5 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.pre, "method 'onClick'");
    view1f9 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    AudioPlayerActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a second unbind hit the exception above instead of touching
    // views that are already gone.
    this.target = null;

    target.name = null;
    target.singer = null;
    target.type = null;
    target.positionTv = null;
    target.seekBar = null;
    target.durationTv = null;
    target.playButton = null;
    target.videoView = null;

    view1f2.setOnClickListener(null);
    view1f2 = null;
    view1f6.setOnClickListener(null);
    view1f6 = null;
    view1f3.setOnClickListener(null);
    view1f3 = null;
    view1f8.setOnClickListener(null);
    view1f8 = null;
    view1f5.setOnClickListener(null);
    view1f5 = null;
    view1f9.setOnClickListener(null);
    view1f9 = null;
  }
}
