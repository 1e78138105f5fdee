/*
 * Shows one directory as a scrollable list. The constructor inflates a panel into the given parent
 * and wires a RecyclerView to an ItemAdapter. load() then lists the directory on a background task
 * and swaps the results into the adapter. Rows are either one link to the parent directory or one
 * row per file, and each row's layout id doubles as its view type, which the holder factory uses
 * to pick the holder class. Tapping any row hands an absolute path to the SelectionListener, which
 * decides what to show next.
 */
package app.tableview;

import com.draroza.screenshottouch.R;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseViewHolder;
import app.adapter.ItemAdapter;
import app.adapter.Typed;
import app.adapter.ViewHolderFactory;
import app.task.BackgroundTask;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DirectoryView {
    public final SelectionListener listener;
    public final boolean showParentLink;
    public final String path;
    public final View progress;
    public final View root;
    public final RecyclerView list;
    public final ItemAdapter adapter;
    /**
     * Last task started by load(); kept so a second call can tell whether one is still pending or
     * running.
     */
    public ListFilesTask loadTask;

    /**
     * Passed to File.listFiles, where null lets every entry through; the task reads it when it
     * runs, so set it before load().
     */
    public FileFilter filter;
    /**
     * Null leaves entries in the order listFiles returned them.
     */
    public Comparator<File> sorter;

    public interface SelectionListener {
        void onSelect(String path);
    }

    public DirectoryView(boolean showParentLink, String path, FrameLayout parent, SelectionListener listener) {
        this.showParentLink = showParentLink;
        this.path = path;
        this.listener = listener;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated without a parent and then added by hand, so the panel is visible as soon as it
        // is built.
        root = inflater.inflate(R.layout.select_file_view, null);
        parent.addView(root);

        TextView pathView = root.findViewById(R.id.directory_path);
        pathView.setText(path);

        list = root.findViewById(R.id.recycler_view);
        progress = root.findViewById(R.id.progress_bar);
        adapter = new ItemAdapter(new ViewHolderFactory() {
            @Override
            public BaseViewHolder<?> createViewHolder(int typeId, View itemView) {
                // Item view types are layout ids, so only the parent-link layout gets a
                // ParentHolder and every other type is bound as a file row.
                if (typeId == R.layout.select_file_goto_parent) {
                    return new ParentHolder(itemView);
                } else {
                    return new DirectoryHolder(itemView);
                }
            }
        });
        list.setLayoutManager(new LinearLayoutManager(parent.getContext(), RecyclerView.VERTICAL, false));
        list.setAdapter(adapter);
    }

    /**
     * Directory 목록을 불러온다.<br/>
     * 이미 불러오는 중이면 무시한다.
     */
    public void load() {
        // A task that has not reached FINISHED blocks a new one, so repeated calls do not start a
        // second listing; once it has finished, load() lists the directory again.
        if (loadTask != null && loadTask.status != AsyncTask.Status.FINISHED) {
            return;
        }
        progress.setVisibility(View.VISIBLE);
        loadTask = new ListFilesTask();
        loadTask.start();
    }

    public class ListFilesTask extends BackgroundTask.ListTask {
        /**
         * The entries of path that pass filter, sorted with sorter, below a link to the parent
         * when this panel is not the root (showParentLink).
         */
        @Override
        public Object doInBackground(Object... params) {
            List<Typed> items = new ArrayList<>();
            if (showParentLink) {
                items.add(new ParentItem());
            }
            // listFiles returns null when path is not a directory or cannot be read; the list then
            // holds only the parent link, if any.
            File[] files = new File(path).listFiles(filter);
            if (files != null) {
                // Arrays.asList wraps the array, so the sort reorders the entries in place.
                List<File> list = Arrays.asList(files);
                if (sorter != null) {
                    Collections.sort(list, sorter);
                }
                for (File file : list) {
                    items.add(new DirectoryItem(file));
                }
            }
            return items;
        }

        @Override
        public void onPostExecute(Object result) {
            List<Typed> items = (List<Typed>) result;
            progress.setVisibility(View.GONE);
            // Clearing first makes a reload replace the rows instead of appending a second copy.
            adapter.clear();
            adapter.addAll(items);
        }
    }

    public static class DirectoryItem implements Typed {
        public final File file;

        public DirectoryItem(File file) {
            this.file = file;
        }

        @Override
        public int getViewType() {
            return R.layout.select_file_item;
        }
    }

    public class DirectoryHolder extends BaseViewHolder implements View.OnClickListener {
        public final TextView nameView;
        public DirectoryItem item;
        public final View icon;

        public DirectoryHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.directory_icon);
            nameView = view.findViewById(R.id.directory_name);
            view.setOnClickListener(this);
        }

        @Override
        public void bind(Typed t) {
            item = (DirectoryItem) t;
            File file = item.file;
            // INVISIBLE rather than GONE keeps the icon's space, so plain file names stay aligned
            // with folder names.
            icon.setVisibility(file.isDirectory() ? View.VISIBLE : View.INVISIBLE);
            nameView.setText(file.getName());

        }

        @Override
        public void onClick(View v) {
            // Files and folders alike are reported; the listener decides what a tap on each means.
            listener.onSelect(item.file.getAbsolutePath());
        }
    }

    public class ParentItem implements Typed {

        @Override
        public int getViewType() {
            return R.layout.select_file_goto_parent;
        }
    }

    public class ParentHolder extends BaseViewHolder implements View.OnClickListener {

        public ParentHolder(View view) {
            super(view);
            view.setOnClickListener(this);
        }

        @Override
        public void bind(Typed t) {
            ParentItem item = (ParentItem) t;
        }

        @Override
        public void onClick(View v) {
            // Reports the directory above this panel's path, e.g. /a/b/c gives /a/b.
            listener.onSelect(new File(path).getParentFile().getAbsolutePath());
        }
    }
}
