/*
 * Adds a right-hand gap after each item of a strip, based on the item's adapter position and the
 * fixed count given at creation.
 */
package com.pelnemex.screencut.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts space pixels between the count items of a horizontal strip (none after the last).
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;
    private final int count;

    public SpaceItemDecoration(int space, int count) {
        this.space = space;
        this.count = count;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // For example, with count 10, positions 0 to 8 get space on the right and position 9 gets
        // 0.
        outRect.right = position < count - 1 ? space : 0;
    }
}
