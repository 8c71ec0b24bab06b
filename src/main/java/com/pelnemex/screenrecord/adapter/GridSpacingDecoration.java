/*
 * Adds spacing around RecyclerView items, using a mode passed at construction. Mode 0 gives every
 * item a bottom gap and gives only odd adapter positions a left gap. Mode 1 gives every item all
 * four gaps, and any other mode adds none.
 */
package com.pelnemex.screenrecord.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private int mode = 0;
    private int top = 0;
    private int bottom = 0;
    private int left = 0;
    private int right = 0;

    public GridSpacingDecoration(int mode, int top, int bottom, int left, int right) {
        this.mode = mode;
        this.top = top;
        this.bottom = bottom;
        this.left = left;
        this.right = right;

    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        switch (mode) {
            case 0:
                // only left and bottom
                outRect.left = left;
                outRect.bottom = bottom;
                // Even positions drop the left gap: with left 10, position 0 gets 0 and position 1
                // gets 10. A view without an adapter position reports -1, and -1 % 2 is -1 in
                // Java, so such a view keeps the left gap.
                int pos = parent.getChildAdapterPosition(view);
                if (pos % 2 == 0) {
                    outRect.left = 0;
                }
                break;
            // Mode 1 is the only place the top and right values are used.
            case 1:
                outRect.left = left;
                outRect.right = right;
                outRect.top = top;
                outRect.bottom = bottom;
                break;
            default:
                break;
        }
    }
}
