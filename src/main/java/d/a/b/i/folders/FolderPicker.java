/*
 * Shows the saved folder list in a RecyclerView and forwards row clicks, long clicks, delete taps
 * and capture taps to optional FolderActionListener callbacks, each with the item's adapter index
 * and path. Without the removed-ads setting, only the first three saved folders are listed. In
 * deletable mode an ItemTouchHelper lets rows be dragged by their handle, and each move writes the
 * adapter's folder order back through saveFolders.
 */
package d.a.b.i.folders;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draroza.screenshottouch.R;

import app.adapter.BaseViewHolder;
import app.adapter.ItemAdapter;
import app.adapter.ReorderCallback;
import app.adapter.Typed;
import app.adapter.ViewHolderFactory;
import app.billing.RefundPolicy;
import app.screenshot.AppSettings;
import app.ui.ViewHider;

import java.util.ArrayList;
import java.util.List;

public class FolderPicker {
	/**
	 * Every view type is built as a FolderViewHolder.
	 */
	public final ViewHolderFactory viewHolderFactory = new ViewHolderFactory() {
		@Override
		public BaseViewHolder<?> createViewHolder(int viewType, View itemView) {
			return new FolderViewHolder(itemView);
		}
	};

	/**
	 * true: Manage folder mode
	 * false: Select single folder to capture mode
	 */
	public final boolean deletable;
	public final View rootView;
	public RecyclerView recyclerView;
	public ItemAdapter adapter;
	/**
	 * Set only when deletable. bind uses a non-null value to decide whether the drag handle starts
	 * drags.
	 */
	public ItemTouchHelper touchHelper;

	public boolean showCheckbox = true;

	/**
	 * The row whose path equals this exactly (case-sensitive) is drawn bold in the accent color.
	 */
	public String currentFolder;

	public interface FolderActionListener {
		/**
		 * index is the item's adapter position, looked up at the moment of the action.
		 */
		void onFolderAction(int index, String path);
	}

	/**
	 * All callbacks start as null. A null callback disables its action, and a null
	 * captureClickListener also hides the capture button at bind time.
	 */
	public FolderActionListener itemClickListener;
	public FolderActionListener itemLongClickListener;
	public FolderActionListener deleteClickListener;
	public FolderActionListener captureClickListener;
	public FolderActionListener captureLongClickListener;

	public FolderPicker(boolean deletable, View rootView) {
		this.deletable = deletable;
		this.rootView = rootView;

		recyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view);
		adapter = new ItemAdapter(viewHolderFactory);
		ArrayList<String> directoryList = AppSettings.getDirectoryList();
		// For example, 5 saved folders without the removed-ads setting list only the first 3.
		if (directoryList.size() > 3 && !RefundPolicy.hasRemovedAdsSetting.getValue()) {
			addFolders(directoryList.subList(0, 3));
		} else {
			addFolders(directoryList);
		}
		recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
		recyclerView.setAdapter(adapter);

		if (deletable) {
			// Each call to this override saves the full folder order after super.onMove, and always
			// reports true.
			ReorderCallback callback = new ReorderCallback(adapter, false, false) {
				@Override
				public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
					super.onMove(recyclerView, viewHolder, target);
					saveFolders();
					return true;
				}
			};
			touchHelper = new ItemTouchHelper(callback);

			// Attach the touch helper to the folder list, detaching it from any previous list first.
			touchHelper.attachToRecyclerView(recyclerView);
		}
	}


	/**
	 * Appends in list order without checking for duplicates.
	 */
	public void addFolders(List<String> pathList) {
		for (String path : pathList) {
			adapter.addItem(new FolderItem(path));
		}
	}

	/**
	 * folder holds the last bound item; the listeners read it at click time, so a recycled row
	 * reports its current folder.
	 */
	public class FolderViewHolder extends BaseViewHolder {
		public View checkBox;
		public TextView nameView;
		public View deleteButton;
		public View dragHandle;
		public TextView captureView;

		public FolderItem folder;

		public FolderViewHolder(View itemView) {
			super(itemView);
			checkBox = itemView.findViewById(R.id.checkbox);
			nameView = (TextView)itemView.findViewById(R.id.directory_name);
			deleteButton = itemView.findViewById(R.id.delete);
			dragHandle = itemView.findViewById(R.id.drag_handle);
			captureView = (TextView)itemView.findViewById(R.id.select_capture);

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FolderViewHolder holder = FolderViewHolder.this;
					FolderPicker picker = holder.getPicker();
					if (picker.itemClickListener != null) {
						// The index is looked up on each click, so it reflects any reordering done
						// by dragging.
						int index = picker.adapter.indexOf(holder.folder);
						picker.itemClickListener.onFolderAction(index, holder.folder.path);
					}
				}
			});

			itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					FolderViewHolder holder = FolderViewHolder.this;
					FolderPicker picker = holder.getPicker();
					if (picker.itemLongClickListener != null) {
						int index = picker.adapter.indexOf(holder.folder);
						picker.itemLongClickListener.onFolderAction(index, holder.folder.path);
						// Haptic feedback and consuming the event happen only when a long-click
						// callback exists; otherwise false lets the event continue.
						v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
						return true;
					}
					return false;
				}
			});

			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The last remaining folder cannot be deleted.
					if (adapter.getItemCount() == 1) {
						return;
					}
					FolderViewHolder holder = FolderViewHolder.this;
					FolderPicker picker = holder.getPicker();
					if (picker.deleteClickListener != null) {
						int index = picker.adapter.indexOf(holder.folder);
						picker.deleteClickListener.onFolderAction(index, holder.folder.path);
					}
				}
			});

			captureView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FolderViewHolder holder = FolderViewHolder.this;
					FolderPicker picker = holder.getPicker();
					if (picker.captureClickListener != null) {
						int index = picker.adapter.indexOf(holder.folder);
						picker.captureClickListener.onFolderAction(index, holder.folder.path);
					}
				}
			});

			// The long press on the capture button is consumed whether or not a callback is set.
			captureView.setOnLongClickListener(v -> {
				FolderPicker picker = FolderPicker.this;
				if (picker.captureLongClickListener != null) {
					int index = picker.adapter.indexOf(folder);
					picker.captureLongClickListener.onFolderAction(index, folder.path);
					return true;
				}
				return true;
			});
		}

		/**
		 * DragTouchListener uses this to reach touchHelper.
		 */
		FolderPicker getPicker() {
			return FolderPicker.this;
		}

		@Override
		public void bind(Typed item) {
			folder = (FolderItem)item;

			nameView.setText(folder.path);
			boolean currentDirectory = TextUtils.equals(folder.path, currentFolder);
			nameView.setTypeface(null, currentDirectory ? Typeface.BOLD : Typeface.NORMAL);
			Resources resources = rootView.getContext().getResources();
			nameView.setTextColor(resources.getColor(currentDirectory ? R.color.accent : R.color.primary_text));

			ViewHider.setVisible(checkBox, showCheckbox);
			// The capture button appears only if captureClickListener was set before this row was
			// bound.
			ViewHider.setVisible(captureView, captureClickListener != null);
			ViewHider.setVisible(deleteButton, deletable);
			// With a single folder, the drag handle and the delete button are hidden; the delete
			// button shows only when deletable and more than one folder is listed.
			ViewHider.setVisible(dragHandle, deletable && adapter.getItemCount() > 1);
			ViewHider.setVisible(deleteButton, deletable && adapter.getItemCount() > 1);

			// The row matching the saved directory name gets a selected checkbox and the plain
			// capture label; other rows get the select-and-capture label.
			boolean selected = AppSettings.getDirectoryName().equals(folder.path);
			checkBox.setSelected(selected);
			captureView.setText(selected ? R.string.capture : R.string.select_and_capture);

			// Manage folder 모드에서는 drag도 가능하지만, select folder 모드에서는 불가.
			if (touchHelper != null) {
				// A new listener replaces the previous one on each bind, so it always refers to
				// this holder.
				dragHandle.setOnTouchListener(new DragTouchListener (this));
			}
		}
	}

	/**
	 * Matches without regard to case and returns the first match, or -1 if there is none. path
	 * must be non-null.
	 */
	public int indexOfFolder(String path) {
		for (int i = 0; i < adapter.items.size(); i++) {
			FolderItem folderItem = (FolderItem)adapter.items.get(i);
			if (path.equalsIgnoreCase(folderItem.path)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Saves every listed path in the adapter's current order, so a drag's new order is persisted.
	 */
	public void saveFolders() {
		ArrayList<String> pathList = new ArrayList<>();
		for (Typed typed : adapter.items) {
			FolderItem folderItem = (FolderItem)typed;
			pathList.add(folderItem.path);
		}

		AppSettings.saveDirectoryList(pathList);
	}

	/**
	 * Looks views up only within this picker's root view.
	 */
	public View findViewById(int resId) {
		return rootView.findViewById(resId);
	}

	/**
	 * A static class with a fixed path; it uses the folder row layout as its view type.
	 */
	public static class FolderItem implements Typed {
		public final String path;

		public FolderItem(String path) {
			this.path = path;
		}

		@Override
		public int getViewType() {
			return R.layout.manage_folder_item;
		}
	}

}
