/*
 * Listens for detonating explosions. When an explosion's direct source entity is the mod's Ghast
 * fireball, it tells that fireball its primary explosion has detonated; all other explosions are
 * ignored.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.world.entity.GhastFireballEntity;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Marks a Ghast fireball when an explosion directly caused by it detonates.
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public final class GhastExplosionLifecycleHandler {
    private GhastExplosionLifecycleHandler() {
    }

    @SubscribeEvent
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (event.getExplosion().getDirectSourceEntity() instanceof GhastFireballEntity fireball) {
            fireball.markPrimaryExplosionDetonated();
        }
    }
}
