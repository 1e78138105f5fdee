/*
 * Builds the read-more footer row for GenericAdapter and switches it to its retry state when the
 * retry button is clicked.
 */
package app.adapter;

import com.draroza.screenshottouch.R;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;

import app.ui.ViewHider;

public class LoadMoreView implements ItemHolder {

    @SuppressWarnings("unused")
    public final Footer footer = null;

    public View loadingLayout;

    public View retryLayout;

    @Override
    public View createView(LayoutInflater inflater) {
        // Inflated without a parent, so root layout params from the XML are dropped; the lint
        // warning for that is suppressed.
        @SuppressLint("InflateParams")
        View loadMoreView = inflater.inflate(R.layout.read_more_view, null);

        // Fields are overwritten on each createView call, so they point at the most recently built
        // view.
        this.loadingLayout = loadMoreView.findViewById(R.id.loading_layout);
        this.retryLayout = loadMoreView.findViewById(R.id.retry_layout);
        View retry = loadMoreView.findViewById(R.id.retry);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHider.hide(loadingLayout);
                ViewHider.show(retryLayout);
            }
        });

        return loadMoreView;
    }

    @Override
    public void bind(Object item) {
        throw null;
    }
}
