/*
 * Keeps a warehouse's list of container positions, a scan box given by two corners, and selected
 * source and destination indices, and delegates routes, bins and workers to three managers that it
 * saves, loads and syncs with its own data. Mutating methods mark the entity dirty, and most then
 * call broadcastSync, which packs containers, route labels, worker names and capacity into one
 * payload for players tracking the chunk. The static serverTick runs a delayed first scan and,
 * every 100 ticks, drops workers and containers that no longer check out. Route and selection
 * indices point into the container list, so its order matters.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.config.BuildingCostConfig;
import com.fenravan.iv.net.s2c.warehouse.WarehouseSyncS2C;
import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.util.InventoryUtils;
import com.fenravan.iv.world.inventory.WarehouseMenu;
import com.fenravan.iv.world.level.block.entity.warehouse.BinManager;
import com.fenravan.iv.world.level.block.entity.warehouse.RouteManager;
import com.fenravan.iv.world.level.block.entity.warehouse.RouteManager.Route;
import com.fenravan.iv.world.level.block.entity.warehouse.WorkerManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WarehouseBlockEntity extends BlockEntity implements MenuProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger("WarehouseBE");
    
    // Manager objects for different concerns
    private final RouteManager routeManager = new RouteManager();
    private final BinManager binManager = new BinManager();
    private final WorkerManager workerManager = new WorkerManager();

    // Warehouse-specific data
    // Registered containers within the warehouse footprint
    private final List<BlockPos> chests = new ArrayList<>();
    /**
     * Indices into chests picked in the menu; adjustSel keeps them within 0..size-1.
     */
    private int selSrc = 0;
    private int selDst = 0;

    // Scan AABB corners (inclusive)
    private BlockPos cornerA = null;
    /**
     * Both stay null until set or until the first auto-scan fills them; scanArea does nothing
     * while either is null.
     */
    private BlockPos cornerB = null;

    public WarehouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.WAREHOUSE.get(), pos, state);
    }

    /* ------------------------- Manager accessors ------------------------- */

    public RouteManager getRouteManager() { return routeManager; }

    public BinManager getBinManager() { return binManager; }

    public WorkerManager getWorkerManager() { return workerManager; }

    /* --------------------------------- NBT (save/load) --------------------------------- */

    // Short keys
    // root: sS (selSrc), sD (selDst), wa, wb -> BlockPos longs; chests -> list of CompoundTag {p}

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);

        // Warehouse-specific data
        tag.putInt("sS", selSrc);
        tag.putInt("sD", selDst);
        // Written only when set, so loadAdditional uses the key's presence to restore null.
        if (cornerA != null) tag.putLong("wa", cornerA.asLong());
        if (cornerB != null) tag.putLong("wb", cornerB.asLong());

        ListTag cl = new ListTag();
        for (BlockPos p : chests) {
            CompoundTag ct = new CompoundTag();
            ct.putLong("p", p.asLong());
            cl.add(ct);
        }
        tag.put("chests", cl);

        // Save manager data
        routeManager.save(tag);
        // The managers write into the same root tag as the fields above, so their keys must not
        // clash with sS, sD, wa, wb or chests.
        binManager.save(tag);
        workerManager.save(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);

        // Warehouse-specific data
        selSrc = tag.getInt("sS");
        selDst = tag.getInt("sD");
        cornerA = tag.contains("wa") ? BlockPos.of(tag.getLong("wa")) : null;
        cornerB = tag.contains("wb") ? BlockPos.of(tag.getLong("wb")) : null;

        // Cleared first so loading into an existing instance does not append to old entries;
        // entries without p are skipped.
        chests.clear();
        if (tag.contains("chests", Tag.TAG_LIST)) {
            ListTag cl = tag.getList("chests", Tag.TAG_COMPOUND);
            for (int i = 0; i < cl.size(); i++) {
                CompoundTag ct = cl.getCompound(i);
                if (ct.contains("p")) chests.add(BlockPos.of(ct.getLong("p")));
            }
        }

        // Load manager data
        routeManager.load(tag);
        binManager.load(tag);
        workerManager.load(tag);
    }

    /* --------------------------- Public accessors --------------------------- */

    // Note: Route, Worker, and Bin methods delegate to respective managers
    
    public List<BlockPos> getChests() { return chests; }
    
    public int getSelSrc() { return selSrc; }
    public int getSelDst() { return selDst; }

    public BlockPos getA() { return cornerA; }
    public BlockPos getB() { return cornerB; }
    
    public int getAutosorterCost() {
        return (int) BuildingCostConfig.getAutoSorterTrainingCost();
    }

    // Route management methods (delegate to RouteManager)
    public List<Route> getRoutes() {
        return routeManager.getRoutes();
    }
    
    public boolean addRoute(int srcIndex, int dstIndex, String key) {
        // Rejected indices leave the manager untouched and return false with no save or sync.
        if (!isValidRoute(srcIndex, dstIndex)) return false;
        
        routeManager.addRoute(srcIndex, dstIndex, key);
        setChanged();
        broadcastSync();
        return true;
    }
    
    public void removeRoute(int index) {
        routeManager.removeRoute(index);
        setChanged();
    }
    
    public void moveRoute(int index, int dir) {
        routeManager.moveRoute(index, dir);
        setChanged();
        broadcastSync();
    }
    
    public void adjustRouteAmount(int index, int delta) {
        routeManager.adjustRouteAmount(index, delta);
        setChanged();
        broadcastSync();
    }
    
    public void toggleRoute(int index, boolean enabled) {
        routeManager.toggleRoute(index, enabled);
        setChanged();
    }
    
    public void setRouteName(int index, String name) {
        routeManager.setRouteName(index, name);
        setChanged();
        broadcastSync();
    }
    
    // Transporter assignment methods
    public void assignRouteToTransporter(UUID transporterId, int routeIndex) {
        routeManager.assignRouteToTransporter(transporterId, routeIndex);
        setChanged();
        broadcastSync();
    }
    
    public void unassignTransporter(UUID transporterId) {
        routeManager.unassignTransporter(transporterId);
        setChanged();
        broadcastSync();
    }
    
    public int getRouteForTransporter(UUID transporterId) {
        return routeManager.getRouteForTransporter(transporterId);
    }
    
    public Map<UUID, Integer> getTransporterRoutes() {
        return routeManager.getTransporterRoutes();
    }

    // Worker management methods (delegate to WorkerManager)
    public int getUpgradeLevel() {
        return workerManager.getUpgradeLevel();
    }
    
    public void setUpgradeLevel(int level) {
        workerManager.setUpgradeLevel(level);
        setChanged();
    }
    
    public int getMaxWorkers() {
        return workerManager.getMaxWorkers();
    }
    
    public boolean canAddWorker() {
        return workerManager.canAddWorker();
    }
    
    public boolean addWorkerWithCapacityCheck(UUID workerId) {
        // Only a successful add marks the entity dirty; the manager decides whether there is room.
        boolean result = workerManager.addWorkerWithCapacityCheck(workerId);
        if (result) setChanged();
        return result;
    }
    
    public void removeWorker(UUID workerId) {
        workerManager.removeWorker(workerId);
        setChanged();
    }
    
    public void addWorker(UUID workerId) {
        // Includes capacity validation
        addWorkerWithCapacityCheck(workerId);
    }
    
    public Set<UUID> getWorkerIds() {
        return workerManager.getWorkerIds();
    }

    // Bin management methods (delegate to BinManager)
    public void assignBin(BlockPos chestPos, String key) {
        binManager.assignBin(chestPos, key);
        setChanged();
    }
    
    public Set<Long> getBins(String itemId) {
        return binManager.getBins(itemId);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.intelligentvillagers.warehouse");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // The menu is given only the block position, not this instance.
        return new WarehouseMenu(id, inv, getBlockPos());
    }

    /* ---------------------------- Gameplay helpers ---------------------------- */

    // Clamp helper
    private int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    /** Select next/previous source or destination chest */
    public void adjustSel(boolean src, int delta) {
        // The upper bound is size-1 but never below 0, so with no chests both selections stay 0;
        // with 3 chests, selSrc 2 plus 1 clamps back to 2.
        if (src) selSrc = clamp(selSrc + delta, 0, Math.max(0, chests.size() - 1));
        else     selDst = clamp(selDst + delta, 0, Math.max(0, chests.size() - 1));
        setChanged();
    }
    
    // Route validation helper
    private boolean isValidRoute(int srcIndex, int dstIndex) {
        // Needs at least two containers and two distinct in-range indices, so the -1 that indexOf
        // gives for an unregistered position fails here.
        return chests.size() >= 2 && 
               srcIndex >= 0 && srcIndex < chests.size() && 
               dstIndex >= 0 && dstIndex < chests.size() && 
               srcIndex != dstIndex;
    }

    /** Set AABB corner A (true) or B (false) */
    public void setCorner(boolean isA, BlockPos p) {
        // Stored immutable so a mutable position passed by a caller cannot move the corner later.
        if (isA) cornerA = p == null ? null : p.immutable();
        else     cornerB = p == null ? null : p.immutable();
        setChanged();
    }

    /**
     * Compose scanning into warehouse routing. Uses ONLY blocks in the A..B box.
     * Keeps stable order so a fixed UI index (0..chestCount-1) always maps to the same block.
     */
    public void scanArea() {
        if (level == null || cornerA == null || cornerB == null) return;

        // Corners may be given in any order; min and max give the inclusive box, e.g. A (10,70,5)
        // and B (0,64,0) span x 0..10, y 64..70, z 0..5.
        int x1 = Math.min(cornerA.getX(), cornerB.getX());
        int y1 = Math.min(cornerA.getY(), cornerB.getY());
        int z1 = Math.min(cornerA.getZ(), cornerB.getZ());
        int x2 = Math.max(cornerA.getX(), cornerB.getX());
        int y2 = Math.max(cornerA.getY(), cornerB.getY());
        int z2 = Math.max(cornerA.getZ(), cornerB.getZ());

        // Safety guard: volume cap
        long dx = (long) x2 - x1 + 1, dy = (long) y2 - y1 + 1, dz = (long) z2 - z1 + 1;
        long vol = dx * dy * dz;
        // That example box is 11 by 7 by 6, 462 blocks, and passes; any side over 32 or a volume
        // over 32768 ends the scan with nothing changed.
        if (dx > 32 || dy > 32 || dz > 32 || vol > 32768) return;
        // Found containers go through addChest, which appends only new positions, so indices of
        // containers already registered do not move; each addition also saves and syncs.
        for (int x = x1; x <= x2; x++)
            for (int y = y1; y <= y2; y++)
                for (int z = z1; z <= z2; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (InventoryUtils.getItemHandlerAt(level, p) != null) {
                        addChest(p);
                    }
                }
    }

    // Initial auto-scan around the warehouse block, using default corners if unset
    private void runInitialAutoScan(Level level, BlockPos self) {
        // The defaults span from the warehouse block to 6 blocks east, 1 up and 6 south, a box of
        // 7 by 2 by 7.
        if (cornerA == null) cornerA = self.immutable();
        if (cornerB == null) cornerB = self.offset(6, 1, 6);
        scanArea();
        boolean foundAny = !chests.isEmpty();
        if (foundAny) {
            broadcastSync();
            LOGGER.info("Warehouse auto-scan at {} registered {} chests", self, chests.size());
        }
        // Runs each tick from tick 40 until something is found or tickCounter passes 200, so an
        // empty area is retried every tick in that window.
        if (foundAny || tickCounter > 200) initialScanDone = true; // retry for ~10s if empty
    }

    // Resolves chest positions to indices
    public boolean addRoute(BlockPos src, BlockPos dst, String key) {
        // Positions not in the list give -1, which the index overload rejects.
        int srcIndex = chests.indexOf(src);
        int dstIndex = chests.indexOf(dst);
        return addRoute(srcIndex, dstIndex, key);
    }
    
    public boolean addRoute(BlockPos src, BlockPos dst, String key, int amount) {
        // The amount goes onto the last route only if the route count grew, so it is ignored when
        // the route is rejected.
        int before = getRoutes().size();
        boolean added = addRoute(src, dst, key);
        if (getRoutes().size() > before) {
            getRoutes().get(getRoutes().size()-1).amount = amount;
        }
        return added;
    }

    /** Broadcast current state to players tracking this chunk if server */
    public void broadcastSync() {
        if (level instanceof ServerLevel sl) {
            // Positions go out as packed longs in list order, so client indices match the
            // server's.
            ArrayList<Long> chLongs = new ArrayList<>(chests.size());
            for (BlockPos bp : chests) chLongs.add(bp.asLong());
            List<Route> routes = getRoutes();
            ArrayList<String> routeLabels = new ArrayList<>(routes.size());
            for (Route r : routes) {
                // Example: source 0, destination 2, no key, amount 16, disabled gives "0 -> 2 : *
                // x16 [off]"; an amount of 0 or less adds no count.
                String name = (r.itemOrTag == null || r.itemOrTag.isEmpty()) ? "*" : r.itemOrTag;
                routeLabels.add(r.srcIndex + " -> " + r.dstIndex + " : " + name + (r.amount > 0 ? " x" + r.amount : "") + (r.enabled ? "" : " [off]"));
            }
            ArrayList<String> workerIds = new ArrayList<>();
            for (UUID u : workerManager.getWorkerIds()) {
                // Workers are looked up in this level; one not found there is shown by the first 8
                // characters of its UUID string.
                Entity e = sl.getEntity(u);
                if (e != null) {
                    workerIds.add(e.getName().getString());
                } else {
                    workerIds.add(u.toString().substring(0, 8)); // Short UUID
                }
            }
            var payload = new WarehouseSyncS2C(
                    getBlockPos(), chLongs, routeLabels, workerIds,
                    selSrc, selDst, getAutosorterCost(),
                    getUpgradeLevel(), getMaxWorkers());
            // Only players tracking the warehouse's chunk receive it; with a client level or no
            // level nothing is sent.
            PacketDistributor.sendToPlayersTrackingChunk(sl, sl.getChunkAt(getBlockPos()).getPos(), payload);
        }
    }

    /* -------------------------- Container registry --------------------------- */

    /** Register a new container block position (if it exposes an IItemHandler). */
    public boolean addChest(BlockPos p) {
        // With no level the item handler test is skipped; duplicates are found by position
        // equality, and a rejected position causes no save or sync.
        if (p == null) return false;
        // Must expose item handler to support containers
        if (level != null && InventoryUtils.getItemHandlerAt(level, p) == null) return false;
        // Avoid duplicates
        if (chests.contains(p)) return false;
        chests.add(p.immutable());
        setChanged();
        broadcastSync();
        return true;
    }

    public int getContainerCount() { return chests.size(); }

    /**
     * Returns a copy, whereas getChests returns the live list that the indices refer to.
     */
    public List<BlockPos> scanContainers() { return new ArrayList<>(chests); }

    /* ----------------------------- Server ticking ----------------------------- */

    private int tickCounter = 0;
    private boolean initialScanDone = false;

    /**
     * tickCounter and initialScanDone are not saved, so after a reload the initial scan runs
     * again, using the loaded corners if they were set.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, WarehouseBlockEntity be) {
        if (level.isClientSide) return;
        be.tickCounter++;
        // Delay auto-scan until ~2s
        if (!be.initialScanDone && be.tickCounter >= 40) {
            be.runInitialAutoScan(level, pos);
        }
        // Periodic maintenance: every 100 ticks (~5 seconds)
        if (be.tickCounter % 100 == 0) {
            // Validate worker entities
            if (be.workerManager.validateWorkers(level)) {
                // Saves and syncs only when the manager reports that it changed something.
                be.setChanged();
                be.broadcastSync();
            }

            // Clean up removed containers from chest list
            if (!be.chests.isEmpty()) {
                boolean changed = false;
                Iterator<BlockPos> iter = be.chests.iterator();
                while (iter.hasNext()) {
                    BlockPos cp = iter.next();
                    // Positions in unloaded chunks are kept since their handler cannot be checked;
                    // removing through the iterator allows deletion during the walk.
                    if (level.isLoaded(cp)) {
                        // Removal tests for an item handler, the same as registration.
                        if (InventoryUtils.getItemHandlerAt(level, cp) == null) {
                            iter.remove();
                            changed = true;
                        }
                    }
                }
                if (changed) {
                    be.setChanged();
                    be.broadcastSync();
                }
            }
        }
    }

    /** Find optimal chest for storing an item based on bins */
    public BlockPos findOptimalStorageChest(String itemId) {
        return binManager.findOptimalStorageChest(itemId, chests, level);
    }

    /** Get items that need sorting */
    public Map<String, List<BlockPos>> getItemsNeedingSorting() {
        return binManager.getItemsNeedingSorting(chests, level);
    }

    /** Auto-generate sorting routes for unsorted items */
    public void generateAutoSortingRoutes() {
        binManager.generateAutoSortingRoutes(routeManager, chests, level);
        // Saves and syncs whether or not the manager added any route.
        setChanged();
        broadcastSync();
    }

    /** Get warehouse statistics */
    public WarehouseStats getStats() {
        WarehouseStats stats = new WarehouseStats();

        // With no level every count stays 0.
        if (level == null) return stats;

        // Get manager data
        List<Route> routes = getRoutes();
        Set<UUID> workers = workerManager.getWorkerIds();

        stats.totalChests = chests.size();
        stats.totalRoutes = routes.size();
        // Counts enabled routes only.
        stats.activeRoutes = (int) routes.stream().filter(r -> r.enabled).count();
        stats.totalWorkers = workers.size();
        stats.maxWorkers = getMaxWorkers();

        // Calculate chest utilization
        for (BlockPos chestPos : chests) {
            IItemHandler handler = InventoryUtils.getItemHandlerAt(level, chestPos);
            if (handler == null) continue;

            int emptySlots = 0;
            int usedSlots = 0;

            // Each slot counts as either empty or used, so for every handler read the two counts
            // add up to its slot total; containers without a handler add nothing.
            for (int i = 0; i < handler.getSlots(); i++) {
                if (handler.getStackInSlot(i).isEmpty()) emptySlots++;
                else usedSlots++;
            }

            stats.totalSlots += handler.getSlots();
            stats.usedSlots += usedSlots;
            stats.emptySlots += emptySlots;
        }

        return stats;
    }

    /** Warehouse statistics for UI display */
    public static class WarehouseStats {
        public int totalChests = 0;
        public int totalRoutes = 0;
        public int activeRoutes = 0;
        public int totalWorkers = 0;
        public int maxWorkers = 0;
        public int totalSlots = 0;
        public int usedSlots = 0;
        public int emptySlots = 0;

        public float getUsagePercentage() {
            // E.g. 27 used of 54 slots gives 50.0; with no slots it returns 0 instead of dividing
            // by zero.
            return totalSlots > 0 ? (usedSlots * 100.0f / totalSlots) : 0;
        }
    }

}
