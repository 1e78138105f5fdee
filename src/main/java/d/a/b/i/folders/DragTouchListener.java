package d.a.b.i.folders;

import android.view.MotionEvent;
import android.view.View;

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
			holder.getPicker().touchHelper.startDrag(holder);
		}
		// Returns false so the handle's other touch handling still sees the event.
		return false;
	}
}
