// Stand-in for Minecraft's ProjectileUtil: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Finds what a projectile's motion or a shooter's sight line hits, nearest first, and builds mob
 * arrows.
 */
public final class ProjectileUtil {
    private ProjectileUtil() {}

    public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> filter) {
        Vec3 motion = projectile.getDeltaMovement();
        Level level = projectile.level();
        Vec3 from = projectile.position();
        Vec3 to = from.add(motion);
        HitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (hit.getType() != HitResult.Type.MISS) to = hit.getLocation();
        HitResult entityHit = getEntityHitResult(level, projectile, from, to, projectile.getBoundingBox().expandTowards(motion).inflate(1.0), filter);
        return entityHit != null ? entityHit : hit;
    }

    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter) {
        double best = Double.MAX_VALUE;
        Entity found = null;
        for (Entity e : level.getEntities(projectile, box, filter)) {
            Optional<Vec3> at = e.getBoundingBox().inflate(0.3).clip(from, to);
            if (at.isPresent()) {
                double d = from.distanceToSqr(at.get());
                if (d < best) {
                    best = d;
                    found = e;
                }
            }
        }
        return found == null ? null : new EntityHitResult(found);
    }

    /** The nearest entity in the box whose outline the segment from start to end crosses, within maxDistanceSqr. */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter, double maxDistanceSqr) {
        double best = maxDistanceSqr;
        EntityHitResult found = null;
        for (Entity e : shooter.level().getEntities(shooter, box, filter)) {
            AABB outline = e.getBoundingBox().inflate(e.getPickRadius());
            Optional<Vec3> at = outline.contains(start) ? Optional.of(start) : outline.clip(start, end);
            if (at.isPresent() && start.distanceToSqr(at.get()) <= best) {
                best = start.distanceToSqr(at.get());
                found = new EntityHitResult(e, at.get());
            }
        }
        return found;
    }

    /**
     * velocity is ignored here; the game uses it to set the arrow's base damage from the mob.
     */
    public static AbstractArrow getMobArrow(LivingEntity shooter, ItemStack arrow, float velocity, ItemStack weapon) {
        ArrowItem item = (ArrowItem) (arrow.getItem() instanceof ArrowItem ? arrow.getItem() : Items.ARROW);
        return item.createArrow(shooter.level(), arrow, shooter, weapon);
    }
}
