/*
 * Empty abstract class, used only as the type of the adapters' footer fields.
 */
package app.adapter;

public abstract class Footer {
}
