package com.fenravan.iv.world.level.block.entity.military;

import com.fenravan.iv.world.entity.WeaponOperatorEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

/**
 * Shared "seat/dismount" logic for weapon stations. Generic across weapon types — each station
 * merely exposes {@link WeaponStation#canBePlayerControlled()} and delegates here.
 */
public final class WeaponMountController {

    private WeaponMountController() {
    }

    /**
     * Spawns a weapon-operator seat entity at the station and mounts the player onto it.
     *
     * @return true if the player is now mounted.
     */
    public static boolean startMount(Player player, WeaponStation station) {
        // Every refusal returns false before any entity is created, so a rejected mount leaves no
        // seat entity behind.
        if (!station.canBePlayerControlled()) {
            return false;
        }
        if (player.level().isClientSide()) {
            return false;
        }
        BlockPos pos = station.getStationBlockPos();
        if (pos == null) {
            return false;
        }
        if (station.hasOperator()) {
            return false;
        }
        // A station already claimed by another player's UUID refuses the mount; the same player
        // may mount again.
        if (station.getPlayerController() != null
                && !station.getPlayerController().equals(player.getUUID())) {
            return false;
        }

        Level level = player.level();
        Direction facing = facingOf(level, pos);
        Vec3 seat = WeaponOperatorHelper.calculateOperatorPosition(level, pos, facing, 1.0);

        WeaponOperatorEntity op = new WeaponOperatorEntity(level);
        op.setWeaponPos(pos);
        op.setPos(seat.x, seat.y, seat.z);
        op.setYRot(facing.toYRot());
        op.setYHeadRot(facing.toYRot());

        // The controller is only recorded after the seat was added and the player is riding it; if
        // riding fails the fresh seat is discarded so no empty seat stays in the world.
        if (!level.addFreshEntity(op)) {
            return false;
        }
        if (!player.startRiding(op, true)) {
            op.discard();
            return false;
        }

        station.setPlayerController(player.getUUID());
        return true;
    }

    /** Reads the "facing" property via a scan (works for any weapon block using HORIZONTAL_FACING). */
    private static Direction facingOf(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        for (Property<?> prop : state.getProperties()) {
            // Matches by property name and value class rather than one fixed property, so any
            // block with a Direction property named "facing" works.
            if ("facing".equals(prop.getName()) && prop.getValueClass() == Direction.class) {
                Object value = state.getValue(prop);
                if (value instanceof Direction d) {
                    return d;
                }
            }
        }
        // Blocks without such a property default to NORTH.
        return Direction.NORTH;
    }
}
