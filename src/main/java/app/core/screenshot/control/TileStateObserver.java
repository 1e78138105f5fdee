package app.core.screenshot.control;

import android.database.ContentObserver;
import android.os.Handler;
import android.service.quicksettings.Tile;

import com.draroza.screenshot.service.CaptureTileService;
import com.draroza.screenshottouch.R;

/**
 * Registered by the quick-settings tile while it listens. On each Settings.System change it sets
 * the tile's state and label again, as the tile does when listening starts.
 */
public class TileStateObserver extends ContentObserver {
    public final CaptureTileService tileService;

    public TileStateObserver(Handler handler, CaptureTileService tileService) {
        super(handler);
        this.tileService = tileService;
    }

    @Override
    public void onChange(boolean selfChange) {
        // As in the tile, a tile that cannot be set is left as it is.
        try {
            Tile tile = tileService.getQsTile();
            tile.setState(Tile.STATE_INACTIVE);
            tile.setLabel(tileService.getString(R.string.capture));
            tile.updateTile();
        } catch (Exception e) {
        }
    }
}
