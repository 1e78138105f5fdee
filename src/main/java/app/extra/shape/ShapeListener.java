package app.extra.shape;

/**
 * Set on the drawing canvas by its screen (DrawingActivityHolder). The canvas keeps its shapes
 * itself, so the screen is asked for nothing.
 */
public interface ShapeListener {
}
