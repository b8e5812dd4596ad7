/*
 * Wires VideoPlayerActivity's view fields and click handlers from a view tree, and undoes that
 * wiring in unbind. The constructor fills each field by resource id and attaches a debounced
 * listener to seven clickable views, all routed to target.onClick. unbind nulls the activity's
 * fields, removes those listeners and drops this binding's own references. Each binding can be
 * unbound only once.
 */
package com.ixrevia.hibackup.player;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixrevia.hibackup.R;

/**
 * Binds views and click handlers into VideoPlayerActivity fields by id. Any required view missing
 * from the layout makes its lookup throw.
 */
public class VideoPlayerActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null here is how a second unbind is detected.
   */
  private VideoPlayerActivity target;
  /**
   * Each clickable view is kept so unbind can detach its listener. For the five views bound only
   * to a method, with no activity field, these are the only handles.
   */
  private View view_play_button;
  private View view_player_overlay_back;
  private View view_mid_play_next;
  private View view_player_overlay_play_out;
  private View view_player_overlay_delete;
  private View view_player_overlay_copy;
  private View view_player_overlay_move;

  public VideoPlayerActivity_ViewBinding(VideoPlayerActivity target) {
    // Uses the window's decor view as the root, so the activity's layout must be set before this
    // runs or every lookup fails.
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Fields are filled in the order written. If a lookup throws, the fields and listeners set
   * before it stay in place, and no Unbinder is returned to clear them.
   */
  public VideoPlayerActivity_ViewBinding(final VideoPlayerActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType also throws when the view under the id is not of the given class. The
    // error names the field from the description string.
    target.videoView = Utils.findRequiredViewAsType(source, R.id.video_view, "field 'videoView'", VideoView.class);
    target.brightLayout = Utils.findRequiredViewAsType(source, R.id.gesture_bright_layout, "field 'brightLayout'", LinearLayout.class);
    target.volumeLayout = Utils.findRequiredViewAsType(source, R.id.gesture_volume_layout, "field 'volumeLayout'", LinearLayout.class);
    target.progressLayout = Utils.findRequiredViewAsType(source, R.id.gesture_progress_layout, "field 'progressLayout'", RelativeLayout.class);
    target.brightTv = Utils.findRequiredViewAsType(source, R.id.gesture_tv_bright_percentage, "field 'brightTv'", SeekBar.class);
    target.volumeSeekBar = Utils.findRequiredViewAsType(source, R.id.volume_seekbar, "field 'volumeSeekBar'", SeekBar.class);
    target.progressTv = Utils.findRequiredViewAsType(source, R.id.gesture_tv_progress_time, "field 'progressTv'", TextView.class);
    target.cantPlay = Utils.findRequiredViewAsType(source, R.id.file_cant_play, "field 'cantPlay'", RelativeLayout.class);
    target.seekBar = Utils.findRequiredViewAsType(source, R.id.player_overlay_seekbar, "field 'seekBar'", SeekBar.class);
    target.positionTv = Utils.findRequiredViewAsType(source, R.id.player_overlay_time, "field 'positionTv'", TextView.class);
    target.durationTv = Utils.findRequiredViewAsType(source, R.id.player_overlay_length, "field 'durationTv'", TextView.class);
    target.titleTv = Utils.findRequiredViewAsType(source, R.id.player_overlay_title, "field 'titleTv'", TextView.class);
    // One lookup serves both the midPlay field and its click listener, so the description names
    // both for the error message.
    view = Utils.findRequiredView(source, R.id.mid_play_next, "field 'midPlay' and method 'onClick'");
    target.midPlay = Utils.castView(view, R.id.mid_play_next, "field 'midPlay'", ImageView.class);
    view_mid_play_next = view;
    // The listener captures target, so the view keeps a reference to the activity until unbind
    // removes it. Every handler calls the same onClick, which must tell the buttons apart by the
    // view it receives.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.play_button, "field 'playButton' and method 'onClick'");
    target.playButton = Utils.castView(view, R.id.play_button, "field 'playButton'", ImageView.class);
    view_play_button = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.gestureRoot = Utils.findRequiredViewAsType(source, R.id.root_layout, "field 'gestureRoot'", RelativeLayout.class);
    target.overLayoutBottom = Utils.findRequiredViewAsType(source, R.id.fl_player_overlay, "field 'overLayoutBottom'", RelativeLayout.class);
    target.overLayoutTop = Utils.findRequiredViewAsType(source, R.id.player_overlay_top, "field 'overLayoutTop'", RelativeLayout.class);
    // This view gets no activity field; only its listener and view_player_overlay_back refer to
    // it.
    view = Utils.findRequiredView(source, R.id.player_overlay_back, "method 'onClick'");
    view_player_overlay_back = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.player_overlay_play_out, "method 'onClick'");
    view_player_overlay_play_out = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.player_overlay_delete, "method 'onClick'");
    view_player_overlay_delete = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.player_overlay_copy, "method 'onClick'");
    view_player_overlay_copy = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.player_overlay_move, "method 'onClick'");
    view_player_overlay_move = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    VideoPlayerActivity target = this.target;
    // A second call throws instead of silently clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the other steps, so a later call still sees a cleared binding even if a step
    // below throws.
    this.target = null;

    // Nulling these stops the activity from holding the views after they are gone.
    target.videoView = null;
    target.brightLayout = null;
    target.volumeLayout = null;
    target.progressLayout = null;
    target.brightTv = null;
    target.volumeSeekBar = null;
    target.progressTv = null;
    target.cantPlay = null;
    target.seekBar = null;
    target.positionTv = null;
    target.durationTv = null;
    target.titleTv = null;
    target.midPlay = null;
    target.playButton = null;
    target.gestureRoot = null;
    target.overLayoutBottom = null;
    target.overLayoutTop = null;

    // Removing each listener breaks the link from the view back to the activity through the
    // captured target.
    view_play_button.setOnClickListener(null);
    view_play_button = null;
    view_player_overlay_back.setOnClickListener(null);
    view_player_overlay_back = null;
    view_mid_play_next.setOnClickListener(null);
    view_mid_play_next = null;
    view_player_overlay_play_out.setOnClickListener(null);
    view_player_overlay_play_out = null;
    view_player_overlay_delete.setOnClickListener(null);
    view_player_overlay_delete = null;
    view_player_overlay_copy.setOnClickListener(null);
    view_player_overlay_copy = null;
    view_player_overlay_move.setOnClickListener(null);
    view_player_overlay_move = null;
  }
}
