/*
 * Orders File objects by last-modified time, newest first, and compares equal times as 0.
 */
package app.gallery;

import java.io.File;
import java.util.Comparator;

/** Sorts files newest first. */
public class FileDateComparator implements Comparator {
	public FileDateComparator(PhotoGallery.LoadPhotosTask task) {
	}

	@Override
	public int compare(Object o1, Object o2) {
		File f1 = (File)o1;
		File f2 = (File)o2;
		return f1.lastModified() > f2.lastModified() ? -1 : (f1.lastModified() == f2.lastModified() ? 0 : 1);
	}
}
