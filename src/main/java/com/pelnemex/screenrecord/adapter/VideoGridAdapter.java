/*
 * Shows VideoItem entries as grid cells in a RecyclerView, each with a Glide-loaded thumbnail of
 * the video path and its duration text. Every bind sizes the cell from AppInfo.screenWidth and
 * shows or hides the check and overlay views according to editMode. It also attaches click and
 * long-click handlers that pass the item to the RecordItemListener and then rebind all cells.
 * setEditMode switches the mode for every cell at once, while selection state lives on each
 * VideoItem and is only read here.
 */
package com.pelnemex.screenrecord.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.model.VideoItem;
import com.pelnemex.screenrecord.ui.RecordListView.RecordItemListener;
import com.pelnemex.screenrecord.util.AppInfo;

import java.util.List;

public class VideoGridAdapter extends RecyclerView.Adapter {

	 Context context;
	 List<VideoItem> items;
	private final int tagKey = R.id.icon_tag_id;
	 RecordItemListener listener;

	/**
	 * When false, the check and overlay views are hidden; when true, they are shown and the check
	 * reflects VideoItem.isSelected().
	 */
	boolean editMode = false;

	public VideoGridAdapter(Context context, List<VideoItem> list) {
		this.context = context;
		this.items = list;
	}
	
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
    
    /**
     * Inflates against the parent with attachToRoot false, so the parent's layout params apply and
     * RecyclerView attaches the view itself.
     */
    public VideoGridHolder createHolder(ViewGroup parent, int viewType) {
    	 View root = LayoutInflater.from(parent.getContext())
    		        .inflate(R.layout.video_gridview_item, parent, false);
        return new VideoGridHolder(root);
    }


	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
        bindItem((VideoGridHolder) viewHolder, index);
	}
	
	public void bindItem(VideoGridHolder viewHolder, final int index){
        // item height: a third of AppInfo.screenWidth, scaled by 5/6
        int itemHeight = AppInfo.screenWidth / 3 * 5 / 6;
        // The integer math runs left to right: a width of 1080 gives 1080 / 3 = 360, then 360 * 5
        // = 1800, then 1800 / 6 = 300 pixels of height, with the cell filling the width.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
        viewHolder.itemView.setLayoutParams(lp);

		String imageUri = (String) viewHolder.thumbView.getTag(tagKey);
		VideoItem item = items.get(index);
		// A null item skips the thumbnail and duration, so the holder keeps what it last showed.
		if (item != null) {
			// The default image shows while the thumbnail loads and also when Glide cannot load
			// the path.
			RequestOptions displayOptions = new RequestOptions().placeholder(R.mipmap.video_default).error(R.mipmap.video_default);
			Glide.with(context).load(item.getPath()).apply(displayOptions).into(viewHolder.thumbView);
			String duration = item.getDuration();
			// A null or empty duration is shown as 00:00.
			if (TextUtils.isEmpty(duration)) {
				duration = "00:00";
			}
			viewHolder.durationView.setText(duration);
		}

		if (!editMode) {
			hideCheckboxes(viewHolder, index);
		} else {
			showCheckboxes(viewHolder, index);
		}
		// The handler captures the position given at bind time. The listener must be set through
		// setListener before any click, because it is called without a null check.
		viewHolder.itemView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				Log.i("VideoGridAdapter2", "onItemClick");
				 listener.onItemClick(items.get(index));
				 // Rebinds all cells after the listener runs, so any selection or mode change it
				 // made becomes visible.
				 notifyDataSetChanged();
			}
		});
		
		viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View view) {
				Log.i("VideoGridAdapter2", "onItemLongClick");
				 listener.onItemLongClick(items.get(index));
				 notifyDataSetChanged();
				// Returning true consumes the long press, so no click follows it.
				return true;
			}
		});
		
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public void setEditMode(boolean mode) {
		editMode = mode;
		notifyDataSetChanged();
	}

	private void hideCheckboxes(VideoGridHolder viewHolder, int index) {
		viewHolder.checkView.setVisibility(View.GONE);
		viewHolder.bgView.setVisibility(View.GONE);
	}

	private void showCheckboxes(VideoGridHolder viewHolder, int index) {
		viewHolder.checkView.setVisibility(View.VISIBLE);
		// A null item shows as an unchecked box.
		viewHolder.checkView.setSelected(items.get(index) != null && items.get(index).isSelected());
		viewHolder.bgView.setVisibility(View.VISIBLE);
	}

	public void setListener(RecordItemListener listener) {
		this.listener = listener;

	}

	/**
	 * Caches the four child views of a cell, which are found once per inflated cell.
	 */
	class VideoGridHolder  extends RecyclerView.ViewHolder {
		private ImageView checkView;
		private ImageView thumbView;
		private ImageView bgView;
		private TextView durationView;

		public VideoGridHolder(View root) {
			super(root);
			durationView = (TextView) root.findViewById(R.id.tv_video_duration);
			checkView = (ImageView) root.findViewById(R.id.video_item_checkbox_img);
			thumbView = (ImageView) root.findViewById(R.id.video_item_icon);
			bgView = (ImageView) root.findViewById(R.id.video_item_bg);
		}

	}

}
