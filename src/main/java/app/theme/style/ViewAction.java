package app.theme.style;

import android.content.Context;
import android.view.View;

public interface ViewAction {

  /**
   * Only DrawableAction reads the loader; neither implementation reads ctx.
   */
  boolean apply(Context ctx, View view, DrawableLoader loader);
}
