package app.base;

/**
 * Hard-coded resource ids. They must stay in step with the compiled resources.
 */
public final class ThemeResourceIds {
    public static final int thk_activity_ids = 0x7f030000;
    public static final int thk_activity_names = 0x7f030001;
    public static final int thk_common_settings_view_ids = 0x7f030002;
    public static final int thk_common_settings_view_names = 0x7f030003;
}
