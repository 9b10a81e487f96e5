/*
 * Keeps a barracks' state: a level from 1 to 5 that sets soldier capacity, a desired level, the
 * UUIDs of its soldiers, a cache of nearby bed positions and the soldier-to-bed assignments. It
 * also holds a 27-slot inventory, a structure name and a free-form tag, and saves and loads them
 * in saveCustomData and loadCustomData. The housing base class gets the soldier set and the
 * capacity through getOccupantSets and getCapacity. assignFreeBed rescans the area before it picks
 * a bed, so getBedCount and hasFreeBed only see beds found by the last refreshBeds, assignFreeBed
 * or load. Recruit and upgrade costs come from config values and fall back to fixed numbers when
 * reading the config fails.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.config.IVConfig;
import com.fenravan.iv.menu.BarracksMenu;
import com.fenravan.iv.registry.ModBlockEntities;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.slf4j.LoggerFactory;

public class BarracksBlockEntity extends AbstractHousingBlockEntity
        implements BarracksBlockEntityCompat, UpgradableBlockEntity {

    /**
     * The setters keep lvl in 1..5 and upgrade stops at 5, while loading only raises a stored
     * value below 1 up to 1.
     */
    private int lvl = 1;
    /**
     * Stored apart from lvl; setDesired clamps to 1..5 and nothing in this class moves lvl toward
     * it.
     */
    private int desired = 1; // 1..5

    // Individual soldier tracking
    private final Set<UUID> soldiers = new HashSet<>();
    /**
     * Holds packed BlockPos.asLong values of bed HEAD halves, rebuilt only by refreshBeds or by
     * loading.
     */
    private final Set<Long> beds = new HashSet<>();
    
    // Soldier bed assignments
    private final Map<UUID, BlockPos> assignedSoldierBeds = new HashMap<>();

    // Additional data storage
    private final CompoundTag tileData = new CompoundTag();

    // Structure name for persistence
    private String structureName = "";

    // 27 slots
    private final ItemStackHandler inventory = new ItemStackHandler(27);

    public BarracksBlockEntity(BlockPos pos, BlockState st) {
        super(ModBlockEntities.BARRACKS.get(), pos, st);
    }

    // Implement abstract methods from AbstractHousingBlockEntity
    @Override
    protected Map<String, Set<UUID>> getOccupantSets() {
        // The map is new on each call, but its value is the live soldiers set, so any change made
        // through it changes this barracks.
        Map<String, Set<UUID>> sets = new HashMap<>();
        sets.put("soldiers", soldiers);
        return sets;
    }

    @Override
    protected int getCapacity() {
        return capacity();
    }

    public int getBarracksLevel(){ return lvl; }
    /**
     * Clamps before storing, for example 7 becomes 5 and 0 becomes 1, then marks the entity
     * changed.
     */
    public void setBarracksLevel(int v){ this.lvl = Math.max(1, Math.min(5, v)); setChanged(); }
    public int level(){ return lvl; }
    public int desired(){ return desired; }
    public void setDesired(int v){ desired = Math.max(1, Math.min(5, v)); setChanged(); }
    
    // Soldier tracking methods
    public Set<UUID> getSoldierIds() {
        return Collections.unmodifiableSet(soldiers);
    }
    
    // UpgradableBlockEntity implementation
    @Override
    public int getUpgradeLevel() {
        return lvl;
    }
    
    @Override
    public void setUpgradeLevel(int level) {
        this.lvl = clampUpgradeLevel(level);
        setChanged();
    }

    @Override
    public Component getDisplayName(){
        return Component.translatable("container.intelligentvillagers.barracks");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player){
        return new BarracksMenu(id, inv, getBlockPos());
    }

    /**
     * Raises the level by one with no cost check, and at level 5 it stays at 5.
     */
    public void upgrade(){ lvl = Math.min(5, lvl + 1); setChanged(); }

    public int used(){ return soldiers.size(); }
    /**
     * Adds two slots per level above 1, for example level 1 gives 4, level 3 gives 8 and level 5
     * gives 12.
     */
    public int capacity(){ return 4 + (lvl - 1) * 2; }
    /**
     * Capacity isn't checked here, and adding an id that is already present leaves the set as it
     * was but still marks the entity changed.
     */
    public void assignSoldier(UUID id){ soldiers.add(id); setChanged(); }

    private int cooldownTicks = 0;
    private final Deque<String> queue = new ArrayDeque<>();

    public int getCooldownTicks() {
        return cooldownTicks;
    }
    public void setCooldownTicks(int ticks){ cooldownTicks = ticks; setChanged(); }
    
    public int queueSize() {
        return queue.size();
    }
    
    /**
     * Walks the deque from its head until it reaches idx, and returns the removed entry or null
     * when idx is out of range.
     */
    public String cancelAt(int idx){
        if (idx < 0 || idx >= queue.size()) return null;
        int i = 0;
        for (String s : queue){
            if (i == idx){ queue.remove(s); setChanged(); return s; }
            i++;
        }
        return null;
    }
    
    /** Removes a soldier and its bed assignment. */
    public boolean removeSoldier(UUID id){
        if (id == null) return false;
        // Dropping the bed assignment together with the soldier frees that bed for the next
        // assignFreeBed call.
        if (soldiers.remove(id)) {
            assignedSoldierBeds.remove(id);
            setChanged();
            return true;
        }
        return false;
    }

    /** Structure name for persistence */
    public String getStructureName() {
        return structureName;
    }
    
    public void setStructureName(String name) {
        // Null is stored as an empty string so that saveCustomData can always write it.
        this.structureName = (name == null) ? "" : name;
        setChanged();
    }

    /** Capacity at a given level (clamped to 1..5). */
    public static int getCapacityForLevel(int level) {
        // Uses the same formula as capacity() but clamps first, so getCapacityForLevel(9) returns
        // 12.
        return 4 + (Math.max(1, Math.min(5, level)) - 1) * 2;
    }

    /** Re-scan for HEAD beds around this barracks. */
    public void refreshBeds() {
        beds.clear();
        // With no level attached the cache stays empty after the clear above.
        if (level == null) return;

        final BlockPos base = getBlockPos();
        // The box reaches 12 blocks out on each side and from 2 below to 3 above, which means 25 ×
        // 6 × 25 = 3750 block reads on each call.
        final int R = 12; // radius to search
        for (int dx = -R; dx <= R; dx++) {
            for (int dy = -2; dy <= 3; dy++) {
                for (int dz = -R; dz <= R; dz++) {
                    BlockPos p = base.offset(dx, dy, dz);
                    BlockState st = level.getBlockState(p);
                    if (st.getBlock() instanceof BedBlock) {
                        BedPart part = st.getValue(BedBlock.PART);
                        // Only the HEAD half is counted, so each two-block bed adds one entry.
                        if (part == BedPart.HEAD) {
                            beds.add(p.asLong());
                        }
                    }
                }
            }
        }
    }

    /** Count of beds the barracks knows about (cached; call refreshBeds() to update). */
    public int getBedCount() {
        return beds.size();
    }

    /** Whether there is room for another soldier according to capacity. */
    public boolean hasFreeCapacity() {
        return used() < capacity();
    }

    public boolean hasFreeBed() {
        // Compares cached beds against the number of soldiers and ignores the assignment map, so
        // it can go stale until the next rescan.
        return getBedCount() > used();
    }

    /**
     * Assign a free bed to a soldier
     * @param soldierId The soldier's UUID
     * @return The bed position, or null if no free beds
     */
    public BlockPos assignFreeBed(UUID soldierId) {
        // Rescanning first means a bed that was broken since the last scan can't be handed out or
        // kept.
        refreshBeds();
        
        // Check if soldier already has a bed that is still standing
        BlockPos current = assignedSoldierBeds.get(soldierId);
        if (current != null) {
            // With no level the rescan left the cache empty, so an existing assignment is returned
            // without being checked.
            if (level == null || beds.contains(current.asLong())) {
                return current;
            }
            assignedSoldierBeds.remove(soldierId);
            setChanged();
        }
        
        // Find unassigned bed
        for (long bedLong : beds) {
            BlockPos bedPos = BlockPos.of(bedLong);
            // containsValue scans every assignment, and HashSet order decides which free bed is
            // picked.
            if (!assignedSoldierBeds.containsValue(bedPos)) {
                // Assign this bed to the soldier
                assignedSoldierBeds.put(soldierId, bedPos);
                setChanged();
                
                LoggerFactory.getLogger(this.getClass())
                    .info("🛏️ SOLDIER BED ASSIGNED: {} -> {}", soldierId, bedPos);
                return bedPos;
            }
        }
        
        // No free beds
        LoggerFactory.getLogger(this.getClass())
            .warn("⚠️ NO FREE BEDS available in barracks at {}", getBlockPos());
        // Reached when every cached HEAD position is taken or no bed was found within range.
        return null;
    }

    /** Access to tile data storage */
    public CompoundTag getTileData() { 
        return tileData; 
    }

    /** Recruit cost for a unit type, scaled by barracks level */
    public int costFor(String consumerType) {
        int base;
        try {
            // Any type other than "archer" or "crossbow" is priced like "soldier".
            base = switch (consumerType) {
                case "soldier" -> IVConfig.MELEE_BASE_COST.get().intValue();
                case "archer" -> IVConfig.ARCHER_BASE_COST.get().intValue();
                case "crossbow" -> IVConfig.CROSSBOW_BASE_COST.get().intValue();
                default -> IVConfig.MELEE_BASE_COST.get().intValue();
            };
        } catch (IllegalStateException e) {
            // Config not loaded yet, use hardcoded values
            base = switch (consumerType) {
                case "soldier" -> 3;
                case "archer" -> 3;
                case "crossbow" -> 5;
                default -> 3;
            };
        }
        
        double mul = 1.0;
        // Turns the clamped level into an array index from 0 to 4.
        int li = Math.max(1, Math.min(5, lvl)) - 1;
        try { 
            // Any exception, such as an unloaded config, switches to the fixed multipliers below.
            mul = IVConfig.COST_MULT_BY_LEVEL[li].get(); 
        } catch (Exception e) { 
            mul = switch(li) { case 0->1.0; case 1->1.15; case 2->1.3; case 3->1.5; case 4->1.75; default->1.0; }; 
        }
        
        // Rounds up, for example archer base 3 at level 3 gives 3 × 1.3 = 3.9, which becomes 4,
        // and crossbow 5 at level 5 gives 8.75, which becomes 9.
        return (int) Math.ceil(base * mul);
    }

    /** Calculate upgrade cost */
    public int getUpgradeCost() {
        try { 
            return IVConfig.BARRACKS_UPGRADE_COST.get().intValue(); 
        } catch (Throwable t) { 
            // Catches any Throwable and uses 10, and the result is the same at every level.
            return 10; 
        }
    }

    @Override
    protected void saveCustomData(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putInt("lvl", lvl);
        tag.putInt("desired", desired);

        tag.putString("structureName", structureName);

        tag.put("inventory", inventory.serializeNBT(provider));

        // Each cached bed is written as a compound holding a "pos" long, which is the layout
        // loadCustomData reads back.
        ListTag bedList = new ListTag();
        for (Long bedPos : beds) {
            CompoundTag bedTag = new CompoundTag();
            bedTag.putLong("pos", bedPos);
            bedList.add(bedTag);
        }
        tag.put("beds", bedList);

        // Save tile data
        tag.put("tileData", tileData);

        // Save soldier bed assignments
        ListTag soldierBedsList = new ListTag();
        // Each assignment is saved as the soldier UUID plus the bed as a packed long.
        for (Map.Entry<UUID, BlockPos> entry : assignedSoldierBeds.entrySet()) {
            CompoundTag assignmentTag = new CompoundTag();
            assignmentTag.putUUID("soldier", entry.getKey());
            assignmentTag.putLong("bed", entry.getValue().asLong());
            soldierBedsList.add(assignmentTag);
        }
        tag.put("assignedSoldierBeds", soldierBedsList);
    }

    @Override
    protected void loadCustomData(CompoundTag tag, HolderLookup.Provider provider) {
        // getInt returns 0 for a missing key, and the check below raises that to 1.
        lvl = tag.getInt("lvl");
        if (lvl < 1) lvl = 1;
        desired = tag.getInt("desired");
        if (desired < 1) desired = 1;

        // A tag with no name loads as an empty string, matching the default.
        structureName = tag.contains("structureName") ? tag.getString("structureName") : "";

        if (tag.contains("inventory", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            inventory.deserializeNBT(provider, tag.getCompound("inventory"));
        }

        // Clearing first makes the saved list replace the cache rather than add to it.
        beds.clear();
        if (tag.contains("beds", net.minecraft.nbt.Tag.TAG_LIST)) {
            ListTag bedList = tag.getList("beds", net.minecraft.nbt.Tag.TAG_COMPOUND);
            for (int i = 0; i < bedList.size(); i++) {
                CompoundTag bedTag = bedList.getCompound(i);
                beds.add(bedTag.getLong("pos"));
            }
        }

        // Load tile data
        if (tag.contains("tileData", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            CompoundTag loaded = tag.getCompound("tileData");
            // merge adds to the existing tag instead of replacing it, so keys already present and
            // missing from the saved data survive a load.
            tileData.merge(loaded);
        }

        // Load soldier bed assignments
        assignedSoldierBeds.clear();
        if (tag.contains("assignedSoldierBeds", net.minecraft.nbt.Tag.TAG_LIST)) {
            ListTag soldierBedsList = tag.getList("assignedSoldierBeds", net.minecraft.nbt.Tag.TAG_COMPOUND);
            for (int i = 0; i < soldierBedsList.size(); i++) {
                CompoundTag assignmentTag = soldierBedsList.getCompound(i);
                // Entries without a soldier UUID are skipped, and a missing "bed" reads as 0,
                // which unpacks to the origin position.
                if (assignmentTag.hasUUID("soldier")) {
                    UUID soldierUUID = assignmentTag.getUUID("soldier");
                    BlockPos bedPos = BlockPos.of(assignmentTag.getLong("bed"));
                    assignedSoldierBeds.put(soldierUUID, bedPos);
                }
            }
        }
    }
}
