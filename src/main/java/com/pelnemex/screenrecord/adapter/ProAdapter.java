/*
 * Backs a list view of FileEntry rows. It reuses row views through a ViewHolder stored as each
 * view's tag, so the child lookups run once per inflated row.
 */
package com.pelnemex.screenrecord.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.model.FileEntry;

import java.util.List;

/**
 * Shows one row per FileEntry with its icon, name and selection mark. The list is kept by reference,
 * so changes to it need notifyDataSetChanged.
 */
public class ProAdapter extends BaseAdapter {
	Context mContext;
	List<FileEntry> applist;

	public ProAdapter(Context context, List<FileEntry> applist) {
		this.mContext = context;
		this.applist = applist;
	}

	@Override
	public int getCount() {
		return applist.size();
	}

	@Override
	public FileEntry getItem(int position) {
		return applist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes whenever entries are inserted or removed
		// before it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// A recycled view already carries its ViewHolder tag. Only a newly inflated row looks up
		// the three children.
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.pro_listview_item, null);
			vh.pro_item_checkbox = (ImageView) convertView
					.findViewById(R.id.pro_item_checkbox);
			vh.pro_item_img = (ImageView) convertView
					.findViewById(R.id.pro_item_img);
			vh.pro_item_tv = (TextView) convertView
					.findViewById(R.id.pro_item_tv);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		vh.pro_item_tv.setText(applist.get(position).getName());
		vh.pro_item_img.setImageDrawable(applist.get(position)
				.getIcon());
		// Every bound field is set again here because a recycled row still shows its previous
		// item. Selection is shown through the image's selected state.
		vh.pro_item_checkbox.setSelected(applist.get(position).isSelect());
		return convertView;
	}

	class ViewHolder {
		ImageView pro_item_img;
		TextView pro_item_tv;
		ImageView pro_item_checkbox;

	}

}
