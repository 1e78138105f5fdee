package d.a.b.i.folders;

import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import f.u.e.n;

/**
 * Starts a drag as soon as the handle is pressed, without waiting for a long press.
 */
public class DragTouchListener implements View.OnTouchListener {
	public final FolderPicker.FolderViewHolder holder;

	public DragTouchListener(FolderPicker.FolderViewHolder holder) {
		this.holder = holder;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Start dragging the row as soon as its drag handle is pressed.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			FolderPicker.FolderViewHolder viewHolder = holder;
			n touchHelper = viewHolder.getPicker().touchHelper;

			int movementFlags = touchHelper.m.a(touchHelper.r_2, viewHolder);
			// drag directions are kept in the third byte of the movement flags
			boolean canDrag = (movementFlags & 0xff0000) != 0;

			if (canDrag) {
				// Only rows inside the list the helper is attached to can be dragged. Otherwise
				// this is just logged.
				if (viewHolder.itemView.getParent() != touchHelper.r_2) {
					Log.e("ItemTouchHelper", "Start drag has been called with a view holder which is not a child of "
						+ "the RecyclerView which is controlled by this ItemTouchHelper.");
				} else {
					// The old tracker is recycled before a new one is obtained, so only one is
					// held.
					VelocityTracker velocityTracker = touchHelper.t;
					if (velocityTracker != null) {
						velocityTracker.recycle();
					}
					touchHelper.t = VelocityTracker.obtain();
					touchHelper.i = 0.0F;
					touchHelper.h = 0.0F;
					touchHelper.c(viewHolder, 2);
				}
			} else {
				Log.e("ItemTouchHelper", "Start drag has been called but dragging is not enabled");
			}
		}
		// Returns false so the handle's other touch handling still sees the event.
		return false;
	}
}
