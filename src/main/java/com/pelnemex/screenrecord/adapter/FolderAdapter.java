/*
 * The adapter lists folder names as single text rows. Rows are recycled, with the TextView kept in
 * the view tag. Count and items are read from the list on each call, so they follow changes made
 * by the caller.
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

/**
 * One row per folder name. The list is kept by reference, so the caller refills it and calls
 * notifyDataSetChanged.
 */
public class FolderAdapter extends BaseAdapter {

    Context context;
    List<String> folders;

    public FolderAdapter(Context context, List<String> list) {
        this.context = context;
        this.folders = list;
    }

    @Override
    public int getCount() {
        // The size is read live, so an emptied list shows no rows.
        return folders.size();
    }

    @Override
    public Object getItem(int i) {
        return folders.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids are not stable across refills.
        return i;
    }

    public View getView(int index, View view, ViewGroup parent) {
        TextView nameView;
        // A new row is inflated only when none is recycled. Its TextView is stored in the tag, so
        // reused rows skip findViewById.
        if (view == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.set_path_folder_item_layout, null);
            nameView = (TextView) view.findViewById(R.id.group_name);
            view.setTag(nameView);
        } else {
            nameView = (TextView) view.getTag();
        }
        nameView.setText(folders.get(index));
        return view;
    }
}
