package app.tableview;

import android.view.View;
import android.view.ViewStub;

/**
 * Wraps a ViewStub so that its layout is inflated on first use only. Every later inflate returns
 * the same view.
 */
public class LazyViewStub {
    public final ViewStub stub;
    /**
     * Null until the first inflate.
     */
    public View view;

    public LazyViewStub(ViewStub stub) {
        this.stub = stub;
    }

    public View inflate() {
        if (view == null) {
            view = stub.inflate();
        }
        return view;
    }

    /**
     * Showing inflates the layout if needed; hiding a layout that was never inflated does nothing.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            inflate().setVisibility(View.VISIBLE);
        } else if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public boolean isInflatedAndVisible() {
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
