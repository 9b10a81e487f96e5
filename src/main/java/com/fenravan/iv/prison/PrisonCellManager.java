/*
 * Keeps a world-wide registry of prisons and their numbered cells as saved data in the overworld's
 * storage, while door and nameplate edits go to each prison's own dimension. Callers reach the
 * single instance through get, which also stamps a dimension on records loaded without one and,
 * once per world, adopts records left in other dimensions' storage. A prisoner enters a cell
 * either directly through assignPrisonerToCell or in two steps, reserve then commitReservation or
 * cancelReservation, and each path re-inspects the cell geometry behind its door before changing
 * anything. Reserved cells count as occupied for free-cell searches but are ignored by
 * getCellForPrisoner and getPrisonForPrisoner until committed. Mutating methods call setDirty, and
 * save writes prisons sorted by id with cells sorted by number.
 */
package com.fenravan.iv.prison;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.CellDoorBlock;
import com.fenravan.iv.world.level.block.entity.CellNameplateBlockEntity;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Prison cell registry stored in the overworld's saved-data storage.
 *
 * <p>The registry is world-global, but each prison records the dimension it was registered in, and
 * every block edit (nameplates, doors) resolves that dimension's {@link ServerLevel}. Records found
 * under {@code iv_prison_cells} in other dimensions' saved-data are merged into the main store once;
 * records without a stored dimension take the dimension of the level whose storage held them.
 */
public class PrisonCellManager extends SavedData {
    /**
     * Used as the key both for the main store and for the per-dimension lookups during migration.
     */
    private static final String DATA_NAME = "iv_prison_cells";
    /**
     * Written by save; load in this class does not read it back.
     */
    private static final int DATA_VERSION = 3;

    /**
     * Keyed by prisonId; lookups by position, alliance or prisoner scan all values linearly.
     */
    private final Map<UUID, PrisonData> prisons = new HashMap<>();
    /**
     * Saved as DimensionsMerged, so the adoption scan runs once per world rather than once per
     * server start.
     */
    private boolean dimensionsMerged = false;
    /**
     * Not written by save; every get overwrites it and only the deprecated registerPrison reads
     * it, starting from the overworld.
     */
    private transient ResourceKey<Level> lastAccessDimension = Level.OVERWORLD;

    /**
     * One prison: its anchor position, its dimension, optional alliance ownership, and its cells
     * keyed by cell number.
     */
    public static class PrisonData {
        public final UUID prisonId;
        public final BlockPos prisonPos;
        public ResourceKey<Level> dimension;
        public boolean isAlliancePrison;
            public UUID allianceId;
        public final Map<Integer, CellData> cells = new HashMap<>();
        /**
         * True when the record had no stored dimension, either loaded without a Dimension tag or
         * built by the deprecated constructor; get clears it.
         */
        private transient boolean legacyDimensionMissing;
        public BlockPos intakePos;
        public BlockPos releasePos;
    /**
     * These survey fields are not written by save, so they return to their defaults after every
     * load.
     */
    public transient long lastSurvey = Long.MIN_VALUE;
    public transient boolean surveyComplete;
    public transient String surveyStatus = "Zellprüfung steht aus";

        /**
         * A null dimension falls back to the overworld; the position is kept immutable so a
         * mutable BlockPos passed in cannot later move the prison.
         */
        public PrisonData(UUID prisonId, BlockPos prisonPos, ResourceKey<Level> dimension, boolean isAlliancePrison, UUID allianceId) {
            this.prisonId = prisonId;
            this.prisonPos = prisonPos.immutable();
            this.dimension = dimension != null ? dimension : Level.OVERWORLD;
            this.isAlliancePrison = isAlliancePrison;
            this.allianceId = allianceId;
        }

        /** Kept for old callers: explicit dimensions are now required. */
        @Deprecated
        public PrisonData(UUID prisonId, BlockPos prisonPos, boolean isAlliancePrison, UUID allianceId) {
            this(prisonId, prisonPos, Level.OVERWORLD, isAlliancePrison, allianceId);
            this.legacyDimensionMissing = true;
        }

        /**
         * Cells are written sorted by number so the output does not depend on HashMap order;
         * alliance id and intake or release positions are omitted when null.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("PrisonId", prisonId);
            tag.putLong("Pos", prisonPos.asLong());
            tag.putString("Dimension", dimension.location().toString());
            tag.putBoolean("IsAlliancePrison", isAlliancePrison);
            if (allianceId != null) tag.putUUID("AllianceId", allianceId);
            final ListTag cellsList = new ListTag();
            cells.values().stream().sorted(Comparator.comparingInt(c -> c.cellNumber)).forEach(c -> cellsList.add(c.save()));
            tag.put("Cells", cellsList);
            if (intakePos != null) tag.putLong("IntakePos", intakePos.asLong());
            if (releasePos != null) tag.putLong("ReleasePos", releasePos.asLong());
            return tag;
        }

        public static PrisonData load(CompoundTag tag) {
            // A record without PrisonId gets a new random id on every load until it is saved
            // again.
            final UUID prisonId = tag.hasUUID("PrisonId") ? tag.getUUID("PrisonId") : UUID.randomUUID();
            // NBT type 4 is a long; otherwise the older separate PosX, PosY and PosZ ints are
            // read, each 0 when absent.
            final BlockPos pos = tag.contains("Pos", 4)
                ? BlockPos.of(tag.getLong("Pos"))
                : new BlockPos(tag.getInt("PosX"), tag.getInt("PosY"), tag.getInt("PosZ"));
            // NBT type 8 is a string; an unparsable string still counts as present, so it falls
            // back to the overworld without being flagged for reassignment.
            final boolean hasDimension = tag.contains("Dimension", 8);
            final ResourceKey<Level> dimension = hasDimension
                ? parseDimension(tag.getString("Dimension"), Level.OVERWORLD)
                : Level.OVERWORLD;
            final PrisonData data = new PrisonData(
                prisonId,
                pos,
                dimension,
                tag.getBoolean("IsAlliancePrison"),
                tag.hasUUID("AllianceId") ? tag.getUUID("AllianceId") : null
            );
            // Lets get assign the dimension of whichever storage held this record.
            data.legacyDimensionMissing = !hasDimension;
            if (tag.contains("IntakePos")) data.intakePos = BlockPos.of(tag.getLong("IntakePos"));
            if (tag.contains("ReleasePos")) data.releasePos = BlockPos.of(tag.getLong("ReleasePos"));
            // Type 9 is a list and 10 a compound; cells are keyed by number, so a later entry with
            // a repeated number replaces the earlier one.
            if (tag.contains("Cells", 9)) {
                final ListTag cellsList = tag.getList("Cells", 10);
                for (int i = 0; i < cellsList.size(); i++) {
                    final CellData cell = CellData.load(cellsList.getCompound(i));
                    data.cells.put(cell.cellNumber, cell);
                }
            }
            return data;
        }
    }

    public static class CellData {
        public final int cellNumber;
        public final BlockPos cellPos;
        public final BlockPos doorPos;
        /**
         * Occupancy depends only on occupantId; a reserved cell also has its inmate here, so it
         * counts as occupied.
         */
        public UUID occupantId;
        public String occupantName;
        public long sentenceEndTime;
        public boolean reserved;
        public UUID reservationCase;
        /**
         * Not saved, so false after every load until an inspection runs; findFreeCell skips such
         * cells, and in this class only assignPrisonerToCell and reserve set it.
         */
        public transient boolean structurallyValid;
        public transient String validationMessage = "Noch nicht geprüft";

        public CellData(int cellNumber, BlockPos cellPos, BlockPos doorPos) {
            this.cellNumber = cellNumber;
            this.cellPos = cellPos.immutable();
            this.doorPos = doorPos.immutable();
        }

        public boolean isOccupied() {
            return occupantId != null;
        }

        /**
         * Touches only the occupant fields, leaving reserved and reservationCase as they were; it
         * does not mark the manager dirty, so callers must.
         */
        public void assignPrisoner(UUID playerId, String playerName, long endTime) {
            this.occupantId = playerId;
            this.occupantName = playerName;
            this.sentenceEndTime = endTime;
        }

        /**
         * Also drops any reservation, so releasing a reserved cell discards its case id.
         */
        public void releasePrisoner() {
            this.reserved = false;
            this.reservationCase = null;
            this.occupantId = null;
            this.occupantName = null;
            this.sentenceEndTime = 0;
        }

        /**
         * Occupant fields are written only when occupied; a null name is stored as an empty string
         * and loads back as "" rather than null.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("CellNumber", cellNumber);
            tag.putBoolean("Reserved", reserved);
            if (reservationCase != null) tag.putUUID("ReservationCase", reservationCase);
            tag.putLong("CellPos", cellPos.asLong());
            tag.putLong("DoorPos", doorPos.asLong());
            if (occupantId != null) {
                tag.putUUID("OccupantId", occupantId);
                tag.putString("OccupantName", occupantName != null ? occupantName : "");
                tag.putLong("SentenceEndTime", sentenceEndTime);
            }
            return tag;
        }

        public static CellData load(CompoundTag tag) {
            final int cellNumber = tag.getInt("CellNumber");
            final BlockPos cellPos = tag.contains("CellPos", 4)
                ? BlockPos.of(tag.getLong("CellPos"))
                : new BlockPos(tag.getInt("CellX"), tag.getInt("CellY"), tag.getInt("CellZ"));
            final BlockPos doorPos = tag.contains("DoorPos", 4)
                ? BlockPos.of(tag.getLong("DoorPos"))
                : new BlockPos(tag.getInt("DoorX"), tag.getInt("DoorY"), tag.getInt("DoorZ"));
            final CellData cell = new CellData(cellNumber, cellPos, doorPos);
            cell.reserved = tag.getBoolean("Reserved");
            cell.reservationCase = tag.hasUUID("ReservationCase") ? tag.getUUID("ReservationCase") : null;
            // Without an occupant the end time stays 0 and the name null.
            if (tag.hasUUID("OccupantId")) {
                cell.occupantId = tag.getUUID("OccupantId");
                cell.occupantName = tag.getString("OccupantName");
                cell.sentenceEndTime = tag.getLong("SentenceEndTime");
            }
            return cell;
        }
    }

    /**
     * Always uses the overworld's storage whatever level is passed, creating an empty store when
     * none exists. Each call normalizes and then attempts migration; migration returns at once
     * after its first run.
     */
    public static PrisonCellManager get(ServerLevel level) {
        final PrisonCellManager manager = level.getServer().overworld().getDataStorage()
            .computeIfAbsent(
                new SavedData.Factory<>(PrisonCellManager::new, PrisonCellManager::load),
                DATA_NAME
            );
        // Remembered for the deprecated registerPrison overload, which has no level argument.
        manager.lastAccessDimension = level.dimension();
        manager.normalizeMainStoreDimensions(level.getServer().overworld().dimension());
        manager.migrateLegacyDimensions(level.getServer());
        return manager;
    }

    /**
     * Records in the main store that were saved without a dimension key belong to the overworld
     * store; assign them the given dimension.
     */
    private void normalizeMainStoreDimensions(ResourceKey<Level> overworld) {
        // Flags are only set while loading or by the deprecated constructor, so after the first
        // pass this loop changes nothing.
        boolean changed = false;
        for (PrisonData prison : prisons.values()) {
            if (!prison.legacyDimensionMissing) continue;
            prison.dimension = overworld;
            prison.legacyDimensionMissing = false;
            changed = true;
        }
        if (changed) setDirty();
    }

    /**
     * Folds prison records kept in other dimensions' saved-data into this registry once. Records
     * without a stored dimension take the dimension of the level whose storage held them.
     */
    private void migrateLegacyDimensions(MinecraftServer server) {
        // With no server the flag stays false, so a later call can still run the scan.
        if (dimensionsMerged || server == null) {
            return;
        }
        // Set before scanning so the scan happens once even when no other dimension holds records.
        dimensionsMerged = true;
        int recovered = 0;
        final ServerLevel overworld = server.overworld();
        for (ServerLevel other : server.getAllLevels()) {
            if (other == overworld) {
                continue;
            }

            // get rather than computeIfAbsent, so dimensions without stored records are skipped
            // instead of given an empty store.
            final PrisonCellManager legacy = other.getDataStorage().get(
                new SavedData.Factory<>(PrisonCellManager::new, PrisonCellManager::load),
                DATA_NAME
            );
            if (legacy == null) {
                continue;
            }

            for (PrisonData prison : legacy.prisons.values()) {
                // The flag is cleared on the legacy object even if that record is not adopted
                // below.
                if (prison.legacyDimensionMissing) {
                    prison.dimension = other.dimension();
                    prison.legacyDimensionMissing = false;
                }

                // A main-store record with the same id wins; only new ids are counted, so three
                // legacy records of which one id already exists give recovered = 2.
                if (prisons.putIfAbsent(prison.prisonId, prison) == null) {
                    recovered++;
                }
            }
        }
        if (recovered > 0) {
            IntelligentVillagers.LOGGER.info(
                "Adopted {} prison cell registry record(s) from per-dimension storage", recovered);
        }
        // Marked dirty after every scan so DimensionsMerged=true gets written even when nothing
        // was adopted.
        setDirty();
    }

    /** Compatibility overload; uses the dimension of the level last passed to {@link #get}. */
    @Deprecated
    public UUID registerPrison(BlockPos prisonPos, boolean isAlliancePrison, UUID allianceId, int cellCount) {
        if (prisonPos == null) {
            return null;
        }

        final UUID prisonId = UUID.randomUUID();
        prisons.put(prisonId, new PrisonData(prisonId, prisonPos, lastAccessDimension, isAlliancePrison, allianceId));
        setDirty();
        return prisonId;
    }

    public UUID registerPrison(ServerLevel level, BlockPos prisonPos, boolean isAlliancePrison, UUID allianceId, int cellCount) {
        if (level == null || prisonPos == null) {
            return null;
        }

        // A prison already anchored at this position in this dimension is returned as is; the
        // alliance arguments are then ignored.
        final PrisonData existing = getPrisonAt(level, prisonPos);
        if (existing != null) {
            return existing.prisonId;
        }

        final UUID prisonId = UUID.randomUUID();
        prisons.put(prisonId, new PrisonData(prisonId, prisonPos, level.dimension(), isAlliancePrison, allianceId));
        setDirty();
        return prisonId;
    }

    public void registerCell(UUID prisonId, int cellNumber, BlockPos cellPos, BlockPos doorPos) {
        PrisonCellManager.PrisonData prison = prisons.get(prisonId);
        // Unknown prisons, null positions and negative numbers are ignored without any signal to
        // the caller.
        if (prison == null || cellPos == null || doorPos == null || cellNumber < 0) return;

        // An occupied cell number or an already registered door is never overwritten.
        final CellData previous = prison.cells.get(cellNumber);
        if (previous != null && previous.isOccupied()) return;
        // The door check covers only this prison's cells, so re-registering the same number with
        // the same door also returns here.
        for (CellData existing : prison.cells.values()) {
            if (existing.doorPos.equals(doorPos)) return;
        }
        // A free cell with this number is replaced by a fresh record whose structurallyValid is
        // false until the next inspection.
        prison.cells.put(cellNumber, new CellData(cellNumber, cellPos, doorPos));
        setDirty();
    }

    /**
     * Returns the lowest-numbered empty, inspected cell: with cell 1 occupied, cell 2 failing
     * inspection and cell 3 free and valid, the result is 3; null when none qualifies.
     */
    public CellData findFreeCell(UUID prisonId) {
        final PrisonData prison = prisons.get(prisonId);
        if (prison == null) return null;

        return prison.cells.values().stream()
            .filter(c -> !c.isOccupied())
            // Only cells that passed their last structural inspection.
            .filter(c -> c.structurallyValid)
            .min(Comparator.comparingInt(c -> c.cellNumber))
            .orElse(null);
    }

    public CellData findFreeCellForAlliance(ServerLevel level, UUID allianceId) {
        final PrisonData prison = findAlliancePrison(level, allianceId);
        return prison != null ? findFreeCell(prison.prisonId) : null;
    }

    /**
     * Only prisons in the given level's dimension match; when several do, the lowest id string is
     * chosen, so repeated calls return the same prison.
     */
    public PrisonData findAlliancePrison(ServerLevel level, UUID allianceId) {
        if (level == null || allianceId == null) {
            return null;
        }
        return prisons.values().stream()
            .filter(p -> p.isAlliancePrison && allianceId.equals(p.allianceId) && level.dimension().equals(p.dimension))
            .min(Comparator.comparing(p -> p.prisonId.toString()))
            .orElse(null);
    }

    /**
     * Searches every dimension and returns null both when nothing matches and when more than one
     * prison matches; a null allianceId matches prisons whose allianceId is null.
     */
    @Deprecated
    public PrisonData findAlliancePrison(UUID allianceId) {
        PrisonData match = null;
        for (PrisonData p : prisons.values()) {
            if (!p.isAlliancePrison || !Objects.equals(allianceId, p.allianceId)) continue;
            if (match != null) return null;
            match = p;
        }
        return match;
    }

    @Deprecated
    public CellData findFreeCellForAlliance(UUID allianceId) {
        final PrisonData prison = findAlliancePrison(allianceId);
        return prison != null ? findFreeCell(prison.prisonId) : null;
    }

    /**
     * Fails when the prison is unknown, the level is another dimension, the player already holds a
     * non-reserved cell, or the cell is missing or occupied; a pending reservation alone does not
     * block it.
     */
    public boolean assignPrisonerToCell(UUID prisonId, int cellIndex, UUID playerUuid, String playerName, long sentenceEndTime, ServerLevel level) {
        PrisonCellManager.PrisonData prison = prisons.get(prisonId);
        if (prison == null || playerUuid == null || level == null || !level.dimension().equals(prison.dimension)) return false;
        if (getCellForPrisoner(playerUuid) != null) return false;
        PrisonCellManager.CellData cell = prison.cells.get(cellIndex);
        if (cell == null || cell.isOccupied()) return false;

        // The result is stored on the cell even when it fails, so findFreeCell reflects the latest
        // inspection.
        final CellGeometry.Result inspection = PrisonGeometry.inspect(level, cell.doorPos);
        cell.structurallyValid = inspection.valid();
        cell.validationMessage = inspection.reason();
        // The inspected standing spot, converted to a block, must equal the registered cellPos; a
        // different space behind the same door fails.
        if (!inspection.valid() || !cell.cellPos.equals(PrisonGeometry.block(inspection.stand()))) {
            return false;
        }

        // Null when the door is not a CellDoorBlock or its chunk is not loaded; the assignment
        // still succeeds, just without a plate.
        final BlockPos plate = nameplatePos(level, cell);
        // Keeps the end strictly in the future: at game time 1000 a requested end of 500 becomes
        // 1001.
        cell.assignPrisoner(playerUuid, playerName, Math.max(level.getGameTime() + 1L, sentenceEndTime));
        placeCellNameplate(level, plate, playerName, cellIndex);
        setDirty();
        return true;
    }

    /**
     * Releases every cell this player holds in all prisons, reserved or not; door and plate are
     * updated in the prison's own dimension, and only when that level exists.
     */
    public void releasePrisoner(UUID playerUuid, ServerLevel level) {
        if (playerUuid == null || level == null) return;

        for (PrisonCellManager.PrisonData prison : prisons.values()) {
            for (PrisonCellManager.CellData cell : prison.cells.values()) {
                if (playerUuid.equals(cell.occupantId)) {
                    cell.releasePrisoner();
                    setDirty();
                    final ServerLevel actual = level.getServer().getLevel(prison.dimension);
                    if (actual != null) {
                        PrisonFacilityService.setDoor(actual, cell.doorPos, false, false);
                        placeCellNameplate(actual, nameplatePos(actual, cell), "Frei", cell.cellNumber);
                    }
                }
            }
        }
    }

    /**
     * Reserved cells are skipped, so an inmate with only a pending reservation has no cell here.
     */
    public PrisonCellManager.CellData getCellForPrisoner(UUID playerUuid) {
        if (playerUuid == null) return null;
        for (PrisonCellManager.PrisonData p : prisons.values())
            for (PrisonCellManager.CellData c : p.cells.values())
                if (playerUuid.equals(c.occupantId) && !c.reserved) return c;
        return null;
    }

    public PrisonCellManager.PrisonData getPrisonForPrisoner(UUID playerUuid) {
        if (playerUuid == null) return null;
        for (PrisonCellManager.PrisonData p : prisons.values())
            for (PrisonCellManager.CellData c : p.cells.values())
                if (playerUuid.equals(c.occupantId) && !c.reserved) return p;
        return null;
    }

    /**
     * Writes only into air or an existing nameplate; any other block at the spot is left alone and
     * no plate is placed. A null name is shown as empty.
     */
    private void placeCellNameplate(ServerLevel level, BlockPos pos, String playerName, int cellNumber) {
        if (pos == null || !isLoaded(level, pos)) return;
        final BlockState existing = level.getBlockState(pos);
        if (!existing.isAir() && !existing.is((Block) ModBlocks.CELL_NAMEPLATE.get())) {
            return;
        }
        // Flag 3 updates neighbours and sends the change to clients.
        if (existing.isAir()) level.setBlock(pos, ModBlocks.CELL_NAMEPLATE.get().defaultBlockState(), 3);
        if (level.getBlockEntity(pos) instanceof CellNameplateBlockEntity be) {
            be.setPrisonerName(playerName == null ? "" : playerName);
            be.setCellNumber(cellNumber);
        }
    }

    /**
     * Removes the block only when it is a nameplate in a loaded chunk.
     */
    private void removeCellNameplate(ServerLevel level, BlockPos pos) {
        if (isLoaded(level, pos) && level.getBlockState(pos).is((Block) ModBlocks.CELL_NAMEPLATE.get()))
            level.removeBlock(pos, false);
    }

    public void checkAndReleasePrisoners(ServerLevel level) {
    }

    /**
     * Holds an empty cell for an inmate under a case. Repeating the call for the same inmate, case
     * and cell returns true unchanged; each inmate may hold at most one reserved cell across all
     * prisons, though an active sentence elsewhere does not block it.
     */
    public boolean reserve(UUID prisonId, int number, UUID inmate, String name, UUID caseId, ServerLevel level) {
        PrisonData p = prisons.get(prisonId); if (p == null || inmate == null || caseId == null || !p.dimension.equals(level.dimension())) return false;
        CellData c = p.cells.get(number); if (c == null) return false;
        if (c.isOccupied()) return c.reserved && inmate.equals(c.occupantId) && caseId.equals(c.reservationCase);
        for (PrisonData other : prisons.values()) for (CellData r : other.cells.values()) if (r.reserved && inmate.equals(r.occupantId)) return false;
        final CellGeometry.Result inspection = PrisonGeometry.inspect(level, c.doorPos);
        if (!inspection.valid() || !c.cellPos.equals(PrisonGeometry.block(inspection.stand()))) return false;
        // Long.MAX_VALUE serves as the end while reserved, and the plate shows the name with a
        // "Reserviert: " prefix.
        c.assignPrisoner(inmate, name, Long.MAX_VALUE); c.reserved = true; c.reservationCase = caseId; c.structurallyValid = true; updatePlate(level, c); setDirty(); return true;
    }

    /**
     * The end must be strictly after the current game time: at time 2000 an end of 2000 fails. The
     * cell need not still be reserved, so committing again with the same case just resets the end.
     */
    public boolean commitReservation(UUID prisonId, int number, UUID inmate, UUID caseId, long end, ServerLevel level) {
        PrisonData p = prisons.get(prisonId); CellData c = p == null ? null : p.cells.get(number);
        if (c == null || inmate == null || caseId == null || end <= level.getGameTime() || !p.dimension.equals(level.dimension()) || !inmate.equals(c.occupantId) || !caseId.equals(c.reservationCase)) return false;
        CellGeometry.Result check = PrisonGeometry.inspect(level, c.doorPos);
        if (!check.valid() || !c.cellPos.equals(PrisonGeometry.block(check.stand()))) return false;
        // Free any other cell still held by this prisoner, opening its door and resetting its plate.
        for (PrisonData other : prisons.values()) for (CellData old : other.cells.values()) if (old != c && inmate.equals(old.occupantId)) { old.releasePrisoner(); ServerLevel world = level.getServer().getLevel(other.dimension); if (world != null) { PrisonFacilityService.setDoor(world, old.doorPos, false, false); updatePlate(world, old); } }
        // The case id is kept after commit, but reserved is false, so cancelReservation no longer
        // touches this cell.
        c.reserved = false; c.reservationCase = caseId; c.sentenceEndTime = end; updatePlate(level, c); setDirty(); return true;
    }

    /**
     * Releases only reserved cells under this case, opening each door and resetting its plate in
     * the prison's dimension; committed cells stay.
     */
    public void cancelReservation(UUID caseId, ServerLevel level) { for (PrisonData p : prisons.values()) for (CellData c : p.cells.values()) if (c.reserved && caseId.equals(c.reservationCase)) { c.releasePrisoner(); ServerLevel world = level.getServer().getLevel(p.dimension); if (world != null) { PrisonFacilityService.setDoor(world, c.doorPos, false, false); updatePlate(world, c); } setDirty(); } }
    /**
     * Matches on both dimension and exact anchor position, by a linear scan.
     */
    public PrisonData getPrisonAt(ServerLevel level, BlockPos pos) { if (level == null || pos == null) return null; for (PrisonData p : prisons.values()) if (p.dimension.equals(level.dimension()) && p.prisonPos.equals(pos)) return p; return null; }
    public PrisonData getPrison(UUID prisonId) { return prisons.get(prisonId); }
    /**
     * An unmodifiable snapshot of the list; the PrisonData objects in it are the live records.
     */
    public List<PrisonData> allPrisons() { return List.copyOf(prisons.values()); }
    // Two blocks above the door, on the side facing away from the cell.
    public BlockPos nameplatePos(ServerLevel level, CellData c) { if (!PrisonGeometry.loaded(level, c.doorPos)) return null; BlockState door = level.getBlockState(c.doorPos); if (!(door.getBlock() instanceof CellDoorBlock)) return null; int dx = Integer.signum(c.doorPos.getX()-c.cellPos.getX()), dz = Integer.signum(c.doorPos.getZ()-c.cellPos.getZ()); return c.doorPos.offset(dx,2,dz); }
    /**
     * Shows "Frei" for an empty cell, the occupant's name for a held cell, and "Reserviert: Alex"
     * for a cell reserved for Alex.
     */
    public void updatePlate(ServerLevel level, CellData c) { placeCellNameplate(level, nameplatePos(level,c), c.isOccupied() ? (c.reserved ? "Reserviert: " : "") + c.occupantName : "Frei", c.cellNumber); }
    /**
     * Goes through getCellForPrisoner, so only a non-reserved cell is changed, and the manager is
     * marked dirty only when the end actually differs.
     */
    public void extendReservation(UUID inmate, long end) { CellData c = getCellForPrisoner(inmate); if (c != null && c.sentenceEndTime != end) { c.sentenceEndTime = end; setDirty(); } }
    /**
     * Prisons are written sorted by id string so repeated saves of the same data produce the same
     * order.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("DataVersion", DATA_VERSION); tag.putBoolean("DimensionsMerged", dimensionsMerged); ListTag prisonsList = new ListTag();
        prisons.values().stream().sorted(Comparator.comparing(p -> p.prisonId.toString())).forEach(p -> prisonsList.add(p.save()));
        tag.put("Prisons", prisonsList);
        return tag;
    }

    public static PrisonCellManager load(CompoundTag tag, HolderLookup.Provider registries) {
        // A store without DimensionsMerged reads false, so the next get runs the adoption scan.
        PrisonCellManager manager = new PrisonCellManager(); manager.dimensionsMerged = tag.getBoolean("DimensionsMerged");
        if (tag.contains("Prisons", 9)) { ListTag list = tag.getList("Prisons", 10); for (int i = 0; i < list.size(); i++) { PrisonData prison = PrisonData.load(list.getCompound(i)); manager.prisons.put(prison.prisonId, prison); } }
        return manager;
    }

    /**
     * Shifting by 4 floors block coordinates to chunk coordinates, so x = -1 gives chunk -1 and x
     * = 17 gives chunk 1; getChunkNow returns null rather than loading the chunk.
     */
    private static boolean isLoaded(ServerLevel level, BlockPos pos) {
        return level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    /**
     * ResourceLocation.parse throws on malformed ids, and the caller's fallback is returned
     * instead.
     */
    private static ResourceKey<Level> parseDimension(String rawId, ResourceKey<Level> fallback) {
        try {
            final ResourceLocation id = ResourceLocation.parse(rawId);
            return ResourceKey.create(Registries.DIMENSION, id);
        } catch (RuntimeException invalid) {
            return fallback;
        }
    }
}
