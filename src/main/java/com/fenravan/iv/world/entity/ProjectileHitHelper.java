/*
 * Server-side hit lookup: it gathers entities near the projectile that pass the predicate, keeps
 * those whose box contains the projectile's current position, and returns a hit on the closest one
 * at that position, or null.
 */
package com.fenravan.iv.world.entity;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Helper class for manual projectile hit detection.
 * Finds the closest entity whose bounding box contains the projectile's position.
 */
public final class ProjectileHitHelper {

    private ProjectileHitHelper() {}

    @Nullable
    public static EntityHitResult checkInsideEntityAABB(Projectile projectile, Predicate<Entity> canHitPredicate) {
        if (projectile.level().isClientSide()) return null;

        Vec3 projectilePos = projectile.position();
        // The 2-block margin only limits which entities are queried; containment of the exact
        // position decides a hit.
        AABB searchBox = projectile.getBoundingBox().inflate(2.0);
        Entity closest = null;
        double closestDist = Double.MAX_VALUE;

        for (Entity entity : projectile.level().getEntities(projectile, searchBox, canHitPredicate)) {
            AABB entityBox = entity.getBoundingBox();
            if (entityBox.contains(projectilePos)) {
                // Closeness is measured to each entity's position, not its box centre; on equal
                // distances the first one found is kept.
                double dist = entity.position().distanceToSqr(projectilePos);
                if (dist < closestDist) {
                    closestDist = dist;
                    closest = entity;
                }
            }
        }

        return closest != null ? new EntityHitResult(closest, projectilePos) : null;
    }
}
