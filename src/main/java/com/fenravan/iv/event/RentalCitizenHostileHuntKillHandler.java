/*
 * Passes kills made by a Rental Citizen to that citizen's build manager as hostile-hunt kills. A
 * death counts only when the damage source's owning entity is the citizen and the direct entity is
 * either the citizen itself or an arrow whose owner is the citizen.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.citizen.RentalCitizenBuildManager;
import com.fenravan.iv.world.entity.RentalCitizenEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

@EventBusSubscriber(modid = "intelligentvillagers")
public final class RentalCitizenHostileHuntKillHandler {
    private RentalCitizenHostileHuntKillHandler() {}

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        Entity damageOwner = event.getSource().getEntity();
        if (!(damageOwner instanceof RentalCitizenEntity citizen)) return;

        // Only count kills the citizen dealt itself, by melee or by its own arrow.
        Entity direct = event.getSource().getDirectEntity();
        // Other projectiles, or arrows owned by someone else, fail this check even when the
        // citizen is named as the source.
        boolean managerAttack = direct == citizen
                || (direct instanceof AbstractArrow arrow && arrow.getOwner() == citizen);
        if (!managerAttack) return;

        RentalCitizenBuildManager manager = RentalCitizenBuildManager.get(citizen);
        if (manager != null) {
            manager.onDirectHostileHuntKill(event.getEntity());
        }
    }
}
