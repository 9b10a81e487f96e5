/*
 * Watches for players aiming a firearm at the banker and raises its hands while one does. The goal
 * is always runnable and holds no flags, so it never blocks other goals. Every tenth tick call,
 * unless a robbery is already running, findThreat picks the nearest living non-spectator server
 * player within 8 blocks who holds an item counted as a firearm and looks toward the banker's
 * eyes. A threat raises the hands and records who is holding the banker up. After 60 ticks' worth
 * of checks with no threat, the hands go down and the record is cleared.
 */
package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.world.entity.BankerEntity;

import java.util.EnumSet;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Custom Goal that detects players pointing firearms at the Banker. Checks once every CHECK_INTERVAL_TICKS goal ticks. */
public class BankerHoldupDetectionGoal extends Goal {
    private static final double DETECTION_RADIUS = 8.0;
    /**
     * 8 squared, so distances are compared without a square root.
     */
    private static final double DETECTION_RADIUS_SQ = 64.0;
    private static final int CHECK_INTERVAL_TICKS = 10;
    /**
     * Counted in steps of CHECK_INTERVAL_TICKS, so 6 checks in a row without a threat lower the
     * arms.
     */
    private static final int LOWER_ARMS_GRACE_TICKS = 60;

    private final BankerEntity banker;
    private int cooldown = 0;
    private int graceTicks = 0;

    public BankerHoldupDetectionGoal(BankerEntity banker) {
        this.banker = banker;
        this.setFlags(EnumSet.noneOf(Flag.class));
    }

    @Override
    public boolean canUse() {
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return true;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return false;
    }

    @Override
    public void tick() {
        // The cooldown counts tick calls; it starts at 0, so the first call runs a check at once.
        if (--this.cooldown > 0) {
            return;
        }
        this.cooldown = CHECK_INTERVAL_TICKS;

        if (!(this.banker.level() instanceof ServerLevel)) {
            return;
        }

        if (this.banker.isBeingRobbed()) {
            return;
        }

        Player threat = this.findThreat();
        if (threat instanceof ServerPlayer sp) {
            this.banker.setHandsUp(true);
            this.banker.setHeldUpBy(sp.getUUID());
            this.graceTicks = 0;
        } else if (this.banker.getHeldUpBy() != null) {
            // Grace time only builds up while someone is recorded as holding the banker up, and
            // any new threat sets it back to zero.
            this.graceTicks += CHECK_INTERVAL_TICKS;
            if (this.graceTicks >= LOWER_ARMS_GRACE_TICKS) {
                this.banker.setHandsUp(false);
                this.banker.setHeldUpBy(null);
                this.graceTicks = 0;
            }
        }
    }

    private Player findThreat() {
        Vec3 bankerEye = this.banker.getEyePosition();
        Player closest = null;
        // The bound starts at the radius squared and shrinks with each accepted player, so the
        // nearest qualifying player wins.
        double closestSq = DETECTION_RADIUS_SQ;

        for (Player p : this.banker.level().players()) {
            if (!(p instanceof ServerPlayer) || p.isSpectator() || !p.isAlive()) continue;
            double dSq = p.distanceToSqr(this.banker);
            if (dSq > closestSq) continue;

            ItemStack main = p.getMainHandItem();
            if (!BankerHoldupDetectionGoal.isFirearm(main)) continue;

            Vec3 look = p.getLookAngle().normalize();
            Vec3 toBanker = bankerEye.subtract(p.getEyePosition()).normalize();
            // Both vectors are unit length, so the dot product is the cosine of the angle between
            // look and banker; 0.85 allows about 32 degrees off aim.
            if (look.dot(toBanker) < 0.85) continue;

            closest = p;
            closestSq = dSq;
        }
        return closest;
    }

    private static boolean isFirearm(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        // Firearms are recognised only by words in the item id, so any item whose id contains
        // these words counts; the word "gunpowder" is not taken as "gun".
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().toLowerCase();
        return id.replace("gunpowder", "").contains("gun") || id.contains("pistol") || id.contains("rifle") || id.contains("revolver");
    }
}
