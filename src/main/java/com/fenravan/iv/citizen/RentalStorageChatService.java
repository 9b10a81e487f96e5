/*
 * Executes a parsed storage order for one rental citizen on behalf of its owner and returns a
 * feedback key plus the storage position involved. It refuses any call off the server thread, from
 * anyone but the citizen's owner, from a different level, or for a dead citizen or one with no
 * rental days left. STATUS and UNASSIGN only read or clear the citizen's assignment in
 * SharedRentalStorageIndex. The two assign kinds first pick a storage, either the looked-at chest
 * or barrel after registering it or the first entry the index reports nearby, and then assign it.
 * A successful assignment, or an unassign the index reports as a change, marks the owner's storage
 * map sync dirty.
 */
package com.fenravan.iv.citizen;

import com.fenravan.iv.event.RentalStorageMapSync;
import com.fenravan.iv.world.entity.RentalCitizenEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;

/** Server-thread authority for typed rental-citizen storage commands. */
final class RentalStorageChatService {

    /**
     * storage is null for early failures, STATUS_NONE and UNASSIGNED; an ASSIGN_FAILED after a
     * storage was chosen still carries that chosen position.
     */
    record Result(RentalStorageChatFeedback.Key feedback, BlockPos storage) {}

    private RentalStorageChatService() {}

    /**
     * lookedAt is read only for ASSIGN_LOOKED_AT and may be null for every other kind.
     */
    static Result execute(ServerPlayer player, RentalCitizenEntity citizen,
                          RentalStorageChatOrderParser.Kind kind, BlockPos lookedAt) {
        if (player == null || citizen == null || kind == null
                || kind == RentalStorageChatOrderParser.Kind.NONE
                || player.serverLevel() != citizen.level()
                || !citizen.isAlive() || citizen.getRentalDaysLeft() <= 0
                || !player.getUUID().equals(citizen.getOwnerUUID())) {
            return new Result(RentalStorageChatFeedback.Key.ASSIGN_FAILED, null);
        }
        ServerLevel level = player.serverLevel();
        // Index state is read or changed only below this check, so calls from other threads get
        // ASSIGN_FAILED and leave the index untouched.
        if (!level.getServer().isSameThread()) {
            return new Result(RentalStorageChatFeedback.Key.ASSIGN_FAILED, null);
        }
        UUID owner = player.getUUID();
        SharedRentalStorageIndex index = SharedRentalStorageIndex.get(level);

        if (kind == RentalStorageChatOrderParser.Kind.STATUS) {
            BlockPos assigned = index.assignedStoragePosition(owner, citizen.getUUID());
            return assigned == null
                    ? new Result(RentalStorageChatFeedback.Key.STATUS_NONE, null)
                    : new Result(RentalStorageChatFeedback.Key.STATUS_AT, assigned);
        }
        if (kind == RentalStorageChatOrderParser.Kind.UNASSIGN) {
            if (index.unassignCitizen(owner, citizen.getUUID())) {
                RentalStorageMapSync.markDirty(level, owner);
            }
            // UNASSIGNED is returned even when the citizen had no assignment; only a removal the
            // index reports triggers a map sync.
            return new Result(RentalStorageChatFeedback.Key.UNASSIGNED, null);
        }

        BlockPos selected;
        if (kind == RentalStorageChatOrderParser.Kind.ASSIGN_LOOKED_AT) {
            selected = validateLookedAtStorage(level, lookedAt);
            if (selected == null) {
                return new Result(RentalStorageChatFeedback.Key.LOOK_AT_STORAGE, null);
            }
            // A refused registration fails the order before any assignment is tried, and the
            // looked-at position is returned with ASSIGN_FAILED.
            if (!index.register(owner, selected,
                    com.fenravan.iv.citizen.SharedRentalStorageIndex.Registration.OWNER_REGISTERED,
                    -1)) {
                return new Result(RentalStorageChatFeedback.Key.ASSIGN_FAILED, selected);
            }
        } else {
            // Only the first entry of the list returned by nearby for the citizen's block position
            // is used; an empty list gives NO_NEARBY.
            List<SharedRentalStorageIndex.Entry> nearest = index.nearby(owner, citizen.blockPosition(), 64, 1);
            if (nearest.isEmpty()) {
                return new Result(RentalStorageChatFeedback.Key.NO_NEARBY, null);
            }
            selected = nearest.getFirst().pos();
        }
        if (!index.assignCitizen(owner, citizen.getUUID(), citizen.blockPosition(), selected)) {
            return new Result(RentalStorageChatFeedback.Key.ASSIGN_FAILED, selected);
        }
        RentalStorageMapSync.markDirty(level, owner);
        return new Result(RentalStorageChatFeedback.Key.ASSIGNED, selected.immutable());
    }

    /**
     * Returns null unless the position is inside build height and in a chunk that is already
     * loaded; getChunkNow does not load chunks. The shift by 4 turns block coordinates into chunk
     * coordinates, for example x = -17 becomes chunk -2.
     */
    private static BlockPos validateLookedAtStorage(ServerLevel level, BlockPos pos) {
        if (pos == null || level.isOutsideBuildHeight(pos)
                || level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) {
            return null;
        }
        Block block = level.getBlockState(pos).getBlock();
        // Only blocks that are ChestBlock or BarrelBlock instances qualify, and the position is
        // returned as an immutable copy.
        return block instanceof ChestBlock
                || block instanceof BarrelBlock
                ? pos.immutable() : null;
    }
}
