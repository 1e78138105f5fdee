/*
 * Drives a horizontal thumbnail strip of image files. LoadPhotosTask lists images from a
 * directory, optionally plus the configured subdirectories, sorts them newest first off the main
 * thread and then refills the adapter. PhotoViewHolder binds each PhotoItem, taking its thumbnail
 * from the memory cache or queuing a load. The click, delete and long-click listeners on each row
 * act on the shared selectMode, selectedPath and adapter state, and report to listener, which is
 * cast to PhotoViewerActivity.GalleryListener whenever it is non-null. loadFiles cancels any
 * running load before it starts another.
 */
package app.gallery;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draroza.screenshot.activity.PhotoViewerActivity;
import com.draroza.screenshottouch.R;

import app.adapter.BaseViewHolder;
import app.adapter.ItemAdapter;
import app.adapter.Typed;
import app.adapter.ViewHolderFactory;
import app.screenshot.AppSettings;
import app.task.BackgroundTask;
import app.ui.ViewHider;

import app.util2.AppUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PhotoGallery {
	/**
	 * Thumbnail size in strip (non-twoColumn) mode, computed in the constructor from the screen's
	 * aspect ratio.
	 */
	public int galleryHeight;
	public int galleryWidth;
	/**
	 * Thumbnail size used when twoColumn is true.
	 */
	public int columnItemWidth;
	public int columnItemHeight;
	/**
	 * Item margin in pixels from resources; four margins are subtracted from the column height.
	 */
	public final int margin;
	public final RecyclerView recyclerView;
	public final ProgressBar progressBar;
	public final ItemAdapter adapter;
	/**
	 * Its memory cache is read in bind and by the delete dialog; misses are queued on
	 * ThumbnailLoader.thumbnailExecutor.
	 */
	public final ThumbnailLoader thumbnailCache = new ThumbnailLoader();
	/**
	 * The most recently started load; loadFiles cancels it before replacing it.
	 */
	public LoadPhotosTask loadTask;
	public File currentDir;
	/**
	 * When true, the delete touch area toggles an item's checked flag instead of opening the
	 * confirm dialog, and rows show the check icon.
	 */
	public boolean selectMode;
	public boolean twoColumn;
	/**
	 * The row whose path equals this shows the selected overlay. If it is empty after a load, the
	 * first photo is auto-clicked.
	 */
	public String selectedPath;
	/**
	 * When non-null this must be a PhotoViewerActivity.GalleryListener, because every callback
	 * site casts it to that type.
	 */
	public PhotoViewerListener listener;
	public PhotoItem selectedItem;
	public View.OnClickListener photoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object item = v.getTag();
			// The tag is set in bind; any view whose tag is not a PhotoItem is ignored.
			if (!(item instanceof PhotoItem)) {
				return;
			}

			PhotoItem photo = (PhotoItem)v.getTag();
			// Without a listener the click does nothing, and selectedItem is not updated.
			if (listener != null) {
				selectedItem = photo;
				((PhotoViewerActivity.GalleryListener) listener).onPhotoClick(photo.path);
			}
		}
	};

	public View.OnClickListener deleteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object item = v.getTag();
			if (!(item instanceof PhotoItem)) {
				return;
			}

			PhotoItem photo = (PhotoItem)v.getTag();
			// In select mode a tap toggles the check mark, and a full refresh redraws every row's
			// check icon.
			if (selectMode) {
				photo.checked = !photo.checked;
				adapter.notifyDataSetChanged();
			} else {
				// The dialog previews the cached thumbnail; if it has not loaded yet, the bitmap
				// is null and the image view stays empty.
				Bitmap bitmap = thumbnailCache.memoryCache.get(photo.path);
				ImageView imageView = new ImageView(context);
				imageView.setImageBitmap(bitmap);

				AlertDialog.Builder builder = new AlertDialog.Builder(context)
					.setMessage(R.string.delete_confirm)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.delete, new DeleteConfirmListener (PhotoGallery.this, photo))
					.setCancelable(true)
					.setView(imageView);

				AlertDialog dialog = builder.show();
				// dialog 다 만들고 생성된 다음에 포지티브 버튼을 빨갛게
				Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				button.setTextColor(Color.RED);
			}
		}
	};

	public View.OnLongClickListener photoLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// Records that the multiple-selection tooltip has been shown, the first time a long
			// press happens.
			if (!AppSettings.photoviewerMultipleTooltipShown.getValue()) {
				AppSettings.photoviewerMultipleTooltipShown.setValue(true);
			}

			// Returning true consumes the long press, so no click is delivered after it.
			selectMode = !selectMode;
			adapter.notifyDataSetChanged();

			if (listener != null) {
				PhotoViewerActivity.GalleryListener galleryListener = (PhotoViewerActivity.GalleryListener) listener;
				ViewHider.setVisible(galleryListener.getActivity().selectModeView, selectMode);
			}
			return true;
		}
	};

	/**
	 * An inner class, so each bind reads the gallery's current selectMode, selectedPath, twoColumn
	 * and size fields.
	 */
	public class PhotoViewHolder extends BaseViewHolder {
		public ImageView photoView;
		public View container;
		public View touchView;
		public View deleteIcon;
		public View selectedOverlay;
		public View checkedIcon;

		public PhotoViewHolder(View itemView) {
			super(itemView);
			container = itemView.findViewById(R.id.photo_layout);
			photoView = (ImageView)itemView.findViewById(R.id.photo_item);
			touchView = itemView.findViewById(R.id.touch);
			deleteIcon = itemView.findViewById(R.id.delete_icon);
			selectedOverlay = itemView.findViewById(R.id.selected);
			checkedIcon = itemView.findViewById(R.id.checked);

			// Three listeners are shared by all rows: the container opens the photo, the touch
			// area deletes or toggles the check, and a long press toggles select mode.
			container.setOnClickListener(photoClickListener);
			touchView.setOnClickListener(deleteClickListener);
			container.setOnLongClickListener(photoLongClickListener);
		}

		@Override
		public void bind(Typed item) {
			PhotoItem photo = (PhotoItem)item;

			// These tags let the shared listeners find the bound item when a row is recycled.
			container.setTag(photo);
			photoView.setTag(photo.path);
			touchView.setTag(photo);

			String photoItemPath = photo.path;

			// Stores the path under request_id before any load is queued, so the view carries the
			// path it is currently bound to.
			photoView.setTag(R.id.request_id, photoItemPath);
			Bitmap bitmap = thumbnailCache.memoryCache.get(photoItemPath);

			if (bitmap != null) {
				photoView.setImageBitmap(bitmap);
			} else {
				// Clears the previous bitmap so a recycled view does not show another photo while
				// its thumbnail loads.
				photoView.setImageBitmap(null);

				ThumbnailLoader.ThumbnailRequest request = thumbnailCache.new ThumbnailRequest(photoView, photoItemPath);
				ThumbnailLoader.thumbnailExecutor.execute(request);
			}


			// TextUtils.equals is null-safe, so a null selectedPath matches no row.
			if (TextUtils.equals(photo.path, selectedPath)) {
				selectedOverlay.setVisibility(View.VISIBLE);
			} else {
				selectedOverlay.setVisibility(View.GONE);
			}

			checkedIcon.setSelected(photo.checked);
			if (selectMode) {
				deleteIcon.setVisibility(View.GONE);
				checkedIcon.setVisibility(View.VISIBLE);
			} else {
				deleteIcon.setVisibility(View.VISIBLE);
				checkedIcon.setVisibility(View.GONE);
			}

			// In two-column mode the size comes from columnItemWidth and columnItemHeight, otherwise
			// from the strip size.
			if (twoColumn) {
				photoView.getLayoutParams().width = columnItemWidth;
				photoView.getLayoutParams().height = columnItemHeight;
			} else {
				photoView.getLayoutParams().width = galleryWidth;
				photoView.getLayoutParams().height = galleryHeight;
			}
		}
	}

	public Context context;
	public View view;

	/**
	 * All sizes are computed in portrait terms, so the results do not depend on the current
	 * orientation.
	 */
	public PhotoGallery(View rootView) {
		view = rootView;
		context = rootView.getContext();
		Point realScreenSize = new Point();
		AppUtils.getRealScreenSize(context, realScreenSize);
		int screenWidth = Math.min(realScreenSize.x, realScreenSize.y);
		int screenHeight = Math.max(realScreenSize.x, realScreenSize.y);
		margin = (int)(context.getResources().getDimension(R.dimen.photo_viewer_item_margin));
		// Example: on a 1080x1920 screen with an 8 px margin, the width is 360, the height is
		// 360-32=328, and 1920/1080*328 gives 583.
		columnItemWidth = screenWidth / 3;
		columnItemHeight = columnItemWidth - margin * 2 * 2;
		columnItemHeight = (int)((double)screenHeight / screenWidth * columnItemHeight);
		galleryHeight = (int)context.getResources().getDimension(R.dimen.photo_viewer_gallery_height);
		// Keeps the screen's aspect ratio. For example, with a gallery height of 200 on 1080x1920,
		// the width is 1080/1920*200 = 112.
		galleryWidth = (int)((double)screenWidth / screenHeight * galleryHeight);

		recyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view);
		progressBar = (ProgressBar)rootView.findViewById(R.id.progress_bar);
		adapter = new ItemAdapter(new ViewHolderFactory() {
			@Override
			public BaseViewHolder<?> createViewHolder(int viewType, View itemView) {
				return new PhotoViewHolder(itemView);
			}
		});

		recyclerView.setHasFixedSize(true);
		// A horizontal, non-reversed list, matching the strip layout.
		recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
		recyclerView.setAdapter(adapter);

	}

	/**
	 * path is fixed; checked is toggled in select mode and read by getSelectedPaths. The view type
	 * is the layout id.
	 */
	public class PhotoItem implements Typed {
		public final String path;
		public boolean checked;

		public PhotoItem(String path) {
			this.path = path;
		}

		@Override
		public int getViewType() {
			return R.layout.photo_item;
		}
	}

	public class LoadPhotosTask extends BackgroundTask {
		public boolean includeSubdirs;

		public LoadPhotosTask (boolean includeSubdirs) {
			this.includeSubdirs = includeSubdirs;
		}

		/**
		 * Matches extensions without regard to case. .heif and .heic are accepted only on API
		 * level P (28) and above.
		 */
		public final FilenameFilter imageFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				String lowerName = name.toLowerCase();
				return lowerName.endsWith(".webp") || lowerName.endsWith(".jpg") || lowerName.endsWith(".png") || lowerName.endsWith(".gif")|| lowerName.endsWith(".jpeg")
				|| ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) && (lowerName.endsWith(".heif") || lowerName.endsWith(".heic")));
			}
		};

		@Override
		public Object doInBackground(Object... objects) {
			// directory list에서 files를 읽어와서 List에 담은 다음에 sort한다.
			List<File> loadFiles = new ArrayList<>();
			File[] files;
			if (includeSubdirs) {
				File defaultDir = ((File[])objects)[0];
				files = defaultDir.listFiles(imageFilter);
				if (files != null) {
					loadFiles.addAll(Arrays.asList(files));
				}
				List<String> subdirs = AppSettings.getDirectoryList();
				for (String subdir : subdirs) {
					// Each configured subdirectory name is resolved relative to the default
					// directory.
					File subdirFile = new File (defaultDir, subdir);
					files = subdirFile.listFiles(imageFilter);
					if (files != null) {
						loadFiles.addAll(Arrays.asList(files));
					}
				}

			} else {
				files = ((File[])objects)[0].listFiles(imageFilter);
				if (files != null) {
					loadFiles.addAll(Arrays.asList(files));
				}
			}

			Collections.sort(loadFiles, new FileDateComparator(this));

			// Items keep the sorted newest-first order, with absolute paths.
			List<PhotoItem> photos = new ArrayList<>(loadFiles.size());
			for (File file : loadFiles) {
				photos.add(new PhotoItem(file.getAbsolutePath()));
			}
			return photos;
		}

		@Override
		public void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPostExecute(Object o) {
			List<PhotoItem> files = (List<PhotoItem>)o;
			// The progress bar is hidden even for a cancelled task, but the task's result is
			// dropped so an older load cannot overwrite a newer one.
			progressBar.setVisibility(View.GONE);
			if (isCancelled()) {
				return;
			}

			// When there are no images, the adapter is emptied, the listener gets a fresh empty
			// list, and a not-found toast is shown.
			if ((files == null || files.isEmpty())) {
				adapter.clear();
				if (listener != null) {
					List<PhotoItem> empty = new ArrayList<>();
					PhotoViewerActivity.GalleryListener galleryListener = (PhotoViewerActivity.GalleryListener) listener;
					galleryListener.onPhotosLoaded(empty);
				}
				AppUtils.showToastResource(R.string.file_not_found);
				return;
			}

			adapter.clear();
			adapter.addAll(files);

			if (listener != null) {
				PhotoViewerActivity.GalleryListener galleryListener = (PhotoViewerActivity.GalleryListener) listener;
				galleryListener.onPhotosLoaded(files);
				// Auto-selects the newest photo when nothing is selected yet.
				if (TextUtils.isEmpty(selectedPath) && !files.isEmpty()) {
					((PhotoViewerActivity.GalleryListener) listener).onPhotoClick(files.get(0).path);
				}
			}
		}
	}

	/**
	 * Marks the previous task cancelled so the isCancelled check in its onPostExecute drops its
	 * result; currentDir records the new directory.
	 */
	public void loadFiles(File dir, boolean includeSubdirs) {
		if (loadTask != null) {
			loadTask.cancel(false);
		}

		currentDir = dir;
		loadTask = new LoadPhotosTask(includeSubdirs);
		loadTask.execute(new File[]{dir});
	}

	/**
	 * Does the same toggle as a long press, but without touching the tooltip flag. Checked flags
	 * are kept.
	 */
	public void toggleSelectMode () {
		selectMode = !selectMode;
		adapter.notifyDataSetChanged();

		if (listener != null) {
			PhotoViewerActivity.GalleryListener galleryListener = (PhotoViewerActivity.GalleryListener)listener;
			ViewHider.setVisible(galleryListener.getActivity().selectModeView, selectMode);
		}
	}

	/**
	 * Returns the checked paths in adapter order, or an empty list if none are checked. Every
	 * adapter item must be a PhotoItem.
	 */
	public ArrayList<String> getSelectedPaths() {
		List<Typed> items = adapter.items;
		ArrayList<String> selectedPaths = new ArrayList<>();
		for (Typed item : items) {
			PhotoItem photoItem = (PhotoItem)item;
			if (photoItem.checked)
				selectedPaths.add(photoItem.path);
		}

		return selectedPaths;
	}

	public void setVisible(boolean visible) {
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Does nothing when path is already selected. A negative position refreshes the rows but skips
	 * scrolling.
	 */
	public void selectPath(String path, int position) {
		if (!TextUtils.equals(selectedPath, path)) {
			selectedPath = path;
			adapter.notifyDataSetChanged();

			// 화면 하단 갤러리 스크롤
			if (position >= 0) {
				recyclerView.scrollToPosition(position);
			}
		}
	}

}
