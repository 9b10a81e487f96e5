/*
 * Keeps the level's prison registry (PrisonCellManager) in step with the live blocks around each
 * prison control block. ensure finds or registers the prison record, and survey builds on it: it
 * flood-fills roofed, walkable floor from an intake spot to find cell doors, registers new valid
 * doors as numbered cells, picks a release spot outside, and rechecks every stored cell. setDoor
 * writes both halves of a cell door together, and mayUseCellKey and operatesCell decide who may
 * work a registered cell door. Changes to the registry end with setDirty so they are saved.
 */
package com.fenravan.iv.prison;

import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.event.PlayerPrisonHandler;
import com.fenravan.iv.world.level.block.CellDoorBlock;
import com.fenravan.iv.world.level.block.entity.PoliceStationBlockEntity;
import com.fenravan.iv.world.level.block.entity.PrisonBlockEntity;
import com.fenravan.iv.world.upgrade.CreativeModeUpgradeRegistry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/** Authoritative convergence between the durable prison registry and live blocks. */
public final class PrisonFacilityService {
    private PrisonFacilityService() {}

    /**
     * Horizontal neighbours only; survey handles steps up and down separately with its dy loop.
     */
    private static final Direction[] DIRECTIONS = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};

    /**
     * A prison counts as under construction when an active creative-mode upgrade task preserves a
     * marker at exactly this position.
     */
    public static boolean isUnderConstruction(ServerLevel level, BlockPos marker) {
        return CreativeModeUpgradeRegistry.getActiveTasks(level).stream()
                .anyMatch(task -> marker.equals(task.getPreservedMarkerPos()));
    }

    /**
     * Looks the record up by control-block position; a missing one is registered with the kind
     * taken from the block entity and then re-read by the returned id.
     */
    public static PrisonCellManager.PrisonData ensure(ServerLevel level, PrisonBlockEntity be) {
        PrisonCellManager registry = PrisonCellManager.get(level);
        PrisonCellManager.PrisonData prison = registry.getPrisonAt(level, be.getBlockPos());
        if (prison == null) {
            UUID id = registry.registerPrison(
                    level, be.getBlockPos(), "alliance_prison".equals(be.getFacilityKind()),
                    be.getFacilityAlliance(), 0);
            prison = registry.getPrison(id);
        }
        // Only block entities with an architecture version above 0 push their kind and alliance
        // onto an existing record. Objects.equals treats a null alliance on both sides as
        // unchanged.
        if (be.getArchitectureVersion() > 0
                && (prison.isAlliancePrison != "alliance_prison".equals(be.getFacilityKind())
                        || !Objects.equals(prison.allianceId, be.getFacilityAlliance()))) {
            prison.isAlliancePrison = "alliance_prison".equals(be.getFacilityKind());
            prison.allianceId = be.getFacilityAlliance();
            registry.setDirty();
        }
        return prison;
    }

    /**
     * Always returns the record, even when the survey is skipped or aborted, so callers read
     * surveyComplete and surveyStatus to learn the outcome.
     */
    public static PrisonCellManager.PrisonData survey(ServerLevel level, PrisonBlockEntity be, boolean force) {
        PrisonCellManager registry = PrisonCellManager.get(level);
        PrisonCellManager.PrisonData prison = ensure(level, be);
        long now = level.getGameTime();
        // lastSurvey is reset so that the first survey after construction ends runs at once
        // instead of waiting out the cooldown.
        if (isUnderConstruction(level, be.getBlockPos())) {
            prison.surveyComplete = false;
            prison.lastSurvey = Long.MIN_VALUE;
            prison.surveyStatus = "Aufnahme gesperrt: Gebäude wird umgebaut";
            return prison;
        }
        // Without force, a survey younger than 200 game ticks is reused: with the last survey at
        // 1000, now 1150 returns early and now 1200 runs.
        if (!force && prison.lastSurvey != Long.MIN_VALUE && now - prison.lastSurvey < 200) return prison;
        // The timestamp is set before the search, so a failed start below still begins the
        // cooldown.
        prison.lastSurvey = now;
        prison.surveyComplete = false;
        BlockPos start = PrisonGeometry.safeNear(level, be.getBlockPos(), 3);
        if (start == null) {
            prison.surveyStatus = "Kein freier Aufnahmeplatz am Kontrollblock";
            return prison;
        }
        prison.intakePos = start;

        // found caches one inspection per lower door half, so a door reached from several tiles is
        // inspected once; seen expands each position at most once.
        Map<BlockPos, CellGeometry.Result> found = new HashMap<>();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> todo = new ArrayDeque<>();
        todo.add(start);
        BlockPos exit = null;
        boolean exhausted = false;
        // Breadth-first search limited to 6000 newly dequeued positions; running out marks the
        // survey incomplete, but doors found so far are still registered.
        int budget = 6000;
        while (!todo.isEmpty()) {
            BlockPos here = todo.removeFirst();
            if (!seen.add(here)) continue;
            if (budget-- <= 0) { exhausted = true; break; }
            // Positions beyond 96 blocks (by squared distance) from the control block, or more
            // than 12 levels above or below it, are dropped without being expanded.
            if (here.distSqr(be.getBlockPos()) > 96.0 * 96.0 || Math.abs(here.getY() - be.getBlockPos().getY()) > 12) {
                continue;
            }
            // An unroofed tile is treated as outside and ends the walk there; the safe one nearest
            // the start becomes the release candidate.
            if (!PrisonGeometry.roofed(level, here)) {
                if (PrisonGeometry.safe(level, here) && (exit == null || here.distSqr(start) < exit.distSqr(start))) {
                    exit = here;
                }
                continue;
            }
            for (Direction direction : DIRECTIONS) {
                BlockPos next = here.relative(direction);
                if (!PrisonGeometry.loaded(level, next)) continue;
                BlockState state = level.getBlockState(next);
                // A lower cell-door half is inspected as a candidate cell; a valid one stops the
                // walk, an invalid one falls through to the normal stand check.
                if (state.getBlock() instanceof CellDoorBlock
                        && state.getValue(CellDoorBlock.HALF) == DoubleBlockHalf.LOWER) {
                    CellGeometry.Result result = found.computeIfAbsent(
                            next.immutable(), key -> PrisonGeometry.inspect(level, key));
                    if (result.valid()) continue; // the door is an atomic boundary; never walk through it
                }
                // Tries the same level first, then one up, then one down, and enqueues only the
                // first that fits. Going up needs empty space two above the current tile, and
                // going down needs it two above the target, so there is headroom while the level
                // changes.
                for (int dy : new int[] {0, 1, -1}) {
                    BlockPos q = next.offset(0, dy, 0);
                    if (!seen.contains(q) && PrisonGeometry.corridorStand(level, q)
                            && (dy <= 0 || level.getBlockState(here.above(2))
                                    .getCollisionShape(level, here.above(2)).isEmpty())
                            && (dy >= 0 || level.getBlockState(q.above(2))
                                    .getCollisionShape(level, q.above(2)).isEmpty())) {
                        todo.add(q.immutable());
                        break;
                    }
                }
            }
        }
        // If no safe unroofed tile was reached, the release position from the earlier survey is
        // kept.
        if (exit != null) prison.releasePos = exit;
        List<BlockPos> doors = new ArrayList<>(found.keySet());
        // Sorting by Y, then Z, then X numbers new cells in a fixed order, e.g. doors at (5,64,2)
        // and (1,64,9) get n and n+1.
        doors.sort(Comparator.<BlockPos>comparingInt(BlockPos::getY).thenComparingInt(BlockPos::getZ)
                .thenComparingInt(BlockPos::getX));
        // Numbers continue after the highest existing one: with cells 1, 2 and 5 the next is 6; an
        // empty prison starts at 1.
        int number = prison.cells.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
        for (BlockPos door : doors) {
            CellGeometry.Result result = found.get(door);
            if (!result.valid()) continue;
            boolean foreign = false;
            // A door that another prison in the same dimension already holds is skipped, so it is
            // not registered here a second time.
            for (PrisonCellManager.PrisonData other : registry.allPrisons()) {
                if (other.prisonId.equals(prison.prisonId) || !other.dimension.equals(prison.dimension)) continue;
                for (PrisonCellManager.CellData cell : other.cells.values()) {
                    if (cell.doorPos.equals(door)) foreign = true;
                }
            }
            if (foreign) continue;
            boolean existing = false;
            for (PrisonCellManager.CellData cell : prison.cells.values()) {
                if (cell.doorPos.equals(door)) existing = true;
            }
            if (!existing) registry.registerCell(prison.prisonId, number++, PrisonGeometry.block(result.stand()), door);
        }

        int valid = 0;
        int invalid = 0;
        // Rechecks every stored cell, including those the walk did not reach: a cell stays valid
        // only if its door still inspects valid and the stand block still equals cellPos. Only
        // valid cells get their plate updated.
        for (PrisonCellManager.CellData cell : prison.cells.values()) {
            CellGeometry.Result result = PrisonGeometry.inspect(level, cell.doorPos);
            cell.structurallyValid = result.valid()
                    && cell.cellPos.equals(PrisonGeometry.block(result.stand()));
            cell.validationMessage = result.reason();
            if (cell.structurallyValid) {
                valid++;
                registry.updatePlate(level, cell);
            } else invalid++;
        }
        prison.surveyComplete = !exhausted;
        prison.surveyStatus = (exhausted ? "Prüfgrenze erreicht; " : "") + valid + " gültige, "
                + invalid + " gesperrte Zellen";
        registry.setDirty();
        return prison;
    }

    public static int validCount(PrisonCellManager.PrisonData prison) {
        return (int) prison.cells.values().stream().filter(c -> c.structurallyValid).count();
    }

    public static int occupiedCount(PrisonCellManager.PrisonData prison) {
        return (int) prison.cells.values().stream().filter(PrisonCellManager.CellData::isOccupied).count();
    }

    /**
     * anyHalf may be either half; the lower position is derived from HALF. Nothing is written, and
     * false is returned, unless both halves form a consistent pair.
     */
    public static boolean setDoor(ServerLevel level, BlockPos anyHalf, boolean open, boolean locked) {
        if (anyHalf == null || !PrisonGeometry.loaded(level, anyHalf)) return false;
        BlockState state = level.getBlockState(anyHalf);
        if (!(state.getBlock() instanceof CellDoorBlock)) return false;
        BlockPos pos = state.getValue(CellDoorBlock.HALF) == DoubleBlockHalf.UPPER ? anyHalf.below() : anyHalf;
        if (!PrisonGeometry.grid(level).pairedDoor(PrisonGeometry.pos(pos))) return false;
        state = level.getBlockState(pos);
        boolean changed = state.getValue(CellDoorBlock.OPEN) != open;
        BlockState lower = state.setValue(CellDoorBlock.OPEN, open).setValue(CellDoorBlock.LOCKED, locked);
        // Both halves are written from the same lower state, so OPEN and LOCKED stay equal across
        // the pair, which pairedDoor requires. UPDATE_CLIENTS does not notify neighbours, so the
        // updateNeighborsAt calls below do that.
        level.setBlock(pos, lower, Block.UPDATE_CLIENTS);
        level.setBlock(pos.above(), lower.setValue(CellDoorBlock.HALF, DoubleBlockHalf.UPPER), Block.UPDATE_CLIENTS);
        level.updateNeighborsAt(pos, state.getBlock());
        level.updateNeighborsAt(pos.above(), state.getBlock());
        // The sound plays only when the open state actually changes, so relocking a closed door is
        // silent.
        if (changed) {
            level.playSound(null, pos, open ? SoundEvents.IRON_DOOR_OPEN : SoundEvents.IRON_DOOR_CLOSE,
                    SoundSource.BLOCKS, 0.9f, 0.85f);
        }
        return true;
    }

    /**
     * Null or imprisoned players are refused. A position matching either half of a registered cell
     * door in the player's dimension is left to operatesCell, and any other door is allowed.
     */
    public static boolean mayUseCellKey(ServerPlayer player, BlockPos door) {
        if (player == null || PlayerPrisonHandler.isImprisoned(player.getUUID())) return false;
        PrisonCellManager registry = PrisonCellManager.get(player.serverLevel());
        for (PrisonCellManager.PrisonData prison : registry.allPrisons()) {
            if (!prison.dimension.equals(player.serverLevel().dimension())) continue;
            for (PrisonCellManager.CellData cell : prison.cells.values()) {
                if (cell.doorPos.equals(door) || cell.doorPos.above().equals(door)) {
                    return operatesCell(player, door);
                }
            }
        }
        // A door that is not registered as a cell is not managed here.
        return true;
    }

    /**
     * Permission level 2 allows everything. Otherwise the first registered cell matching either
     * door half decides: an unloaded control block denies, a police station allows only its owner,
     * and a prison block allows its owner or, for an alliance prison, members of that alliance
     * ranked KING, LANDSHERR, POLICE or JUDGE.
     */
    public static boolean operatesCell(ServerPlayer player, BlockPos door) {
        if (PlayerPrisonHandler.isImprisoned(player.getUUID())) return false;
        if (player.hasPermissions(2)) return true;
        PrisonCellManager registry = PrisonCellManager.get(player.serverLevel());
        for (PrisonCellManager.PrisonData prison : registry.allPrisons()) {
            if (!prison.dimension.equals(player.serverLevel().dimension())) continue;
            for (PrisonCellManager.CellData cell : prison.cells.values()) {
                if (!cell.doorPos.equals(door) && !cell.doorPos.above().equals(door)) continue;
                if (!PrisonGeometry.loaded(player.serverLevel(), prison.prisonPos)) return false;
                var blockEntity = player.serverLevel().getBlockEntity(prison.prisonPos);
                if (blockEntity instanceof PoliceStationBlockEntity station) {
                    return player.getUUID().equals(station.getOwnerUUID());
                }
                if (blockEntity instanceof PrisonBlockEntity be) {
                    if (player.getUUID().equals(be.getOwnerUUID())) return true;
                    var alliance = DiplomacyManager.getAllianceManager().getAlliance(player.getUUID());
                    if (alliance != null && prison.isAlliancePrison && alliance.getId().equals(prison.allianceId)) {
                        com.fenravan.iv.diplomacy.AllianceRank rank = alliance.getMemberRank(player.getUUID());
                        return rank == com.fenravan.iv.diplomacy.AllianceRank.KING
                                || rank == com.fenravan.iv.diplomacy.AllianceRank.LANDSHERR
                                || rank == com.fenravan.iv.diplomacy.AllianceRank.POLICE
                                || rank == com.fenravan.iv.diplomacy.AllianceRank.JUDGE;
                    }
                }
                return false;
            }
        }
        return false;
    }
}
