/*
 * Tracks a pharmacy building's pharmacists, upgrade level, owner and count of filled
 * prescriptions, and finds the workstation blocks around it. Pharmacist UUIDs live in one set that
 * the parent housing class receives through getOccupantSets. The server tick calls the parent's
 * occupant validation from time to time. Workstation positions come from a block scan that the
 * position getters start lazily and that runs again only after a cooldown counted in game time.
 * Single positions are saved, while the shelf and storage lists are rebuilt by the scan that
 * loading forces.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.util.InventoryUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class PharmacyBlockEntity extends AbstractHousingBlockEntity {

    /**
     * The parent class receives this same set instance through getOccupantSets, so changes made
     * here are what it sees.
     */
    private final Set<UUID> pharmacists = new HashSet<>();

    /**
     * Stays within 1 to 5 through setPharmacyLevel and upgrade, and sets both capacity and upgrade
     * cost.
     */
    private int pharmacyLevel = 1;
    private int totalPrescriptionsFilled = 0;
    private UUID ownerUUID = null;
    private BlockPos counterPos = null;

    /**
     * Counts server ticks to schedule occupant validation. It is not saved, so the schedule starts
     * over after loading.
     */
    private int tickCounter = 0;

    // Cached positions of workstation blocks (lazy-detected)
    private BlockPos brewingStandPos = null;
    private BlockPos cauldronPos = null;
    private BlockPos prescriptionDeskPos = null;
    private final List<BlockPos> medicineShelfPositions = new ArrayList<>();
    private final List<BlockPos> ingredientStoragePositions = new ArrayList<>();
    /**
     * Game time at which the cached scan expires. Together with workstationsScanned it lets
     * refreshWorkstationsIfNeeded skip a rescan.
     */
    private long nextWorkstationScanTick = 0L;
    private boolean workstationsScanned = false;
    /**
     * Cache lifetime in ticks after a scan that saw every chunk. A scan that hit unloaded chunks
     * expires after 100 ticks instead.
     */
    private static final int WORKSTATION_SCAN_TTL = 600;

    public PharmacyBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PHARMACY.get(), pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, PharmacyBlockEntity be) {
        if (level.isClientSide) return;

        be.tickCounter++;

        // Calls validateOccupants on every hundredth tick, for example ticks 100, 200 and 300, and
        // only in a server level.
        if (be.tickCounter % 100 == 0 && level instanceof ServerLevel) {
            be.validateOccupants(level);
        }
    }

    @Override
    protected Map<String, Set<UUID>> getOccupantSets() {
        Map<String, Set<UUID>> sets = new HashMap<>();
        sets.put("pharmacists", pharmacists);
        return sets;
    }

    @Override
    protected int getCapacity() {
        // Two pharmacist slots per level: level 1 gives 2, level 3 gives 2 + 2*2 = 6, and level 5
        // gives 10.
        return 2 + (pharmacyLevel - 1) * 2;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.intelligentvillagers.pharmacy");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return null;
    }

    public int getPharmacyLevel() { return pharmacyLevel; }
    public void setPharmacyLevel(int level) {
        // Clamps into 1..5, so 0 becomes 1 and 7 becomes 5.
        this.pharmacyLevel = Math.max(1, Math.min(5, level));
        setChanged();
    }

    public void upgrade() {
        // Does nothing at level 5, so repeated calls never go past the maximum.
        if (pharmacyLevel < 5) {
            pharmacyLevel++;
            setChanged();
        }
    }

    public int getUpgradeCost() {
        // The cost doubles with each level, starting at 4000. At level 5, or any other value, it
        // is 0.
        return switch (pharmacyLevel) {
            case 1 -> 4000;
            case 2 -> 8000;
            case 3 -> 16000;
            case 4 -> 32000;
            default -> 0;
        };
    }

    public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(UUID uuid) { this.ownerUUID = uuid; setChanged(); }

    public Set<UUID> getPharmacistIds() { return Collections.unmodifiableSet(pharmacists); }
    public int getPharmacistCount() { return pharmacists.size(); }
    public int getPharmacistCapacity() { return getCapacity(); }
    public boolean canHirePharmacist() { return !isAtCapacity(); }

    /**
     * Returns true for an id that is already present without touching its last-seen time. Returns
     * false for null or a full set. Otherwise it adds the id and records the current wall-clock
     * millis in occupantLastSeen.
     */
    public boolean addPharmacist(UUID pharmacistId) {
        if (pharmacistId == null) return false;
        if (pharmacists.contains(pharmacistId)) return true;
        if (pharmacists.size() >= getCapacity()) return false;
        if (pharmacists.add(pharmacistId)) {
            occupantLastSeen.put(pharmacistId, System.currentTimeMillis());
            setChanged();
            return true;
        }
        return false;
    }

    public boolean removePharmacist(UUID pharmacistId) {
        if (pharmacists.remove(pharmacistId)) {
            // Removes the last-seen entry too, so occupantLastSeen keeps no entry for a former
            // pharmacist.
            occupantLastSeen.remove(pharmacistId);
            setChanged();
            return true;
        }
        return false;
    }

    public int getTotalPrescriptionsFilled() { return totalPrescriptionsFilled; }
    public void incrementPrescriptionsFilled() { totalPrescriptionsFilled++; setChanged(); }

    public BlockPos getCounterPos() { return counterPos; }
    public void setCounterPos(BlockPos pos) { this.counterPos = pos; setChanged(); }
    /**
     * getCounterPos returns the cached value without checking it, while this runs the scan check
     * so counterPos can be updated.
     */
    public void findCounter() { refreshWorkstationsIfNeeded(); }

    public void refreshWorkstationsIfNeeded() {
        // Scanning needs server chunk access. On a client, or before a level is set, it returns
        // and leaves the cache as it was.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        long gameTime = serverLevel.getGameTime();
        // Reuses the cache until its expiry tick. The first call after construction or loading
        // always scans, because workstationsScanned is false then.
        if (workstationsScanned && gameTime < nextWorkstationScanTick) {
            return;
        }

        BlockPos foundCounter = null;
        BlockPos foundBrewingStand = null;
        BlockPos foundCauldron = null;
        BlockPos foundDesk = null;
        List<BlockPos> foundShelves = new ArrayList<>();
        List<BlockPos> foundStorage = new ArrayList<>();
        boolean completeScan = true;
        BlockPos pharmacyPos = getBlockPos();
        // The box spans x and z from -8 to 8 and y from -2 to 4, which is 17 * 7 * 17 = 2023
        // positions.
        int searchRadius = 8;
        for (int x = -searchRadius; x <= searchRadius; x++) {
            for (int y = -2; y <= 4; y++) {
                for (int z = -searchRadius; z <= searchRadius; z++) {
                    BlockPos checkPos = pharmacyPos.offset(x, y, z);
                    // getChunkNow returns only a chunk that is already loaded, so the scan never
                    // loads chunks. The shift divides by 16 and rounds down, so x = -1 maps to
                    // chunk -1 and x = 17 to chunk 1. Any skipped position marks the scan
                    // incomplete.
                    if (serverLevel.getChunkSource().getChunkNow(checkPos.getX() >> 4, checkPos.getZ() >> 4) == null) {
                        completeScan = false;
                        continue;
                    }
                    BlockState checkedState = serverLevel.getBlockState(checkPos);
                    Block checkedBlock = checkedState.getBlock();
                    // Block entities are looked up only for block types that can hold one of the
                    // wanted inventories.
                    boolean possibleInventory = checkedState.is(com.fenravan.iv.registry.ModBlocks.MEDICINE_SHELF_STORAGE.get())
                            || checkedState.is(Blocks.BREWING_STAND)
                            || checkedBlock instanceof ChestBlock
                            || checkedBlock instanceof BarrelBlock;
                    BlockEntity checkedEntity = possibleInventory ? serverLevel.getBlockEntity(checkPos) : null;
                    // Each single-position result keeps the first match in scan order, which runs
                    // x, then y, then z, each from its lowest value.
                    if (checkedState.is(com.fenravan.iv.registry.ModBlocks.PHARMACY_COUNTER.get()) && foundCounter == null) {
                        foundCounter = checkPos.immutable();
                    }
                    // The else-if chain files each position under at most one result: a shelf
                    // first, then a brewing stand, then a chest or barrel that exposes an item
                    // handler.
                    if (checkedEntity instanceof MedicineShelfBlockEntity) {
                        foundShelves.add(checkPos.immutable());
                    } else if (checkedEntity instanceof BrewingStandBlockEntity && foundBrewingStand == null) {
                        foundBrewingStand = checkPos.immutable();
                    } else if ((checkedBlock instanceof ChestBlock || checkedBlock instanceof BarrelBlock)
                            && InventoryUtils.getItemHandlerAt(serverLevel, checkPos) != null) {
                        foundStorage.add(checkPos.immutable());
                    }
                    // Both empty and water-filled cauldrons count.
                    if (checkedState.is(Blocks.CAULDRON) || checkedState.is(Blocks.WATER_CAULDRON)) {
                        if (foundCauldron == null) {
                            foundCauldron = checkPos.immutable();
                        }
                    }
                    if (checkedState.is(com.fenravan.iv.registry.ModBlocks.PRESCRIPTION_DESK.get()) && foundDesk == null) {
                        foundDesk = checkPos.immutable();
                    }
                }
            }
        }
        // When some chunks were unloaded, positions from earlier scans that sit in chunks still
        // unloaded are kept, so those workstations are not lost.
        if (!completeScan) {
            foundCounter = retainIfUnloaded(serverLevel, foundCounter, counterPos);
            foundBrewingStand = retainIfUnloaded(serverLevel, foundBrewingStand, brewingStandPos);
            foundCauldron = retainIfUnloaded(serverLevel, foundCauldron, cauldronPos);
            foundDesk = retainIfUnloaded(serverLevel, foundDesk, prescriptionDeskPos);
            retainUnloadedPositions(serverLevel, foundShelves, medicineShelfPositions);
            retainUnloadedPositions(serverLevel, foundStorage, ingredientStoragePositions);
        }

        // List comparison depends on order, so the same shelves found in a different order also
        // count as a change.
        boolean changed = !java.util.Objects.equals(counterPos, foundCounter)
                || !java.util.Objects.equals(brewingStandPos, foundBrewingStand)
                || !java.util.Objects.equals(cauldronPos, foundCauldron)
                || !java.util.Objects.equals(prescriptionDeskPos, foundDesk)
                || !medicineShelfPositions.equals(foundShelves)
                || !ingredientStoragePositions.equals(foundStorage);
        counterPos = foundCounter;
        brewingStandPos = foundBrewingStand;
        cauldronPos = foundCauldron;
        prescriptionDeskPos = foundDesk;
        medicineShelfPositions.clear();
        medicineShelfPositions.addAll(foundShelves);
        ingredientStoragePositions.clear();
        ingredientStoragePositions.addAll(foundStorage);
        // Example: a complete scan at game time 1000 is reused until 1600, and an incomplete one
        // until 1100.
        nextWorkstationScanTick = gameTime + (completeScan ? WORKSTATION_SCAN_TTL : 100L);
        workstationsScanned = true;

        // Marks the entity dirty only when some position changed.
        if (changed) {
            setChanged();
        }
    }

    private static BlockPos retainIfUnloaded(ServerLevel level, BlockPos found, BlockPos previous) {
        if (found != null || previous == null) return found;
        // A previous position in a loaded chunk that was not found again is dropped, because the
        // scan covered that chunk.
        return level.getChunkSource().getChunkNow(previous.getX() >> 4, previous.getZ() >> 4) == null ? previous : null;
    }

    private static void retainUnloadedPositions(ServerLevel level, List<BlockPos> found, List<BlockPos> previous) {
        for (BlockPos pos : previous) {
            // Adds each earlier position whose chunk is unloaded, unless it is already present,
            // after the new finds.
            if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null && !found.contains(pos)) {
                found.add(pos);
            }
        }
    }

    public BlockPos getBrewingStandPos() {
        refreshWorkstationsIfNeeded();
        return brewingStandPos;
    }

    public BlockPos getCauldronPos() {
        refreshWorkstationsIfNeeded();
        return cauldronPos;
    }

    public BlockPos getPrescriptionDeskPos() {
        refreshWorkstationsIfNeeded();
        return prescriptionDeskPos;
    }

    public List<BlockPos> getMedicineShelfPositions() {
        refreshWorkstationsIfNeeded();
        // Returns an unmodifiable snapshot, so callers cannot alter the cache and later scans do
        // not change a list already handed out.
        return List.copyOf(medicineShelfPositions);
    }

    public List<BlockPos> getIngredientStoragePositions() {
        refreshWorkstationsIfNeeded();
        return List.copyOf(ingredientStoragePositions);
    }

    @Override
    protected void saveCustomData(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putInt("pharmacyLevel", pharmacyLevel);
        tag.putInt("totalPrescriptionsFilled", totalPrescriptionsFilled);
        if (ownerUUID != null) {
            tag.putUUID("owner", ownerUUID);
        }
        if (counterPos != null) {
            tag.putLong("counterPos", counterPos.asLong());
        }
        if (brewingStandPos != null) {
            tag.putLong("brewingStandPos", brewingStandPos.asLong());
        }
        if (cauldronPos != null) {
            tag.putLong("cauldronPos", cauldronPos.asLong());
        }
        if (prescriptionDeskPos != null) {
            tag.putLong("prescriptionDeskPos", prescriptionDeskPos.asLong());
        }
    }

    @Override
    protected void loadCustomData(CompoundTag tag, HolderLookup.Provider provider) {
        pharmacyLevel = tag.getInt("pharmacyLevel");
        // getInt gives 0 when the key is missing, and this raises it to level 1.
        if (pharmacyLevel < 1) pharmacyLevel = 1;
        totalPrescriptionsFilled = tag.getInt("totalPrescriptionsFilled");
        if (tag.hasUUID("owner")) {
            ownerUUID = tag.getUUID("owner");
        }
        if (tag.contains("counterPos")) {
            counterPos = BlockPos.of(tag.getLong("counterPos"));
        }
        if (tag.contains("brewingStandPos")) {
            brewingStandPos = BlockPos.of(tag.getLong("brewingStandPos"));
        }
        if (tag.contains("cauldronPos")) {
            cauldronPos = BlockPos.of(tag.getLong("cauldronPos"));
        }
        if (tag.contains("prescriptionDeskPos")) {
            prescriptionDeskPos = BlockPos.of(tag.getLong("prescriptionDeskPos"));
        }
        // Resetting the scan state makes the next position getter rescan.
        nextWorkstationScanTick = 0L;
        workstationsScanned = false;
    }
}
