package app.task;

/** Marker interface for asynchronous tasks
 *
 */
public interface TaskBase {}
