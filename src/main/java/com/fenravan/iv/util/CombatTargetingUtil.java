/*
 * Decides whether a projectile fired by one entity may damage another, resolving both sides to an
 * owner UUID and comparing owners through DiplomacyManager alliance and war state.
 * canProjectileDamage applies its rules in a fixed order: liveness and self checks, AI-event
 * overrides read from the attacker, a blanket rule for monsters, then per-type owner checks, with
 * ownerless vehicles judged by their passengers. Every method is static and no state is held.
 */
package com.fenravan.iv.util;

import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.BatteringRamEntity;
import com.fenravan.iv.world.entity.CatapultEntity;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.entity.RentalCitizenEntity;
import com.fenravan.iv.world.entity.SculkBatteryEntity;
import com.fenravan.iv.world.entity.SpyEntity;
import com.fenravan.iv.world.entity.StarDomeEntity;
import com.fenravan.iv.world.entity.vehicle.VehicleEntity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

import org.jetbrains.annotations.Nullable;

/**
 * Shared combat targeting rules for projectile damage.
 */
public final class CombatTargetingUtil {
    private CombatTargetingUtil() {
    }

    /**
     * Resolves the owner used for combat: a player owns itself, spies report their owner player
     * ID, the other listed types report their stored owner, and null or any other entity yields
     * null, which later rules treat as unowned.
     */
    @Nullable
    public static UUID getCombatOwner(@Nullable Entity entity) {
        if (entity instanceof Player player) {
            return player.getUUID();
        }
        if (entity instanceof BaseSoldierEntity soldier) {
            return soldier.getOwnerUUID();
        }
        if (entity instanceof BaseWorkerEntity worker) {
            return worker.getOwnerUUID();
        }
        if (entity instanceof CitizenEntity citizen) {
            return citizen.getOwnerUUID();
        }
        if (entity instanceof RentalCitizenEntity rental) {
            return rental.getOwnerUUID();
        }
        if (entity instanceof VehicleEntity vehicle) {
            return vehicle.getOwnerUUID();
        }
        if (entity instanceof StarDomeEntity starDome) {
            return starDome.getOwnerUUID();
        }
        if (entity instanceof SculkBatteryEntity sculk_battery) {
            return sculk_battery.getOwnerUUID();
        }
        if (entity instanceof CatapultEntity catapult) {
            return catapult.getOwnerUUID();
        }
        if (entity instanceof BatteringRamEntity ram) {
            return ram.getOwnerUUID();
        }
        if (entity instanceof SpyEntity spy) {
            return spy.getOwnerPlayerId();
        }
        return null;
    }

    public static boolean canProjectileDamage(@Nullable Entity attacker, Entity target) {
        if (target == null || !target.isAlive()) {
            return false;
        }
        // An entity never damages itself, whatever its owner's diplomacy.
        if (attacker != null && target.is(attacker)) {
            return false;
        }
        if (target instanceof Projectile) {
            return false;
        }
        // Both AI-event overrides run before any owner comparison, so an event raider can hit its
        // assigned target without a war declaration.
        if (attacker instanceof BaseSoldierEntity soldier && soldier.canAttackAiEventTarget(target)) {
            return true;
        }
        if (attacker != null && canAiEventActorDamage(attacker, target)) {
            return true;
        }

        UUID attackerOwner = getCombatOwner(attacker);
        // Monsters are valid targets for owned and unowned attackers alike.
        if (target instanceof Monster) {
            return true;
        }
        if (target instanceof SpyEntity spy) {
            UUID spyOwner = spy.getOwnerPlayerId();
            // Passing true makes an unowned spy hostile to everyone; an owned spy is hostile only
            // to an owner at war with its owner.
            return isHostileOwner(attackerOwner, spyOwner, true);
        }
        if (target instanceof Player player) {
            // Creative and spectator players are exempt regardless of diplomacy.
            return !player.isCreative() && !player.isSpectator() && isHostileOwner(attackerOwner, player.getUUID(), false);
        }
        if (target instanceof BaseSoldierEntity soldier) {
            return isHostileOwner(attackerOwner, soldier.getOwnerUUID(), false);
        }
        if (target instanceof VehicleEntity vehicle) {
            UUID vehicleOwner = vehicle.getOwnerUUID();
            // An ownerless vehicle takes its hostility from its riders, so an empty unowned
            // vehicle cannot be hit.
            return vehicleOwner != null
                    ? isHostileOwner(attackerOwner, vehicleOwner, false)
                    : hasHostilePassenger(attackerOwner, vehicle);
        }

        UUID targetOwner = getCombatOwner(target);
        if (targetOwner != null) {
            return isHostileOwner(attackerOwner, targetOwner, false);
        }

        // Unowned non-living entities are never targets.
        if (!(target instanceof LivingEntity)) {
            return false;
        }

        // Unowned living targets may be hit by unowned attackers or by players.
        return attackerOwner == null || attacker instanceof Player;
    }

    /**
     * Only when the raider flag is set and a target player UUID is stored can the actor hit that
     * player (unless creative or spectator) or anything whose combat owner is that player.
     */
    private static boolean canAiEventActorDamage(Entity attacker, Entity target) {
        CompoundTag data = attacker.getPersistentData();
        if (!data.getBoolean("VRRW_AiEventRaider") || !data.hasUUID("VRRW_AiEventTargetPlayer")) {
            return false;
        }

        UUID targetPlayer = data.getUUID("VRRW_AiEventTargetPlayer");
        if (target instanceof Player player) {
            return !player.isCreative() && !player.isSpectator() && targetPlayer.equals(player.getUUID());
        }

        UUID targetOwner = getCombatOwner(target);
        return targetOwner != null && targetPlayer.equals(targetOwner);
    }

    private static boolean hasHostilePassenger(@Nullable UUID attackerOwner, Entity vehicle) {
        // Unowned passengers are skipped; one hostile owned rider makes the whole vehicle a valid
        // target.
        for (Entity passenger : vehicle.getPassengers()) {
            UUID passengerOwner = getCombatOwner(passenger);
            if (passengerOwner != null && isHostileOwner(attackerOwner, passengerOwner, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hostility needs an explicit war: for distinct, non-allied owners A and B the result is true
     * only if DiplomacyManager reports war, so neutral parties cannot harm each other. An unowned
     * attacker is never hostile to an owned target.
     */
    private static boolean isHostileOwner(@Nullable UUID attackerOwner, @Nullable UUID targetOwner, boolean allowUnownedTarget) {
        if (targetOwner == null) {
            return allowUnownedTarget;
        }
        if (attackerOwner == null) {
            return false;
        }
        if (attackerOwner.equals(targetOwner)) {
            return false;
        }
        if (DiplomacyManager.isAlly(attackerOwner, targetOwner)) {
            return false;
        }
        return DiplomacyManager.isAtWar(attackerOwner, targetOwner);
    }
}
