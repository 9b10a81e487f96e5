/*
 * On the server, each entity that joins a level is tested against a fixed set of hostile, raider
 * and Nether mob types, and a matching mob gets a RegistryBasedTargetGoal added to its target
 * selector. The event method does the type tests and hands the mob to the private helper, which
 * installs the goal. Joins on the client side are skipped.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.performance.RegistryBasedTargetGoal;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Adds citizen targeting goals to hostile mobs when they spawn.
 * Uses NeoForge EventBus.
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public class HostileMobTargetingHandler {

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Goals are added only on the logical server, where mob AI runs, so client copies of the
        // same mob are left untouched.
        if (event.getLevel().isClientSide()) return;

        Entity entity = event.getEntity();

        // Each branch returns right after its match, so the helper runs at most once for a single
        // join event even if later checks would also match.
        if (entity instanceof Zombie zombie) {
            addCitizenTargeting(zombie);
            return;
        }
        if (entity instanceof AbstractSkeleton skeleton) {
            addCitizenTargeting(skeleton);
            return;
        }
        if (entity instanceof Creeper creeper) {
            addCitizenTargeting(creeper);
            return;
        }
        if (entity instanceof Spider spider) {
            addCitizenTargeting(spider);
            return;
        }

        // --- Raider mobs ---

        if (entity instanceof Vindicator vindicator) {
            addCitizenTargeting(vindicator);
            return;
        }
        if (entity instanceof Pillager pillager) {
            addCitizenTargeting(pillager);
            return;
        }
        if (entity instanceof Evoker evoker) {
            addCitizenTargeting(evoker);
            return;
        }
        if (entity instanceof Ravager ravager) {
            addCitizenTargeting(ravager);
            return;
        }
        if (entity instanceof Vex vex) {
            addCitizenTargeting(vex);
            return;
        }

        // --- Nether aggressive mobs ---

        if (entity instanceof Piglin piglin) {
            addCitizenTargeting(piglin);
            return;
        }
    }

    /**
     * Generic over PathfinderMob so that every matched type, from zombies to vexes and piglins,
     * can share one helper that reaches the mob's target selector.
     */
    private static <T extends PathfinderMob> void addCitizenTargeting(T mob) {
        // Priority 3 sets where this goal sits among the mob's other target goals, where lower
        // numbers are preferred. The goal is built with this exact mob instance.
        mob.targetSelector.addGoal(3, new RegistryBasedTargetGoal(mob));
    }
}
