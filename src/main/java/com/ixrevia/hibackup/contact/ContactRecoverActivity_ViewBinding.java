/*
 * Wires ContactRecoverActivity's views: each field is looked up by id in the source view and cast,
 * failing with a message that names the field when the view is missing. The four clickable views
 * get debouncing listeners that all forward to the activity's onClick. Those views are kept in
 * fields so unbind can detach their listeners and clear the activity's references; a second unbind
 * throws.
 */
package com.ixrevia.hibackup.contact;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixrevia.hibackup.R;

public class ContactRecoverActivity_ViewBinding implements Unbinder {
    private ContactRecoverActivity target;

    /**
     * Held so that unbind can remove the click listener from each of these views.
     */
    private View view7f0800c7;
    private View view7f08011b;
    private View view7f080200;
    private View view7f080068;

    public ContactRecoverActivity_ViewBinding(ContactRecoverActivity target) {
        // With only the activity given, the window's decor view is the root that is searched.
        this(target, target.getWindow().getDecorView());
    }

    public ContactRecoverActivity_ViewBinding(final ContactRecoverActivity target, View source) {
        this.target = target;

        View view;
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
        view = Utils.findRequiredView(source, R.id.cur_contact, "field 'curContact' and method 'onClick'");
        target.curContact = Utils.castView(view, R.id.cur_contact, "field 'curContact'", TextView.class);
        view7f0800c7 = view;
        // DebouncingOnClickListener drops a click that comes too soon after another, before
        // onClick sees it.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.go_to_back_up, "field 'goToBackUp' and method 'onClick'");
        target.goToBackUp = Utils.castView(view, R.id.go_to_back_up, "field 'goToBackUp'", TextView.class);
        view7f08011b = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        target.empty = Utils.findRequiredViewAsType(source, R.id.empty, "field 'empty'", TextView.class);
        view = Utils.findRequiredView(source, R.id.recovering, "field 'recovering' and method 'onClick'");
        target.recovering = Utils.castView(view, R.id.recovering, "field 'recovering'", FrameLayout.class);
        view7f080200 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        target.recoveringTv = Utils.findRequiredViewAsType(source, R.id.recovering_tv, "field 'recoveringTv'", TextView.class);
        // back has no field in the activity; only its click is bound.
        view = Utils.findRequiredView(source, R.id.back, "method 'onClick'");
        view7f080068 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
    }

    @Override
    public void unbind() {
        ContactRecoverActivity target = this.target;
        // Nulling target first makes a repeated unbind fail here instead of clearing everything
        // again.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.recyclerView = null;
        target.curContact = null;
        target.goToBackUp = null;
        target.empty = null;
        target.recovering = null;
        target.recoveringTv = null;

        // Removing the listeners stops the views from holding a reference to the activity.
        view7f0800c7.setOnClickListener(null);
        view7f0800c7 = null;
        view7f08011b.setOnClickListener(null);
        view7f08011b = null;
        view7f080200.setOnClickListener(null);
        view7f080200 = null;
        view7f080068.setOnClickListener(null);
        view7f080068 = null;
    }
}
