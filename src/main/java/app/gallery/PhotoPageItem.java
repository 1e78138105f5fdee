/*
 * Pager item for one photo, keyed by its file path.
 */
package app.gallery;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.tableview.PageItem;

public class PhotoPageItem implements PageItem {

    public final String path;

    public PhotoPageItem(String path) {
        this.path = path;
    }

    @Override
    public String getKey() {
        return path;
    }

    /**
     * Each call builds a new PhotoViewerFragment that reads its path from the "path" argument.
     */
    @Override
    public Fragment getFragment() {
        Fragment fragment = new PhotoViewerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public CharSequence getTitle() {
        // No page title.
        return null;
    }

}
