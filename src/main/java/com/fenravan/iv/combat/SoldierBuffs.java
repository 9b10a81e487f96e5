/*
 * Applies level-scaled bonuses to an entity's max health and attack damage as attribute modifiers.
 * Each call first removes the old modifier, so repeated calls replace the bonus rather than stack
 * it.
 */
package com.fenravan.iv.combat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class SoldierBuffs {

    /**
     * Fixed IDs let each call find and remove the modifier added by the previous call.
     */
    private static final ResourceLocation LEVEL_HP_ID = ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "soldier_level_hp");
    private static final ResourceLocation LEVEL_ATK_ID = ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "soldier_level_atk");

    /**
     * Wendet leichte level-skalierte Attributs-Boosts an (+15% HP/Schaden pro Level ueber 1).
     * Idempotent: alte Modifikatoren werden zuerst entfernt.
     */
    public static void applyLevelBuffs(LivingEntity entity, int level) {
        // Level 3 gives 0.30; level 1 or lower gives 0, which leaves no modifier at all. With
        // ADD_MULTIPLIED_BASE, a base health of 20 at level 3 gains 6.
        double bonusFraction = 0.15 * Math.max(0, level - 1);

        AttributeInstance hp = entity.getAttribute(Attributes.MAX_HEALTH);
        // The attribute may be missing on the entity, in which case that bonus is skipped.
        if (hp != null) {
            hp.removeModifier(LEVEL_HP_ID);
            if (bonusFraction > 0) {
                hp.addPermanentModifier(new AttributeModifier(LEVEL_HP_ID, bonusFraction,
                        AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            }
            // A lowered level can shrink max health below the current health, so health is clamped
            // down. Health is never raised when the maximum grows.
            if (entity.getHealth() > entity.getMaxHealth()) entity.setHealth(entity.getMaxHealth());
        }

        AttributeInstance atk = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (atk != null) {
            atk.removeModifier(LEVEL_ATK_ID);
            if (bonusFraction > 0) {
                AttributeModifier mod = new AttributeModifier(LEVEL_ATK_ID, bonusFraction,
                        AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
                atk.addPermanentModifier(mod);
            }
        }
    }
}
