/*
 * Click handler for the footer's retry button: it hides the holder's loading layout and shows its
 * retry layout, reading both fields at click time.
 */
package app.adapter;

import android.view.View;

import app.ui.ViewHider;

public class RetryClickListener implements View.OnClickListener {

    public final ItemAdapter.FooterViewHolder holder;

    public RetryClickListener(ItemAdapter.FooterViewHolder holder, ItemAdapter itemAdapter) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        ViewHider.hide(this.holder.loadingLayout);
        ViewHider.show(this.holder.retryLayout);
    }
}
