package app.passcode;

/**
 * Throws a test error. The debug screen queues it on the executor, whose traced task logs the
 * error with the stack of the call that queued it.
 */
public class CrashTrigger implements Runnable {
    public static final CrashTrigger instance = new CrashTrigger();

    @Override
    public void run() {
        throw new RuntimeException("test logging");
    }
}
