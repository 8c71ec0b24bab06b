/*
 * Shows one list of VideoInfo in two ways: a three-column GridView and a ListView, both added to
 * this LinearLayout at full size, with only one of them visible at a time. Both adapters get the
 * same list, so a position clicked in either view indexes straight into video_list. Each click
 * hands the item at that position to the VideoViewClickListener and then refreshes that view's
 * adapter, so any change the listener made to the item shows. changeType swaps which view is
 * visible and carries the first visible position across.
 */
package com.pelnemex.screenrecord.ui;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.adapter.VideoGridAdapter;
import com.pelnemex.screenrecord.adapter.VideoListAdapter;
import com.pelnemex.screenrecord.bean.VideoInfo;
import com.pelnemex.screenrecord.util.DensityUtils;

import java.util.List;

/**
 * 
 * 视频列表可以网格和列表两种样式显示
 * 
 */
public class MyVideoView extends LinearLayout {
	

	protected static final String TAG = MyVideoView.class.getSimpleName();
	/** 视频网格 */
	GridView gv;
	Context mContext;

	/**
	 * The same list reference goes to both adapters and the click handlers; after a caller changes
	 * it, reflesh must be called so both views redraw.
	 */
	List<VideoInfo> video_list;
	
	VideoViewClickListener click;
	
	VideoGridAdapter gridAdapter;
	
	VideoListAdapter listAdapter;
	
	ListView lv;
	
	/**
	 * 视频项目点击事件
	 */
	public interface VideoViewClickListener {
		public void onItemClick(VideoInfo item);
		
		public void onItemLongClick(VideoInfo item);
		
		public void onListViewItemClick(VideoInfo item);
		
		public void onListViewCheckboxClick(VideoInfo item);
	}

	public MyVideoView(Context context,  List<VideoInfo> video_list, VideoViewClickListener click) {
		super(context);
		mContext = context;
		this.video_list = video_list;
		this.click = click;
		init();
	}

	private void init() {
		 gv = new GridView(mContext);
		 gv.setBackgroundColor(mContext.getResources().getColor(R.color.white));
		 // This one value is used for the grid's row and column spacing and for the list's divider
		 // height.
		 int num = DensityUtils.dp2px(mContext, 1);
		 gv.setHorizontalSpacing(num);
		 gv.setVerticalSpacing(num);
		 gv.setNumColumns(3);
		 gridAdapter =  new VideoGridAdapter(mContext, video_list);
		 gv.setAdapter(gridAdapter);
		 gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.i(TAG, "onItemClick");
				click.onItemClick(video_list.get(position));
				// Notified after the listener runs, so a state change the listener made on the
				// item is redrawn.
				gridAdapter.notifyDataSetChanged();
			}
 		});
		gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Log.i(TAG, "onItemLongClick");
				click.onItemLongClick(video_list.get(position));
				gridAdapter.notifyDataSetChanged();
				// Returning true consumes the long press, so the plain item click listener is not
				// also fired for the same touch.
				return true;
			}
		});
	 
		 
		
		 lv = new ListView(mContext);
		 lv.setBackgroundColor(mContext.getResources().getColor(R.color.white));
		 lv.setDividerHeight(num);
		 lv.setDivider(mContext.getDrawable(R.color.driver));
		 listAdapter = new VideoListAdapter(mContext, video_list);
		 // This class never calls onListViewCheckboxClick itself; the listener is handed to the
		 // list adapter here.
		 listAdapter.setClick(click);
		 lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.i(TAG, "listview onItemClick");
				click.onListViewItemClick(video_list.get(position));
				listAdapter.notifyDataSetChanged();
			}
		});
		// The list starts GONE, so the grid is shown first. GONE rather than INVISIBLE matters
		// because both children are MATCH_PARENT, and a hidden child that still took space would
		// push the other out.
		lv.setVisibility(View.GONE);
		lv.setAdapter(listAdapter);
		this.addView(lv, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		this.addView(gv, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
	}
	
	/**
	 * Only the grid adapter gets this flag; the list adapter is left as it is.
	 */
	public void changeGridViewType(boolean checked) {
		gridAdapter.setChecked(checked);
	}
	
	public void reflesh() {
		gridAdapter.notifyDataSetChanged();
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 0:换成grid， 1:换成list
	 * @param itype
	 */
	public void changeType(int itype) {
		// Any value other than 0 or 1 does nothing. Because both adapters index the same list, the
		// first visible position moves across unchanged: if the list's top row is item 12,
		// switching to grid (0) scrolls the grid so item 12's row is at the top with zero offset
		// and zero duration.
		switch (itype) {
		case 0:
			int pos = lv.getFirstVisiblePosition();
			gv.smoothScrollToPositionFromTop(pos, 0, 0);
			gv.setVisibility(View.VISIBLE);
			lv.setVisibility(View.GONE);
			break;

		case 1:
			pos = gv.getFirstVisiblePosition();
			lv.smoothScrollToPositionFromTop(pos, 0, 0);
			lv.setVisibility(View.VISIBLE);
			gv.setVisibility(View.GONE);
			break;
		}
	}
	/**
	 * These match the case values that changeType accepts.
	 */
	public static final int GRIDVIEW_TYPE = 0;
	public static final int LISTVIEW_TYPE = 1;

}
