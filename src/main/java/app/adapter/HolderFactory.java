/*
 * Creates an ItemHolder for a view type passed in by GenericAdapter.
 */
package app.adapter;

public interface HolderFactory<T> {
    ItemHolder<T> createHolder(int type);
}
