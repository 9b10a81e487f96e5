package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.economy.ChunkOwnership;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Validates the footprint of a blueprint: chunk ownership and world bounds.
 *
 * Every chunk touched by a blueprint must be owned by the requesting player.
 * If any single chunk is unclaimed or owned by another player, the entire
 * request is rejected.
 */
public final class BlueprintFootprintValidator {

    private BlueprintFootprintValidator() {}

    /**
     * Result of an ownership check. {@code allowed} is true only when every chunk
     * of the blueprint footprint resolves to the supplied player.
     */
    public record OwnershipResult(
        boolean allowed,
        ChunkPos firstRejectedChunk,
        UUID actualOwner,
        int checkedChunks
    ) {}

    /**
     * Collect the unique chunks touched by every placed block of the blueprint.
     * The returned set preserves insertion order.
     */
    public static Set<ChunkPos> collectChunks(BuildBlueprint blueprint) {
        // LinkedHashSet removes duplicate chunks, so several blocks in one chunk are counted once,
        // and the order of first appearance is kept.
        Set<ChunkPos> chunks = new LinkedHashSet<>();
        if (blueprint == null) {
            return chunks;
        }
        for (BuildBlockEntry entry : blueprint.getAllBlocks()) {
            // Entries with no position are skipped here, while firstOutOfBounds reports them.
            if (entry == null || entry.getPosition() == null) {
                continue;
            }
            chunks.add(new ChunkPos(entry.getPosition()));
        }
        return chunks;
    }

    /**
     * Verify that {@code playerId} owns every chunk of {@code blueprint}.
     * Returns a result describing the first rejected chunk if any chunk is owned
     * by another player or unclaimed.
     */
    public static OwnershipResult requireOwnedBy(BuildBlueprint blueprint, UUID playerId) {
        Set<ChunkPos> chunks = collectChunks(blueprint);
        // A null input or a blueprint with no positioned blocks is always rejected, with no
        // rejected chunk given.
        if (blueprint == null || playerId == null || chunks.isEmpty()) {
            return new OwnershipResult(false, null, null, chunks.size());
        }
        for (ChunkPos chunk : chunks) {
            UUID owner = ChunkOwnership.getChunkOwner(chunk);
            // An unclaimed chunk gives a null owner, which never equals playerId, so it is
            // rejected just like another player's chunk. The check stops at the first failing
            // chunk.
            if (!playerId.equals(owner)) {
                return new OwnershipResult(false, chunk, owner, chunks.size());
            }
        }
        return new OwnershipResult(true, null, playerId, chunks.size());
    }

    /**
     * Returns the first block position that is missing or falls outside the world
     * bounds, or null if every block fits. Returns {@link BlockPos#ZERO} when the
     * level or blueprint is null.
     */
    public static BlockPos firstOutOfBounds(Level level, BuildBlueprint blueprint) {
        if (level == null || blueprint == null) {
            // BlockPos.ZERO is a non-null return meaning invalid input, so callers cannot treat
            // null input as "everything fits".
            return BlockPos.ZERO;
        }
        for (BuildBlockEntry entry : blueprint.getAllBlocks()) {
            BlockPos pos = entry.getPosition();
            if (pos == null || !level.isInWorldBounds(pos)) {
                // An entry with no position returns BlockPos.ZERO, so it is not mistaken for the
                // "all in bounds" result.
                return pos == null ? BlockPos.ZERO : pos;
            }
        }
        return null;
    }
}
