package app.passcode;

import android.os.Bundle;

import app.base.BaseActivity;
import app.tableview.SettingActionHandler;

/**
 * Shows a layout of settings rows with a title. The layout is layoutResId when a subclass sets
 * it, else the intent's "layout" extra; the title is the "title" extra. The rows' actions run
 * through a SettingActionHandler.
 */
public class LayoutTitleActivity extends BaseActivity implements SettingActionHandler.HandlerFactory {
    public int layoutResId;
    public final SettingActionHandler actionHandler = new SettingActionHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (layoutResId == 0) {
            layoutResId = getIntent().getIntExtra("layout", 0);
        }
        if (layoutResId != 0) {
            setContentView(layoutResId);
        }
        String title = getIntent().getStringExtra("title");
        if (title != null && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public SettingActionHandler getActionHandler() {
        return actionHandler;
    }
}
