package app.adapter;

import android.view.View;

/**
 * ItemAdapter calls this for every view type except the read-more footer.
 */
public interface ViewHolderFactory {

    /** Create a ViewHolder based on a type
     *
     * @param type Type of the ViewHolder to create. Should be a LayoutRes.
     * @param view View to build ViewHolder from.
     * @return ViewHolder for type
     */
    BaseViewHolder<?> createViewHolder(int type, View view);
}
