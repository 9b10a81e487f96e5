// Stand-in for Minecraft's PathFinder (no path search is made here): only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.pathfinder;

public class PathFinder {
    private final NodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }
}
