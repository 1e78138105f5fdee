package lib.vector.drawable;

import android.animation.TypeEvaluator;

import androidx.core.graphics.PathParser;

/**
 * Morphs one path into another of the same shape, node by node. The library keeps its own
 * evaluator private.
 */
public class PathNodesEvaluator implements TypeEvaluator<PathParser.PathDataNode[]> {
    public PathParser.PathDataNode[] nodes;

    @Override
    public PathParser.PathDataNode[] evaluate(float fraction, PathParser.PathDataNode[] start, PathParser.PathDataNode[] end) {
        if (nodes == null || !PathParser.canMorph(nodes, start)) {
            nodes = PathParser.deepCopyNodes(start);
        }
        for (int i = 0; i < start.length; i++) {
            nodes[i].interpolatePathDataNode(start[i], end[i], fraction);
        }
        return nodes;
    }
}
