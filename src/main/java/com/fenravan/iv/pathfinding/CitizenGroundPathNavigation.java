package com.fenravan.iv.pathfinding;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathFinder;

/**
 * A ground navigator configured for citizens: doors are both openable and
 * passable, floating in water is allowed, and the node evaluator rejects
 * upward steps that are diagonal.
 */
public class CitizenGroundPathNavigation extends GroundPathNavigation {
    /**
     * These flags cover the navigation itself; createPathFinder sets the same three on its own
     * evaluator, so a change must be made in both places.
     */
    public CitizenGroundPathNavigation(Mob mob, Level level) {
        super(mob, level);

        setCanOpenDoors(true);
        setCanPassDoors(true);
        setCanFloat(true);
    }

    @Override
    protected PathFinder createPathFinder(int maxVisitedNodes) {
        // Replaces the vanilla evaluator so path search uses the citizen step and block rules.
        this.nodeEvaluator = new CitizenWalkNodeEvaluator();
        this.nodeEvaluator.setCanPassDoors(true);
        this.nodeEvaluator.setCanOpenDoors(true);
        this.nodeEvaluator.setCanFloat(true);
        return new PathFinder(this.nodeEvaluator, maxVisitedNodes);
    }
}
