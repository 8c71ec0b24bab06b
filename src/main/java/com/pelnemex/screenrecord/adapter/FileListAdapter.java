/*
 * Shows a list of File objects as rows of their names, with one TextView per row. Rows are
 * recycled through a FileRowHolder stored as the view tag. Each bind forces a white background and
 * sets the text to File.getName(), and getFile returns the File behind a position.
 */
package com.pelnemex.screenrecord.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelnemex.screenrecord.R;

import java.io.File;
import java.util.List;

public class FileListAdapter extends BaseAdapter {

    Context context;
    List<File> files;

    /**
     * The caller's list is kept by reference; getCount and getView read it on each call, so edits
     * appear once the adapter is notified.
     */
    public FileListAdapter(Context context, List<File> list) {
        this.context = context;
        this.files = list;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int i) {
        return getFile(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list, and getItem does the same
     * because it goes through here.
     */
    public File getFile(int index) {

        return files.get(index);
    }

    public View getView(int index, View view, ViewGroup parent) {

        FileRowHolder holder = null;
        if (view == null) {
            holder = new FileRowHolder();
            view = LayoutInflater.from(this.context).inflate(R.layout.set_path_folder_item_layout, null);
            holder.nameView = (TextView) view.findViewById(R.id.group_name);
            view.setTag(holder);
        } else {
            holder = (FileRowHolder) view.getTag();
        }
        // The white background is applied on every bind, so a recycled row always ends up with the
        // same background whatever it showed before.
        Drawable drawable = context.getResources().getDrawable(R.color.white);
        // View.setBackground exists only from API 16 (Jelly Bean), so older devices take the
        // setBackgroundDrawable path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
        // Only the last path segment is shown, so two files with the same name in different
        // folders produce identical rows.
        holder.nameView.setText(files.get(index).getName());
        return view;
    }

    // ////////////////////////////////////////////////////////
    // / Private methods and classes
    // ////////////////////////////////////////////////////////
    private class FileRowHolder {
        TextView nameView;
    }

}
