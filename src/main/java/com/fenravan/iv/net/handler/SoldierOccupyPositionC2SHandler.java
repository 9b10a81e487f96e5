package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.SoldierOccupyPositionC2S;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.entity.vehicle.EnderPearlCannonEntity;
import com.fenravan.iv.world.entity.vehicle.TankEntity;
import com.fenravan.iv.world.entity.vehicle.VehicleMountingEntity;
import com.fenravan.iv.world.entity.vehicle.WaspHunterEntity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server handler for SoldierOccupyPositionC2S.
 *
 * Flow:
 *  1) Validate the player and look up the target Entity by the id sent in the packet.
 *  2) Find the player's nearest soldier that is in FOLLOW mode (within SOLDIER_SEARCH_RADIUS).
 *  3) Attempt to assign soldier into/onto target:
 *      - Panzer (TankEntity): assignCrewOperator(soldier).
 *      - Artillery (EnderPearlCannonEntity): private assignCrewOperator(...) invoked via reflection.
 *      - Interceptor / Bomber / WaspHunter / VehicleMounting: soldier.startRiding(target, true).
 *      - Otherwise: anchor the soldier at a station block (mortar, mg nest, ballista, ...) at the target's position.
 *  4) On success: set soldier.setFollowPlayer(false) and send action bar feedback.
 */
public class SoldierOccupyPositionC2SHandler {

    /**
     * Shared logger for all occupy attempts; success and failure lines are tagged "[Occupy]".
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SoldierOccupyPositionC2SHandler.class);
    /**
     * The soldier search box is the player's bounding box grown by this many blocks on every side,
     * so it is a cube, not a sphere.
     */
    private static final double SOLDIER_SEARCH_RADIUS = 16.0D;
    /**
     * Compared against straight-line distance between entity positions, not squared distance.
     */
    private static final double TARGET_MAX_DISTANCE = 32.0D; // player must be within reasonably close range of target

    public static void handle(SoldierOccupyPositionC2S msg, IPayloadContext ctx) {
        // Everything runs inside enqueueWork so entity lookup and mounting happen on the server
        // thread, not the network thread.
        ctx.enqueueWork(() -> {
            Player contextPlayer = ctx.player();
            if (!(contextPlayer instanceof ServerPlayer player)) return;
            ServerLevel level = player.serverLevel();

            // The id comes from the client, so it may point to nothing or to an entity of any
            // type; both cases are handled below.
            Entity target = level.getEntity(msg.targetEntityId());
            if (target == null) {
                fail(player, "Ziel nicht gefunden.");
                return;
            }

            // Sanity: ensure player not too far from target
            if (target.position().distanceTo(player.position()) > TARGET_MAX_DISTANCE) {
                fail(player, "Ziel zu weit entfernt.");
                return;
            }

            // Find a nearby soldier in FOLLOW mode owned by player
            BaseSoldierEntity soldier = findNearestFollowingSoldier(level, player);
            if (soldier == null) {
                fail(player, "Kein Soldat auf Follow gefunden. Rufe zuerst einen Soldaten zu dir.");
                return;
            }

            // tryOccupy sends its own failure messages for tanks, artillery and mounts, so for
            // those targets the player sees two messages in a row; the later one overwrites the
            // earlier one in the action bar.
            boolean ok = tryOccupy(soldier, target, player);
            if (!ok) {
                fail(player, "Besetzung nicht moeglich fuer dieses Ziel.");
            }
        });
    }

    /**
     * Try to make the soldier occupy the target. Returns true on success.
     * Attempts:
     *  - TankEntity: tank.assignCrewOperator(soldier).
     *  - EnderPearlCannonEntity: assignCrewOperator private -> reflection.
     *  - Interceptor / Bomber / WaspHunter / VehicleMountingEntity: soldier.startRiding(target, true) (direct mount).
     *  - Anything else: anchor the soldier at a station block at the target's position.
     * Any exception is logged and counts as failure.
     */
    private static boolean tryOccupy(BaseSoldierEntity soldier, Entity target, ServerPlayer player) {
        // Any throwable, including reflection errors and the ServerLevel cast, is caught below and
        // turned into a plain false.
        try {
            // 1) Tank: crew operator assignment
            if (target instanceof TankEntity tank) {
                boolean assigned = tank.assignCrewOperator(soldier);
                if (assigned) {
                    // Following is switched off only after the assignment succeeded, so a refused
                    // tank leaves the soldier still following.
                    soldier.setFollowPlayer(false);
                    success(player, tank.getName().getString() + " besetzt durch " + soldier.getName().getString());
                    LOGGER.info("[Occupy] {} assigned as Tank crew (operator).", soldier.getName().getString());
                    return true;
                } else {
                    fail(player, "Panzer hat bereits eine Besatzung.");
                    return false;
                }
            }

            // 2) Ender Pearl Cannon / Artillery (assignCrewOperator private) -> reflection
            if (target instanceof EnderPearlCannonEntity pc) {
                // The method is looked up by name and parameter type; if it is renamed or its
                // signature changes, NoSuchMethodException is thrown and the attempt fails through
                // the catch below.
                Method m = EnderPearlCannonEntity.class.getDeclaredMethod("assignCrewOperator", BaseSoldierEntity.class);
                m.setAccessible(true);
                Object res = m.invoke(pc, soldier);
                // Boolean.TRUE.equals treats a null or non-Boolean result as a refusal instead of
                // throwing.
                if (Boolean.TRUE.equals(res)) {
                    soldier.setFollowPlayer(false);
                    success(player, "Artillerie besetzt durch " + soldier.getName().getString());
                    LOGGER.info("[Occupy] {} assigned as Ender Pearl Cannon crew.", soldier.getName().getString());
                    return true;
                } else {
                    fail(player, "Artillerie hat bereits eine Besatzung.");
                    return false;
                }
            }

            // 3) WaspHunter / Interceptor / Bomber / VehicleMounting -> try direct mount
            if (target instanceof WaspHunterEntity
                    || target.getClass().getSimpleName().contains("INTERCEPTOR")
                    || target.getClass().getSimpleName().contains("Bomber")
                    || target instanceof VehicleMountingEntity) {
                // The true argument forces the mount, skipping the vehicle's normal can-ride
                // checks.
                if (soldier.startRiding(target, true)) {
                    soldier.setFollowPlayer(false);
                    success(player, soldier.getName().getString() + " steigt in " + target.getName().getString());
                    LOGGER.info("[Occupy] {} boarded {}.", soldier.getName().getString(), target.getClass().getSimpleName());
                    return true;
                } else {
                    fail(player, "Einsteigen fehlgeschlagen - kein freier Sitzplatz.");
                    return false;
                }
            }

            // 4) Static station (mortar/ballista/mg nest/emplacement) -> anchor at the block position of the entity.
            BlockPos stationPos = target.blockPosition();
            return occupyStationAtBlock(soldier, player, level(target), stationPos);
        } catch (Throwable t) {
            LOGGER.warn("[Occupy] Fehler bei Besetzung: {}", t.toString());
            return false;
        }
    }

    /**
     * If there is a station block entity (mortar/mg/ballista/...) at the position or directly below it,
     * move the soldier onto it, set the rally point there and make the soldier hold position.
     */
    private static boolean occupyStationAtBlock(BaseSoldierEntity soldier, ServerPlayer player, ServerLevel level, BlockPos pos) {
        // Try to find block entity at pos
        BlockEntity be = level.getBlockEntity(pos);
        // Only one block below is tried; the position is shifted only when a block entity is
        // actually found there.
        if (be == null) {
            // some station entities may be at pos - try nearby block (below)
            be = level.getBlockEntity(pos.below());
            if (be != null) {
                pos = pos.below();
            }
        }

        // Station detection by block entity class name
        String beName = be == null ? "" : be.getClass().getSimpleName().toLowerCase();
        // "mg" also matches any class name containing those two letters, so the "mgnest" test adds
        // nothing.
        boolean isStation = beName.contains("mortar") || beName.contains("mgnest") || beName.contains("mg") || beName.contains("ballista") || beName.contains("emplacement") || beName.contains("stationary");
        if (!isStation) return false;

        // Move soldier to block pos and set hold position
        soldier.moveTo(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, soldier.getYRot(), soldier.getXRot());
        soldier.setRally(pos);
        setHoldPosition(soldier);
        soldier.setFollowPlayer(false);
        success(player, "Stellung besetzt (" + beName + ") durch " + soldier.getName().getString());
        LOGGER.info("[Occupy] {} holds station at {} ({}).", soldier.getName().getString(), pos, beName);
        return true;
    }

    // Utility: find nearest soldier to player that is owned by the player (or unowned) and in FOLLOW mode
    private static BaseSoldierEntity findNearestFollowingSoldier(ServerLevel level, ServerPlayer player) {
        // The predicate already limits results to living soldiers, so the cast in the loop cannot
        // fail.
        List<LivingEntity> nearby = level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(SOLDIER_SEARCH_RADIUS),
                e -> e instanceof BaseSoldierEntity && e.isAlive());
        BaseSoldierEntity best = null;
        // Squared distances are compared so no square root is needed; ties keep the first soldier
        // found.
        double bestDist = Double.MAX_VALUE;
        UUID owner = player.getUUID();
        for (LivingEntity e : nearby) {
            BaseSoldierEntity s = (BaseSoldierEntity) e;
            if (!s.isFollowing()) continue;
            UUID so = s.getOwnerUUID();
            if (so != null && !so.equals(owner)) continue;
            double d = s.distanceToSqr(player);
            if (d < bestDist) {
                bestDist = d;
                best = s;
            }
        }
        return best;
    }

    // Small helpers
    private static ServerLevel level(Entity e) {
        // Callers run on the server thread, where the entity's level is expected to be a
        // ServerLevel; the cast throws if it is not.
        return (ServerLevel) e.level();
    }

    /**
     * Sets the private holdPosition field directly; if that fails, setHolding(true) is tried
     * instead, and if both fail the error is ignored.
     */
    private static void setHoldPosition(BaseSoldierEntity soldier) {
        try {
            Field f = BaseSoldierEntity.class.getDeclaredField("holdPosition");
            f.setAccessible(true);
            f.setBoolean(soldier, true);
        } catch (Throwable ignored) {
            try {
                soldier.setHolding(true);
            } catch (Throwable ignored2) { }
        }
    }

    private static void success(ServerPlayer p, String msg) {
        // The true argument shows the message in the action bar instead of chat; §a makes it
        // green.
        p.displayClientMessage(Component.literal("§a[Stellung] " + msg), true);
    }

    private static void fail(ServerPlayer p, String msg) {
        // Same as success, but with §c for red text.
        p.displayClientMessage(Component.literal("§c[Stellung] " + msg), true);
    }
}
