/*
 * Shows VideoItem records in one RecyclerView that switches between a vertical list and a
 * two-column grid, with a spinning loading image centred on top. Both adapters are built only by
 * setItems over the shared items list, so until it is called the RecyclerView has no adapter and
 * edit mode does nothing. The starting layout and the adapter chosen in setItems follow
 * SettingManager's look type, while switchLayout moves between layouts keeping the first visible
 * item. Clicks go to the RecordItemListener given at construction.
 */
package com.pelnemex.screenrecord.ui;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.adapter.GridSpacingDecoration;
import com.pelnemex.screenrecord.adapter.VideoGridAdapter;
import com.pelnemex.screenrecord.adapter.VideoListAdapter;
import com.pelnemex.screenrecord.model.VideoItem;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.util.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class RecordListView extends RelativeLayout {
    VideoListAdapter linearAdapter;
    VideoGridAdapter gridAdapter;
    LinearLayoutManager linearLayoutManager;
    GridLayoutManager gridLayoutManager;
    /**
     * Owned list that both adapters read; it is cleared and refilled in place, never reassigned.
     */
    List<VideoItem> items = new ArrayList<>();
    Context context;
    RecordItemListener listener;
    /**
     * 0 means grid, 1 means vertical list.
     */
    public int layoutType = 1;
    RecyclerView recyclerView;
    RecyclerView.ItemDecoration linearDecoration;
    RecyclerView.ItemDecoration gridDecoration;
    /**
     * Position applied by setItems after it rebuilds the adapters; 0 until setFirstPosition is
     * called.
     */
    private int scrollPosition;
    public ImageView loadingView;

    public RecordListView(Context context,List<VideoItem> data,RecordItemListener listener) {
        super(context);
        this.context = context;
        this.items.clear();
        this.items.addAll(data);
        this.listener = listener;
        initViews();
    }

    public int getFirstPosition(){
       // The cast holds in both modes because GridLayoutManager is a LinearLayoutManager.
       return ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
    }

    public void setFirstPosition(int position){
        scrollPosition = position;
    }

    private void initViews() {
        linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Two columns in grid mode.
        gridLayoutManager = new GridLayoutManager(context, 2);
        gridDecoration = new GridSpacingDecoration(1, DensityUtils.dp2px(context, 0), DensityUtils.dp2px(context, 5), 0, 0);
        linearDecoration = new GridSpacingDecoration(0, 0, DensityUtils.dp2px(context, 4), DensityUtils.dp2px(context, 5), 0);

        recyclerView = new RecyclerView(context);
        recyclerView.setBackgroundColor(context.getResources().getColor(R.color.white));

        // A true look type starts in grid mode (0); the adapters are still null here, so nothing
        // shows until setItems.
        setRecyclerView(SettingManager.getInstance().isLookType() ? 0 : 1);
        loadingView = new ImageView(context);
        loadingView.setImageResource(R.drawable.loading_img);
        RotateAnimation rotateAnimation = new RotateAnimation(0,360, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(600);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        loadingView.startAnimation(rotateAnimation);
        // The RecyclerView is added first so the loading image, added after it, draws on top.
        addView(recyclerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        LayoutParams rp = new LayoutParams(DensityUtils.dp2px(context, 36), DensityUtils.dp2px(context, 36));
        rp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        loadingView.setLayoutParams(rp);
        addView(loadingView);
    }

    private void setRecyclerView(int type) {
        if(type == 0) {
            layoutType = 0;
            recyclerView.setPadding(DensityUtils.dp2px(context, 11), DensityUtils.dp2px(context, 12), DensityUtils.dp2px(context, 11), DensityUtils.dp2px(context, 12));
            // Removing the other mode's decoration first stops the spacing of both modes being
            // applied together.
            recyclerView.removeItemDecoration(gridDecoration);
            recyclerView.addItemDecoration(linearDecoration);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setAdapter(gridAdapter);
        } else {
            layoutType = 1;
            recyclerView.setPadding(0, DensityUtils.dp2px(context, 12), 0, 0);
            recyclerView.removeItemDecoration(linearDecoration);
            recyclerView.addItemDecoration(gridDecoration);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setAdapter(linearAdapter);
        }
    }

    public void setLoading(boolean isLoading) {
        if (isLoading) {
            // A fresh animation is needed because clearAnimation in the hiding branch drops the
            // previous one.
            RotateAnimation rotateAnimation = new RotateAnimation(0,360, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(600);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            loadingView.startAnimation(rotateAnimation);
            loadingView.setVisibility(VISIBLE);
        } else {
            loadingView.clearAnimation();
            loadingView.setVisibility(GONE);
        }
    }

    public void setGridEditMode(boolean isEdit){
        gridAdapter.setEditMode(isEdit);
    }
    public void setLinearEditMode(boolean isEdit){
        linearAdapter.setEditMode(isEdit);
    }

    /**
     * Shows or hides the checkboxes of both layouts; before the first setItems there is nothing to
     * change.
     */
    public void setEditMode(boolean isEdit){
        if (gridAdapter != null && linearAdapter != null) {
            setGridEditMode(isEdit);
            setLinearEditMode(isEdit);
        }
    }




    /**
     * Rebuilds both adapters over the same list and attaches the one matching the look type
     * setting; a null argument leaves an empty list.
     */
    public void setItems(List<VideoItem> items){
        this.items.clear();
        if(items != null){
            this.items.addAll(items);
        }
        gridAdapter = new VideoGridAdapter(context, this.items);
        linearAdapter = new VideoListAdapter(context, this.items);
        gridAdapter.setListener(listener);
        linearAdapter.setListener(listener);
        if(SettingManager.getInstance().isLookType()){
            recyclerView.setAdapter(gridAdapter);
            gridAdapter.notifyDataSetChanged();
        }else {
            recyclerView.setAdapter(linearAdapter);
            linearAdapter.notifyDataSetChanged();
        }
        recyclerView.scrollToPosition(scrollPosition);
        invalidate();
    }

    /**
     * Returns the live list the adapters display; changes made through it show after refresh.
     */
    public List<VideoItem> getData(){
        return items;
    }

    public void refresh(){
        // Either adapter may still be null before the first setItems, hence the checks.
        if(linearAdapter != null) {
            linearAdapter.notifyDataSetChanged();
        }
        if(gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
        Log.d("MyVideoView", "refleshView: " + (linearAdapter != null ? linearAdapter.getItemCount() : 0) + " " + (gridAdapter != null ? gridAdapter.getItemCount() : 0));
    }

    public void switchLayout(int type) {
        this.layoutType = type;
        switch (layoutType) {
            case 0:
                // The position is read before setRecyclerView swaps managers, while the outgoing
                // one still holds the laid-out rows; example: leaving the list at item 7 opens the
                // grid scrolled to item 7.
                int position = linearLayoutManager.findFirstVisibleItemPosition();
                setRecyclerView(0);
                recyclerView.scrollToPosition(position);
                break;
            case 1:
                int p = gridLayoutManager.findFirstVisibleItemPosition();
                setRecyclerView(1);
                recyclerView.scrollToPosition(p);
                break;
            // Any other value only updates layoutType without changing the view.
            default:
                break;
        }
    }




    /**
     * Callbacks for a record's click, long click, play button and selection, handed to both
     * adapters in setItems.
     */
    public interface RecordItemListener {
        void onItemClick(VideoItem videoItem);
        void onItemLongClick(VideoItem videoItem);
        void onPlayClick(VideoItem videoItem);
        void onSelectClick(VideoItem videoItem);
    }
}
