/*
 * When the confirm dialog's positive button is pressed, this listener deletes the photo's file and
 * removes its item from the owning gallery's adapter. It then tells the gallery listener which
 * path was deleted and which path should be selected next.
 */
package app.gallery;

import android.content.DialogInterface;

import com.draroza.screenshot.activity.PhotoViewerActivity;

import app.ui.FileUtils;

import java.io.File;

public class DeleteConfirmListener implements DialogInterface.OnClickListener {
	public final PhotoGallery.PhotoItem photoItem;
	public final PhotoGallery owner;

	public DeleteConfirmListener(PhotoGallery owner, PhotoGallery.PhotoItem photoItem) {
		this.owner = owner;
		this.photoItem = photoItem;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		File file = new File(photoItem.path);
		// If the file could not be deleted, the adapter and the listener are left untouched.
		if (file.delete()) {
			FileUtils.notifyFileDeleted(file);

			int position = owner.adapter.indexOf(photoItem);
			if (position >= 0) {
				owner.adapter.removeItem(photoItem);

				String nextSelectedPath = "";
				// The item that slid into the deleted slot is chosen first. For example, deleting
				// index 2 of 5 leaves 4 items, so index 2 is picked.
				if (position < owner.adapter.getItemCount()) {
					nextSelectedPath = ((PhotoGallery.PhotoItem) owner.adapter.getItem(position)).path;
				} else {
					// Deleting the last item picks the new last one. If the list is now empty,
					// nextSelectedPath stays empty.
					position--;
					if (position >= 0 && position < owner.adapter.getItemCount()) {
						nextSelectedPath = ((PhotoGallery.PhotoItem) owner.adapter.getItem(position)).path;
					}
				}

				if (owner.listener != null) {
					PhotoViewerActivity.GalleryListener galleryListener = (PhotoViewerActivity.GalleryListener)owner.listener;
					galleryListener.onPhotoDeleted(photoItem.path, nextSelectedPath);
				}
			}
		}
	}
}
