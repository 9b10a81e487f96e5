/*
 * Keeps a short, renewable claim on a brewing stand by storing an owner UUID, a citizen UUID and
 * an expiry game tick in the stand block entity's persistent data. acquire creates, renews or
 * refuses the claim, heldBy only reads it, and release clears it for the matching pair. Each entry
 * point first requires the server thread, then acts only on a brewing stand in an already loaded
 * chunk.
 */
package com.fenravan.iv.citizen;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;

/** Exclusive server-owned leases for rental brewing stands. */
final class RentalBrewingStandLease {
    private static final String OWNER = "ivRentalBrewOwner";
    private static final String CITIZEN = "ivRentalBrewCitizen";
    private static final String UNTIL = "ivRentalBrewUntil";
    /**
     * Lease length in game ticks; an expiry counts as live only from now up to now plus twice this
     * value.
     */
    static final int LEASE_TICKS = 200;

    private RentalBrewingStandLease() {
    }

    /**
     * Returns true when the caller holds the lease afterwards, false for null arguments, an
     * unloaded chunk, a non-stand block or a live lease held by another pair.
     */
    static boolean acquire(ServerLevel level, BlockPos pos, UUID owner, UUID citizen) {
        requireServerThread(level);
        if (pos == null || owner == null || citizen == null) {
            return false;
        }
        // getChunkNow only looks up loaded chunks, so no chunk is loaded just for a lease check;
        // shifting by 4 turns block into chunk coordinates.
        if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null
                || !(level.getBlockEntity(pos) instanceof BrewingStandBlockEntity stand)) {
            return false;
        }
        long now = level.getGameTime();
        CompoundTag data = stand.getPersistentData();
        long until = data.getLong(UNTIL);
        // An expiry implausibly far in the future is treated as stale.
        boolean live = until >= now && until - now <= LEASE_TICKS * 2L;
        if (live) {
            if (!data.hasUUID(OWNER) || !data.hasUUID(CITIZEN)
                    || !owner.equals(data.getUUID(OWNER))
                    || !citizen.equals(data.getUUID(CITIZEN))) {
                return false;
            }
            // Only renew once less than half of the lease remains.
            if (owner.equals(data.getUUID(OWNER)) && citizen.equals(data.getUUID(CITIZEN))
                    && until - now > LEASE_TICKS / 2L) {
                return true;
            }
        }
        // Reached for a lapsed, absent or implausible lease, or a matching one near expiry.
        data.putUUID(OWNER, owner);
        data.putUUID(CITIZEN, citizen);
        data.putLong(UNTIL, now + LEASE_TICKS);
        // Marks the block entity dirty so the changed persistent data gets saved.
        stand.setChanged();
        return true;
    }

    static boolean heldBy(ServerLevel level, BlockPos pos, UUID owner, UUID citizen) {
        requireServerThread(level);
        if (pos == null || owner == null || citizen == null
                || level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null
                || !(level.getBlockEntity(pos) instanceof BrewingStandBlockEntity stand)) {
            return false;
        }
        CompoundTag data = stand.getPersistentData();
        long now = level.getGameTime();
        long until = data.getLong(UNTIL);
        return until >= now && until - now <= LEASE_TICKS * 2L
                && data.hasUUID(OWNER) && owner.equals(data.getUUID(OWNER))
                && data.hasUUID(CITIZEN) && citizen.equals(data.getUUID(CITIZEN));
    }

    static void release(ServerLevel level, BlockPos pos, UUID owner, UUID citizen) {
        requireServerThread(level);
        if (pos == null || owner == null || citizen == null
                || level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null
                || !(level.getBlockEntity(pos) instanceof BrewingStandBlockEntity stand)) {
            return;
        }
        CompoundTag data = stand.getPersistentData();
        // Expiry is not checked, so the matching pair can also clear its own lapsed entry.
        if (!data.hasUUID(OWNER) || !data.hasUUID(CITIZEN)
                || !owner.equals(data.getUUID(OWNER)) || !citizen.equals(data.getUUID(CITIZEN))) {
            return;
        }
        data.remove(OWNER);
        data.remove(CITIZEN);
        data.remove(UNTIL);
        stand.setChanged();
    }

    private static void requireServerThread(ServerLevel level) {
        // Throws instead of returning false, so a null level or a call off the server thread fails
        // loudly.
        if (level == null || !level.getServer().isSameThread()) {
            throw new IllegalStateException("Rental brewing lease must run on the server thread");
        }
    }
}
