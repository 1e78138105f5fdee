package app.passcode;

import android.view.View;
import android.widget.AdapterView;

import com.draroza.base.activity.DatabaseViewerActivity;

/**
 * Keeps the column picked in the search dialog's spinner as the column to search.
 */
public class ItemSelectionListener implements AdapterView.OnItemSelectedListener {
    public final DatabaseViewerActivity activity;

    public ItemSelectionListener(DatabaseViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.searchColumnIndex = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
