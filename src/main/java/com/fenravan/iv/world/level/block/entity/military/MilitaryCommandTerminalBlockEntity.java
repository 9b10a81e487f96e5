/*
 * Block entity for a command terminal that keeps an owner, a roster of aircraft UUIDs with a type
 * string for each, ordered hangar slot positions for interceptors and for bombers, two runway
 * start points with a shared end Z, and one occupant per runway. Setup code fills the slots and
 * runways through the two init methods. Aircraft join through addAircraft, and free hangar slots
 * are found by measuring how close the loaded, owned aircraft are to each slot. A runway works as
 * a lock: tryOccupyRunway takes it and releaseRunway drops it. Every mutator calls setChanged so
 * the data is saved to NBT, but the runway occupants are not written, so both runways start free
 * after a reload.
 */
package com.fenravan.iv.world.level.block.entity.military;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.entity.vehicle.BreezeInterceptorEntity;
import com.fenravan.iv.world.entity.vehicle.MothDragonEntity;
import com.fenravan.iv.world.entity.vehicle.PhantomBroodcarrierEntity;
import com.fenravan.iv.world.inventory.MilitaryCommandTerminalMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class MilitaryCommandTerminalBlockEntity extends BlockEntity implements MenuProvider {
    private UUID ownerUUID;
    /**
     * Roster in insertion order; addAircraft keeps it free of duplicates, and removal goes through
     * both this list and aircraftTypeMap so the two stay keyed alike.
     */
    private final List<UUID> aircraftUUIDs = new ArrayList<>();
    /**
     * Type strings are free-form, but countAircraftByType only recognises BREEZE_INTERCEPTOR,
     * PHANTOM_BROODCARRIER and MOTH_DRAGON.
     */
    private final Map<UUID, String> aircraftTypeMap = new HashMap<>();
    private final List<UUID> pilotUUIDs = new ArrayList<>();
    /**
     * List order is allocation priority: getNextFree*Slot returns the first unoccupied entry.
     */
    private final List<BlockPos> interceptorHangarSlots = new ArrayList<>();
    private final List<BlockPos> bomberHangarSlots = new ArrayList<>();
    private BlockPos fighterRunwayStart = null;
    private BlockPos bomberRunwayStart = null;
    private int runwayEndZ = 0;
    /**
     * Null means the runway is free; these are kept only in memory.
     */
    private UUID fighterRunwayOccupant = null;
    private UUID bomberRunwayOccupant = null;

    public MilitaryCommandTerminalBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MILITARY_COMMAND_TERMINAL.get(), pos, state);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.intelligentvillagers.military_command_terminal");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // The menu receives only the block position, not this entity.
        return new MilitaryCommandTerminalMenu(containerId, playerInventory, worldPosition);
    }

    public void setOwner(UUID uuid) {
        this.ownerUUID = uuid;
        setChanged();
    }

    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    /**
     * Re-adding a known UUID keeps its place in the roster but overwrites its type.
     */
    public void addAircraft(UUID aircraftUUID, String type) {
        if (!aircraftUUIDs.contains(aircraftUUID)) {
            aircraftUUIDs.add(aircraftUUID);
        }
        aircraftTypeMap.put(aircraftUUID, type);
        setChanged();
    }

    public void removeAircraft(UUID aircraftUUID) {
        aircraftUUIDs.remove(aircraftUUID);
        aircraftTypeMap.remove(aircraftUUID);
        setChanged();
    }

    /**
     * Returns the live list, so a caller's changes skip setChanged and leave aircraftTypeMap
     * untouched.
     */
    public List<UUID> getAircraftUUIDs() {
        return aircraftUUIDs;
    }

    /**
     * Gives UNKNOWN for unregistered UUIDs and for entries loaded without a Type.
     */
    public String getAircraftType(UUID uuid) {
        return aircraftTypeMap.getOrDefault(uuid, "UNKNOWN");
    }

    /**
     * Drops only aircraft whose entity is found and not alive; getEntity returns null for entities
     * that are not loaded, and such entries are kept.
     */
    public void cleanupDeadAircraft(net.minecraft.server.level.ServerLevel level) {
        boolean changed = false;
        // An explicit Iterator lets entries be removed mid-loop without a
        // ConcurrentModificationException.
        java.util.Iterator<UUID> it = aircraftUUIDs.iterator();
        while (it.hasNext()) {
            UUID uuid = it.next();
            net.minecraft.world.entity.Entity e = level.getEntity(uuid);
            if (e != null && !e.isAlive()) {
                it.remove();
                aircraftTypeMap.remove(uuid);
                changed = true;
            }
        }
        if (changed) setChanged();
    }

    /**
     * Maps a category to concrete types; other categories and untyped entries count zero. Example:
     * a roster of one BREEZE_INTERCEPTOR and one MOTH_DRAGON gives 1 for BOMBER and 0 for FIGHTER.
     */
    public long countAircraftByType(String typeCategory) {
        return aircraftUUIDs.stream().filter(uuid -> {
            String type = aircraftTypeMap.get(uuid);
            if (type == null) return false;
            if (typeCategory.equals("INTERCEPTOR")) return type.equals("BREEZE_INTERCEPTOR");
            if (typeCategory.equals("BOMBER")) return type.equals("PHANTOM_BROODCARRIER") || type.equals("MOTH_DRAGON");
            return false;
        }).count();
    }

    /**
     * Replaces both lists wholesale by copying the given elements, so later edits to the argument
     * lists do not reach this entity.
     */
    public void initHangarSlots(List<BlockPos> interceptorSlots, List<BlockPos> bomberSlots) {
        interceptorHangarSlots.clear();
        interceptorHangarSlots.addAll(interceptorSlots);
        bomberHangarSlots.clear();
        bomberHangarSlots.addAll(bomberSlots);
        setChanged();
    }

    public void initRunwayPositions(BlockPos fighterStart, BlockPos bomberStart, int endZ) {
        this.fighterRunwayStart = fighterStart;
        this.bomberRunwayStart = bomberStart;
        this.runwayEndZ = endZ;
        setChanged();
    }

    public BlockPos getFighterRunwayStart() { return fighterRunwayStart; }
    public BlockPos getBomberRunwayStart() { return bomberRunwayStart; }
    public int getRunwayEndZ() { return runwayEndZ; }

    /**
     * A stored occupant is treated as free only when a level is given and its entity is missing or
     * dead; with a null level the stored occupant always blocks. Re-claiming by the current holder
     * succeeds, so retries are harmless.
     */
    public boolean tryOccupyRunway(boolean isFighter, UUID aircraftUUID, @javax.annotation.Nullable net.minecraft.server.level.ServerLevel level) {
        // Self-heal if occupant is dead or missing
        UUID currentOccupant = isFighter ? fighterRunwayOccupant : bomberRunwayOccupant;
        if (currentOccupant != null && level != null) {
            net.minecraft.world.entity.Entity occupantEntity = level.getEntity(currentOccupant);
            if (occupantEntity == null || !occupantEntity.isAlive()) {
                // Clears only the local copy; the field is overwritten below when the claim
                // succeeds.
                currentOccupant = null;
            }
        }
        
        if (currentOccupant != null && !currentOccupant.equals(aircraftUUID)) {
            return false;
        }
        if (isFighter) fighterRunwayOccupant = aircraftUUID;
        else bomberRunwayOccupant = aircraftUUID;
        setChanged();
        return true;
    }

    public void releaseRunway(boolean isFighter, UUID aircraftUUID) {
        // Only the current holder can release; another UUID leaves the runway as it was.
        // aircraftUUID must be non-null because equals is called on it.
        if (isFighter && aircraftUUID.equals(fighterRunwayOccupant)) fighterRunwayOccupant = null;
        else if (!isFighter && aircraftUUID.equals(bomberRunwayOccupant)) bomberRunwayOccupant = null;
        setChanged();
    }

    public int getMaxRaptors() {
        // With no slots configured the cap falls back to 3; otherwise it is one per slot, so 5
        // slots give 5.
        return interceptorHangarSlots.isEmpty() ? 3 : interceptorHangarSlots.size();
    }

    public int getMaxBombers() {
        return bomberHangarSlots.isEmpty() ? 3 : bomberHangarSlots.size();
    }

    public List<BlockPos> getRaptorHangarSlots() {
        return Collections.unmodifiableList(interceptorHangarSlots);
    }

    public List<BlockPos> getBomberHangarSlots() {
        return Collections.unmodifiableList(bomberHangarSlots);
    }

    @Nullable
    public BlockPos getNextFreeRaptorSlot(net.minecraft.server.level.ServerLevel level) {
        // With no slots this returns null even though getMaxRaptors still reports 3.
        if (interceptorHangarSlots.isEmpty()) return null;
        // Look up the owned interceptors once for this call
        List<BreezeInterceptorEntity> ownedRaptors = new ArrayList<>();
        for (UUID uuid : aircraftUUIDs) {
            net.minecraft.world.entity.Entity e = level.getEntity(uuid);
            if (e instanceof BreezeInterceptorEntity interceptor) {
                ownedRaptors.add(interceptor);
            }
        }
        
        // 225.0 is 15 squared, so a slot counts as taken while any owned interceptor is within 15
        // blocks of the slot's corner coordinates; unloaded interceptors are not in ownedRaptors,
        // so their slots look free.
        for (BlockPos slot : interceptorHangarSlots) {
            boolean occupied = false;
            for (BreezeInterceptorEntity interceptor : ownedRaptors) {
                if (interceptor.distanceToSqr(slot.getX(), slot.getY(), slot.getZ()) < 225.0) {
                    occupied = true;
                    break;
                }
            }
            if (!occupied) return slot;
        }
        return null;
    }

    @Nullable
    public BlockPos getNextFreeBomberSlot(net.minecraft.server.level.ServerLevel level) {
        // Same scan as for interceptors, covering both bomber types.
        if (bomberHangarSlots.isEmpty()) return null;
        List<net.minecraft.world.entity.Entity> ownedBombers = new ArrayList<>();
        for (UUID uuid : aircraftUUIDs) {
            net.minecraft.world.entity.Entity e = level.getEntity(uuid);
            if (e instanceof PhantomBroodcarrierEntity || e instanceof MothDragonEntity) {
                ownedBombers.add(e);
            }
        }
        
        for (BlockPos slot : bomberHangarSlots) {
            boolean occupied = false;
            for (net.minecraft.world.entity.Entity bomber : ownedBombers) {
                // 1225.0 is 35 squared, giving bombers a 35-block occupancy radius.
                if (bomber.distanceToSqr(slot.getX(), slot.getY(), slot.getZ()) < 1225.0) {
                    occupied = true;
                    break;
                }
            }
            if (!occupied) return slot;
        }
        return null;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        if (ownerUUID != null) {
            tag.putUUID("Owner", ownerUUID);
        }
        // Each aircraft becomes a compound holding UUID and, when known, Type.
        net.minecraft.nbt.ListTag aircraftList = new net.minecraft.nbt.ListTag();
        for (UUID uuid : aircraftUUIDs) {
            net.minecraft.nbt.CompoundTag entry = new net.minecraft.nbt.CompoundTag();
            entry.putUUID("UUID", uuid);
            String type = aircraftTypeMap.get(uuid);
            if (type != null) entry.putString("Type", type);
            aircraftList.add(entry);
        }
        tag.put("Aircraft", aircraftList);
        // Pilots are written in the same UUID-compound form and read back by loadAdditional.
        net.minecraft.nbt.ListTag pilotList = new net.minecraft.nbt.ListTag();
        for (UUID uuid : pilotUUIDs) {
            net.minecraft.nbt.CompoundTag entry = new net.minecraft.nbt.CompoundTag();
            entry.putUUID("UUID", uuid);
            pilotList.add(entry);
        }
        tag.put("Pilots", pilotList);

        net.minecraft.nbt.ListTag interceptorSlotList = new net.minecraft.nbt.ListTag();
        for (BlockPos p : interceptorHangarSlots) {
            net.minecraft.nbt.CompoundTag posEntry = new net.minecraft.nbt.CompoundTag();
            posEntry.put("Pos", net.minecraft.nbt.NbtUtils.writeBlockPos(p));
            interceptorSlotList.add(posEntry);
        }
        tag.put("InterceptorSlots", interceptorSlotList);

        net.minecraft.nbt.ListTag bomberSlotList = new net.minecraft.nbt.ListTag();
        for (BlockPos p : bomberHangarSlots) {
            net.minecraft.nbt.CompoundTag posEntry = new net.minecraft.nbt.CompoundTag();
            posEntry.put("Pos", net.minecraft.nbt.NbtUtils.writeBlockPos(p));
            bomberSlotList.add(posEntry);
        }
        tag.put("BomberSlots", bomberSlotList);

        // Runway starts are written only when set, while RunwayEndZ is always written, as 0 if
        // never initialised.
        if (fighterRunwayStart != null) tag.put("FighterRunwayStart", net.minecraft.nbt.NbtUtils.writeBlockPos(fighterRunwayStart));
        if (bomberRunwayStart != null) tag.put("BomberRunwayStart", net.minecraft.nbt.NbtUtils.writeBlockPos(bomberRunwayStart));
        tag.putInt("RunwayEndZ", runwayEndZ);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        if (tag.hasUUID("Owner")) {
            ownerUUID = tag.getUUID("Owner");
        }
        // Clearing first makes a load replace the in-memory state instead of appending to it.
        aircraftUUIDs.clear();
        aircraftTypeMap.clear();
        // 10 is the NBT compound tag id; entries of any other type are ignored by getList.
        net.minecraft.nbt.ListTag aircraftList = tag.getList("Aircraft", 10);
        for (int i = 0; i < aircraftList.size(); i++) {
            net.minecraft.nbt.CompoundTag entry = aircraftList.getCompound(i);
            if (entry.hasUUID("UUID")) {
                UUID uuid = entry.getUUID("UUID");
                aircraftUUIDs.add(uuid);
                // An entry without Type stays in the roster but reads as UNKNOWN and counts in no
                // category.
                if (entry.contains("Type"))
                    aircraftTypeMap.put(uuid, entry.getString("Type"));
            }
        }
        pilotUUIDs.clear();
        net.minecraft.nbt.ListTag pilotList = tag.getList("Pilots", 10);
        for (int i = 0; i < pilotList.size(); i++) {
            net.minecraft.nbt.CompoundTag entry = pilotList.getCompound(i);
            if (entry.hasUUID("UUID")) {
                pilotUUIDs.add(entry.getUUID("UUID"));
            }
        }

        interceptorHangarSlots.clear();
        // A missing key leaves the list empty, so the matching max falls back to 3.
        if (tag.contains("InterceptorSlots")) {
            net.minecraft.nbt.ListTag interceptorSlotList = tag.getList("InterceptorSlots", 10);
            for (int i = 0; i < interceptorSlotList.size(); i++) {
                net.minecraft.nbt.CompoundTag posEntry = interceptorSlotList.getCompound(i);
                net.minecraft.nbt.NbtUtils.readBlockPos(posEntry, "Pos").ifPresent(interceptorHangarSlots::add);
            }
        }

        bomberHangarSlots.clear();
        if (tag.contains("BomberSlots")) {
            net.minecraft.nbt.ListTag bomberSlotList = tag.getList("BomberSlots", 10);
            for (int i = 0; i < bomberSlotList.size(); i++) {
                net.minecraft.nbt.CompoundTag posEntry = bomberSlotList.getCompound(i);
                net.minecraft.nbt.NbtUtils.readBlockPos(posEntry, "Pos").ifPresent(bomberHangarSlots::add);
            }
        }

        // A start is assigned only when its key is present; otherwise the field keeps the value it
        // had before the load.
        net.minecraft.nbt.NbtUtils.readBlockPos(tag, "FighterRunwayStart").ifPresent(p -> fighterRunwayStart = p);
        net.minecraft.nbt.NbtUtils.readBlockPos(tag, "BomberRunwayStart").ifPresent(p -> bomberRunwayStart = p);
        // getInt yields 0 when the key is absent.
        runwayEndZ = tag.getInt("RunwayEndZ");
    }
}
