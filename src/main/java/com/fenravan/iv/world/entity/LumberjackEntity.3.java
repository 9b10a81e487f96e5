package com.fenravan.iv.world.entity;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.compat.CompatUtil;
import com.fenravan.iv.util.BlockPredicates;
import com.fenravan.iv.util.EntityNbtHelper;
import com.fenravan.iv.world.TreeRegistry;
import com.fenravan.iv.world.entity.lumberjack.LumberjackWorkActorCache;
import com.fenravan.iv.world.inventory.LumberjackMenu;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public class LumberjackEntity extends BaseWorkerEntity implements MenuProvider {
    private BlockPos supply = null;
    private final ObjanimTreeWorkGoal objanimTreeWorkGoal;
    private final LumberjackWorkGoal lumberjackWorkGoal;

    private boolean active = false;
    private boolean objanimNeedsShovel = false;
    private BlockPos objanimPendingShovelStumpPos = null;
    private String objanimPendingShovelSpeciesKey = "";
    private int storageScanCooldown = 0;
    private final LinkedHashMap<Long, Long> deniedLegacyBlocks = new LinkedHashMap<>();

    private int treeScanCooldown = 0;

    private byte desiredTreeType = 0;
    private int plantableScanCursor = 0;
    private int plantableScanCooldown = 0;
    private Direction currentTreeLadderSide = null;

    private BlockPos areaA = null;
    private BlockPos areaB = null;
    private boolean replant = true;
    private BlockPos objanimReplantPos = null;
    private boolean objanimLegacyReplantPending = false;
    private String objanimReplantSpeciesKey = "";
    private BlockPos assignedLumberjackHutPos = null;

    private BlockPos lumberjackChest = null;
    private BlockPos sawmillPos = null;

    private record ObjanimResumeSnapshot(BlockPos anchor, String speciesKey, List<SavedObjanimTarget> targets) {}

    public void toggle() {
        active = !active;
        setPaused(!active);
        if (active) {
            // Resets both cooldowns on activation so storage and trees are scanned on the next
            // opportunity.
            storageScanCooldown = 0;
            treeScanCooldown = 0;
        }
    }

    // ==================== Inventory and Pickup ====================

    private void collectNearbyItems() {
        collectNearbyItemsAround(blockPosition(), 3.0);
    }

    private void collectNearbyItemsAround(BlockPos center, double radius) {
        if (!(level() instanceof ServerLevel serverLevel)) return;

        List<ItemEntity> items = new ArrayList<>(16);
        final int[] inspected = {0};
        final double maxPickupRadius = 5.0;
        serverLevel.getEntities().get(EntityTypeTest.forClass(ItemEntity.class),
            new AABB(center).inflate(Math.min(maxPickupRadius, Math.max(0.5, radius))),
            itemEntity -> {
                inspected[0]++;
                if (isPickupOwnerCompatible(itemEntity)) {
                    items.add(itemEntity);
                }
                return AbortableIterationConsumer.Continuation.CONTINUE;
            });
        for (ItemEntity itemEntity : items) {
            ItemStack stack = itemEntity.getItem();
            if (!stack.isEmpty() && isAllowedLumberjackPickup(stack)) {
                // A copy is offered so the world entity's stack is not touched by addItem. The
                // entity is then discarded when everything fit, shrunk to the remainder when part
                // fit, and left as is when nothing fit.
                ItemStack remaining = getInventory().addItem(stack.copy());
                if (remaining.isEmpty()) {
                    itemEntity.discard();
                } else if (remaining.getCount() < stack.getCount()) {
                    itemEntity.setItem(remaining);
                }
                // The inventory is marked dirty only when at least one item actually moved.
                if (remaining.getCount() < stack.getCount()) {
                    markInventoryDirty();
                }
            }
        }
    }

    private boolean isAllowedLumberjackPickup(ItemStack stack) {
        if (stack.isEmpty()) return false;
        return isLog(stack) || isSapling(stack) || stack.is(ItemTags.AXES) || stack.is(ItemTags.SHOVELS)
            || stack.is(Items.LADDER);
    }

    private boolean isPickupOwnerCompatible(ItemEntity itemEntity) {
        Entity dropOwner = itemEntity.getOwner();
        UUID hiringOwner = getOwnerUUID();
        // Unowned drops, the worker's own drops and the hiring owner's drops are all accepted.
        // Drops owned by any other entity are ignored.
        return dropOwner == null
            || dropOwner.getUUID().equals(getUUID())
            || (hiringOwner != null && dropOwner.getUUID().equals(hiringOwner));
    }
    private boolean breakLogAndCollect(BlockPos pos) {
        if (!(level() instanceof ServerLevel serverLevel)) return false;
        if (!hasFullChunk(serverLevel, pos)) return false;

        BlockState state = serverLevel.getBlockState(pos);
        if (!BlockPredicates.isLog(state)) return false;
        if (!isValidatedLegacyTreeLog(pos)) return false;
        if (!mayDestroyLegacyBlock(serverLevel, pos, state, false)) {
            rememberDeniedLegacyBlock(pos);
            return false;
        }

        BlockEntity blockEntity =
            state.hasBlockEntity() ? serverLevel.getBlockEntity(pos) : null;
        ItemStack tool = findBestAxeStack();
        // Drops are computed before destroyBlock, since the state and block entity are gone once
        // the block is removed. destroyBlock is called with drops off, so each drop is added
        // exactly once by the loop below.
        List<ItemStack> drops = Block.getDrops(state, serverLevel, pos, blockEntity, this,
            tool.isEmpty() ? ItemStack.EMPTY : tool);
        if (!serverLevel.destroyBlock(pos, false, this)) {
            return false;
        }
        for (ItemStack drop : drops) {
            addDropToInventoryOrWorld(drop, pos);
        }
        // Sweeps a 5-block radius (the pickup cap) to gather items released by the break that
        // Block.getDrops did not report.
        collectNearbyItemsAround(pos, 5.0);
        return true;
    }

    private boolean mayDestroyLegacyBlock(ServerLevel serverLevel, BlockPos pos,
                                          BlockState state,
                                          boolean allowBeeNestEntity) {
        // A missing argument, air or an unloaded chunk always denies the break, so no other check
        // runs against a half-loaded area.
        if (serverLevel == null || pos == null || state == null || state.isAir() || !hasFullChunk(serverLevel, pos)) {
            return false;
        }
        if (!isInWorkArea(pos)) return false;
        boolean naturalWorkBlock = BlockPredicates.isLog(state)
            || state.is(BlockTags.LEAVES)
            || (allowBeeNestEntity && state.is(Blocks.BEE_NEST));
        // Only logs, leaves and (when allowed) bee nests count as work blocks. A negative destroy
        // speed marks an unbreakable block and is never broken.
        if (!naturalWorkBlock || state.getDestroySpeed(serverLevel, pos) < 0.0F) return false;
        // Block entities are only accepted when bee nests are allowed.
        if (state.hasBlockEntity() && !allowBeeNestEntity) return false;
        // The mobGriefing game rule gates every break, even inside the work area.
        if (!serverLevel.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) return false;

        // Without a resolvable player actor, no protection check can be run, so the break is
        // refused.
        ServerPlayer actor = LumberjackWorkActorCache.resolve(serverLevel, this);
        if (actor == null) return false;
        // Leaves prefer shears when the worker has them; everything else uses the best axe.
        ItemStack workerTool = state.is(BlockTags.LEAVES) && !findShearsStack().isEmpty()
            ? findShearsStack()
            : findBestAxeStack();
        // A missing tool denies the break, as do player interaction and item-use checks against
        // the position.
        if (workerTool.isEmpty() || !serverLevel.mayInteract(actor, pos)
                || !actor.mayUseItemAt(pos, Direction.UP, workerTool)) {
            return false;
        }

        // Lend the worker's tool to the actor only while the break event is posted.
        ItemStack previousActorHand = actor.getMainHandItem();
        actor.setItemInHand(InteractionHand.MAIN_HAND, workerTool.copy());
        try {
            BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(serverLevel, pos, state, actor);
            NeoForge.EVENT_BUS.post(event);
            // Permission is decided only by whether some listener cancelled the event. The block
            // itself is not broken here; callers destroy it afterwards.
            return !event.isCanceled();
        } finally {
            actor.setItemInHand(InteractionHand.MAIN_HAND, previousActorHand);
        }
    }

    private boolean tryDestroyLegacyNaturalBlock(BlockPos pos, boolean dropItems) {
        if (!(level() instanceof ServerLevel serverLevel)) return false;
        if (!hasFullChunk(serverLevel, pos)) return false;
        BlockState state = serverLevel.getBlockState(pos);
        // The bee-nest allowance comes from the block being broken. Block entities other than bee
        // nests therefore remain refused.
        boolean allowBeeNest = state.is(Blocks.BEE_NEST);
        // Only logs and canopy blocks validated for the current tree are cleared.
        if (BlockPredicates.isLog(state) && !isValidatedLegacyTreeLog(pos)) return false;
        if ((state.is(BlockTags.LEAVES) || allowBeeNest)
                && !isValidatedLegacyCanopyBlock(pos)) return false;
        boolean allowed = mayDestroyLegacyBlock(serverLevel, pos, state, allowBeeNest);
        // The block is destroyed only when permission was granted. Any refusal, or a destroyBlock
        // that fails, puts the position on the timed deny list.
        boolean destroyed = allowed && serverLevel.destroyBlock(pos, dropItems, this);
        if (!destroyed) {
            rememberDeniedLegacyBlock(pos);
        } else {
            // A successful break lifts any earlier denial for this position.
            deniedLegacyBlocks.remove(pos.asLong());
        }
        return destroyed;
    }

    private void rememberDeniedLegacyBlock(BlockPos pos) {
        if (pos == null || level().isClientSide) return;
        // A denial lasts 1200 game ticks from now. Putting a key that already exists keeps its
        // insertion order in the LinkedHashMap, so its expiry is refreshed without moving it.
        deniedLegacyBlocks.put(pos.asLong(), level().getGameTime() + 1200L);
        // The list is capped at 64 entries by evicting the oldest inserted positions first.
        while (deniedLegacyBlocks.size() > 64) {
            deniedLegacyBlocks.remove(deniedLegacyBlocks.keySet().iterator().next());
        }
    }

    private boolean isLegacyModificationDenied(BlockPos pos) {
        Long expires = deniedLegacyBlocks.get(pos.asLong());
        if (expires == null) return false;
        // Expired entries are dropped lazily when they are looked up.
        if (expires <= level().getGameTime()) {
            deniedLegacyBlocks.remove(pos.asLong());
            return false;
        }
        return true;
    }

    private void addDropToInventoryOrWorld(ItemStack drop, BlockPos pos) {
        if (drop.isEmpty()) return;
        ItemStack remainder = getInventory().addItem(drop.copy());
        // The inventory is marked dirty even when nothing fit. Whatever does not fit is spawned at
        // the block center so no drop is lost.
        markInventoryDirty();
        if (!remainder.isEmpty()) {
            ItemEntity itemEntity = new ItemEntity(level(), pos.getX() + 0.5,
                pos.getY() + 0.5, pos.getZ() + 0.5, remainder);
            level().addFreshEntity(itemEntity);
        }
    }

    private boolean isLog(ItemStack stack) {
        if (stack.isEmpty()) return false;
        Item item = stack.getItem();
        if (item instanceof BlockItem blockItem) {
            return BlockPredicates.isLog(blockItem.getBlock().defaultBlockState());
        }
        return false;
    }

    // ==================== Serialization ====================

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The safe-descent base is read before the resume state is updated, and written after the
        // builder fields.
        BlockPos savedSafeDescentBase = lumberjackWorkGoal == null
            ? null : lumberjackWorkGoal.persistableSafeDescentBase();
        ObjanimResumeSnapshot liveResume =
            objanimTreeWorkGoal == null ? null : objanimTreeWorkGoal.snapshotSuccessorState();
        // A live snapshot replaces the stored resume state. A running goal with no snapshot clears
        // it, so stale targets are not saved. When the goal is idle, the previously stored state
        // is kept.
        if (liveResume != null) {
            replaceObjanimResumeState(liveResume);
        } else if (objanimTreeWorkGoal != null && objanimTreeWorkGoal.isRunning()) {
            clearObjanimResumeState();
        }
        // Replant and shovel positions and species are saved only while their pending flag is set;
        // otherwise null or an empty string is written.
        new EntityNbtHelper.Builder()
            .savePos("iv_lj_a", areaA).savePos("iv_lj_b", areaB)
            .savePos("iv_lj_sawmill", sawmillPos).savePos("iv_lj_chest", lumberjackChest)
            .savePos("iv_lj_supply", supply)
            .savePos("iv_lj_hut", assignedLumberjackHutPos)
            .savePos("iv_lj_obj_replant", objanimLegacyReplantPending ? objanimReplantPos : null)
            .saveString("iv_lj_obj_species", objanimLegacyReplantPending ? objanimReplantSpeciesKey : "")
            .savePos("iv_lj_shovel_stump", objanimNeedsShovel ? objanimPendingShovelStumpPos : null)
            .saveString("iv_lj_shovel_species", objanimNeedsShovel ? objanimPendingShovelSpeciesKey : "")
            .saveBoolean("iv_lj_replant", replant).saveBoolean("iv_lj_active", active)
            .saveByte("iv_lj_tree_type", desiredTreeType)
            .saveInt("iv_lj_plant_cursor", plantableScanCursor)
            .saveInt("iv_lj_plant_cooldown", plantableScanCooldown).writeTo(tag);
        writeObjanimResumeState(tag);

        if (savedSafeDescentBase != null) {
            tag.putBoolean("iv_lj_safe_descent", true);
            tag.putLong("iv_lj_safe_descent_base", savedSafeDescentBase.asLong());
            if (currentTreeLadderSide != null) {
                tag.putString("iv_lj_safe_descent_side", currentTreeLadderSide.getName());
            }
        }

        ListTag inventoryTag = new ListTag();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty()) {
                CompoundTag itemTag = new CompoundTag();
                // The slot index is stored as a signed byte and read back with "& 255", so slots
                // up to 255 round-trip correctly.
                itemTag.putByte("Slot", (byte) i);
                inventoryTag.add(stack.save(registryAccess(), itemTag));
            }
        }
        tag.put("Inventory", inventoryTag);

        getLadderHelper().saveToNbt(tag);
    }

    @Override public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        EntityNbtHelper.Reader r = new EntityNbtHelper.Reader(tag);
        BlockPos savedAreaA = r.readPos("iv_lj_a"), savedAreaB = r.readPos("iv_lj_b");
        // The area is cleared first and set only through trySetWorkArea, so a rejected saved area
        // leaves the worker with no area.
        areaA = null;
        areaB = null;
        boolean validSavedArea = savedAreaA != null && savedAreaB != null
                && trySetWorkArea(savedAreaA, savedAreaB);
        setSawmill(r.readPos("iv_lj_sawmill"));
        lumberjackChest = r.readPos("iv_lj_chest");
        supply = r.readPos("iv_lj_supply");
        assignedLumberjackHutPos = r.readPos("iv_lj_hut");
        BlockPos savedObjanimReplant = r.readPos("iv_lj_obj_replant");
        // Pending replant and shovel positions outside the restored area are discarded. This is
        // why the area must be loaded before them.
        objanimReplantPos = savedObjanimReplant != null && isInWorkArea(savedObjanimReplant)
            ? savedObjanimReplant.immutable() : null;
        objanimLegacyReplantPending = objanimReplantPos != null;
        objanimReplantSpeciesKey = objanimLegacyReplantPending
            ? normalizeObjanimSpeciesKey(r.readString("iv_lj_obj_species")) : "";
        BlockPos savedShovelStump = r.readPos("iv_lj_shovel_stump");
        objanimPendingShovelStumpPos = savedShovelStump != null && isInWorkArea(savedShovelStump)
                ? savedShovelStump.immutable() : null;
        objanimPendingShovelSpeciesKey = objanimPendingShovelStumpPos == null ? ""
                : normalizeObjanimSpeciesKey(r.readString("iv_lj_shovel_species"));
        // A shovel job needs both a position and a non-empty species key.
        objanimNeedsShovel = objanimPendingShovelStumpPos != null
                && !objanimPendingShovelSpeciesKey.isEmpty();
        replant = r.readBoolean("iv_lj_replant", true);
        // When replanting is off, any pending replant read above is dropped.
        if (!replant) {
            objanimLegacyReplantPending = false;
            objanimReplantPos = null;
            objanimReplantSpeciesKey = "";
        }
        // A worker without a valid area always loads inactive.
        active = validSavedArea && r.readBoolean("iv_lj_active", false);
        desiredTreeType = TreeRegistry.normalizeTreeType(r.readByte("iv_lj_tree_type", (byte) 0));
        plantableScanCursor = Math.max(0, r.readInt("iv_lj_plant_cursor", 0));
        plantableScanCooldown = Math.max(0, r.readInt("iv_lj_plant_cooldown", 0));
        readObjanimResumeState(tag);

        // When no anchor exists, one is derived at the area's midpoint on its lowest Y. For
        // example, a=(0,70,0) and b=(10,64,4) gives (5,64,2). Integer division truncates toward
        // zero.
        if (areaA != null && areaB != null && getAnchor() == null) {
            int centerX = (areaA.getX() + areaB.getX()) / 2;
            int centerY = Math.min(areaA.getY(), areaB.getY());
            int centerZ = (areaA.getZ() + areaB.getZ()) / 2;
            setAnchor(new BlockPos(centerX, centerY, centerZ));
        }

        if (tag.contains("Inventory", Tag.TAG_LIST)) {
            ListTag inventoryTag = tag.getList("Inventory", Tag.TAG_COMPOUND);
            for (int i = 0; i < inventoryTag.size(); i++) {
                CompoundTag itemTag = inventoryTag.getCompound(i);
                int slot = itemTag.getByte("Slot") & 255;
                if (slot >= 0 && slot < inventory.getContainerSize()) {
                    inventory.setItem(slot, ItemStack.parse(registryAccess(), itemTag).orElse(ItemStack.EMPTY));
                }
            }
        }
        markInventoryDirty();

        // Tracking is cleared before loading so ladders are not duplicated. The "PlacedLadders"
        // list, stored as x/y/z compounds, is added on top of what the helper loads.
        getLadderHelper().clearPlacedLaddersTracking();
        getLadderHelper().loadFromNbt(tag);
        if (tag.contains("PlacedLadders", Tag.TAG_LIST)) {
            ListTag laddersTag = tag.getList("PlacedLadders", Tag.TAG_COMPOUND);
            for (int i = 0; i < laddersTag.size(); i++) {
                CompoundTag posTag = laddersTag.getCompound(i);
                getLadderHelper().addPlacedLadderTracking(
                    new BlockPos(posTag.getInt("x"), posTag.getInt("y"), posTag.getInt("z"))
                );
            }
        }

        // Ladder climbing state is not saved; it starts fresh after loading.
        getNavigationContext().getLadderClimbing().forceReset();

        if (tag.getBoolean("iv_lj_safe_descent") && tag.contains("iv_lj_safe_descent_base", Tag.TAG_LONG)) {
            BlockPos safeDescentBase = BlockPos.of(tag.getLong("iv_lj_safe_descent_base"));
            Direction safeDescentSide = null;
            String savedSide = tag.getString("iv_lj_safe_descent_side");
            // An unknown or missing side name leaves the side null. Only horizontal directions are
            // accepted.
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                if (direction.getName().equals(savedSide)) {
                    safeDescentSide = direction;
                    break;
                }
            }
            lumberjackWorkGoal.restoreSafeDescent(safeDescentBase, safeDescentSide);
        }
    }

    @Override public SimpleContainer getInventory() {
        // The inventory is created lazily with 27 slots on first access.
        if (inventory == null) inventory = new SimpleContainer(27);
        return inventory;
    }
    @Override public InteractionResult mobInteract(Player p, InteractionHand hand) {
        if (!level().isClientSide) {
            markInventoryDirty();
            // The cast to ServerPlayer assumes the interaction is on the server side. The entity
            // id is written so the client menu can find this worker.
            CompatUtil.openScreen((ServerPlayer) p, this, buf -> buf.writeVarInt(getId()));
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }
    @Override public Component getDisplayName() { return Component.translatable("entity.intelligentvillagers.display.lumberjack"); }
    @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) { return new LumberjackMenu(id, inv, getId()); }

    @Override
    protected boolean isNoGravityLegitimateForWorker() {
        return (lumberjackWorkGoal != null && lumberjackWorkGoal.ownsDirectMovement()) || onClimbable();
    }

    @Override
    protected boolean isDirectWorkMovementActive() {
        return lumberjackWorkGoal != null && lumberjackWorkGoal.ownsDirectMovement();
    }
    // ==================== Tick ====================

    @Override public void tick() {
        super.tick();

        if (level().isClientSide) return;

        if (lumberjackWorkGoal != null) {
            lumberjackWorkGoal.tickSuspendedSafeDescentOutsideGoal();
        }

        // Set work state based on navigation
        if (getNavigation().isInProgress()) {
            entityData.set(WORK_STATE, 1);
        } else {
            entityData.set(WORK_STATE, 0);
        }

        // Working animation overrides the navigation state
        if (workAnimTicks > 0) {
            workAnimTicks--;
            if (workAnimTicks > 0) entityData.set(WORK_STATE, 3);
        }

        // DEBUG: Log lumberjack tick state
        if (tickCount % 100 == 0) {
            boolean canWork = active && areaA != null && areaB != null && !isSleepingIV && !shouldStopWorking() && !shouldYieldForNeeds();
            String state = stateManager != null ? stateManager.getState().name() : "NO_MANAGER";
            BlockPos anchor = getAnchor();
            double distToAnchor = (anchor != null) ? Math.sqrt(blockPosition().distSqr(anchor)) : -1;
            String distStr = String.format("%.1f", distToAnchor);
            IntelligentVillagers.LOGGER.debug("LUMBERJACK {} TICK: active={}, area={}, anchor={}, dist={}, state={}, sleeping={}, shouldStop={}, yieldNeeds={}, canWork={}",
                getId(), active, (areaA != null && areaB != null), anchor, distStr,
                state, isSleepingIV, shouldStopWorking(), shouldYieldForNeeds(), canWork);
        }
    }
}
