/*
 * Loads image files from cacheDir into drawables and keeps two LruCaches of 30 entries each. The
 * first holds decoded bitmaps with their nine-patch padding, keyed by file name. The second holds
 * drawable constant states, keyed by DrawableAction. loadDrawable decodes a file once, then wraps
 * the cached bitmap on each call, as a NinePatchDrawable for a valid ".9.png" or as a
 * BitmapDrawable otherwise.
 */
package app.theme.style;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.LruCache;
import android.util.Pair;

import app.debug.LegacyLogger;
import app.util2.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DrawableLoader {

  /**
   * The default LruCache sizeOf counts entries, so the limit is 30 items whatever their byte size.
   */
  public final LruCache<String,Pair<Bitmap,Rect>> bitmapCache = new LruCache<>(30);
  public final LruCache<DrawableAction,Drawable.ConstantState> stateCache = new LruCache<>(30);
  /**
   * Resources come from the application context, not from any activity.
   */
  public final Context context = AppUtils.getApplication();
  /**
   * Base folder that every drawable name is resolved against when it is not yet cached.
   */
  public File cacheDir;

  public DrawableLoader() {
  }

  public void cacheState(DrawableAction state, Drawable drawable) {
    // Drawables that expose no ConstantState are simply not cached.
    Drawable.ConstantState cs = drawable.getConstantState();
    if (cs != null) {
      stateCache.put(state, cs);
    }
  }

  public Drawable loadDrawable(String drawableName, boolean tiled) {
    Drawable drawable = null;
    Pair<Bitmap,Rect> info = bitmapCache.get(drawableName);
    if (info == null) {
      int density = context.getResources().getDisplayMetrics().densityDpi;
      BitmapFactory.Options options = new BitmapFactory.Options();
      // Sources are treated as drawn at 320 dpi and scaled to the device density, e.g. a 100 px
      // image becomes 150 px on a 480 dpi screen.
      options.inDensity = 320;
      options.inScreenDensity = density;
      options.inTargetDensity = density;
      options.inDither = true;
      options.inScaled = true;
      File file = new File(cacheDir, drawableName);
      // decodeStream fills this with the nine-patch padding when the image has one.
      Rect padding = new Rect();
      Bitmap bitmap = null;
      FileInputStream in = null;
      try {
        in = new FileInputStream(file);
        bitmap = BitmapFactory.decodeStream(in, padding, options);
      } catch (FileNotFoundException e) {
        LegacyLogger.logException(e);
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (IOException e) {
            LegacyLogger.logException(e);
          }
        }
      }
      // Failed decodes are not cached, so the file is read again on the next request.
      if (bitmap != null) {
        info = new Pair<>(bitmap, padding);
        bitmapCache.put(drawableName, info);
      }
    }
    if (info != null) {
      Bitmap bitmap = info.first;
      Rect padding = info.second;
      // Nine-patch handling needs both the ".9.png" suffix and a valid chunk; otherwise the image
      // drops to the plain bitmap path below.
      if (drawableName.endsWith(".9.png")) {
        byte[] chunk = bitmap.getNinePatchChunk();
        if (NinePatch.isNinePatchChunk(chunk)) {
          drawable = new NinePatchDrawable(context.getResources(), bitmap, chunk, padding, null);
        }
      }
      if (drawable == null) {
        drawable = new BitmapDrawable(context.getResources(), bitmap);
        // Tiling is applied only to plain bitmaps, never to nine-patches.
        if (tiled) {
          ((BitmapDrawable)drawable).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
      }
    }
    return drawable;
  }
}
