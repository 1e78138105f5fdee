/*
 * Feeds an AdapterView from an in-memory list, turning each row into a view through holders built
 * by a HolderFactory. getView creates a holder and its view only when no recycled view is passed
 * in, stores the holder as the view's tag, and rebinds it on reuse. Rows past the list use a
 * single lazily created LoadMoreView. addAll changes the list under lock and notifies only while
 * notifyOnChange is set.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GenericAdapter<T> extends BaseAdapter {

    public final List<T> items = new ArrayList<>();
    public final LayoutInflater inflater;
    public final HolderFactory<T> factory;
    public final Footer footer = null;
    public ItemHolder footerRenderer;

    public boolean notifyOnChange = true;
    public final Object lock = new Object();

    public GenericAdapter(Context context, HolderFactory<T> factory) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.factory = factory;
    }

    public void addAll(Collection<? extends T> toAdd) {
        synchronized (this.lock) {
            this.items.addAll(toAdd);
        }

        if (this.notifyOnChange) {
            this.notifyDataSetChanged();
        }
    }

    public int getCount() {
        // One extra row is counted only when footer is non-null; otherwise the count is just the
        // list size.
        return this.items.size() + (this.footer != null ? 1 : 0);
    }

    @SuppressWarnings("unchecked")
    public T getItem(int position) {
        if (position >= 0 && position < this.items.size()) {
            return this.items.get(position);
        } else {
            return (T) this.footer;
        }
    }

    public int getItemViewType(int position) {
        // Returns 0 for list rows and 1 for anything beyond, both inside the range 0 to
        // getViewTypeCount()-1 that AdapterView requires.
        return (position < this.items.size()) ? 0 : 1;
    }

    public View getView(int position, View view, ViewGroup parent) {
        int type = this.getItemViewType(position);
        if (type < 1) {
            T item = this.getItem(position);
            if (view == null) {
                // The factory receives the view type, which is always 0 on this branch.
                ItemHolder<T> holder = this.factory.createHolder(type);
                View holderView = holder.createView(this.inflater);
                holderView.setTag(holder);
                view = holderView;
            }
            //noinspection unchecked
            ((ItemHolder<T>) view.getTag()).bind(item);
        } else {
            // One footer holder serves every footer row, so its view fields refer to the last view
            // it created.
            if (this.footerRenderer == null) {
                this.footerRenderer = new LoadMoreView();
            }
            if (view == null) {
                View holderView = this.footerRenderer.createView(this.inflater);
                holderView.setTag(this.footerRenderer);
                view = holderView;
            }
            this.footerRenderer.bind(this.getItem(position));
        }

        return view;
    }

    public int getViewTypeCount() {
        return 2;
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Re-arms automatic notification: a caller that cleared notifyOnChange to batch several
        // addAll calls gets it back on after this explicit call.
        this.notifyOnChange = true;
    }

    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when items are added in front of it.
        return position;
    }
}
