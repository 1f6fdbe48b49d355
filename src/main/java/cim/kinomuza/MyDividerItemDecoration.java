/*
 * Adds a line between the rows of a RecyclerView, inset at the start. The constructor takes the
 * divider drawable from the theme and converts the inset from dp to pixels. getItemOffsets
 * reserves a gap after each row, and onDraw paints the drawable into that gap. Both get the
 * thickness from size(), so the painted line matches the space reserved for it.
 */
package cim.kinomuza;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider after each row, inset at the start by offsetDp: along the left
 * for a vertical list, along the top for a horizontal one.
 */
public class MyDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * This is a one-attribute array, so the divider is read at index 0 of the styled attributes.
     */
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private final Drawable divider;
    private final int orientation;
    private final int inset;

    public MyDividerItemDecoration(Context context, int orientation, int offsetDp) {
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        divider = a.getDrawable(0);
        // The TypedArray is recycled straight after the drawable is read from it.
        a.recycle();
        this.orientation = orientation;
        // An offsetDp of 16 at density 2.0 gives 32 pixels.
        inset = Math.round(offsetDp * context.getResources().getDisplayMetrics().density);
    }

    private int size(boolean vertical) {
        int s = vertical ? divider.getIntrinsicHeight() : divider.getIntrinsicWidth();
        // Drawables without an intrinsic size report -1 (a plain color is one), so they are drawn
        // 1 pixel thick.
        return s > 0 ? s : 1;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // A theme with no listDivider leaves divider null. Nothing is drawn, and getItemOffsets
        // reserves nothing either.
        if (divider == null) return;
        boolean vertical = orientation == LinearLayoutManager.VERTICAL;
        int size = size(vertical);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (vertical) {
                // Adding the margin and the translation keeps the line under each row while rows
                // animate.
                int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
                // The inset only shifts the left edge. The right edge stops at the list's padding.
                divider.setBounds(parent.getPaddingLeft() + inset, top,
                        parent.getWidth() - parent.getPaddingRight(), top + size);
            } else {
                int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
                // In horizontal lists the inset moves the top of the line down instead.
                divider.setBounds(left, parent.getPaddingTop() + inset,
                        left + size, parent.getHeight() - parent.getPaddingBottom());
            }
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            outRect.set(0, 0, 0, 0);
        } else if (orientation == LinearLayoutManager.VERTICAL) {
            // The gap goes below the row, where onDraw puts the line.
            outRect.set(0, 0, 0, size(true));
        } else {
            outRect.set(0, 0, size(false), 0);
        }
    }
}
