/*
 * Shows a list of strings as one TextView per row and recycles rows through a StringRowHolder
 * stored as the view tag. getItem and getItemText return the string at a position, and getItemId
 * returns the position itself.
 */
package com.pelnemex.screenrecord.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelnemex.screenrecord.R;

import java.util.List;

public class StringListAdapter extends BaseAdapter {

    Context context;
    List<String> items;

    /**
     * The caller's list is kept by reference; getCount and getView read it on each call, so edits
     * show once the adapter is notified.
     */
    public StringListAdapter(Context context, List<String> list) {
        this.context = context;
        this.items = list;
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

    /**
     * A row is inflated from dialog_delete_item only when no view is offered for reuse; otherwise
     * the cached TextView is refilled with the string at this position.
     */
    public View getView(int index, View view, ViewGroup parent) {

        StringRowHolder holder = null;
        if (view == null) {
            holder = new StringRowHolder();
            view = LayoutInflater.from(this.context).inflate(R.layout.dialog_delete_item, null);
            holder.titleView = (TextView) view.findViewById(R.id.item_tv);
            view.setTag(holder);
        } else {
            holder = (StringRowHolder) view.getTag();
        }

        holder.titleView.setText(items.get(index));

        return view;
    }

    class StringRowHolder {
        private TextView titleView;
    }
}
