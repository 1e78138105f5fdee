/*
 * Holds a single static Otto event bus shared across the process.
 */
package app.task;

import com.squareup.otto.Bus;

public class TaskConfig {
    public static Bus client = new Bus();
}
