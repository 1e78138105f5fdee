/*
 * Builds list item holders that each show one stamp image, where each item is a drawable resource
 * id. The view type is ignored, so every holder uses the same layout.
 */
package app.screenshot.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.draroza.screenshot.activity.DrawingActivity;
import com.draroza.screenshottouch.R;

import app.adapter.HolderFactory;
import app.adapter.ItemHolder;

public class StampAdapterFactory implements HolderFactory<Integer> {
    public final DrawingActivity activity;

    public StampAdapterFactory(DrawingActivity activity) {
        this.activity = activity;
    }

    @Override
    public ItemHolder<Integer> createHolder(int viewType) {
        return new ItemHolder<Integer>() {
            // Set in createView, so bind must only run after createView has built the view.
            public ImageView imageView;

            @Override
            public View createView(LayoutInflater inflater) {
                // Inflated without a parent view.
                View view = inflater.inflate(R.layout.stamp_item, null);
                imageView = view.findViewById(R.id.stamp);
                return view;
            }

            @Override
            public void bind(Integer item) {
                imageView.setImageResource(item);
            }
        };
    }
}
