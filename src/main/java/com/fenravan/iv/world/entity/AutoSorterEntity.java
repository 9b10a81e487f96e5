/*
 * Drives a warehouse-bound sorting worker. The constructor registers a work goal, built without a
 * warehouse, at priority 8 and an idle-at-home goal at priority 9. While the active flag is set,
 * the server tick resolves a warehouse once every 20 ticks and hands its position to the work
 * goal. The warehouse position is kept as a packed long in two places: the cachedWarehousePos
 * field and the persistent data key iv_warehouse_block. setAssignedWarehouse, resolveWarehouse and
 * remove each read that key lazily and keep it in step with the warehouse's worker list. The
 * planning helpers pick a source container whose item has a configured bin with room, and record
 * it as the current task, which is saved and loaded with the entity.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.world.binding.BindingApi;
import com.fenravan.iv.world.entity.goal.AutoSorterWorkGoal;
import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;

/**
 * Also acts as the menu provider for its own screen, so interacting opens a menu bound to this
 * entity's id.
 */
public class AutoSorterEntity extends BaseWorkerEntity implements MenuProvider {
    
    // Goal instance
    private AutoSorterWorkGoal sorterGoal;
    
    /**
     * Starts from the standard mob attributes and overrides health to 20 and movement speed to
     * 0.3.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.3D);
    }

    public AutoSorterEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // The goal starts with no warehouse; tick supplies one later through setWarehousePos once
        // resolveWarehouse finds it.
        this.sorterGoal = new AutoSorterWorkGoal(this, null);
        // Lower numbers take precedence, so when the two goals compete for the same control flags,
        // the work goal wins over the idle goal at 9.
        this.goalSelector.addGoal(8, this.sorterGoal);
        this.goalSelector.addGoal(9, new IdleAtHomeGoal());
    }

    /**
     * Raw on/off switch; tick and the idle goal read this field directly, while isActive also
     * requires the entity not to be paused.
     */
    private boolean active = false;
    private net.minecraft.core.BlockPos targetSrc = null;
    private net.minecraft.core.BlockPos targetDst = null;
    /**
     * Registry id of the item being moved; the empty string means there is no task.
     */
    private String targetItem = "";
    /**
     * Saved and restored with the task; resetTask zeroes it, and planJob leaves it untouched.
     */
    private int carry = 0;
    private int cooldown = 0;
    
    /** Routes de tri : source → destination avec filtre d'item */
    private java.util.List<SortRoute> routes = new java.util.ArrayList<>();
    private int currentRouteIndex = 0;

    // Cached Warehouse pour éviter scans répétés
    private WarehouseBlockEntity cachedWarehouse = null;
    /**
     * Packed BlockPos of the assigned warehouse, where 0 means none. It is filled lazily from
     * persistent data because addAdditionalSaveData does not write it.
     */
    private long cachedWarehousePos = 0L;

    /**
     * Représente une route de tri configurée
     */
    public static class SortRoute {
        public net.minecraft.core.BlockPos source;
        public net.minecraft.core.BlockPos destination;
        public String itemFilter;
        public int maxAmount; // Quantité max à transférer
        
        public SortRoute(net.minecraft.core.BlockPos src, net.minecraft.core.BlockPos dst, String filter, int amount) {
            this.source = src;
            this.destination = dst;
            // A null filter is stored as the empty string, so the field is never null.
            this.itemFilter = filter == null ? "" : filter;
            // Amounts below 1 are raised to 1; for example, 0 and -5 both become 1.
            this.maxAmount = Math.max(1, amount);
        }
    }
    
    /**
     * Ajoute une route de tri configurée
     */
    public void addRoute(net.minecraft.core.BlockPos src, net.minecraft.core.BlockPos dst,
                         String itemFilter, int maxAmount) {
        // Routes are appended without a duplicate check, so the same route can be added twice.
        this.routes.add(new SortRoute(src, dst, itemFilter, maxAmount));
    }
    
    /**
     * Retourne la liste des routes configurées
     */
    public java.util.List<SortRoute> getRoutes() {
        // Returns a new list so callers cannot add or remove routes, though the SortRoute objects
        // inside are the same mutable instances.
        return new java.util.ArrayList<>(this.routes);
    }
    
    /**
     * Efface toutes les routes
     */
    public void clearRoutes() {
        this.routes.clear();
    }
    
    @Override
    public boolean isActive() {
        // True only when the flag is set and the worker is not paused; pausing alone is enough to
        // report inactive.
        return this.active && !this.isPaused();
    }
    
    public void setActive(boolean value) {
        this.active = value;
        // The pause state is kept as the inverse of the flag, so both views agree after this call.
        this.setPaused(!value);
    }
    
    public void toggle() {
        this.active = !this.active;
        // Same pairing as setActive, applied to the flipped value.
        this.setPaused(!this.active);
    }

    /** Assigns the warehouse. Pass null to unassign. */
    public void setAssignedWarehouse(net.minecraft.core.BlockPos pos) {
        // Drop the cached reference so resolveWarehouse re-reads the block entity at the new
        // position.
        this.cachedWarehouse = null;
        // After a reload the field stays 0 until something reads the persistent key, so load it
        // here before comparing old with new.
        if (this.cachedWarehousePos == 0L) this.cachedWarehousePos = this.getPersistentData().getLong("iv_warehouse_block");
        // Detach from the previous warehouse only when there was one and it differs from the new
        // position, or the call unassigns. If its chunk is unloaded, only the binding is removed
        // and its worker list is left as it is.
        if (this.cachedWarehousePos != 0L && (pos == null || this.cachedWarehousePos != pos.asLong()) && this.level() != null) {
            net.minecraft.core.BlockPos oldPos = net.minecraft.core.BlockPos.of(this.cachedWarehousePos);
            if (this.level().isLoaded(oldPos)) {
                net.minecraft.world.level.block.entity.BlockEntity oldBe = this.level().getBlockEntity(oldPos);
                if (oldBe instanceof com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity oldW) {
                    oldW.removeWorker(this.getUUID());
                    oldW.broadcastSync();
                }
            }
            BindingApi.unbindWarehouse(this);
        }
        // Unassigning clears the field, anchor, home and persistent key, so resolveWarehouse falls
        // back to scanning nearby chunks on its next call.
        if (pos == null) {
            this.cachedWarehousePos = 0L;
            this.setAnchor(null);
            this.setHome(null);
            this.getPersistentData().remove("iv_warehouse_block");
            BindingApi.unbindWarehouse(this);
            return;
        }
        // Immutable copy, so a mutable position passed by the caller cannot later shift the stored
        // anchor and home.
        net.minecraft.core.BlockPos warehousePos = pos.immutable();
        this.cachedWarehousePos = warehousePos.asLong();
        this.setAnchor(warehousePos);
        this.setHome(warehousePos);
        // The same packed value is written under both the warehouse key and the home-anchor key.
        this.getPersistentData().putLong("iv_warehouse_block", this.cachedWarehousePos);
        this.getPersistentData().putLong("iv_home_anchor", this.cachedWarehousePos);
        // Binding needs a level, so before the entity is in a world only the position, anchor and
        // home are recorded.
        if (this.level() != null) {
            BindingApi.bindWarehouse(this, this.level(), warehousePos);
        }
    }
    
    public net.minecraft.core.BlockPos getAssignedWarehousePos() {
        // Reads only the field, so it returns null until one of the methods that load the
        // persistent key has run.
        return this.cachedWarehousePos != 0L ? net.minecraft.core.BlockPos.of(this.cachedWarehousePos) : null;
    }

    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the active flag and the current task are written here; the warehouse position lives
        // in persistent data instead.
        new com.fenravan.iv.util.EntityNbtHelper.Builder()
            .saveBoolean("iv_as_active", this.active)
            .savePos("iv_tsrc", this.targetSrc)
            .savePos("iv_tdst", this.targetDst)
            .saveString("iv_titem", this.targetItem)
            .saveInt("iv_carry", this.carry)
            .writeTo(tag);
    }

    @Override
    public void remove(net.minecraft.world.entity.Entity.RemovalReason reason) {
        // Load the stored position first, since the field may still be 0 if nothing has read it
        // since loading.
        if (this.cachedWarehousePos == 0L) this.cachedWarehousePos = this.getPersistentData().getLong("iv_warehouse_block");
        // Only server-side removals that destroy the entity, such as being killed or discarded,
        // detach it; chunk unloads keep the warehouse's worker entry.
        if (!this.level().isClientSide() && reason.shouldDestroy() && this.cachedWarehousePos != 0L) {
            net.minecraft.core.BlockPos assignedPos = net.minecraft.core.BlockPos.of(this.cachedWarehousePos);
            // An unloaded warehouse is not touched, so its worker list keeps this entity's id.
            if (this.level().isLoaded(assignedPos)) {
                var be = this.level().getBlockEntity(assignedPos);
                if (be instanceof com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity w) {
                    w.removeWorker(this.getUUID());
                }
            }
        }
        super.remove(reason);
    }

    @Override
    public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        com.fenravan.iv.util.EntityNbtHelper.Reader r = new com.fenravan.iv.util.EntityNbtHelper.Reader(tag);
        // Missing keys fall back to inactive and a carry of zero.
        this.active = r.readBoolean("iv_as_active", false);
        this.targetSrc = r.readPos("iv_tsrc");
        this.targetDst = r.readPos("iv_tdst");
        this.targetItem = r.readString("iv_titem");
        this.carry = r.readInt("iv_carry", 0);
    }

    @Override
    public net.minecraft.world.SimpleContainer getInventory() {
        return this.inventory;
    }

    @Override
    public net.minecraft.world.InteractionResult mobInteract(net.minecraft.world.entity.player.Player p, net.minecraft.world.InteractionHand hand) {
        // Only the server opens the screen. The buffer carries this entity's network id so the
        // client side can locate it, and the player is cast to ServerPlayer, which holds on the
        // server.
        if (!this.level().isClientSide) {
            com.fenravan.iv.compat.CompatUtil.openScreen((ServerPlayer)p, this, (net.minecraft.network.FriendlyByteBuf buf) -> buf.writeVarInt(this.getId()));
        }
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server, whatever the player
        // holds.
        return net.minecraft.world.InteractionResult.sidedSuccess(this.level().isClientSide);
    }

    @Override
    public Component getDisplayName() { return net.minecraft.network.chat.Component.translatable("entity.intelligentvillagers.display.auto_sorter"); }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
        // The menu is built from the entity id rather than a reference, matching the id written
        // into the open-screen buffer.
        return new com.fenravan.iv.world.inventory.AutoSorterMenu(id, inv, this.getId());
    }

    @Override
    public void tick() {
        super.tick();
        // Stops on the client, while sleeping, or when the raw flag is off; the paused state is
        // not checked here.
        if (this.level().isClientSide) return;
        if (this.isSleepingIV) return;
        if (!this.active) return;

        // Detect warehouse automatically if not assigned
        if (this.tickCount % 20 == 0 && this.sorterGoal != null) {
            WarehouseBlockEntity w = resolveWarehouse();
            if (w != null) {
                this.sorterGoal.setWarehousePos(w.getBlockPos());
            }
        }
    }

    private void resetTask() {
        this.targetSrc = null;
        this.targetDst = null;
        this.targetItem = "";
        this.carry = 0;
    }

    /**
     * Tries three stages in order: the cached block entity, the stored position, then a scan of
     * the 3x3 chunks around the entity for the nearest warehouse. When an assigned warehouse's
     * chunk is unloaded it returns null without scanning, so that assignment is never replaced by
     * a nearer warehouse.
     */
    private WarehouseBlockEntity resolveWarehouse() {
        // Validate cache but do not force-load the chunk every tick.
        if (this.cachedWarehouse != null && !this.cachedWarehouse.isRemoved()) {
            // A still-valid cache in an unloaded chunk yields null but stays cached for later
            // ticks.
            return this.level().isLoaded(this.cachedWarehouse.getBlockPos()) ? this.cachedWarehouse : null;
        }

        if (this.cachedWarehousePos == 0L) {
            // Check persistent data for stored warehouse
            this.cachedWarehousePos = this.getPersistentData().getLong("iv_warehouse_block");
        }

        if (this.cachedWarehousePos != 0L) {
            net.minecraft.core.BlockPos assignedPos = net.minecraft.core.BlockPos.of(this.cachedWarehousePos);
            // Checking isLoaded first keeps the block-entity lookup away from unloaded chunks.
            if (!this.level().isLoaded(assignedPos)) return null;
            var be = this.level().getBlockEntity(assignedPos);
            if (be instanceof WarehouseBlockEntity w) {
                this.cachedWarehouse = w;
                try {
                    w.getWorkerIds();
                } catch (Throwable ignored) {}
                return w;
            } else {
                // The stored position no longer holds a warehouse, so forget it and fall through
                // to the scan; the persistent key is overwritten only if the scan finds a
                // warehouse.
                this.cachedWarehousePos = 0L;
            }
        }

        // Scan only the nearby loaded chunks for the closest warehouse.
        WarehouseBlockEntity best = null; double bd = Double.MAX_VALUE;
        net.minecraft.core.BlockPos c = this.blockPosition();
        // Shifting by 4 converts block coordinates to chunk coordinates with flooring: x = 35
        // gives chunk 2, and x = -17 gives chunk -2.
        int cx = c.getX() >> 4;
        int cz = c.getZ() >> 4;
        for (int chunkX = cx - 1; chunkX <= cx + 1; chunkX++) {
            for (int chunkZ = cz - 1; chunkZ <= cz + 1; chunkZ++) {
                // hasChunk skips chunks that are not loaded instead of loading them.
                if (!this.level().hasChunk(chunkX, chunkZ)) continue;
                net.minecraft.world.level.chunk.LevelChunk chunk = this.level().getChunk(chunkX, chunkZ);
                for (net.minecraft.world.level.block.entity.BlockEntity be : chunk.getBlockEntities().values()) {
                    if (be instanceof WarehouseBlockEntity w) {
                        double d = w.getBlockPos().distSqr(c);
                        // The comparison is strictly smaller, so on a tie the first warehouse
                        // found keeps the spot.
                        if (d < bd) {
                            bd = d;
                            best = w;
                        }
                    }
                }
            }
        }
        // A scanned warehouse is cached, stored in persistent data and told about this worker, but
        // no binding, anchor or home is set the way setAssignedWarehouse does it. Errors from
        // addWorker are swallowed.
        if (best != null) {
            this.cachedWarehouse = best;
            this.cachedWarehousePos = best.getBlockPos().asLong();
            this.getPersistentData().putLong("iv_warehouse_block", this.cachedWarehousePos);
            try {
                best.addWorker(this.getUUID());
            } catch (Throwable ignored) {}
        }
        return best;
    }

    /**
     * Picks the first movable stack. Containers are visited in the order scanContainers returns
     * them and slots in index order, and the first item with a bin that has room becomes the task.
     * The item is keyed by its registry id string, such as minecraft:cobblestone, which is also
     * the key passed to getBins.
     */
    private void planJob(WarehouseBlockEntity w) {
        // Scan containers; if any slot has an item whose bin exists, plan move to first configured bin with space. Else clear.
        java.util.List<net.minecraft.core.BlockPos> containers = w.scanContainers();
        for (net.minecraft.core.BlockPos chestPos : containers) {
            // Unloaded containers are skipped rather than loaded.
            if (!this.level().isLoaded(chestPos)) continue;
            java.util.List<net.minecraft.world.item.ItemStack> stacks = peekContainer(chestPos);
            if (stacks == null) continue;
            for (net.minecraft.world.item.ItemStack st : stacks) {
                if (st.isEmpty()) continue;
                net.minecraft.resources.ResourceLocation key = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(st.getItem());
                if (key == null) continue;
                String id = key.toString();
                java.util.Set<Long> bins = w.getBins(id);
                if (bins.isEmpty()) continue;
                // A stack already sitting in one of its own bins is left there.
                if (bins.contains(chestPos.asLong())) continue; // already in a bin
                net.minecraft.core.BlockPos dst = chooseBinWithSpace(bins, st.getItem());
                // If every bin for this item is full, keep looking at later stacks and containers.
                if (dst == null) continue; // no space in configured bins
                this.targetSrc = chestPos.immutable();
                this.targetDst = dst.immutable();
                this.targetItem = id;
                return;
            }
        }
        // Nothing to do
        this.targetSrc = null;
        this.targetDst = null;
        this.targetItem = "";
    }

    /**
     * Prefers the item handler capability and falls back to a plain Container. Returns null for
     * unloaded positions and for blocks with neither; the callers shown here only read the
     * returned stacks.
     */
    private java.util.List<net.minecraft.world.item.ItemStack> peekContainer(net.minecraft.core.BlockPos pos) {
        if (pos == null || !this.level().isLoaded(pos)) return null;
        net.neoforged.neoforge.items.IItemHandler cap = com.fenravan.iv.util.InventoryUtils.getItemHandlerAt(this.level(), pos);
        if (cap != null) {
            java.util.List<net.minecraft.world.item.ItemStack> list = new java.util.ArrayList<>();
            for (int i = 0; i < cap.getSlots(); i++) list.add(cap.getStackInSlot(i));
            return list;
        }
        net.minecraft.world.level.block.entity.BlockEntity be = this.level().getBlockEntity(pos);
        if (be instanceof net.minecraft.world.Container cont) {
            java.util.List<net.minecraft.world.item.ItemStack> list = new java.util.ArrayList<>();
            for (int i = 0; i < cont.getContainerSize(); i++) list.add(cont.getItem(i));
            return list;
        }
        return null;
    }

    private net.minecraft.core.BlockPos chooseBinWithSpace(java.util.Set<Long> bins, net.minecraft.world.item.Item item) {
        // Returns the first bin with room in the set's iteration order, or null when none has
        // room.
        for (long pos : bins) {
            net.minecraft.core.BlockPos p = net.minecraft.core.BlockPos.of(pos);
            if (hasSpace(p, item)) return p;
        }
        return null;
    }

    /**
     * A slot counts as room when it is empty or holds the same Item below its max stack size: 63
     * of 64 counts, 64 of 64 does not. Matching compares only the Item, and unloaded positions or
     * blocks without storage report no room.
     */
    private boolean hasSpace(net.minecraft.core.BlockPos pos, net.minecraft.world.item.Item item) {
        if (pos == null || !this.level().isLoaded(pos)) return false;
        net.neoforged.neoforge.items.IItemHandler cap = com.fenravan.iv.util.InventoryUtils.getItemHandlerAt(this.level(), pos);
        if (cap != null) {
            for (int i = 0; i < cap.getSlots(); i++) {
                net.minecraft.world.item.ItemStack st = cap.getStackInSlot(i);
                if (st.isEmpty()) return true;
                if (st.getItem() == item && st.getCount() < st.getMaxStackSize()) return true;
            }
            return false;
        }
        net.minecraft.world.level.block.entity.BlockEntity be = this.level().getBlockEntity(pos);
        if (be instanceof net.minecraft.world.Container cont) {
            for (int i = 0; i < cont.getContainerSize(); i++) {
                net.minecraft.world.item.ItemStack st = cont.getItem(i);
                if (st.isEmpty()) return true;
                if (st.getItem() == item && st.getCount() < st.getMaxStackSize()) return true;
            }
            return false;
        }
        return false;
    }

    /** Idle goal to return home when not active. */
    class IdleAtHomeGoal extends net.minecraft.world.entity.ai.goal.Goal {
        public IdleAtHomeGoal() {
            // Claims movement and looking, so goals needing those flags cannot run alongside it.
            this.setFlags(java.util.EnumSet.of(Flag.MOVE, Flag.LOOK));
        }
        @Override
        public boolean canUse() {
            // Runs only while the raw flag is off, the worker is awake, a home is set and the
            // worker is at least 3 blocks away. closerThan is strict, so exactly 3 blocks still
            // counts as away.
            if (AutoSorterEntity.this.active) return false;
            if (AutoSorterEntity.this.isSleepingIV) return false;
            net.minecraft.core.BlockPos home = AutoSorterEntity.this.getHome();
            if (home == null) return false;
            return !AutoSorterEntity.this.blockPosition().closerThan(home, 3.0);
        }
        @Override
        public boolean canContinueToUse() {
            // Same test as canUse, so the goal ends once the worker is within 3 blocks of home, is
            // activated or falls asleep.
            if (AutoSorterEntity.this.active || AutoSorterEntity.this.isSleepingIV) return false;
            net.minecraft.core.BlockPos home = AutoSorterEntity.this.getHome();
            if (home == null) return false;
            return !AutoSorterEntity.this.blockPosition().closerThan(home, 3.0);
        }
        @Override
        public void start() {
            net.minecraft.core.BlockPos home = AutoSorterEntity.this.getHome();
            if (home != null) {
                AutoSorterEntity.this.smartNavigateToHome(home);
            }
        }
            @Override
            public void tick() {
                net.minecraft.core.BlockPos home = AutoSorterEntity.this.getHome();
                // Re-issues the path whenever smart navigation has gone idle; otherwise it ticks
                // the current path.
                if (home != null && !AutoSorterEntity.this.getSmartNavigation().isNavigating()) {
                    AutoSorterEntity.this.smartNavigateToHome(home);
                } else {
                    AutoSorterEntity.this.tickSmartNavigation();
                }
            }
        @Override public void stop() {
            // Halts both the routed movement and the smart navigation, so no walk continues after
            // the goal ends.
            com.fenravan.iv.pathfinding.NavigationCommandRouter.stop(AutoSorterEntity.this);
            AutoSorterEntity.this.stopSmartNavigation();
        }
    }
}
