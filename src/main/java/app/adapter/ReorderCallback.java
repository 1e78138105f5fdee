package app.adapter;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

/**
 * Drag moves rows up or down. Long-press drag and swipe (toward start or end; onSwiped does
 * nothing) happen only when dragEnabled and swipeEnabled are set.
 */
public class ReorderCallback extends ItemTouchHelper.SimpleCallback {

    public final Reorderable adapter;
    public boolean dragEnabled = true;
    public boolean swipeEnabled = true;

    public ReorderCallback(Reorderable adapter, boolean dragEnabled, boolean swipeEnabled) {
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
        this.adapter = adapter;
        this.dragEnabled = dragEnabled;
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        int fromPosition = viewHolder.getAdapterPosition();
        int toPosition = target.getAdapterPosition();
        ItemAdapter itemAdapter = (ItemAdapter) adapter;
        // Move the item one step at a time so the order of the items in between is kept
        if (fromPosition < toPosition) {
            // Moving from 1 to 4 swaps (1,2), (2,3) and (3,4). The item ends at 4 and the old
            // items 2 to 4 each shift up one place.
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(itemAdapter.items, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(itemAdapter.items, i, i - 1);
            }
        }
        // One move notification matches the net effect of all the adjacent swaps.
        itemAdapter.notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return dragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
