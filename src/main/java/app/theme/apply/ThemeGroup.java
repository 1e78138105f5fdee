/*
 * Holds one named group of themable views: parallel name and id arrays, a reverse map from view id
 * to array position, and per-view style slots that the theme loaders create on demand and fill.
 */
package app.theme.apply;

import android.util.SparseIntArray;

public class ThemeGroup {
    public final String name;
    public final String[] names;
    public final int[] ids;
    public final ViewThemer[] styles;
    public final SparseIntArray indexById = new SparseIntArray();
    public boolean hasOverrides;
    public boolean usesBase;

    public ThemeGroup() {
        this(null, null, null);
    }

    public ThemeGroup(String name, String[] names, int[] ids) {
        this.name = name;
        this.names = names;
        this.ids = ids;
        if (this.ids != null) {
            styles = new ViewThemer[ids.length];
            for (int i = 0; i < ids.length; i++) {
                indexById.put(ids[i], i);
            }
        } else {
            styles = null;
        }
    }

    /**
     * Creating the first style sets hasOverrides, which lets readers skip groups that nothing was
     * written into.
     */
    public ViewThemer getOrCreateStyle(int index) {
        if (styles[index] == null) {
            styles[index] = new ViewThemer();
            hasOverrides = true;
        }
        return styles[index];
    }
}
