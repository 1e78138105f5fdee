/*
 * Bundles the four resource ids that describe one theme group; a fallbackResId of 0 means the
 * group has no fallback array.
 */
package app.theme.apply;

public class ThemeRange {
    public final int nameResId;
    public final int namesResId;
    public final int idsResId;
    public final int fallbackResId;

    public ThemeRange(int nameResId, int namesResId, int idsResId, int fallbackResId) {
        this.nameResId = nameResId;
        this.namesResId = namesResId;
        this.idsResId = idsResId;
        this.fallbackResId = fallbackResId;
    }
}
