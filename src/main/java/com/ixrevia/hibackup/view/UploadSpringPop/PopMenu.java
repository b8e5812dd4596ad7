/*
 * Builds the overlay once, in the constructor: five fixed items are laid out three per row. show()
 * attaches it to the activity's content view, and hide() detaches it 300 ms later. show() places
 * each tile one screen height down and springs it to zero, while hide() springs each tile from
 * wherever it is back down. show(), hide() and that delayed removal share the isShowing flag, so a
 * show() within those 300 ms keeps the overlay attached.
 */
package com.ixrevia.hibackup.view.UploadSpringPop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.localfile.LocalFileActivity;
import com.ixrevia.hibackup.localfile.LocalMusicAndDocListActivity;
import com.ixrevia.hibackup.localfile.localVideo.LocalVideoListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen overlay over the activity content with a grid of PopSubView tiles that spring up
 * from the bottom. The tiles open the upload mode of the local lists (phone storage, music,
 * documents, videos) or run the out listener ("New folder"). A tile or a tap on the overlay
 * closes the menu through IPopMenuClick (or hide() when none is set).
 */
public class PopMenu extends BaseMenu {

    /**
     * When a listener is set, close() calls it instead of hide().
     */
    public interface IPopMenuClick {
        void onPopMenuClick();
    }

    /**
     * attachToActivity must be called before build(), because the constructor reads strings,
     * drawables and views from the activity.
     */
    public static class Builder {
        private Activity activity;
        private View.OnClickListener outListener;
        private double tension = 40;
        private double friction = 7;

        public Builder attachToActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setOutListener(View.OnClickListener outListener) {
            this.outListener = outListener;
            return this;
        }

        public Builder tension(double tension) {
            this.tension = tension;
            return this;
        }

        public Builder friction(double friction) {
            this.friction = friction;
            return this;
        }

        public PopMenu build() {
            return new PopMenu(this);
        }
    }

    /**
     * Five items over three columns give two rows: tiles 0 to 2, then tiles 3 and 4 next to one
     * empty filler.
     */
    private static final int COLUMNS = 3;
    private static final int TILE_HEIGHT_DP = 96;
    private static final int BOTTOM_MARGIN_DP = 150;
    private static final int POSITION_NEW_FOLDER = 4;

    private final Activity activity;
    private final View.OnClickListener outListener;
    private final SpringConfig springConfig;
    private final SpringSystem springSystem = SpringSystem.create();
    private final List<PopMenuItem> items = new ArrayList<>();
    private final List<View> tiles = new ArrayList<>();
    private FrameLayout rootLayout;
    private boolean isShowing;
    private IPopMenuClick iPopMenuClick;

    /**
     * The items are added before initView() runs, because initView() makes one tile for each item
     * already in the list.
     */
    private PopMenu(Builder builder) {
        this.activity = builder.activity;
        this.outListener = builder.outListener;
        this.springConfig = SpringConfig.fromOrigamiTensionAndFriction(builder.tension, builder.friction);
        items.add(item(R.string.phone_space, R.drawable.upload_pop_local));
        items.add(item(R.string.music, R.drawable.upload_pop_music));
        items.add(item(R.string.doc, R.drawable.upload_pop_doc));
        items.add(item(R.string.video, R.drawable.upload_pop_video));
        items.add(item(R.string.create_new_folder, R.drawable.upload_pop_folder));
        initView();
    }

    private PopMenuItem item(int title, int drawable) {
        return new PopMenuItem(activity.getString(title), ContextCompat.getDrawable(activity, drawable));
    }

    public void setiPopMenuClickListener(IPopMenuClick iPopMenuClick) {
        this.iPopMenuClick = iPopMenuClick;
    }

    @Override
    void initView() {
        rootLayout = new FrameLayout(activity);
        rootLayout.setBackgroundColor(Color.parseColor("#F2FFFFFF"));
        // Tiles consume their own clicks, so only a tap on the bare background reaches this
        // close().
        rootLayout.setOnClickListener(v -> close());

        LinearLayout grid = new LinearLayout(activity);
        grid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = null;
        for (int i = 0; i < items.size(); i++) {
            // A row starts at index 0, 3, 6 and so on, and index 0 always starts one, so row is
            // never null when a tile is added.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(activity);
                grid.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(TILE_HEIGHT_DP)));
            }
            PopSubView tile = new PopSubView(activity);
            tile.setPopMenuItem(items.get(i));
            final int position = i;
            tile.setOnClickListener(v -> onItemClick(v, position));
            row.addView(tile, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            tiles.add(tile);
        }
        // An unfilled last row keeps its tiles in their columns.
        for (int i = items.size(); i % COLUMNS != 0; i++) {
            // With 5 items this loop runs once (i = 5) and adds one blank weighted view, so tile 4
            // keeps a third of the row instead of stretching. With no items it adds nothing.
            row.addView(new View(activity), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        FrameLayout.LayoutParams gridParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        gridParams.bottomMargin = dp(BOTTOM_MARGIN_DP);
        rootLayout.addView(grid, gridParams);
    }

    private void onItemClick(View v, int position) {
        Intent intent = null;
        switch (position) {
            case 0:
                intent = new Intent(activity, LocalFileActivity.class).putExtra("type", "upload");
                break;
            case 1:
            case 2:
                // LocalMusicAndDocListActivity: index 3 lists music, 4 documents.
                intent = new Intent(activity, LocalMusicAndDocListActivity.class)
                        .putExtra("index", position + 2).putExtra("isUpload", true);
                break;
            case 3:
                intent = new Intent(activity, LocalVideoListActivity.class).putExtra("isUpload", true);
                break;
            case POSITION_NEW_FOLDER:
                // The create-folder item starts no activity; it only passes the tile view to the
                // out listener, if there is one.
                if (outListener != null) {
                    outListener.onClick(v);
                }
                break;
            default:
                break;
        }
        if (intent != null) {
            activity.startActivity(intent);
        }
        // Every position, the create-folder one included, ends here; an activity is started before
        // the overlay is closed.
        close();
    }

    private void close() {
        // With a listener set, hide() is not called here, so the menu stays up unless the listener
        // hides it.
        if (iPopMenuClick != null) {
            iPopMenuClick.onPopMenuClick();
        } else {
            hide();
        }
    }

    @Override
    public void show() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // A view can have only one parent. After a hide() whose delayed removal has not run yet,
        // the overlay is still attached and is reused as it is.
        if (rootLayout.getParent() == null) {
            content.addView(rootLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        rootLayout.setVisibility(View.VISIBLE);
        isShowing = true;
        // The screen height is the start offset, so every tile begins below the visible area
        // whatever its row.
        float distance = activity.getResources().getDisplayMetrics().heightPixels;
        for (View tile : tiles) {
            tile.setTranslationY(distance);
            spring(tile, distance, 0);
        }
    }

    @Override
    public void hide() {
        if (!isShowing) {
            return;
        }
        isShowing = false;
        float distance = activity.getResources().getDisplayMetrics().heightPixels;
        for (View tile : tiles) {
            // Starting from the current translation means a hide() during the show animation turns
            // the tiles around from where they are.
            spring(tile, tile.getTranslationY(), distance);
        }
        rootLayout.postDelayed(() -> {
            // The isShowing check skips the removal when show() was called again within the 300
            // ms.
            if (!isShowing && rootLayout.getParent() != null) {
                ((ViewGroup) rootLayout.getParent()).removeView(rootLayout);
            }
        }, 300);
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * Each call makes a new spring. The start value is set before the listener is added, and the
     * end value after, so the listener moves translationY from 'from' to 'to'.
     */
    private void spring(final View view, float from, float to) {
        Spring spring = springSystem.createSpring();
        spring.setCurrentValue(from);
        spring.setSpringConfig(springConfig);
        spring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring s) {
                view.setTranslationY((float) s.getCurrentValue());
            }
        });
        spring.setEndValue(to);
    }

    private int dp(int dp) {
        // Converts by display density and truncates: at density 2.75, 96 dp gives 264 px and 150
        // dp gives 412 (412.5 truncated).
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics());
    }
}
