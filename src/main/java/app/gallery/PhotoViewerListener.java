/*
 * A marker type for PhotoGallery.listener; it declares no methods.
 */
package app.gallery;

public interface PhotoViewerListener {
}
