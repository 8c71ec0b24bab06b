/*
 * Shows a list of strings in which at most one row carries a selected icon: the row whose index
 * equals selectedIndex. The starting index comes from the constructor, and setSelectedIndex moves
 * it and rebinds every row. getView recomputes each row's icon state from it on every call, so a
 * recycled row never keeps a stale mark.
 */
package com.pelnemex.screenrecord.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnemex.screenrecord.R;

import java.util.List;

public class SelectableStringAdapter extends BaseAdapter {

    Context context;
    List<String> items;
    /**
     * -1 selects no row, and so does any value outside 0 to size-1.
     */
    int selectedIndex = -1;

    public SelectableStringAdapter(Context context, List<String> list, int index) {
        this.context = context;
        this.items = list;
        // Passing -1 here starts with nothing selected.
        this.selectedIndex = index;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return getItemText(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public String getItemText(int i) {
        return items.get(i);
    }


    // ////////////////////////////////////////////////////////
    // / Update methods
    // ////////////////////////////////////////////////////////
    public void setSelectedIndex(int index) {
        // The refresh is needed because both the previously selected row and the newly selected
        // row change state.
        selectedIndex = index;
        notifyDataSetChanged();
    }

    public View getView(int index, View view, ViewGroup parent) {

        SelectableRowHolder holder = null;
        if (view == null) {
            holder = new SelectableRowHolder();
            view = LayoutInflater.from(this.context).inflate(R.layout.dialog_item_row, null);
            holder.iconView = (ImageView) view.findViewById(R.id.row_icon);
            holder.titleView = (TextView) view.findViewById(R.id.row_title);
            view.setTag(holder);
        } else {
            holder = (SelectableRowHolder) view.getTag();
        }

        holder.titleView.setText(items.get(index));
        // Logs each bind with the row index and the current selection.
        Log.i("DialogSetNormalAdapter", "getview P:" + index + "index:" + selectedIndex);
        if (index == selectedIndex) {
            holder.iconView.setSelected(true);
        } else {
            holder.iconView.setSelected(false);
        }


        return view;
    }

    class SelectableRowHolder {
        private ImageView iconView;
        private TextView titleView;

    }
}
