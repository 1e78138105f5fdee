/*
 * Supplies a per-theme attribute-index map and a size pair for a theme id.
 */
package app.theme.apply;

import android.util.Pair;
import android.util.SparseIntArray;

public interface ThemeDataMapper {
    SparseIntArray getAttrMap(int id);

    Pair<Integer, Integer> getSizePair(int id);
}
