/*
 * Backs a RecyclerView with a list of Typed items, where each item's view type is a layout
 * resource that onCreateViewHolder inflates and hands to a ViewHolderFactory. Mutators change the
 * list under lock, then call notifyDataSetChanged while notifyOnChange is set, so every change
 * refreshes the whole list. Positions past the list map to the read_more_view layout, served by
 * one cached FooterViewHolder. ReorderCallback reaches into items directly to swap rows during a
 * drag.
 */
package app.adapter;

import com.draroza.screenshottouch.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;


import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter implements Reorderable {

    public final ViewHolderFactory factory;
    /**
     * Public so ReorderCallback can swap entries in place; those swaps do not take lock.
     */
    public final List<Typed> items = new ArrayList<>();
    public final Footer footer = null;
    public BaseViewHolder<ReadMoreItem> footerHolder;
    /**
     * When false, mutators change the list without telling the RecyclerView, and the caller must
     * notify afterwards.
     */
    public boolean notifyOnChange = true;
    public final Object lock = new Object();

    /**
     * Constructor
     *
     * @param factory Factory that creates a ViewHolder based on a provided Typed.
     */
    public ItemAdapter(ViewHolderFactory factory) {
        this.factory = factory;
    }

    public Typed getItem(int position) {
        return this.items.get(position);
    }

    public int indexOf(Typed item) {
        return this.items.indexOf(item);
    }

    /**
     * Add an item to the adapter
     *
     * @param item Typed item to add.
     */
    public void addItem(Typed item) {
        synchronized (this.lock) {
            this.items.add(item);
        }

        if (this.notifyOnChange) {
            this.notifyDataSetChanged();
        }
    }

    /**
     * Add multiple items to the adapter.
     *
     * @param toAdd Collection containing Typed items to add.
     */
    public void addAll(Collection<? extends Typed> toAdd) {
        synchronized (this.lock) {
            this.items.addAll(toAdd);
        }

        if (this.notifyOnChange) {
            this.notifyDataSetChanged();
        }
    }

    public void insertItem(Typed item, int position) {
        synchronized (this.lock) {
            // Position must be in 0 to size; outside that, List.add throws
            // IndexOutOfBoundsException before any notification.
            this.items.add(position, item);
        }

        if (this.notifyOnChange) {
            this.notifyDataSetChanged();
        }
    }

    /**
     * Remove given item from the adapter
     *
     * @param item Typed item to remove.
     */
    public void removeItem(Typed item) {
        synchronized (this.lock) {
            // Removes the first element equal to item; if none matches, the list is unchanged but
            // the full refresh still runs.
            this.items.remove(item);
        }

        if (this.notifyOnChange) {
            this.notifyDataSetChanged();
        }
    }

    /**
     * Remove all items from the adapter
     */
    public void clear() {
        synchronized (this.lock) {
            this.items.clear();
        }

        if (this.notifyOnChange) {
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        // Adds one footer position only when footer is non-null.
        return this.items.size() + (this.footer != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position < this.items.size()) {
            // The item's view type doubles as the layout id inflated in onCreateViewHolder, so
            // different layouts never share recycled holders.
            return this.items.get(position).getViewType();
        } else {
            // Positions at or past the list size get the footer type, the same id that
            // ReadMoreItem reports.
            return R.layout.read_more_view;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BaseViewHolder typedHolder = (BaseViewHolder) holder;
        if (position < this.items.size()) {
            // The raw holder type lets any Typed reach bind, so each holder must accept the item
            // class that its factory paired with the layout.
            typedHolder.bind(this.items.get(position));
        } else if (this.footerHolder != null) {
            // Footer positions bind the cached footer holder with a null item rather than the
            // holder passed in.
            this.footerHolder.bind(null);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == R.layout.read_more_view) {
            // The footer holder is created once and returned for every footer request, so its
            // fields track a single view.
            if (this.footerHolder == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View loadMoreView = inflater.inflate(R.layout.read_more_view, parent, false);
                this.footerHolder = new FooterViewHolder(loadMoreView);
            }
            return this.footerHolder;
        } else {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(viewType, parent, false);
            // Inflation uses parent for layout params without attaching, as RecyclerView requires;
            // the factory then wraps the view.
            return this.factory.createViewHolder(viewType, view);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder == null) {
            // throw null raises a NullPointerException, so a null holder fails here.
            throw null;
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (holder == null) {
            throw null;
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder == null) {
            throw null;
        }
    }

    /**
     * Item whose type equals the footer layout id, so it routes to the footer holder path.
     */
    public static class ReadMoreItem implements Typed {
        @Override
        public int getViewType() {
            return R.layout.read_more_view;
        }
    }

    /**
     * Inner class, so it can pass the enclosing adapter to RetryClickListener.
     */
    public class FooterViewHolder extends BaseViewHolder {
        public final Footer footer = null;
        public View loadingLayout;
        public View retryLayout;

        public FooterViewHolder(View itemView) {
            super(itemView);
            this.loadingLayout = itemView.findViewById(R.id.loading_layout);
            this.retryLayout = itemView.findViewById(R.id.retry_layout);
            // The listener keeps a reference to this holder to toggle its loading and retry
            // layouts.
            this.itemView.findViewById(R.id.retry).setOnClickListener(new RetryClickListener(this, ItemAdapter.this));
        }

        @Override
        public void bind(Typed item) {
            ItemAdapter.ReadMoreItem readMoreItem = (ItemAdapter.ReadMoreItem) item;
            throw null;
        }
    }
}
