/*
 * Adds spacing around RecyclerView grid items by column. Horizontal spacing is split across
 * columns so every column loses the same total width, while topSpacing sets vertical gaps.
 */
package app.grid;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingDecoration
        extends RecyclerView.ItemDecoration
{
    public int spanCount;
    public int spacing;
    public int topSpacing;
    public boolean includeEdge;

    public GridSpacingDecoration(int spanCount,
                                 int spacing,
                                 int topSpacing,
                                 boolean includeEdge)
    {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.topSpacing = topSpacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect,
                               View view,
                               RecyclerView parent,
                               RecyclerView.State state)
    {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;

        if (includeEdge) {
            // With spanCount 3 and spacing 30: column 0 gets 30/10, column 1 20/20, column 2
            // 10/30, so every gap, including both edges, is 30.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;

            if (position < spanCount) { // top edge
                outRect.top = topSpacing;
            }
            outRect.bottom = topSpacing; // item bottom
        } else {
            // With spanCount 3 and spacing 30: column 0 gets 0/20, column 1 10/10, column 2 20/0,
            // so inner gaps are 30 and edges 0.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            // Only rows after the first get a top gap, leaving the grid flush at the top.
            if (position >= spanCount) {
                outRect.top = topSpacing; // item top
            }
        }
    }
}
