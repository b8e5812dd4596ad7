/*
 * Connects ContactActivity's annotated fields and click handler to the views of its layout, and
 * undoes that connection on unbind. The constructor looks up nine required views by id and assigns
 * them to the activity's fields. It wires the back, backup and recover views to
 * ContactActivity.onClick through debouncing listeners and keeps those three views so unbind can
 * remove the listeners. After unbind, a second call throws.
 */
package com.ixrevia.hibackup.contact;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.airbnb.lottie.LottieAnimationView;
import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.view.recyclerviewfastscroller.IndexBar;

public class ContactActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a repeated unbind is detected.
   */
  private ContactActivity target;

  private View view2131230824;

  private View view2131230827;

  private View view2131231231;

  /**
   * Uses the window's decor view as the root to search, so all of the activity's content is found.
   */
  public ContactActivity_ViewBinding(ContactActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each required lookup fails with an exception naming the field or method if the layout lacks
   * the id or the view has the wrong type, so a layout change shows up at bind time.
   */
  public ContactActivity_ViewBinding(final ContactActivity target, View source) {
    this.target = target;

    View view;
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.updateTime = Utils.findRequiredViewAsType(source, R.id.update_time, "field 'updateTime'", TextView.class);
    target.indexBar = Utils.findRequiredViewAsType(source, R.id.index_bar, "field 'indexBar'", IndexBar.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycle_view, "field 'recyclerView'", RecyclerView.class);
    target.bottom = Utils.findRequiredViewAsType(source, R.id.bottom, "field 'bottom'", LinearLayout.class);
    target.letter = Utils.findRequiredViewAsType(source, R.id.dialog_letter_hint_textview, "field 'letter'", TextView.class);
    target.loadLayout = Utils.findRequiredViewAsType(source, R.id.rl_load, "field 'loadLayout'", RelativeLayout.class);
    target.loadImg = Utils.findRequiredViewAsType(source, R.id.lav_load, "field 'loadImg'", LottieAnimationView.class);
    target.noData = Utils.findRequiredViewAsType(source, R.id.no_data, "field 'noData'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.backup, "method 'onClick'");
    view2131230827 = view;
    // DebouncingOnClickListener drops clicks that come right after one it has just handled, before
    // passing the view on to onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.back, "method 'onClick'");
    view2131230824 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.recover, "method 'onClick'");
    view2131231231 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  /**
   * Clears the activity's view fields and removes the three click listeners so the views no longer
   * call into the activity. A second call throws IllegalStateException.
   */
  @Override
  public void unbind() {
    ContactActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.updateTime = null;
    target.indexBar = null;
    target.recyclerView = null;
    target.bottom = null;
    target.letter = null;
    target.loadLayout = null;
    target.loadImg = null;
    target.noData = null;

    view2131230827.setOnClickListener(null);
    view2131230827 = null;
    view2131230824.setOnClickListener(null);
    view2131230824 = null;
    view2131231231.setOnClickListener(null);
    view2131231231 = null;
  }
}
