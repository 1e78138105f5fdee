/*
 * Switches one container between directory panels, one DirectoryView per path. A panel is created
 * on its first visit and kept in panels, so returning to a path only makes it visible again. The
 * starting points come from the app's external cache directories. selectRoot() or an outside call
 * to showPath() opens the first panel, and taps inside any panel come back through listener to
 * showPath().
 */
package app.tableview;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import app.util2.AppUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Comparator;
import java.util.HashMap;

public class FileBrowser {
    /**
     * Panel cache keyed by path; entries are never removed, so each visited directory keeps its
     * view and listing.
     */
    public final HashMap<String, DirectoryView> panels;
    public final File[] roots;
    public final FrameLayout container;

    public DirectoryView current;

    /**
     * Path of the chosen root; a panel opened for any other path gets a parent link, and the root
     * panel does not.
     */
    public String currentPath;

    public FileFilter filter;
    public Comparator<File> comparator;
    public DirectoryView.SelectionListener listener = new DirectoryView.SelectionListener() {
        @Override
        public void onSelect(String path) {
            // showParentLink is true only when the selected path differs from currentPath.
            showPath(path, !TextUtils.equals(currentPath, path));
        }
    };

    public FileBrowser(FrameLayout container) {
        android.content.Context context = AppUtils.getApplication();
        File[] cacheDirs = ContextCompat.getExternalCacheDirs(context);
        panels = new HashMap<String, DirectoryView>();

        if (cacheDirs != null) {
            roots = new File[cacheDirs.length];
            // A cache dir ending in Android/data/package/cache loses four segments for the first
            // entry, reaching the storage root, and one segment for the others. If a step throws,
            // the catch keeps whatever f held, possibly null, which selectRoot checks for.
            for (int i = 0; i < cacheDirs.length; i++) {
                File f = cacheDirs[i];
                try {
                    // 첫 번째 항목은 세 단계 더 올라간다
                    if (i == 0) {
                        f = f.getParentFile();
                        f = f.getParentFile();
                        f = f.getParentFile();
                    }
                    f = f.getParentFile();
                } catch (Exception ignore) {}
                roots[i] = f;
            }
        } else {
            roots = new File[0];
        }

        this.container = container;
    }

    /**
     * 루트 선택
     *
     * @return 정상 동작했는지 여부
     */
    public boolean selectRoot() {
        if (roots.length > 0 && roots[0] != null) {
            currentPath = roots[0].getAbsolutePath();
            showPath(currentPath, false);
            return true;
        }
        return false;
    }

    public final void showPath(String path, boolean showParentLink) {
        if (current != null && TextUtils.equals(path, current.path)) {
            // 기존 경로와 같으면 중단
            return;
        }

        // 열려있으면 닫아야지
        if (current != null) {
            current.root.setVisibility(View.GONE);
        }

        // 지금 보여줘야 할 패널
        DirectoryView currentView = panels.get(path);
        if (currentView == null) {
            currentView = new DirectoryView(showParentLink, path, container, listener);
            // filter and comparator are copied only into a new panel, so changing them later
            // leaves cached panels as they were.
            currentView.filter = filter;
            currentView.sorter = comparator;
            currentView.load();
            panels.put(path, currentView);
        }

        // 보여주고 현재 뷰치고 저장
        current = currentView;
        current.root.setVisibility(View.VISIBLE);
    }
}
