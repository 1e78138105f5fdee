/*
 * Gives each item a view type, which ItemAdapter treats as a layout id.
 */
package app.adapter;

public interface Typed {

    int getViewType();
}
