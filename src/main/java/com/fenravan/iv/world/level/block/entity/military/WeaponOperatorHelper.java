package com.fenravan.iv.world.level.block.entity.military;

import com.fenravan.iv.registry.SoldierRegistry;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.inventory.WeaponMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared helper for weapon operator management.
 * Handles finding steps, positioning operators, and operator lifecycle.
 */
public class WeaponOperatorHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(WeaponOperatorHelper.class);

    /**
     * Finds the correct Y position for an operator behind the weapon (stand-on-step vs. step-beside).
     * Tries exactly three candidates in the order
     * [weaponPos.y, weaponPos.y + 1, weaponPos.y - 1], each validated against
     * "feet passable + ground solid"; the first match is returned with +0.1. Nothing found -> fallback
     * weaponPos.y + 0.1.
     */
    public static double findOperatorY(Level level, BlockPos weaponPos, double behindX, double behindZ) {
        int bx = (int) Math.floor(behindX);
        int bz = (int) Math.floor(behindZ);
        int wy = weaponPos.getY();
        // The candidate order prefers level with the weapon, then one step up, then one step down,
        // so a step up wins over a step down when both fit.
        for (int dy : new int[]{0, 1, -1}) {
            int testY = wy + dy;
            BlockPos feetPos = new BlockPos(bx, testY, bz);
            BlockPos groundPos = feetPos.below();
            // Unloaded positions are skipped rather than read, so reading them can never load a
            // chunk.
            if (!level.isLoaded(feetPos) || !level.isLoaded(groundPos)) {
                continue;
            }
            BlockState feetState = level.getBlockState(feetPos);
            BlockState groundState = level.getBlockState(groundPos);
            boolean feetPassable = feetState.getCollisionShape(level, feetPos).isEmpty();
            boolean groundSolid = !groundState.getCollisionShape(level, groundPos).isEmpty();
            if (feetPassable && groundSolid) {
                // The +0.1 lifts the operator slightly above the block surface; e.g. a weapon at
                // y=64 with free feet at y=65 yields 65.1.
                return testY + 0.1;
            }
        }
        // With no valid candidate the operator is still placed at the weapon's own height.
        return wy + 0.1;
    }

    /**
     * Calculates operator position behind the weapon based on facing direction.
     * @param offsetDistance How far behind the weapon
     * @return Vec3 position for operator
     */
    public static Vec3 calculateOperatorPosition(Level level, BlockPos weaponPos, Direction facing, double offsetDistance) {
        // Negative direction = behind
        double offsetX = -facing.getStepX() * offsetDistance;
        // Subtracting the facing step puts the seat behind the weapon; e.g. facing EAST (stepX=1)
        // at x=10 with distance 1.0 gives x=9.5.
        double offsetZ = -facing.getStepZ() * offsetDistance;
        double baseX = weaponPos.getX() + 0.5 + offsetX;
        double baseZ = weaponPos.getZ() + 0.5 + offsetZ;
        double operatorY = findOperatorY(level, weaponPos, baseX, baseZ);
        return new Vec3(baseX, operatorY, baseZ);
    }

    /**
     * Finds an operator soldier by UUID.
     * @param operatorUUID UUID to search for
     * @param maxDistSq Max distance from weapon (squared)
     * @return Found operator or null
     */
    @Nullable
    public static BaseSoldierEntity findOperator(Level level, UUID operatorUUID, BlockPos weaponPos, double maxDistSq) {
        if (operatorUUID == null || level == null) {
            return null;
        }
        // Only the server side holds the soldier registry, so clients always get null.
        if (!(level instanceof ServerLevel serverLevel)) {
            return null;
        }
        // UUID-Lookup aus der Registry
        BaseSoldierEntity soldier = SoldierRegistry.getInstance().getSoldier(serverLevel, operatorUUID);
        if (soldier == null || !soldier.isAlive()) {
            return null;
        }
        // Soldiers that wandered beyond maxDistSq from the weapon's center count as absent, as if
        // not found.
        if (soldier.distanceToSqr(Vec3.atCenterOf(weaponPos)) > maxDistSq) {
            return null;
        }
        return soldier;
    }

    /**
     * Keeps operator in position and prevents pathfinding.
     */
    public static void keepOperatorInPosition(BaseSoldierEntity operator, Level level, BlockPos weaponPos, 
            Direction facing, double offsetDistance, float weaponYaw) {
        Vec3 operatorPos = calculateOperatorPosition(level, weaponPos, facing, offsetDistance);
        operator.setPos(operatorPos);
        operator.setYRot(weaponYaw);
        operator.setYHeadRot(weaponYaw);
        operator.setYBodyRot(weaponYaw);
        // Stopping navigation each call keeps the soldier from walking off the position it was
        // just snapped to.
        operator.getNavigation().stop();
    }

    /**
     * Tries to assign a following player soldier to the weapon.
     * Returns true if successful.
     */
    public static boolean tryAssignFollowingSoldier(Level level, Player player, BlockPos weaponPos, 
            String weaponName, Predicate<BaseSoldierEntity> assignCallback) {
        if (level == null || level.isClientSide()) {
            return false;
        }

        // Vorauswahl aus der Registry im Chunk-Radius 1 um den Spieler; das eigentliche
        // Kriterium ist der 16-Block-distanceTo-Filter.
        ChunkPos center = new ChunkPos(player.blockPosition());
        List<BaseSoldierEntity> followingSoldiers = new ArrayList<>();
        for (BaseSoldierEntity soldier : SoldierRegistry.getInstance()
                .getSoldiersInChunkRadius((ServerLevel) level, center, 1)) {
            if (player.getUUID().equals(soldier.getOwnerUUID()) &&
                soldier.isFollowing() &&
                soldier.distanceTo(player) < 16.0) {
                followingSoldiers.add(soldier);
            }
        }

        if (!followingSoldiers.isEmpty()) {
            // One candidate is picked at random; if the callback rejects it, no other candidate is
            // tried and false is returned without a message.
            BaseSoldierEntity chosenSoldier = followingSoldiers.get(level.getRandom().nextInt(followingSoldiers.size()));
            if (assignCallback.test(chosenSoldier)) {
                chosenSoldier.setRally(weaponPos);
                player.sendSystemMessage(Component.literal("§a" + chosenSoldier.getName().getString() + " besetzt " + weaponName + "!"));
                return true;
            }
        } else {
            player.sendSystemMessage(Component.literal("§eKein Soldat folgt dir! Schicke einen Soldaten auf Follow, um " + weaponName + " zu besetzen."));
        }
        return false;
    }

    /**
     * Releases an operator from the weapon position.
     */
    public static void releaseOperatorFromPosition(BaseSoldierEntity operator, BlockPos weaponPos, 
            Direction facing, double releaseDistance) {
        // Release position is behind the weapon by releaseDistance
        Vec3 releasePos = new Vec3(
            weaponPos.getX() + 0.5 - facing.getStepX() * releaseDistance,
            weaponPos.getY(),
            weaponPos.getZ() + 0.5 - facing.getStepZ() * releaseDistance
        );
        operator.setPos(releasePos);
    }

    /**
     * Handles the standard right-click interaction for weapon blocks.
     * Manages ammo refill, operator management, autonomous toggle, and GUI opening.
     * @param player The interacting player
     * @param hand The interaction hand
     * @param station The weapon block entity implementing WeaponStation
     * @param weaponName Display name for messages (e.g., "Das Geschütz", "Die Ballista")
     * @param menuFallback Optional fallback for menu opening (if not provided, uses openWeaponMenu(player, station, weaponName))
     * @return InteractionResult indicating success/failure
     */
    public static InteractionResult handleUse(
            Player player,
            InteractionHand hand,
            WeaponStation station,
            String weaponName,
            @Nullable Consumer<Player> menuFallback
    ) {
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        Level level = player.level() instanceof Level l ? l : null;
        if (level == null || level.isClientSide()) {
            // The client reports success without acting so the server alone decides the outcome.
            return InteractionResult.sidedSuccess(true);
        }

        ItemStack held = player.getItemInHand(hand);

        // Ammo item in hand: refill turret (greift auch mit Operator)
        if (station.acceptsItem(held) && station.getAmmo() < station.getMaxAmmo()) {
            int free = station.getMaxAmmo() - station.getAmmo();
            int take = Math.min(held.getCount(), free);
            if (take > 0) {
                station.addAmmo(take);
                if (!player.isCreative()) {
                    held.shrink(take);
                }
                level.playSound(null, player.blockPosition(), SoundEvents.IRON_GOLEM_REPAIR, SoundSource.BLOCKS, 0.7f, 1.2f);
                player.displayClientMessage(Component.literal("§a+" + take + " " + weaponName + " — " + station.getAmmo() + "/" + station.getMaxAmmo()), true);
            }
            // CONSUME is returned even when nothing was taken, so a matching ammo item never opens
            // the menu.
            return InteractionResult.CONSUME;
        }

        // Empty hand only:
        if (!held.isEmpty()) return InteractionResult.PASS;

        // Shift+RMB: pull the operator off the weapon
        if (player.isShiftKeyDown() && station.hasOperator()) {
            // The order matters: with an operator present, Shift+RMB always releases it and never
            // reaches the mount or the toggle below.
            station.releaseOperator();
            player.sendSystemMessage(Component.literal("§a" + weaponName + ": Schütze abgezogen."));
            return InteractionResult.CONSUME;
        }

        // RMB with a following unit nearby: station that unit on the weapon
        if (station.tryAssignFollowingSoldier(player, weaponName)) {
            return InteractionResult.CONSUME;
        }

        // Shift+RMB: take over manual control (only for manual stations)
        if (player.isShiftKeyDown() && station.canBePlayerControlled()) {
            boolean mounted = WeaponMountController.startMount(player, station);
            // A failed mount falls through to the autonomous toggle or the menu instead of
            // returning.
            if (mounted) {
                player.displayClientMessage(Component.literal("§b" + weaponName + ": Du übernimmst die Kontrolle."), true);
                return InteractionResult.CONSUME;
            }
        }

        // Shift+RMB: toggle autonomous mode
        if (player.isShiftKeyDown() && station.isAutonomous()) {
            boolean nowActive = station.toggleActive();
            player.displayClientMessage(Component.literal(nowActive
                    ? "§a" + weaponName + ": AKTIVIERT"
                    : "§c" + weaponName + ": DEAKTIVIERT"), true);
            return InteractionResult.CONSUME;
        }

        // Otherwise open the weapon GUI (weapon info).
        if (menuFallback != null) {
            menuFallback.accept(player);
        } else {
            openWeaponMenu(player, station, weaponName);
        }
        return InteractionResult.CONSUME;
    }

    /**
     * Convenience overload that uses the standard WeaponMenu for menu fallback.
     */
    public static InteractionResult handleUse(Player player, InteractionHand hand, WeaponStation station, String weaponName) {
        return handleUse(player, hand, station, weaponName, null);
    }

    /**
     * Opens the standard weapon menu GUI. Works with both block entities and entities.
     * @param player The player to open menu for
     * @param station The weapon station with getStationBlockPos() and/or getStationEntity()
     * @param weaponName Display name in the GUI title
     */
    public static void openWeaponMenu(Player player, WeaponStation station, String weaponName) {
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        BlockPos pos = station.getStationBlockPos();
        // An entity id of 0 means no station entity; createMenu then uses the block position, or
        // BlockPos.ZERO when none exists.
        int entityId = station.getStationEntity() != null ? station.getStationEntity().getId() : 0;
        ContainerData data = WeaponMenu.createData(station);

        MenuProvider provider = new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return Component.literal(weaponName);
            }

            @Override
            public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
                // If we have an entityId, use the new constructor
                if (entityId != 0) {
                    return new WeaponMenu(id, inv, entityId, data);
                }
                // Fallback to BlockPos for block entities
                return new WeaponMenu(id, inv, pos != null ? pos : BlockPos.ZERO, data);
            }
        };

        // The block position and entity id written here must match what the client-side menu
        // reads, in this order.
        serverPlayer.openMenu(provider, buf -> {
            buf.writeBlockPos(pos != null ? pos : BlockPos.ZERO);
            buf.writeVarInt(entityId);
        });
    }
}
