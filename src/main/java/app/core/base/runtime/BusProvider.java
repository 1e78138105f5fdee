package app.core.base.runtime;

import com.squareup.otto.Bus;

/**
 * The app's event bus. Events are posted and delivered on the main thread.
 */
public class BusProvider {
    public static final Bus bus = new Bus();
}
