/*
 * Shows VideoItem entries as RecyclerView rows with name, resolution, duration, size, date and a
 * Glide thumbnail, substituting fixed text when a field is empty. Three handlers forward to the
 * RecordItemListener, each followed by a full rebind: the check view reports onSelectClick, a row
 * tap reports onPlayClick, and a long press reports onItemLongClick. editMode shows or hides the
 * check view on every row. The checked state itself is read from VideoItem.isSelected() and is
 * never changed here.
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
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.model.VideoItem;
import com.pelnemex.screenrecord.ui.RecordListView.RecordItemListener;

import java.util.List;

public class VideoListAdapter extends RecyclerView.Adapter {

	Context context;
	List<VideoItem> items;
	RecordItemListener listener;

	/**
	 * Controls only the check view's visibility; rows bound while this is false keep the check
	 * view GONE.
	 */
	boolean editMode = false;

	public VideoListAdapter(Context context, List<VideoItem> list) {
		this.context = context;
		this.items = list;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}
	
    /**
     * attachToRoot is false, so RecyclerView attaches the row itself and applies its own layout
     * params.
     */
    public VideoListHolder createHolder(ViewGroup parent, int viewType) {
    	 View root = LayoutInflater.from(parent.getContext())
    		       .inflate(R.layout.video_listview_row, parent, false);
        return new VideoListHolder(root);
    }

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
        bindItem((VideoListHolder) viewHolder, index);
	}
	
	public void bindItem(VideoListHolder viewHolder, final int index) {

		// The item must be non-null, because each getter below is called on it directly.
		final VideoItem item = items.get(index);
		// Set here and again in showCheckboxes; outside edit mode the view is hidden, so only the
		// edit-mode value is ever seen.
		viewHolder.checkView.setSelected(item.isSelected());
		// Each text field falls back when null or empty: name and date to empty text, resolution
		// to 0*0, duration to 00:00 and size to 0b. Setting a value on every branch matters
		// because holders are recycled.
		if (!TextUtils.isEmpty(item.getName())) {
			viewHolder.nameView.setText(item.getName());
		} else {
			viewHolder.nameView.setText("");
		}

		if (!TextUtils.isEmpty(item.getResolution())) {
			viewHolder.rotateView.setText(item.getResolution());
		} else {
			viewHolder.rotateView.setText("0*0");
		}

		if (!TextUtils.isEmpty(item.getDuration())) {
			viewHolder.durationView.setText(item.getDuration());
		} else {
			viewHolder.durationView.setText("00:00");
		}

		String sizeTxt = item.getSize();
		if (TextUtils.isEmpty(sizeTxt)) {
			sizeTxt = "0b";
		}
		viewHolder.sizeView.setText(sizeTxt);

		if (!TextUtils.isEmpty(item.getDate())) {
			viewHolder.dateView.setText(item.getDate());
		} else {
			viewHolder.dateView.setText("");
		}

		// This handler captures the item itself, unlike the row handlers below, which look the
		// item up by the bound position when clicked.
		viewHolder.checkView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				listener.onSelectClick(item);
				 // The full rebind shows the new checked state if the listener changed
				 // isSelected().
				 notifyDataSetChanged();
				
			}
		});

		if (!editMode) {
			hideCheckboxes(viewHolder, index);
		} else {
			showCheckboxes(viewHolder, index);
		}
		// The default image is shown while the thumbnail loads and also if loading the path fails.
		RequestOptions displayOptions = new RequestOptions().placeholder(R.mipmap.video_default).error(R.mipmap.video_default);
		Glide.with(context).load(item.getPath()).apply(displayOptions).into(viewHolder.thumbView);
		// A row tap asks for playback rather than selection, in edit mode as well.
		viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Log.i("VideoListAdapter2", "onItemClick");
				listener.onPlayClick(items.get(index));
				 notifyDataSetChanged();
			}
		});
		
		viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View view) {
				Log.i("VideoListAdapter2", "onItemLongClick");
				listener.onItemLongClick(items.get(index));
				 notifyDataSetChanged();
				// Returning true consumes the long press, so the row's click handler does not also
				// fire.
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

	private void hideCheckboxes(VideoListHolder viewHolder, int index) {
		viewHolder.checkView.setVisibility(View.GONE);
	}

	private void showCheckboxes(VideoListHolder viewHolder, int index) {
		viewHolder.checkView.setVisibility(View.VISIBLE);
		viewHolder.checkView.setSelected(items.get(index).isSelected());
	}

	/**
	 * Must be set before any row is tapped, long-pressed or checked, since all three handlers call
	 * it directly.
	 */
	public void setListener(RecordItemListener listener) {
		this.listener = listener;
	}

	/**
	 * Caches the seven child views of one row so that binding needs no lookups.
	 */
	class VideoListHolder  extends RecyclerView.ViewHolder {
		private TextView nameView;
		private TextView sizeView;
		private TextView rotateView;
		private TextView dateView;
		private TextView durationView;
		private ImageView thumbView;
		private ImageView checkView;

		public VideoListHolder(View root) {
			super(root);
			nameView = (TextView) root.findViewById(R.id.item_name);
			sizeView = (TextView) root.findViewById(R.id.item_size);
			rotateView = (TextView) root.findViewById(R.id.item_rotate);
			dateView = (TextView) root.findViewById(R.id.item_date);
			durationView = (TextView) root.findViewById(R.id.item_duration);
			thumbView = (ImageView) root.findViewById(R.id.item_icon);
			checkView = (ImageView) root.findViewById(R.id.item_checkbox);
		}

	}

}
