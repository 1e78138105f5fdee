/*
 * Interface with no members; ReorderCallback accepts it but casts it to ItemAdapter.
 */
package app.adapter;

public interface Reorderable {
}
