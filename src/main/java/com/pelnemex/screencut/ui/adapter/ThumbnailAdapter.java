/*
 * Feeds the cutter's frame strip to a RecyclerView. Frames are appended one by one with addItem,
 * each row is a plain ImageView built in code, and Glide loads each frame from its file path.
 */
package com.pelnemex.screencut.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pelnemex.screencut.model.ThumbnailItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The cutter's time line: frames side by side, each itemWidth pixels wide, added as they are made.
 */
public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailHolder> {
    private final Context context;
    private final int itemWidth;
    private final List<ThumbnailItem> items = new ArrayList<>();

    public ThumbnailAdapter(Context context, int itemWidth) {
        this.context = context;
        this.itemWidth = itemWidth;
    }

    public void addItem(ThumbnailItem item) {
        items.add(item);
        // Only the new last position is announced, so views already shown are not rebound while
        // frames stream in.
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Fixed width of itemWidth and a height that fills the strip, so n frames span n times
        // itemWidth plus any decoration gaps.
        imageView.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        return new ThumbnailHolder(imageView);
    }

    @Override
    public void onBindViewHolder(ThumbnailHolder holder, int position) {
        // Glide loads off the main thread and cancels an earlier request on a recycled ImageView,
        // so a reused view shows its new frame and not the old one.
        Glide.with(context).load(new File(items.get(position).getPath())).into((ImageView) holder.itemView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ThumbnailHolder extends RecyclerView.ViewHolder {
        ThumbnailHolder(View itemView) {
            super(itemView);
        }
    }
}
