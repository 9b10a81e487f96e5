/*
 * Moves items between chests registered on a warehouse block entity, one work step at a time.
 * TransporterWorkGoal calls tickWork, which either carries existing cargo to a destination chest
 * and deposits it, or walks to a route's source chest and pulls up to 16 matching items into the
 * entity's inventory. The shared cooldown counter spaces these steps out. When a legacy "iv.route"
 * compound exists in persistent data, tick runs TransporterLogic instead and the work goal refuses
 * to run. assignWarehouse keeps the warehouse position, anchor, home, persistent keys and binding
 * in step, and readAdditionalSaveData calls it again after loading to restore them.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.util.InventoryUtils;
import com.fenravan.iv.world.inventory.TransporterMenu;
import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;
import com.fenravan.iv.world.level.block.entity.warehouse.RouteManager;
import com.fenravan.iv.world.route.TransporterLogic;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

/**
 * Implements MenuProvider so a player can open a TransporterMenu for this worker.
 */
public class TransporterEntity extends BaseWorkerEntity implements MenuProvider {


    public Component getDisplayName(){ return Component.translatable("entity.intelligentvillagers.display.transporter"); }
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player){ return new TransporterMenu(id, inv, this.getId()); }

 



    /**
     * Requested working state; it only counts when the entity is also unpaused (see isActive), and
     * it is saved as iv_t_active.
     */
    private boolean active = false;

    /**
     * Null means unassigned, in which case every work step just waits 40 ticks.
     */
    private BlockPos warehousePos = null;
    /**
     * Chest the current cargo is headed for; it is set after a successful extraction or chosen by
     * findFirstValidDestination, and cleared once the cargo is empty.
     */
    private BlockPos carryDestination = null;
    /**
     * Number of tickWork calls to skip; with a value of 10, the next 10 calls only decrement it
     * and the 11th does real work.
     */
    private int cooldown = 0;
    /**
     * Rotation pointer over warehouse routes, used only while no route is assigned to this
     * transporter; deleteSelectedIndex also reads it.
     */
    private int routeIndex = 0;
    /**
     * Consecutive failed navigation attempts. Each failure sets a 10-tick cooldown, so 20 failures
     * span about 220 goal ticks before the walk is abandoned.
     */
    private int navigationFailures = 0;
    private static final int MAX_NAVIGATION_FAILURES = 20;

    /**
     * Route kept on the entity itself, edited through the Route API below; tickWork works only
     * from the warehouse's RouteManager routes.
     */
    public static class CompatRoute {
        public BlockPos src, dst; public String itemId; public int amount=16; public boolean enabled=true;
    }
    /**
     * getRoutes hands out this list itself, not a copy.
     */
    private final java.util.List<CompatRoute> compatRoutes = new java.util.ArrayList<>();

    public TransporterEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Both goals claim MOVE and LOOK. The work goal has the lower priority number, so it is
        // preferred when both could run.
        this.goalSelector.addGoal(8, new TransporterWorkGoal());
        this.goalSelector.addGoal(9, new IdleAtHomeGoal());
    }

    @Override
    public boolean isActive() {
        // A set active flag is ignored while paused.
        return this.active && !this.isPaused();
    }

    /**
     * Keeps the paused state as the inverse of active. toggle below does the same.
     */
    public void setActive(boolean value){ this.active=value; setPaused(!value); }
    public void toggle(){ this.active=!this.active; setPaused(!active); }

    public static AttributeSupplier.Builder createAttributes(){
        // Base mob attributes with 20 health and a 0.28 movement speed.
        return PathfinderMob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 20.0D)
            .add(Attributes.MOVEMENT_SPEED, 0.28D);


    }

    // Assign warehouse
    public void assignWarehouse(net.minecraft.core.BlockPos pos) {
        // If changing to a different warehouse, unassign from the old one
        if (this.warehousePos != null && !this.warehousePos.equals(pos) && this.level() != null) {
            // If the old warehouse's chunk is not loaded, its transporter and worker entries are
            // left alone, but the binding is still removed below.
            if (this.level().isLoaded(this.warehousePos)) {
                var be = this.level().getBlockEntity(this.warehousePos);
                if (be instanceof com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity oldW) {
                    // Releases any route assignment held for this UUID before the worker entry is
                    // dropped.
                    oldW.unassignTransporter(this.getUUID());

                    // Also remove worker from old warehouse
                    oldW.removeWorker(this.getUUID());
                    // Broadcasts the changed worker list to clients.
                    oldW.broadcastSync(); // sync worker list change
                }
            }

            // Unbind from old warehouse
            com.fenravan.iv.world.binding.BindingApi.unbindWarehouse(this);
        }

        // If being removed (pos == null)
        if (pos == null) {
            // A null position detaches completely: fields, anchor, home, stored keys and binding
            // are cleared. The method then returns before the assign path.
            this.warehousePos = null;
            this.carryDestination = null;

            // Clear anchor and home via API
            this.setAnchor(null);
            this.setHome(null);

            // Clear persistent data fields
            this.getPersistentData().remove("iv_w_pos");
            this.getPersistentData().remove("iv_warehouse_block");

            // Unbind unconditionally
            com.fenravan.iv.world.binding.BindingApi.unbindWarehouse(this);

            return;
        }

        // Assigning to new position
        this.warehousePos = pos.immutable();

        // Set anchor and home via API
        this.setAnchor(this.warehousePos);
        // Home is what IdleAtHomeGoal walks back to while the transporter is inactive.
        this.setHome(this.warehousePos);

        // Store in persistent data
        this.getPersistentData().putLong("iv_w_pos", this.warehousePos.asLong());
        // All three keys hold the same packed position; readAdditionalSaveData falls back to
        // iv_warehouse_block when the saved iv_w_pos is missing.
        this.getPersistentData().putLong("iv_warehouse_block", this.warehousePos.asLong());
        this.getPersistentData().putLong("iv_home_anchor", this.warehousePos.asLong());

        // Bind to the new warehouse
        if (this.level() != null) {
            // Reassigning the same position skips the unbind above because the positions are
            // equal, so the binding call simply repeats.
            com.fenravan.iv.world.binding.BindingApi.bindWarehouse(this, this.level(), this.warehousePos);
        }
    }

    public net.minecraft.core.BlockPos getAssignedWarehousePos() { return warehousePos; }

    @Override public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        // First, let BaseWorker save its data
        super.addAdditionalSaveData(tag);

        // Written after the base data; readAdditionalSaveData reads the same four keys back.
        new com.fenravan.iv.util.EntityNbtHelper.Builder()
            .savePos("iv_w_pos", warehousePos)
            .savePos("iv_carry_dst", carryDestination)
            .saveInt("iv_route_idx", routeIndex)
            .saveBoolean("iv_t_active", active)
            .writeTo(tag);
    }


    /**
     * Cleanup runs only on the server, only for removal reasons that destroy the entity (so
     * unloading with a chunk keeps the warehouse records), and only when the warehouse chunk is
     * loaded.
     */
    @Override public void remove(net.minecraft.world.entity.Entity.RemovalReason reason) {
        // Unassign from warehouse before being destroyed
        if (!this.level().isClientSide() && reason.shouldDestroy() && warehousePos != null && this.level().isLoaded(warehousePos)) {
            var be = this.level().getBlockEntity(warehousePos);
            if (be instanceof com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity w) {
                w.unassignTransporter(this.getUUID());
                // Also remove from warehouse worker list
                w.removeWorker(this.getUUID());
            }
        }
        super.remove(reason);
    }

    @Override public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);

        var r = new com.fenravan.iv.util.EntityNbtHelper.Reader(tag);

        this.warehousePos    = r.readPos("iv_w_pos");
        this.carryDestination = r.readPos("iv_carry_dst");
        // Missing keys default to route index 0 and inactive.
        this.routeIndex      = r.readInt("iv_route_idx", 0);
        this.active          = r.readBoolean("iv_t_active", false);

        // Fallback to persistent data
        if (this.warehousePos == null && this.getPersistentData().contains("iv_warehouse_block")) {
            // Recovers the warehouse from persistent data when the saved position is absent.
            this.warehousePos = net.minecraft.core.BlockPos.of(this.getPersistentData().getLong("iv_warehouse_block"));
        }

        // Finalize binding
        if (warehousePos != null) {
            // Re-runs assignment with the loaded position. Since warehousePos already equals pos,
            // no old-warehouse unassign happens; anchor, home, persistent keys and binding are
            // rewritten.
            assignWarehouse(warehousePos);
        }
    }


    /**
     * Only the legacy route path runs from here; normal work is driven by
     * TransporterWorkGoal.tick.
     */
    @Override
    public void tick() {
        super.tick();

        // Server-side logic only
        if (this.level().isClientSide) {
            return;
        }

        // Nothing to do while sleeping
        if (this.isSleepingIV) {
            return;
        }

        // Check if active
        if (!isActive()) {
            return;
        }

        if (hasLegacyTransporterRoute()) {
            TransporterLogic.tick(this);
        }
    }

    private boolean hasLegacyTransporterRoute() {
        // getCompound yields an empty tag when the key is absent, so only a non-empty "iv.route"
        // compound counts as a legacy route.
        return !this.getPersistentData().getCompound("iv.route").isEmpty();
    }

    // One work step, driven by TransporterWorkGoal
    private void tickWork() {
        // Each of the waits below sets cooldown and returns, so only one action happens per work
        // step.
        if (cooldown > 0) { cooldown--; return; }
        if (warehousePos == null) { cooldown = 40; return; }

        // Check if warehouse is in a loaded chunk (lazy load check)
        if (!this.level().isLoaded(warehousePos)) {
            // An unloaded warehouse chunk gets the longest wait, 100 ticks; a missing warehouse
            // block entity gets 60.
            cooldown = 100; // Wait longer if chunk not loaded
            return;
        }

        BlockEntity be = this.level().getBlockEntity(warehousePos);
        if (!(be instanceof WarehouseBlockEntity w)) { cooldown = 60; return; }

        // Register this transporter as a worker in the warehouse
        try {
            // Registration repeats every step; a failure is only logged at debug level so the step
            // continues.
            w.addWorker(this.getUUID());
        } catch (Throwable e) {
            org.slf4j.LoggerFactory.getLogger("TransporterEntity").debug("Failed to register transporter worker with warehouse: {}", e.getMessage());
        }

        // Carried cargo always takes priority, so nothing new is extracted until the inventory is
        // fully emptied.
        if (!isCargoEmpty()) {
            // Carrying items → walk to target chest and auto-deposit
            if (carryDestination == null) {
                // Prefers the assigned route's destination, otherwise the first enabled route with
                // a valid destination.
                carryDestination = findFirstValidDestination(w);
                if (carryDestination == null) { cooldown = 40; return; }
            }

            // Walk toward destination
            if (!NavigationCommandRouter.isAtInteraction(this, carryDestination)) {
                // A successful path request resets the failure count; after 20 consecutive
                // failures navigation stops and the step waits 100 ticks, but carryDestination is
                // kept.
                if (navigateToward(carryDestination)) {
                    navigationFailures = 0;
                } else if (++navigationFailures >= MAX_NAVIGATION_FAILURES) {
                    NavigationCommandRouter.stop(this);
                    navigationFailures = 0;
                    cooldown = 100;
                    return;
                }
                cooldown = 10;
                return;
            }
            navigationFailures = 0;
            NavigationCommandRouter.stop(this);

            IItemHandler hDst = InventoryUtils.getItemHandlerAt(this.level(), carryDestination);
            if (hDst == null) { cooldown = 20; return; }

            // Partial deposits keep carryDestination, so leftovers go back to the same chest on
            // the next step; an empty deposit waits 40 ticks instead of 20.
            int deposited = depositCargoInto(hDst);
            if (isCargoEmpty()) carryDestination = null;

            cooldown = deposited > 0 ? 20 : 40;
            return;
        }

        // Cargo is empty; check if we have routes assigned
        var routes = w.getRoutes();
        // A route needs distinct source and destination chests to be useful, so fewer than two
        // chests means no work.
        if (routes.isEmpty() || w.getChests().size() < 2) {
            cooldown = 40;
            return;
        }

        // SELF-HEALING: Check if we still own our assigned route
        int assignedRoute = w.getRouteForTransporter(getUUID());
        // A negative value means no assignment. An index past the route list is stale and is
        // released so rotation can take over.
        if (assignedRoute >= routes.size()) {
            // Our route is corrupted, release it
            w.unassignTransporter(getUUID());
            assignedRoute = -1;
        }

        // Try to work on assigned route, or pick a new unassigned one
        int routeCount = (assignedRoute >= 0) ? 1 : routes.size();
        // With an assignment, only that route is tried. Otherwise each route is tried at most once
        // per step, starting from routeIndex modulo the route count; with 3 routes and routeIndex
        // 4 it starts at route 1.
        for (int attempt = 0; attempt < routeCount; attempt++) {
            int currentRouteIndex;

            if (assignedRoute >= 0) {
                // We have an assignment, use it
                currentRouteIndex = assignedRoute;
            } else {
                // No assignment, try routes by rotation
                currentRouteIndex = (routeIndex % routes.size());
                // Advances only once the route is skipped, reached or given up, so the
                // transporter keeps its target while walking to the source.
            }

            RouteManager.Route r = routes.get(currentRouteIndex);
            // Skips disabled routes and routes whose chest indices are out of range. With an
            // assigned route this ends the loop and falls through to the 20-tick wait.
            if (!r.enabled || r.srcIndex < 0 || r.srcIndex >= w.getChests().size() ||
                r.dstIndex < 0 || r.dstIndex >= w.getChests().size()) {
                // Advancing here makes the next iteration of the loop try the following route.
                if (assignedRoute < 0) routeIndex = (routeIndex + 1) % routes.size();
                continue;
            }

            BlockPos src = w.getChests().get(r.srcIndex);
            BlockPos dst = w.getChests().get(r.dstIndex);

            // Walk toward source
            if (!NavigationCommandRouter.isAtInteraction(this, src)) {
                // Same failure handling as the carry walk, but giving up also rotates away from
                // this unreachable route.
                if (navigateToward(src)) {
                    navigationFailures = 0;
                } else if (++navigationFailures >= MAX_NAVIGATION_FAILURES) {
                    NavigationCommandRouter.stop(this);
                    navigationFailures = 0;
                    if (assignedRoute < 0) routeIndex = (routeIndex + 1) % routes.size();
                    cooldown = 100;
                    return;
                }
                cooldown = 10;
                return;
            }
            navigationFailures = 0;
            NavigationCommandRouter.stop(this);
            // Rotation advances on arrival, before extraction, so the next empty-handed step
            // targets the next route whether or not this one yields items.
            if (assignedRoute < 0) routeIndex = (routeIndex + 1) % routes.size();

            // Extract items
            IItemHandler hSrc = InventoryUtils.getItemHandlerAt(this.level(), src);
            if (hSrc == null) { cooldown = 20; return; }

            // A positive count switches to carry mode; the next steps walk to dst through the
            // cargo branch. Zero lets the loop try another route, which usually means walking to a
            // new source.
            int extracted = extractRouteCargo(hSrc, r);
            if (extracted > 0) {
                // Set destination to destination chest for auto-deposit
                carryDestination = dst.immutable();
                cooldown = 10;
                return;
            }
        }

        // No route yielded cargo; wait before trying again
        cooldown = 20;
    }

    /**
     * A null, blank or "*" key matches everything. "#namespace:path" is checked as an item tag,
     * and an unparsable tag matches nothing. Any other key must equal the full registry id, such
     * as "minecraft:stone".
     */
    public static boolean matchesKey(ItemStack stack, String key) {
        if (key == null || key.isBlank() || "*".equals(key)) return true;
        if (key.startsWith("#")) {
            var rl = ResourceLocation.tryParse(key.substring(1));
            if (rl == null) return false;
            TagKey<Item> tag = ItemTags.create(rl);
            return stack.is(tag);
        } else {
            String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            return id.equals(key);
        }
    }

    private boolean navigateToward(BlockPos target) {
        // Returns whether the router accepted the move; tickWork counts a false result as a
        // failure.
        return NavigationCommandRouter.moveToInteraction(this, target, 0.95);
    }

    private int extractRouteCargo(IItemHandler src, RouteManager.Route route) {
        IItemHandler cargo = new InvWrapper(this.getInventory());
        // Caps each trip at 16 items: an amount of 5 gives 5, 40 gives 16, and 0 or less gives 16.
        int limit = route.amount > 0 ? Math.min(route.amount, 16) : 16;
        int moved = 0;

        for (int i = 0; i < src.getSlots() && moved < limit; i++) {
            ItemStack stack = src.getStackInSlot(i);
            if (stack.isEmpty() || !matchesKey(stack, route.itemOrTag)) continue;

            int wanted = Math.min(limit - moved, stack.getCount());
            // Simulates extraction and then insertion into the backpack, so only the count the
            // backpack can actually hold is taken for real.
            ItemStack simulatedExtract = src.extractItem(i, wanted, true);
            if (simulatedExtract.isEmpty()) continue;

            ItemStack simulatedRemainder = insertAll(cargo, simulatedExtract.copy(), true);
            int accepted = simulatedExtract.getCount() - simulatedRemainder.getCount();
            if (accepted <= 0) continue;

            ItemStack extracted = src.extractItem(i, accepted, false);
            if (extracted.isEmpty()) continue;

            ItemStack remainder = insertAll(cargo, extracted, false);
            int inserted = extracted.getCount() - remainder.getCount();
            moved += inserted;
            // Anything the backpack rejected after the real extraction goes back to the source
            // chest, and only what still does not fit is dropped at the entity.
            if (!remainder.isEmpty()) {
                remainder = returnToSource(src, i, remainder);
                if (!remainder.isEmpty()) {
                    spawnAtLocation(remainder);
                }
            }
        }

        return moved;
    }

    /**
     * Tries the slot the items came from first, then every other slot in order, and returns
     * whatever could not be placed.
     */
    private ItemStack returnToSource(IItemHandler source, int preferredSlot, ItemStack stack) {
        ItemStack remaining = stack.copy();
        if (remaining.isEmpty()) {
            return remaining;
        }

        if (preferredSlot >= 0 && preferredSlot < source.getSlots()) {
            remaining = source.insertItem(preferredSlot, remaining, false);
        }
        for (int slot = 0; slot < source.getSlots() && !remaining.isEmpty(); slot++) {
            if (slot == preferredSlot) {
                continue;
            }
            remaining = source.insertItem(slot, remaining, false);
        }
        return remaining;
    }

    /**
     * Inserts a copy of each backpack stack into the destination and shrinks the original by the
     * inserted count, so items are never duplicated even if insertion is partial.
     */
    private int depositCargoInto(IItemHandler dst) {
        int moved = 0;
        var inv = this.getInventory(); // our internal backpack

        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.isEmpty()) continue;
            ItemStack remainder = insertAll(dst, stack.copy(), false);
            int inserted = stack.getCount() - remainder.getCount();
            if (inserted > 0) {
                stack.shrink(inserted);
                inv.setItem(i, stack);
                moved += inserted;
            }
        }
        return moved;
    }

    /**
     * Fills destination slots in index order until the stack is used up; with simulate set, the
     * handler is only queried and the leftover shows what would not fit.
     */
    private ItemStack insertAll(IItemHandler dst, ItemStack stack, boolean simulate) {
        ItemStack remaining = stack.copy();
        for (int i = 0; i < dst.getSlots() && !remaining.isEmpty(); i++) {
            remaining = dst.insertItem(i, remaining, simulate);
        }
        return remaining;
    }

    private boolean isCargoEmpty() {
        var inv = this.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            // Any non-empty slot counts as carrying cargo.
            if (!inv.getItem(i).isEmpty()) return false;
        }
        return true;
    }

    /**
     * Only the destination side of a route is checked, so a route with a bad source index can
     * still receive cargo. Returns null when no enabled route has a valid destination.
     */
    private BlockPos findFirstValidDestination(WarehouseBlockEntity w) {
        // Find a valid destination for auto-deposit after picking up items
        // Priority: look for enabled routes, pick the first valid destination
        var routes = w.getRoutes();
        var chests = w.getChests();

        // SELF-HEALING: Check assigned route first
        int assignedRoute = w.getRouteForTransporter(this.getUUID());
        if (assignedRoute >= 0 && assignedRoute < routes.size()) {
            RouteManager.Route r = routes.get(assignedRoute);
            if (r.enabled && r.dstIndex >= 0 && r.dstIndex < chests.size()) {
                return chests.get(r.dstIndex).immutable();
            }
        }

        // Fallback: find ANY valid destination
        for (RouteManager.Route r : routes) {
            if (r.enabled && r.dstIndex >= 0 && r.dstIndex < chests.size()) {
                return chests.get(r.dstIndex).immutable();
            }
        }

        return null;
    }

    // ===== Route API =====
    public java.util.List<CompatRoute> getRoutes(){ return compatRoutes; }
    /**
     * Out-of-range indices are ignored here and in the edits below.
     */
    public void toggleRoute(int i){ if(i>=0&&i<compatRoutes.size()) compatRoutes.get(i).enabled = !compatRoutes.get(i).enabled; }
    public void deleteRoute(int i){ if(i>=0&&i<compatRoutes.size()) compatRoutes.remove(i); }
    /**
     * Amounts are clamped to at least 1, both when set directly and when adjusted.
     */
    public void setAmount(int i, int n){ if(i>=0&&i<compatRoutes.size()) compatRoutes.get(i).amount = Math.max(1,n); }
    public void adjustAmount(int i, int d){ if(i>=0&&i<compatRoutes.size()) compatRoutes.get(i).amount = Math.max(1, compatRoutes.get(i).amount + d); }
    /**
     * Removes the route at routeIndex, clamped to the last entry; with 3 routes and routeIndex 7
     * it removes index 2.
     */
    public void deleteSelectedIndex(){ if(!compatRoutes.isEmpty()) compatRoutes.remove(Math.min(routeIndex, compatRoutes.size()-1)); }
    public void moveRoute(int i, int dir){
        // Moving past either end does nothing; for example, index 0 with dir -1 leaves the list
        // unchanged.
        int j = i+dir; if(i<0||i>=compatRoutes.size()||j<0||j>=compatRoutes.size()) return;
        CompatRoute r = compatRoutes.remove(i); compatRoutes.add(j, r);
    }
    public void addRoute(net.minecraft.core.BlockPos src, net.minecraft.core.BlockPos dst, String key, int amount){
        // Positions are stored as immutable copies, null positions stay null, and the amount is at
        // least 1.
        CompatRoute r = new CompatRoute(); r.src = src==null? null : src.immutable(); r.dst = dst==null? null : dst.immutable(); r.itemId = key; r.amount=Math.max(1,amount); compatRoutes.add(r);
    }

    // Inner Goal for work behavior
    class TransporterWorkGoal extends Goal {
        public TransporterWorkGoal() {
            // Claims MOVE and LOOK so the goal selector does not run other movement goals, such as
            // IdleAtHomeGoal, alongside this one.
            this.setFlags(java.util.EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        /**
         * The legacy-route check hands control to TransporterLogic in tick, so the two work paths
         * never run together.
         */
        @Override
        public boolean canUse() {
            // Check if active and has warehouse
            if (!active) return false;
            if (isSleepingIV) return false;
            if (isPaused()) return false;
            if (shouldStopWorking()) return false;
            if (shouldYieldForNeeds()) return false;
            if (warehousePos == null) return false;
            if (hasLegacyTransporterRoute()) return false;
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            if (!active || isSleepingIV) return false;
            if (isPaused()) return false;
            if (shouldStopWorking()) return false;
            if (shouldYieldForNeeds()) return false;
            if (hasLegacyTransporterRoute()) return false;
            return true;
        }

        @Override
        public void start() {
        }

        @Override
        public void stop() {
            // Halts any path in progress so a half-finished walk does not continue once the goal
            // ends.
            NavigationCommandRouter.stop(TransporterEntity.this);
        }

        @Override
        public void tick() {
            // Work logic is handled in the outer tickWork() method
            tickWork();
        }
    }

    // Inner goal for idle behavior - returns to home
    class IdleAtHomeGoal extends Goal {
        /**
         * Runs only while the transporter is not actively working, not sleeping, has a home, and
         * is at least 3 blocks from it. It ends once it gets within 3 blocks.
         */
        public IdleAtHomeGoal() {
            this.setFlags(java.util.EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Only use when not active (idle)
            if (active && !isPaused()) return false;

            // Don't idle when sleeping
            if (isSleepingIV) return false;

            // Need a home anchor
            BlockPos home = getHome();
            if (home == null) return false;

            // Only idle if we're far from home
            return !blockPosition().closerThan(home, 3.0);
        }

        @Override
        public boolean canContinueToUse() {
            if ((active && !isPaused()) || isSleepingIV) return false;
            BlockPos home = getHome();
            if (home == null) return false;
            return !blockPosition().closerThan(home, 3.0);
        }

        @Override
        public void start() {
            BlockPos home = getHome();
            if (home != null) {
                NavigationCommandRouter.moveToAnchor(TransporterEntity.this, home, 0.8);
            }
        }

        @Override
        public void tick() {
            BlockPos home = getHome();
            if (home != null) {
                // Reissues the move on every goal tick, so the path is refreshed if the home
                // anchor changes or navigation is interrupted.
                NavigationCommandRouter.moveToAnchor(TransporterEntity.this, home, 0.8);
            }
        }

        @Override
        public void stop() {
            NavigationCommandRouter.stop(TransporterEntity.this);
        }
    }
}
