package app.base;

/**
 * Hard-coded menu resource id. It must match the compiled resources.
 */
public final class MenuResourceIds {
    public static final int menu_select_directory = 0x7f0d0007;
}
