package app.ui.util;

/**
 * Declares no members, so subclasses gain no state or behavior from it.
 */
public abstract class AbstractBase {
}
