/*
 * Works out, by reading the world but never changing it, which blocks must be removed and which
 * placed to turn a building made from one blueprint into another in place, and gathers every
 * reason the change cannot go ahead. create first runs blocking checks on an optional prison
 * marker, then walks the combined positions of both blueprints and compares each live block with
 * what each blueprint expects there. Each position ends up as already done, delete, delete then
 * place, place, or conflict. After the walk it checks chunk ownership, sorts deletions top-down
 * and takes placements in the new blueprint's remaining-block order. The returned Result holds
 * immutable copies and reports whether the plan is valid and its first failure.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.prison.PrisonFacilityService;
import com.fenravan.iv.world.level.block.entity.PrisonBlockEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Validated block-state deltas for replacing an owned building in place.
 */
public final class BlueprintUpgradePlan {

    /**
     * One position the plan refuses to change: the live state, what each blueprint expected there
     * and a message. expectedOld or expectedNew is null when that blueprint has no entry at the
     * position. For a blocked prison marker, all three states are the same live state.
     */
    public record Conflict(BlockPos position,
                           BlockState actual,
                           BlockState expectedOld,
                           BlockState expectedNew,
                           String reason) {}

    /**
     * The delete lists are parallel, so index i of deleteExpectedStates is the state seen at
     * deletePositions index i during planning. The place lists are parallel in the same way.
     * originalStates holds the first-seen state of every position to be deleted or placed.
     * affectedChunks also includes chunks of out-of-bounds and unloaded positions, because chunks
     * are collected before those checks.
     */
    public record Result(List<BlockPos> deletePositions,
                         List<BlockState> deleteExpectedStates,
                         List<BlockPos> placePositions,
                         List<BlockState> placeStates,
                         Map<BlockPos, BlockState> originalStates,
                         Set<ChunkPos> affectedChunks,
                         List<Conflict> conflicts,
                         BlockPos firstOutOfBounds,
                         ChunkPos firstUnownedChunk) {

        /**
         * A plan with empty delete and place lists is still valid, for example when every block
         * already matches the new blueprint.
         */
        public boolean isValid() {
            return conflicts.isEmpty()
                    && firstOutOfBounds == null
                    && firstUnownedChunk == null;
        }

        /**
         * Counts distinct positions in originalStates, so a block that is deleted and then
         * replaced at the same position counts once.
         */
        public int changedBlockCount() {
            return originalStates.size();
        }

        /**
         * Reports one failure in a fixed priority: out-of-bounds first, then an unowned chunk,
         * then the earliest conflict in walk order, however many of each exist. The last string is
         * only returned for a valid result.
         */
        public String firstFailureReason() {
            if (firstOutOfBounds != null) {
                return "Blueprint position is outside world bounds: " + firstOutOfBounds.toShortString();
            }
            if (firstUnownedChunk != null) {
                return "Blueprint crosses an unowned chunk: " + firstUnownedChunk;
            }
            if (!conflicts.isEmpty()) {
                Conflict first = conflicts.get(0);
                return first.reason() + " at " + first.position().toShortString();
            }
            return "Unknown blueprint upgrade preflight failure";
        }
    }

    private BlueprintUpgradePlan() {}

    /**
     * Either blueprint may be null and is then treated as empty. preservedMarker is left out of
     * the walk, and a null requestingPlayer skips the ownership check.
     */
    public static Result create(ServerLevel level,
                                BuildBlueprint oldBlueprint,
                                BuildBlueprint newBlueprint,
                                BlockPos preservedMarker,
                                UUID requestingPlayer) {
        // The prison checks run only when the marker is loaded and holds a PrisonBlockEntity; any
        // other block at the marker is simply skipped by the walk.
        if (preservedMarker != null
                && level.isLoaded(preservedMarker)
                && level.getBlockEntity(preservedMarker) instanceof PrisonBlockEntity prison) {
            String blocked = null;
            // First match wins: a running construction, then an architecture version other than 2,
            // then any prisoner or occupied facility slot.
            if (PrisonFacilityService.isUnderConstruction(level, preservedMarker)) {
                blocked = "Für dieses Gebäude läuft bereits ein Umbau.";
            } else if (prison.getArchitectureVersion() != 2) {
                blocked = "Legacy-Gefängnis: kein automatischer Umbau in die größere Architektur. "
                        + "Neues Gebäude errichten und kontrolliert überstellen.";
            } else if (prison.getPrisonerCount() > 0
                    || PrisonFacilityService.occupiedCount(
                    PrisonFacilityService.ensure(level, prison)) > 0) {
                blocked = "Gefängnis ist belegt oder eine Zelle ist reserviert.";
            }
            if (blocked != null) {
                BlockState state = level.getBlockState(preservedMarker);
                // Returns an empty plan with a single conflict at the marker, so isValid is false
                // and firstFailureReason gives the message; no chunks are collected, so ownership
                // is not checked.
                return new Result(List.of(), List.of(), List.of(), List.of(), Map.of(), Set.of(),
                        List.of(new Conflict(preservedMarker, state, state, state, blocked)),
                        null, null);
            }
        }
        Map<BlockPos, BlockState> oldStates = toStateMap(oldBlueprint);
        Map<BlockPos, BlockState> newStates = toStateMap(newBlueprint);
        // Insertion order puts old-blueprint positions first and new-only positions after them,
        // and a position in both is visited once. Conflicts and firstOutOfBounds follow this
        // order.
        Set<BlockPos> positions = new LinkedHashSet<>();
        positions.addAll(oldStates.keySet());
        positions.addAll(newStates.keySet());

        List<BlockPos> deletePositions = new ArrayList<>();
        List<BlockState> deleteExpectedStates = new ArrayList<>();
        // Only used later to filter the new blueprint's entries; the placement order comes from
        // the blueprint, not from this set.
        Set<BlockPos> positionsToPlace = new LinkedHashSet<>();
        Map<BlockPos, BlockState> originalStates = new LinkedHashMap<>();
        Set<ChunkPos> chunks = new LinkedHashSet<>();
        List<Conflict> conflicts = new ArrayList<>();
        BlockPos firstOutOfBounds = null;
        ChunkPos firstUnownedChunk = null;

        for (BlockPos pos : positions) {
            if (pos == null || pos.equals(preservedMarker)) continue;
            chunks.add(new ChunkPos(pos));
            // Only the first out-of-bounds position is kept; its chunk was already added for the
            // ownership check.
            if (!level.isInWorldBounds(pos)) {
                if (firstOutOfBounds == null) firstOutOfBounds = pos.immutable();
                continue;
            }
            if (!level.isLoaded(pos)) {
                // AIR stands in as the actual state because an unloaded block is not read.
                conflicts.add(new Conflict(pos.immutable(), Blocks.AIR.defaultBlockState(),
                        oldStates.get(pos), newStates.get(pos),
                        "Blueprint upgrade chunk is not loaded"));
                continue;
            }

            BlockState expectedOld = oldStates.get(pos);
            BlockState expectedNew = newStates.get(pos);
            BlockState actual = level.getBlockState(pos);

            // A position already in its target state is not recorded in originalStates, so
            // changedBlockCount leaves it out.
            if (expectedNew != null && BlueprintStateMatcher.matches(expectedNew, actual)) {
                continue;
            }

            // A block entity that still stands as the old blueprint placed it is kept with its
            // contents, and the new blueprint's block is not set there. Any other block entity at a
            // position that still needs changing blocks the upgrade.
            if (level.getBlockEntity(pos) != null) {
                if (BlueprintStateMatcher.matches(expectedOld, actual)) continue;
                conflicts.add(new Conflict(pos.immutable(), actual, expectedOld, expectedNew,
                        "Existing block entity requires preservation or migration"));
                continue;
            }

            // A missing entry counts as air. For example, a position that only the old blueprint
            // has means removal.
            boolean newIsAir = expectedNew == null || expectedNew.isAir();
            boolean oldIsAir = expectedOld == null || expectedOld.isAir();
            // Example: the old blueprint had a block here, the new one has none, and the live
            // block still matches the old one, so it is deleted and nothing is placed. An
            // unreplaceable live block the old blueprint never had becomes a conflict.
            if (newIsAir) {
                if (actual.isAir()) {
                    continue;
                }
                if (!oldIsAir && BlueprintStateMatcher.matches(expectedOld, actual)) {
                    addDeletion(pos, actual, deletePositions, deleteExpectedStates, originalStates);
                    continue;
                }
                // Replaceable blocks can be cleared without counting as a conflict.
                if (actual.canBeReplaced() && level.getBlockEntity(pos) == null) {
                    addDeletion(pos, actual, deletePositions, deleteExpectedStates, originalStates);
                    continue;
                }
                conflicts.add(new Conflict(pos.immutable(), actual, expectedOld, expectedNew,
                        "Unrelated block would be removed"));
                continue;
            }

            // A solid block is in the way: it is only replaced when it still matches
            // the old blueprint; otherwise it counts as modified.
            if (!actual.isAir() && !actual.canBeReplaced()) {
                // The old block is deleted first and the new block is placed at the same position
                // afterwards.
                if (!oldIsAir && BlueprintStateMatcher.matches(expectedOld, actual)) {
                    addDeletion(pos, actual, deletePositions, deleteExpectedStates, originalStates);
                    positionsToPlace.add(pos.immutable());
                    continue;
                }
                // Where the old blueprint had air, natural terrain may be dug out
                // for the expansion. Other materials, unbreakable blocks and block
                // entities still conflict.
                if (oldIsAir && isSafeNaturalExpansionBlock(level, pos, actual)) {
                    addDeletion(pos, actual, deletePositions, deleteExpectedStates, originalStates);
                    positionsToPlace.add(pos.immutable());
                    continue;
                }
                conflicts.add(new Conflict(pos.immutable(), actual, expectedOld, expectedNew,
                        level.getBlockEntity(pos) != null
                                ? "Unrelated block entity would be overwritten"
                                : "Unrelated solid block would be overwritten"));
                continue;
            }

            // The live block is air or replaceable, so it is placed over without a deletion entry;
            // putIfAbsent keeps an earlier recorded state.
            originalStates.putIfAbsent(pos.immutable(), actual);
            positionsToPlace.add(pos.immutable());
        }


        // Chunks are checked in the order they were met, stopping at the first chunk the player
        // does not own.
        if (requestingPlayer != null) {
            for (ChunkPos chunk : chunks) {
                if (!ChunkOwnership.isChunkOwnedBy(chunk, requestingPlayer)) {
                    firstUnownedChunk = chunk;
                    break;
                }
            }
        }

        // Indices are sorted rather than positions so the two delete lists stay aligned. The order
        // is highest Y first, then ascending Z, then ascending X. For example, (0,5,0), (0,3,0),
        // (1,5,0) become (0,5,0), (1,5,0), (0,3,0).
        List<Integer> deleteOrder = new ArrayList<>();
        for (int i = 0; i < deletePositions.size(); i++) deleteOrder.add(i);
        deleteOrder.sort(Comparator
                .comparingInt((Integer i) -> deletePositions.get(i).getY()).reversed()
                .thenComparingInt(i -> deletePositions.get(i).getZ())
                .thenComparingInt(i -> deletePositions.get(i).getX()));
        List<BlockPos> sortedDeletes = new ArrayList<>(deletePositions.size());
        List<BlockState> sortedDeleteStates = new ArrayList<>(deleteExpectedStates.size());
        for (int i : deleteOrder) {
            sortedDeletes.add(deletePositions.get(i));
            sortedDeleteStates.add(deleteExpectedStates.get(i));
        }

        List<BlockPos> placePositions = new ArrayList<>();
        List<BlockState> placeStates = new ArrayList<>();
        // Only entries the new blueprint still reports as remaining are placed, so a marked
        // position without a remaining entry gets nothing. Air entries are skipped.
        if (newBlueprint != null) {
            for (BuildBlockEntry entry : newBlueprint.getRemainingBlocks()) {
                BlockPos pos = entry.getPosition();
                if (pos == null || !positionsToPlace.contains(pos)) continue;
                if (entry.getBlockState().isAir()) continue;
                placePositions.add(pos.immutable());
                placeStates.add(entry.getBlockState());
            }
        }

        // Map.copyOf and Set.copyOf do not keep insertion order, so only the lists carry a
        // meaningful order.
        return new Result(List.copyOf(sortedDeletes), List.copyOf(sortedDeleteStates),
                List.copyOf(placePositions), List.copyOf(placeStates),
                Map.copyOf(originalStates), Set.copyOf(chunks), List.copyOf(conflicts),
                firstOutOfBounds == null ? null : firstOutOfBounds.immutable(),
                firstUnownedChunk);
    }

    /**
     * A null blueprint yields an empty map. Entries without a position or state are skipped, and a
     * later entry at the same position overwrites an earlier one.
     */
    private static Map<BlockPos, BlockState> toStateMap(BuildBlueprint blueprint) {
        Map<BlockPos, BlockState> states = new LinkedHashMap<>();
        if (blueprint == null) return states;
        for (BuildBlockEntry entry : blueprint.getAllBlocks()) {
            if (entry == null || entry.getPosition() == null || entry.getBlockState() == null) continue;
            states.put(entry.getPosition().immutable(), entry.getBlockState());
        }
        return states;
    }

    /**
     * Uses originals as the record of handled positions, so a position is added at most once and
     * the parallel lists stay aligned.
     */
    private static void addDeletion(BlockPos pos,
                                    BlockState actual,
                                    List<BlockPos> positions,
                                    List<BlockState> expectedStates,
                                    Map<BlockPos, BlockState> originals) {
        BlockPos immutable = pos.immutable();
        if (!originals.containsKey(immutable)) {
            positions.add(immutable);
            expectedStates.add(actual);
            originals.put(immutable, actual);
        }
    }




    /**
     * Air and replaceable states pass at once. Otherwise a block entity or a negative destroy
     * speed (unbreakable) rejects the block, and only the listed natural terrain and stone types
     * pass.
     */
    private static boolean isSafeNaturalExpansionBlock(ServerLevel level,
                                                       BlockPos pos,
                                                       BlockState state) {
        if (state.isAir() || state.canBeReplaced()) return true;
        if (level.getBlockEntity(pos) != null) return false;
        if (state.getDestroySpeed(level, pos) < 0.0F) return false;
        return state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.DIRT)
                || state.is(Blocks.COARSE_DIRT) || state.is(Blocks.PODZOL)
                || state.is(Blocks.ROOTED_DIRT) || state.is(Blocks.MYCELIUM)
                || state.is(Blocks.STONE) || state.is(Blocks.DEEPSLATE)
                || state.is(Blocks.ANDESITE) || state.is(Blocks.DIORITE)
                || state.is(Blocks.GRANITE) || state.is(Blocks.TUFF)
                || state.is(Blocks.CALCITE) || state.is(Blocks.DRIPSTONE_BLOCK)
                || state.is(Blocks.SAND) || state.is(Blocks.RED_SAND)
                || state.is(Blocks.GRAVEL) || state.is(Blocks.CLAY)
                || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.NETHERRACK)
                || state.is(Blocks.END_STONE);
    }
}
