/*
 * Lists FileEntry items as rows with a name, an icon and a check mark, and tracks the checked
 * entries in a separate list. toggleSelection adds or removes the entry at a position and
 * refreshes all rows. getView marks a row's check view selected when its entry is in that list.
 * setSelectedItems swaps in the caller's own list, so later toggles change that list.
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

import java.util.ArrayList;
import java.util.List;

public class ProItemAdapter extends BaseAdapter {

	Context context;
	List<FileEntry> items;
	private List<FileEntry> selectedItems = new ArrayList<FileEntry>();

	public ProItemAdapter(Context context, List<FileEntry> list) {
		this.context = context;
		this.items = list;
	}

	/**
	 * Stores the reference without copying it and without refreshing; rows show the new list only
	 * on their next bind.
	 */
	public void setSelectedItems(List<FileEntry> selectedItems) {
		this.selectedItems = selectedItems;
	}

	// ////////////////////////////////////////////////////////
	// / Data methods
	// ////////////////////////////////////////////////////////
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return getItemAt(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	public FileEntry getItemAt(int i) {
		return items.get(i);
	}

	// ////////////////////////////////////////////////////////
	// / Update methods
	// ////////////////////////////////////////////////////////
	public void toggleSelection(int index) {
		// Membership uses List.contains and remove, so it follows FileEntry equality. A present
		// entry is removed and an absent one is added, so two calls on the same position restore
		// the original state.
		if (selectedItems.contains(items.get(index))) {
			selectedItems.remove(items.get(index));
		} else {
			selectedItems.add(items.get(index));
		}
		// Rebinds every visible row so the changed check state appears.
		this.notifyDataSetChanged();
	}

	public View getView(int index, View view, ViewGroup parent) {

		ProItemHolder holder = null;

		if (view == null) {
			holder = new ProItemHolder();
			view = LayoutInflater.from(this.context).inflate(R.layout.pro_listview_item, null);
			holder.checkView = (ImageView) view.findViewById(R.id.pro_item_checkbox);
			holder.imageView = (ImageView) view.findViewById(R.id.pro_item_img);
			holder.titleView = (TextView) view.findViewById(R.id.pro_item_tv);
			view.setTag(holder);
		} else {
			holder = (ProItemHolder) view.getTag();
		}

		holder.titleView.setText(items.get(index).getName());
		holder.imageView.setImageDrawable(items.get(index).getIcon());
		// Recomputed on each bind because a recycled row keeps the selected state of the entry it
		// last showed.
		holder.checkView.setSelected(selectedItems.contains(items.get(index)));

		return view;
	}

	class ProItemHolder {
		ImageView checkView;
		ImageView imageView;
		TextView titleView;
	}

}
