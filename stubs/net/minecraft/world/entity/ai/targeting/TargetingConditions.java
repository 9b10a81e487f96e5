// Stand-in for Minecraft's TargetingConditions: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;

/**
 * Unlike Minecraft's TargetingConditions, this stub's test never checks line of sight, alliance,
 * or whether the attacker may attack the target.
 */
public class TargetingConditions {
    private final boolean combat;
    private double range = -1.0;
    private Predicate<LivingEntity> selector;

    private TargetingConditions(boolean combat) { this.combat = combat; }

    public static TargetingConditions forCombat() { return new TargetingConditions(true); }

    public TargetingConditions range(double range) { this.range = range; return this; }
    public TargetingConditions selector(Predicate<LivingEntity> selector) { this.selector = selector; return this; }

    public boolean test(LivingEntity attacker, LivingEntity target) {
        if (attacker == target || !target.isAlive() || (combat && target.isInvulnerable())) return false;
        if (selector != null && !selector.test(target)) return false;
        return attacker == null || range < 0 || attacker.distanceToSqr(target) <= range * range;
    }
}
