package app.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView holder for one Typed item type. Subclasses fill their views in bind.
 */
public abstract class BaseViewHolder<T extends Typed> extends RecyclerView.ViewHolder {

    /**
     * Constructor
     *
     * @param itemView View to build ViewHolder from.
     */
    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Bind data to the ViewHolder.
     *
     * @param item Typed item of type T
     */
    public abstract void bind(T item);
}
