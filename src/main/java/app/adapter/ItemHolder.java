/*
 * Row renderer: creates its view from an inflater, then binds items to it.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;

public interface ItemHolder<T> {

    View createView(LayoutInflater inflater);

    void bind(T item);
}
