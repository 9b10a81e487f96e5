package com.fenravan.iv.world.entity;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.util.BlockPredicates;
import com.fenravan.iv.util.InventoryUtils;
import com.fenravan.iv.world.TreeRegistry;
import com.fenravan.iv.world.entity.goal.SawmillWorkGoal;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

public class LumberjackEntity extends BaseWorkerEntity implements MenuProvider {
  // 物资来源：从此位置附近的箱子取物品。
  private BlockPos supply = null;
  
  // 指定箱子：存放Lumberjack砍树掉落物（木材、树叶、苹果）。
  private BlockPos lumberjackChest = null;
  // 可选的锯木厂位置。
  private BlockPos sawmillPos = null;

  private final SawmillWorkGoal sawmillWorkGoal;

  private final ObjanimTreeWorkGoal objanimTreeWorkGoal;
  private final LumberjackWorkGoal lumberjackWorkGoal;
  private boolean active = false;
  // 缓存扫描的存储位置，避免重复扫描
  private List<BlockPos> cachedStorages = new ArrayList<>();
  // 存储是否已扫描。
  private boolean storageScanned = false;
  // Supply箱子探针的轮询游标。
  private int supplyProbeCursor = 0;
  // 探针预算所属的tick。
  private int supplyProbeBudgetTick = Integer.MIN_VALUE;
  // Supply箱子探针：本tick剩余的探针预算。
  private int supplyProbeBudgetRemaining = 0;
  // 待处理的树（最多16棵）。
  private List<BlockPos> pendingTrees = new ArrayList<>();
  // 期望的树种；0表示任意类型。
  private byte desiredTreeType = 0;
  private int directTreeScanCursor = 0;
  // 存储扫描是否进行中。
  private boolean storageScanInProgress = false;
  private BlockPos assignedLumberjackHutPos = null;

  /**
   * Outcome of a tree-base check. NOT_READY means the chunks were unloaded and the tree should be
   * retried later, not discarded.
   */
  private enum NaturalTreeReadiness {
    NATURAL,
    INVALID,
    NOT_READY
  }

  /**
   * Direct block scanning for trees. Scans up to 128 blocks per call using an incremental cursor.
   */
  private void directBlockScanForTrees(BlockPos min, BlockPos max, TreeRegistry registry) {
    // Size along each axis, counting both corners. A min equal to max gives 1, so a single block
    // still gets scanned.
    int sizeX = max.getX() - min.getX() + 1;
    int sizeY = max.getY() - min.getY() + 1;
    int sizeZ = max.getZ() - min.getZ() + 1;
    // The product is taken in long and clamped, so a huge box cannot overflow int and turn
    // negative.
    long totalLong = (long) sizeX * sizeY * sizeZ;
    int total = (int) Math.min(Integer.MAX_VALUE, totalLong);
    // At most 128 blocks are checked per call. A box smaller than that is checked once per call,
    // with no block repeated.
    int checks = Math.min(128, total);
    int treesFound = 0;

    for (int n = 0; n < checks; n++) {
      // The cursor persists between calls so that successive calls cover the whole box. floorMod
      // keeps the index in 0..total-1 even after the cursor wraps past Integer.MAX_VALUE into
      // negatives.
      int flat = Math.floorMod(directTreeScanCursor++, total);
      // The flat index is decoded with x varying fastest, then z, then y. For a box 5 wide, 3 high
      // and 4 deep, flat 27 gives x=2, yz=5, z=1, y=1.
      int xOffset = flat % sizeX;
      int yz = flat / sizeX;
      int zOffset = yz % sizeZ;
      int yOffset = yz / sizeZ;
      BlockPos pos = new BlockPos(min.getX() + xOffset, min.getY() + yOffset, min.getZ() + zOffset);

      // 只检查已加载的区块
      if (!(level() instanceof ServerLevel serverLevel) || !hasFullChunk(serverLevel, pos)) {
        continue;
      }

      BlockState state = level().getBlockState(pos);

      if (BlockPredicates.isLog(state)) {
        byte treeType = TreeRegistry.getTreeTypeCode(state);
        if (desiredTreeType == 0 || treeType == desiredTreeType) {
          // Only the lowest log of a trunk is registered. Logs resting on another log are skipped,
          // so one tree yields one entry.
          if (BlockPredicates.isLog(level().getBlockState(pos.below()))) {
            continue;
          }
          if (!isLoadedNaturalTreeBase(serverLevel, pos)) {
            continue;
          }
          registry.registerTree(pos, treeType);
          // The registry receives every tree found, but the local work queue holds at most 16.
          if (pendingTrees.size() < 16) {
            pendingTrees.add(pos.immutable());
          }
          treesFound++;
        }
      }
    }
    // 只在找到新树时输出日志
    if (treesFound > 0) {
      IntelligentVillagers.LOGGER.debug(
          "Lumberjack {} budgeted DIRECT_SCAN: Found {} trees in {} checks",
          this.getId(),
          treesFound,
          checks);
    }
  }

  private static boolean hasFullChunk(ServerLevel level, BlockPos pos) {
    // The shift by 4 converts block coordinates to chunk coordinates. It floors negative values
    // too, so x=-1 maps to chunk -1.
    return pos != null && level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
  }

  private static NaturalTreeReadiness naturalTreeReadiness(ServerLevel level, BlockPos pos) {
    if (level == null || pos == null || !hasFullChunk(level, pos)) {
      return NaturalTreeReadiness.NOT_READY;
    }
    // Every chunk within 2 blocks horizontally must be loaded before the natural-tree check runs.
    // A base at x=15 spans blocks 13..17, which is chunks 0 and 1.
    final int minChunkX = (pos.getX() - 2) >> 4;
    final int maxChunkX = (pos.getX() + 2) >> 4;
    final int minChunkZ = (pos.getZ() - 2) >> 4;
    final int maxChunkZ = (pos.getZ() + 2) >> 4;
    for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
      for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
        if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
          return NaturalTreeReadiness.NOT_READY;
        }
      }
    }
    // NATURAL and INVALID are returned only when all the needed chunks are loaded. Otherwise the
    // result is NOT_READY and no decision is made.
    return BlockPredicates.isNaturalTreeBase(level, pos)
      ? NaturalTreeReadiness.NATURAL
      : NaturalTreeReadiness.INVALID;
  }

  private static boolean isLoadedNaturalTreeBase(ServerLevel level, BlockPos pos) {
    return naturalTreeReadiness(level, pos) == NaturalTreeReadiness.NATURAL;
  }
  /** 释放所有待处理树的领取。 */
  private void releaseAllPendingTreeClaims() {
    if (pendingTrees.isEmpty()) {
      return;
    }
    // On a client level the claims are not released, but the local list is still cleared.
    if (level() instanceof ServerLevel s) {
      TreeRegistry reg = TreeRegistry.get(s);
      for (BlockPos t : pendingTrees) {
        reg.releaseTree(t, getUUID());
      }
    }
    pendingTrees.clear();
  }

  private boolean unregisterTreeIfOwned(ServerLevel serverLevel, BlockPos tree) {
    if (serverLevel == null || tree == null) {
      return false;
    }
    TreeRegistry registry = TreeRegistry.get(serverLevel);
    // The tree is removed from the registry only when this entity holds its lease. This keeps it
    // from deleting a tree another worker owns.
    if (!registry.renewTreeLease(serverLevel, tree, getUUID())) {
      return false;
    }
    registry.unregisterTree(tree);
    return true;
  }

  @Deprecated
  private boolean tickTreeScan() {
    return true; // Disabled.
  }

  /**
   * Pops queued trees until one can be claimed. Entries that are stale, of the wrong type, or not
   * ready are dropped from the queue. Returns null when the queue runs out.
   */
  private BlockPos getNextTree() {
    while (!pendingTrees.isEmpty()) {
      BlockPos tree = pendingTrees.remove(0);
      if (level() instanceof ServerLevel s) {
        TreeRegistry reg = TreeRegistry.get(s);
        NaturalTreeReadiness readiness = naturalTreeReadiness(s, tree);
        // 区块未就绪：释放领取，留待下次扫描。
        if (readiness == NaturalTreeReadiness.NOT_READY) {
          reg.releaseTree(tree, getUUID());
          continue;
        }
        // A base that is no longer natural is unregistered, but only after this entity wins the
        // claim. If the claim fails, another owner's record is left untouched.
        if (readiness == NaturalTreeReadiness.INVALID) {
          if (reg.assignTree(s, tree, getUUID())) {
            unregisterTreeIfOwned(s, tree);
          }
          continue;
        }
        // Re-verify it's still a log of the desired type.
        if (isLog(tree)) {
          // The stored type is refreshed before the desired-type check, so a replaced log of a
          // different wood is rejected.
          reg.refreshTreeType(s, tree);
          if (desiredTreeType != 0 && reg.getTreeType(tree) != desiredTreeType) {
            reg.releaseTree(tree, getUUID());
            continue;
          }
          if (reg.assignTree(s, tree, getUUID())) {
            return tree;
          }
          continue;
        }
        // The position is no longer a log, which means the tree is gone. Its registry entry is
        // removed under the same claim rule.
        if (reg.assignTree(s, tree, getUUID())) {
          unregisterTreeIfOwned(s, tree);
        }
      }
    }
    return null;
  }

  /** 将Lumberjack背包中的原木等物品存入箱子。 */
  private void depositLogsToChest() {
    // Nothing happens unless there is a designated chest or an assigned hut.
    if (lumberjackChest == null && assignedLumberjackHutPos == null) return;

    // 若需要就刷新存储缓存
    if ((!storageScanned || cachedStorages.isEmpty()) && !storageScanInProgress) {
      startStorageScan();
    }

    boolean anyItemsRemaining = false;
    List<BlockPos> storagesToTry = new ArrayList<>();

    // 首先添加指定的箱子
    if (lumberjackChest != null) {
      storagesToTry.add(lumberjackChest);
    }

    // 然后添加缓存的存储位置，避免重复
    for (BlockPos pos : cachedStorages) {
      if (!storagesToTry.contains(pos)) {
        storagesToTry.add(pos);
      }
    }

    for (BlockPos storagePos : storagesToTry) {
      if (!isLoadedStoragePos(storagePos)) continue;
      BlockState blockState = level().getBlockState(storagePos);
      // Only chests and barrels receive items, even if other blocks at cached positions expose a
      // handler.
      if (!(blockState.getBlock() instanceof net.minecraft.world.level.block.ChestBlock)
          && !(blockState.getBlock() instanceof net.minecraft.world.level.block.BarrelBlock)) continue;

      IItemHandler h = InventoryUtils.getItemHandlerAt(level(), storagePos);
      if (h == null) continue;

      // 直接尝试存入所有树木相关物品
      for (int i = 0; i < inventory.getContainerSize(); i++) {
        ItemStack stack = inventory.getItem(i);
        if (stack.isEmpty()) continue;

         // 检查是否为应该存入的物品
        boolean shouldDeposit = shouldDepositItem(stack);
        
        if (shouldDeposit) {
          // Insertion works on a copy. The slot is then overwritten with whatever did not fit, so
          // no items are duplicated or lost.
          ItemStack remaining = stack.copy();
           // 放入箱子
          for (int j = 0; j < h.getSlots(); j++) {
            remaining = h.insertItem(j, remaining, false);
            if (remaining.isEmpty()) break;
          }

          // 更新背包
          if (remaining.isEmpty()) {
            inventory.setItem(i, ItemStack.EMPTY);
          } else {
            inventory.setItem(i, remaining);
          }
        }
      }
    }
     // 检查是否还有未存入的物品
    for (int i = 0; i < inventory.getContainerSize(); i++) {
      ItemStack stack = inventory.getItem(i);
      if (!stack.isEmpty() && shouldDepositItem(stack)) {
        anyItemsRemaining = true;
        break;
      }
    }
     // 仍有剩余则下次重新扫描存储
    if (anyItemsRemaining) {
      storageScanned = false;
    }
  }

    // 检查物品是否应该存入箱子。
  private boolean shouldDepositItem(ItemStack stack) {
    if (stack.isEmpty()) return false;

    Item item = stack.getItem();

    // 原木
    if (isLog(stack)) return true;
    
    // 树叶
    if (isLeavesItem(stack)) return true;
    
    // 木棍
    if (item == net.minecraft.world.item.Items.STICK) return true;
    
    // 苹果
    if (item == net.minecraft.world.item.Items.APPLE) return true;
    
    // 蜂巢及蜂蜜
    if (item == net.minecraft.world.item.Items.HONEYCOMB) return true;
    
    if (item == net.minecraft.world.item.Items.HONEY_BOTTLE) return true;

    if (item == net.minecraft.world.item.Items.BEE_NEST) return true;

    if (item == net.minecraft.world.item.Items.BEEHIVE) return true;
    // 去皮原木
    if (item == net.minecraft.world.item.Items.STRIPPED_OAK_LOG) return true;
    
    if (item == net.minecraft.world.item.Items.STRIPPED_SPRUCE_LOG) return true;
    
    if (item == net.minecraft.world.item.Items.STRIPPED_BIRCH_LOG) return true;
    
    if (item == net.minecraft.world.item.Items.STRIPPED_JUNGLE_LOG) return true;
    if (item == net.minecraft.world.item.Items.STRIPPED_ACACIA_LOG) return true;

    if (item == net.minecraft.world.item.Items.STRIPPED_DARK_OAK_LOG) return true;

    if (item == net.minecraft.world.item.Items.STRIPPED_MANGROVE_LOG) return true;

    if (item == net.minecraft.world.item.Items.STRIPPED_CHERRY_LOG) return true;
    
    // 其他物品（包括树苗）不存入
    return false;
  }

    // 检查是否为树叶方块物品。
  private boolean isLeavesItem(ItemStack stack) {
    if (stack.isEmpty()) return false;
    
    Item item = stack.getItem();
    // Item is treated as leaves when its block's default state carries the leaves tag. Items that
    // are not blocks never count.
    if (item instanceof net.minecraft.world.item.BlockItem blockItem) {   
      return blockItem.getBlock().defaultBlockState().is(net.minecraft.tags.BlockTags.LEAVES);
    }
    
    return false;
  }

  /** 将超过64个的树苗存入箱子。 */
  private void depositExcessSaplings() {
    if (lumberjackChest == null && assignedLumberjackHutPos == null) return;
     // 若需要就刷新存储缓存
    if ((!storageScanned || cachedStorages.isEmpty()) && !storageScanInProgress) {
      startStorageScan();
    }

    // 计算背包中的树苗数量
    int totalSaplings = 0;
    for (int i = 0; i < inventory.getContainerSize(); i++) {
      ItemStack stack = inventory.getItem(i);
      if (isSapling(stack)) {
        totalSaplings += stack.getCount();
      }
    }

    // 如果背包中的树苗总数不超过64个，无需存入箱子
    if (totalSaplings <= 64) return;

    // 计算需要存入箱子的数量（保留64个）
    int toDeposit = totalSaplings - 64;
    
    // 尝试存入箱子
    List<BlockPos> storagesToTry = new ArrayList<>();
    if (lumberjackChest != null) {
      storagesToTry.add(lumberjackChest);
    }
    for (BlockPos pos : cachedStorages) {
      if (!storagesToTry.contains(pos)) {
        storagesToTry.add(pos);
      }
    }

    for (BlockPos storagePos : storagesToTry) {
      if (toDeposit <= 0) break;
      if (!isLoadedStoragePos(storagePos)) continue;
      BlockState blockState = level().getBlockState(storagePos);
      if (!(blockState.getBlock() instanceof net.minecraft.world.level.block.ChestBlock)
          && !(blockState.getBlock() instanceof net.minecraft.world.level.block.BarrelBlock)) continue;

      IItemHandler h = InventoryUtils.getItemHandlerAt(level(), storagePos);
      if (h == null) continue;

             // 从背包中取出树苗并存入箱子
       for (int i = 0; i < inventory.getContainerSize() && toDeposit > 0; i++) {
         ItemStack stack = inventory.getItem(i);
         if (isSapling(stack)) {
          // A stack is moved only up to the remaining surplus. The source stack shrinks by what
          // the handler actually accepted.
          int depositAmount = Math.min(toDeposit, stack.getCount());
          ItemStack toInsert = stack.copy();
          toInsert.setCount(depositAmount);
          
          // 存入箱子
          for (int j = 0; j < h.getSlots(); j++) {
            toInsert = h.insertItem(j, toInsert, false);
            if (toInsert.isEmpty()) break;
          }

          // 更新背包
          int deposited = depositAmount - toInsert.getCount();
          if (deposited > 0) {
            stack.shrink(deposited);
            if (stack.isEmpty()) {
              inventory.setItem(i, ItemStack.EMPTY);
            }
            toDeposit -= deposited;
          }
        }
      }
    }
  }

  /**
   * 从存储中取回树苗（如果背包中的树苗少于64个）。
   */
  private void pickupSaplingsFromStorage() {
    if (lumberjackChest == null && assignedLumberjackHutPos == null) return;

    // 若需要就刷新存储缓存
    if ((!storageScanned || cachedStorages.isEmpty()) && !storageScanInProgress) {
      startStorageScan();
    }

    // 计算背包中的树苗数量
    int currentSaplings = 0;
    for (int i = 0; i < inventory.getContainerSize(); i++) {
      ItemStack stack = inventory.getItem(i);
      if (isSapling(stack)) {
        currentSaplings += stack.getCount();
      }
    }

     // 如果树苗已经足够，停止取回
    if (currentSaplings >= 64) return;

    // 计算需要取回的树苗数量（补充到64个）
    int needed = 64 - currentSaplings;
    List<BlockPos> storagesToTry = new ArrayList<>();

    // 首先添加指定的箱子
    if (lumberjackChest != null) {
      storagesToTry.add(lumberjackChest);
    }
    
    // 然后添加缓存的存储位置，避免重复
    for (BlockPos pos : cachedStorages) {
      if (!storagesToTry.contains(pos)) {
        storagesToTry.add(pos);
      }
    }

    int inspectedSources = 0;
    for (BlockPos storagePos : storagesToTry) {
      // At most 16 storages are inspected per call. The count rises before the loaded check, so
      // unloaded positions also use it up.
      if (needed <= 0 || inspectedSources++ >= 16) break;
      if (!isLoadedStoragePos(storagePos)) continue;
      BlockState blockState = level().getBlockState(storagePos);
      if (!(blockState.getBlock() instanceof net.minecraft.world.level.block.ChestBlock)
          && !(blockState.getBlock() instanceof net.minecraft.world.level.block.BarrelBlock)) continue;

      IItemHandler h = InventoryUtils.getItemHandlerAt(level(), storagePos);
      if (h == null) continue;

      // 从箱子中取回树苗
      needed -= transferFromHandler(h, this::isSapling, needed, storagePos);
    }
  }

  /** 从supply附近的存储中取出指定数量的物品。 */
  private int pull(Item item, int amt) {
    if (supply == null || item == null || amt <= 0) {
      return 0;
    }
    // 每游戏tick允许 32 次方块读取
    if (supplyProbeBudgetTick != this.tickCount) {
      supplyProbeBudgetTick = this.tickCount;
      supplyProbeBudgetRemaining = 32;
    }

    // A full sweep of 507 positions takes about 16 ticks of budget.
    int width = 13; // 13x13x3 = 507 次查询
    int depth = 13;
    int height = 3;

    int total = width * depth * height;
    int checks = Math.min(supplyProbeBudgetRemaining, total);

    for (int n = 0; n < checks; n++) {
      int flat = Math.floorMod(supplyProbeCursor++, total);
      // x varies fastest, then y, then z. Offsets are centred on supply: -6..6 horizontally and
      // -1..1 vertically.
      int dx = (flat % width) - (width / 2);
      int dy = ((flat / width) % height) - (height / 2);
      int dz = (flat / (width * height)) - (depth / 2);

      supplyProbeBudgetRemaining--;

      BlockPos source = supply.offset(dx, dy, dz);
      if (!(level() instanceof ServerLevel fullLevel)
          || !hasFullChunk(fullLevel, source)) {
        continue;
      }
      IItemHandler handler = InventoryUtils.getItemHandlerAt(level(), source);
      if (handler == null) {
        continue;
      }
      int inserted = transferFromHandler(handler, stack -> stack.is(item), amt, source);
      // Returns after the first source that yields anything, so the result can be less than amt.
      // The next call resumes from the cursor.
      if (inserted > 0) {
        return inserted;
      }
    }
    return 0;
  }

  /**
   * 从handler中取出符合条件的物品放入背包，返回放入的数量。
   */
  private int transferFromHandler(IItemHandler handler, java.util.function.Predicate<ItemStack> filter, int amount, BlockPos sourcePos) {
    if (handler == null || filter == null || amount <= 0) {
      return 0;
    }
    int insertedTotal = 0;
    for (int slot = 0; slot < handler.getSlots() && insertedTotal < amount; slot++) {
      ItemStack offered = handler.getStackInSlot(slot);
      if (offered.isEmpty() || !filter.test(offered)) {
        continue;
      }
      // 背包可容纳的数量
      int capacity = inventoryCapacityFor(offered);
      if (capacity <= 0) {
        continue;
      }
      // The request is capped by what is still wanted, what the slot holds, and what the inventory
      // can take.
      int requested = Math.min(Math.min(amount - insertedTotal, offered.getCount()), capacity);
      // 先模拟取出
      ItemStack simulated = handler.extractItem(slot, requested, true);
      if (simulated.isEmpty() || !filter.test(simulated)) {
        continue;
      }
      int exact = Math.min(requested, simulated.getCount());
      ItemStack extracted = handler.extractItem(slot, exact, false);
      if (extracted.isEmpty()) {
        continue;
      }
      int extractedCount = extracted.getCount();
      // Only the amount that fit is counted. Overflow goes back into the same handler, and
      // anything still left is dropped as an item at the source block.
      ItemStack remainder = getInventory().addItem(extracted);
      int inserted = extractedCount - remainder.getCount();
      insertedTotal += inserted;
      if (!remainder.isEmpty()) {
        // 放不下的退回箱子
        remainder = returnToHandler(handler, remainder);
        if (!remainder.isEmpty()) {
          // 箱子也放不下则掉落到世界
          addDropToWorld(remainder, sourcePos);
        }
      }
    }
    if (insertedTotal > 0) {
      markInventoryDirty();
    }
    return insertedTotal;
  }

   // 计算背包还能容纳多少该物品。

  private int inventoryCapacityFor(ItemStack offered) {
    int capacity = 0;
    for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
      ItemStack current = inventory.getItem(slot);
      if (current.isEmpty()) {
        capacity += offered.getMaxStackSize();
      } else if (ItemStack.isSameItemSameComponents(current, offered)) {
        capacity += Math.max(0, Math.min(current.getMaxStackSize(), inventory.getMaxStackSize()) - current.getCount());
      }
      if (capacity >= offered.getCount()) {
        return capacity;
      }
    }
    return capacity;
  }

 // 把物品放回handler。
  private ItemStack returnToHandler(IItemHandler handler, ItemStack remainder) {
    for (int slot = 0; slot < handler.getSlots() && !remainder.isEmpty(); slot++) {
      remainder = handler.insertItem(slot, remainder, false);
    }
    return remainder;
  }

  // 在指定位置掉落物品。
  private void addDropToWorld(ItemStack stack, BlockPos pos) {
    if (stack.isEmpty()) {
      return;
    }    
    ItemEntity itemEntity = new ItemEntity(level(), pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
    // The standard pickup delay keeps the dropped item from being picked up again at once.
    itemEntity.setDefaultPickUpDelay();
    level().addFreshEntity(itemEntity);
  }

  public static AttributeSupplier.Builder createAttributes() {
    return PathfinderMob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 20.0)
            .add(Attributes.MOVEMENT_SPEED, 0.28)
            .add(Attributes.FOLLOW_RANGE, 64.0);
  }

  public LumberjackEntity(EntityType<? extends PathfinderMob> type, Level level) {
    super(type, level);
    // sawmillPos is still null when the sawmill goal is built.
    this.sawmillWorkGoal = new SawmillWorkGoal(this, sawmillPos);
    this.objanimTreeWorkGoal = new ObjanimTreeWorkGoal();
    this.lumberjackWorkGoal = new LumberjackWorkGoal();
    // Goal priorities: tree work runs ahead of the sawmill, then general lumberjack work, then
    // idling at home.
    this.goalSelector.addGoal(7, objanimTreeWorkGoal);
    this.goalSelector.addGoal(8, sawmillWorkGoal);
    this.goalSelector.addGoal(9, lumberjackWorkGoal);
    this.goalSelector.addGoal(11, new IdleAtHomeGoal());
    this.setCanPickUpLoot(false);
  }

  @Override
  public void remove(RemovalReason reason) {
    // Claims are released on the server only and before super.remove, so trees do not stay claimed
    // by an entity that no longer exists.
    if (!this.level().isClientSide) {
      releaseAllPendingTreeClaims();
      if (lumberjackWorkGoal != null) {
        lumberjackWorkGoal.releaseClaimsForEntityRemoval();
      }
    }
    super.remove(reason);
  }

  @Override
  protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
    ItemStack held = this.getMainHandItem();
    // The held item goes into the inventory so it drops along with the rest. Anything that does
    // not fit is spawned directly.
    if (!held.isEmpty()) {
      this.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
      ItemStack remainder = this.getInventory().addItem(held);
      if (!remainder.isEmpty()) {
        this.spawnAtLocation(remainder);
      }
    }
    super.dropCustomDeathLoot(level, source, recentlyHit);
    // Each inventory slot is emptied as it drops, so the same items cannot drop twice.
    for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
      ItemStack stack = inventory.removeItemNoUpdate(slot);
      if (!stack.isEmpty()) {
        this.spawnAtLocation(stack);
      }
    }
    markInventoryDirty();
  }

  @Override
  public void wakeUp() {
    super.wakeUp();
    stopSmartNavigation();
  }

  @Override
  public boolean isActive() { return active && !isPaused(); }
  /**
   * Active and paused are kept opposite. isActive also checks pause, in case setPaused is called
   * elsewhere.
   */
  public void setActive(boolean a){ active = a; setPaused(!a); }
}
