package com.fenravan.iv.world.entity;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.citizen.needs.VillagerStateManager;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.util.EntityNbtHelper;
import com.fenravan.iv.world.entity.miner.MinerDrillWorkController;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class MinerEntity extends BaseWorkerEntity implements net.minecraft.world.MenuProvider {

  // ── Mining state ─────────────────────────────────────────────────────────
  private static final String N_START      = "iv_m_start";
  private static final String N_SUPPLY     = "iv_m_supply";
  private static final String N_STATION    = "iv_m_station";

  private BlockPos start      = null;
  private BlockPos supply     = null;
  private int      targetDepth = -32;
  private int      tunnelDir  = 0;
  private int      progressed = 0;
  private net.minecraft.core.Direction ladderFace = net.minecraft.core.Direction.NORTH;

  private boolean active = false;

  /** Current work phase, 0 to 4. */
  private int workPhase = 0;
  private BlockPos tunnelStartPos = null;
  private BlockPos currentDigPos  = null;  // where the miner currently is digging
  private int ladders  = 0;
  private int torches  = 0;
  private int rails    = 0;
  private int poweredRails = 0;

  private int detectorRails = 0;
  private int redstoneTorches = 0;
  private int saddles = 0;

  private int minerStopBlocks = 0;
  private int minerUnloadBlocks = 0;
  private int minerContainerPallets = 0;

  private int primitiveUnloadCranes = 0;

  private int roboticUnloadStations = 0;

  private boolean countersDirty = true;

  private Item equippedPickaxe = null;

  private int torchSide = 0;
  private int shaftDepthDug = 0;

  private int torchesPlacedSinceUnload = 0; // how many torches have been placed since last unload
  private BlockPos stationPos = null; // underground station position
  private int minecartId = -1;         // entity id of the chest minecart
  private boolean minecartAtMiner = true;
  private int railCounter = 0;
  private boolean stationCreated = false;

  private boolean hasChestMinecart = false;
  private boolean hasHorseCart = false;                        // true if SMALL_TRANSPORT_CART is in inventory
  private int horseCartId = -1;                          // entity id of the horse cart
  private int conveyorBelts = 0;
  private BlockPos lastStopBlockPos = null;
  private BlockPos firstStopBlockPos = null;

  private boolean stoneResupplyRequired = false;
  private int stoneResupplyReturnPhase = -1;

  private String shaftId = null;                      // shaft block ID where miner works
  private BlockPos mineBlockPos = null;

  private boolean recalling = false;
  private BlockPos recallTarget = null;

  private int savedWorkPhase = -1;

  private boolean wasYieldingToNeeds = false;

  private boolean wasInMorningRoutine = false;

  private boolean needsToExitForHygiene = false;

  private BlockPos palletAreaStart = null;
  private int palletAreaSizeX = 5;
  private int palletAreaSizeZ = 5;
  private int palletPlaceX = 0;
  private int palletPlaceZ = 0;
  private int palletDigY = 0;

  private boolean palletNeedsMoreContainers = false;
  private int palletContainersRequiredForResume = 0;

  private final MinerDrillWorkController drillWorkController;

  private List<BlockPos> tunnelWaypoints = new ArrayList<>();
  private int currentWaypointIndex = 0;
  private boolean inDetourMode = false;

  private boolean isExitingShaft = false;
  private boolean isDescendingShaft = false;
  private int shaftExitTicks = 0;
  private boolean isActivelyClimbing = false;

  private BlockPos assignedMinePos = null;
  private static final String N_IN_DETOUR = "iv_m_in_detour";

  // ── NBT persistence ──────────────────────────────────────────────────────

  @Override
  public void readAdditionalSaveData(CompoundTag tag) {
    super.readAdditionalSaveData(tag);
    EntityNbtHelper.Reader r = new EntityNbtHelper.Reader(tag);

    start        = r.readPos(N_START);
    supply       = r.readPos(N_SUPPLY);
    stationPos   = r.readPos(N_STATION);
    tunnelStartPos  = r.readPos("iv_m_tunnel_start");
    currentDigPos   = r.readPos("iv_m_current_dig");
    lastStopBlockPos = r.readPos("iv_m_last_stop");
    firstStopBlockPos = r.readPos("iv_m_first_stop");
    workPhase       = r.readInt("iv_m_work_phase", 0);
    savedWorkPhase  = r.readInt("iv_m_saved_work_phase", -1);
    shaftDepthDug   = r.readInt("iv_m_shaft_depth", 0);
    hasChestMinecart = r.readBoolean("iv_m_has_minecart", false);
    targetDepth     = r.readInt("iv_m_depth", -32);
    progressed      = r.readInt("iv_m_prog", 0);
    tunnelDir       = r.readInt("iv_m_dir", 0);
    torchSide       = r.readInt("iv_m_torchside", 0);
    torchesPlacedSinceUnload = r.readInt("iv_m_torches_since_unload", 0);
    minecartId              = r.readInt("iv_m_minecart", -1);
    minecartAtMiner         = r.readBoolean("iv_m_mc_at_miner", true);
    railCounter     = r.readInt("iv_m_railcounter", 0);
    active          = r.readBoolean("iv_m_active", false);
    stationCreated  = r.readBoolean("iv_m_station_built", false);
    inDetourMode      = r.readBoolean(N_IN_DETOUR, false);
    // A detour is never resumed after loading: the waypoints are not read from the tag, so the
    // flag is dropped along with any stale list and index.
    if (inDetourMode) {
      inDetourMode = false;
      tunnelWaypoints.clear();
      currentWaypointIndex = 0;
    }
    // Older saves with only a start position fall back to it for supply, station and anchor;
    // immutable copies keep a later change to start from moving those positions.
    if (start != null && supply == null) supply = start.immutable();
    if (start != null && stationPos == null) stationPos = start.immutable();
    // The anchor is set only when none was loaded by the superclass.
    if (start != null && getAnchor() == null) setAnchor(start);

    shaftId = r.readString("iv_m_shaft_id");
    // An empty stored string is treated as no shaft, so later code can test shaftId for null
    // alone.
    if (shaftId != null && shaftId.isEmpty()) shaftId = null;

    mineBlockPos        = r.readPos("iv_m_mine_block");

    recalling           = r.readBoolean("iv_m_recalling", false);
    wasYieldingToNeeds  = r.readBoolean("iv_m_was_yielding", false);
    wasInMorningRoutine = r.readBoolean("iv_m_was_morning", false);
    recallTarget        = r.readPos("iv_m_recall_target");

    palletAreaStart     = r.readPos("iv_m_pallet_start");

    // Pallet area sizes are clamped to 1..20 before the place indices, because the index bounds
    // are computed from these sizes; a saved size of 0 becomes 1 and 50 becomes 20.
    palletAreaSizeX     = Math.max(1, Math.min(20, r.readInt("iv_m_pallet_size_x", 5)));
    palletAreaSizeZ     = Math.max(1, Math.min(20, r.readInt("iv_m_pallet_size_z", 5)));
    // The upper bound is palletAreaSizeZ - 1 for X but palletAreaSizeZ itself for Z, so a Z value
    // equal to the area size survives loading; with size 5, a saved Z of 9 becomes 5 and a saved X
    // of 9 becomes 4.
    palletPlaceX        = Math.max(0, Math.min(palletAreaSizeX - 1, r.readInt("iv_m_pallet_place_x", 0)));
    palletPlaceZ        = Math.max(0, Math.min(palletAreaSizeZ, r.readInt("iv_m_pallet_place_z", 0)));
    palletDigY          = Math.max(0, Math.min(4, r.readInt("iv_m_pallet_dig_y", 0)));

    String ladderFaceStr = r.readString("iv_m_ladder_face");
    // An unknown or missing face name keeps or resets to NORTH instead of leaving ladderFace null.
    if (ladderFaceStr != null && !ladderFaceStr.isEmpty()) {
      ladderFace = net.minecraft.core.Direction.byName(ladderFaceStr);
      if (ladderFace == null) ladderFace = net.minecraft.core.Direction.NORTH;
    }
    saddles     = r.readInt("iv_m_saddles", 0);
    horseCartId = r.readInt("iv_m_horse_cart_id", -1);

    boolean wasExiting     = r.readBoolean("iv_m_exiting_shaft",     false);
    boolean wasDescending  = r.readBoolean("iv_m_descending_shaft",  false);
    boolean wasClimbing    = r.readBoolean("iv_m_actively_climbing",  false);

    palletNeedsMoreContainers = r.readBoolean("iv_m_pallet_needs_containers", false);
    // The container count needed to resume is clamped to 0..400.
    palletContainersRequiredForResume = Math.max(0, Math.min(400, r.readInt("iv_m_pallet_resume_count", 0)));
    stoneResupplyRequired = r.readBoolean("iv_m_stone_resupply", false);
    stoneResupplyReturnPhase = r.readInt("iv_m_stone_return_phase", -1);
    // The return phase is kept only while resupply is pending and only as 2 or 4; any other
    // combination loads as -1.
    if (!stoneResupplyRequired || (stoneResupplyReturnPhase != 2 && stoneResupplyReturnPhase != 4)) {
      stoneResupplyReturnPhase = -1;
    }

    assignedMinePos = r.readPos("iv_m_assigned_mine");

    drillWorkController.load(tag);

    // Climb and descent flags are read but never restored. Gravity and climbing are reset so a
    // miner saved on a ladder does not hang in place, and the work phase then finds its position
    // again.
    if (wasExiting || wasDescending || wasClimbing) {
      isExitingShaft    = false;
      isDescendingShaft = false;
      isActivelyClimbing = false;
      setClimbingState(false);

      setNoGravity(false);

      shaftExitTicks = 0;

      IntelligentVillagers.LOGGER.info(
          "Miner {} loaded mid-climb state (was exiting={}, descending={}) — flags cleared, work phase {} will re-detect position",
          getId(), wasExiting, wasDescending, workPhase);
    }

    // Counters are rebuilt from the inventory rather than read from the tag, so they always match
    // what the miner actually carries after loading.
    syncCountersFromInventory();

    // The phase is clamped to 0..4 before enterPhase, so a corrupt value restarts from phase 0.
    if (workPhase < 0 || workPhase > 4) workPhase = 0;
    VillagerStateManager loadedStateManager = this.getStateManager();
    // A food or toilet break active at save time is ended on load, and the hygiene exit flag is
    // cleared with it.
    if (loadedStateManager != null &&
        (loadedStateManager.getState() == VillagerStateManager.VillagerDailyState.FOOD_BREAK ||
         loadedStateManager.getState() == VillagerStateManager.VillagerDailyState.TOILET_BREAK)) {
      loadedStateManager.endBreak();
      this.needsToExitForHygiene = false;
    }
    // enterPhase runs last so it sees the fully loaded positions, counters and break state.
    enterPhase(workPhase);
  }

  /**
   * Resets every counter and rescans all slots. Only the first pickaxe found is kept. Minecart and
   * horse cart are presence flags, not counts. Because the checks form an else-if chain, each
   * stack is counted under one item type only. With no inventory, the counters keep their old
   * values.
   */
  private void syncCountersFromInventory() {
    SimpleContainer inv = this.getInventory();
    if (inv == null) {
      IntelligentVillagers.LOGGER.warn("Miner {} SYNC: inventory is NULL!", getId());
      return;
    }
    ladders = 0;
    torches = 0;
    rails = 0;
    poweredRails = 0;
    detectorRails = 0;
    redstoneTorches = 0;
    conveyorBelts = 0;
    minerUnloadBlocks = 0;
    minerStopBlocks = 0;
    minerContainerPallets = 0;
    primitiveUnloadCranes = 0;
    roboticUnloadStations = 0;
    hasChestMinecart = false;
    hasHorseCart = false;
    equippedPickaxe = null;
    saddles = 0;
    int slots = inv.getContainerSize();
    for (int slot = 0; slot < slots; slot++) {
      ItemStack stack = inv.getItem(slot);
      if (stack.isEmpty()) continue;
      if (stack.is(Items.LADDER)) {
        ladders += stack.getCount();
      } else if (stack.is(Items.TORCH)) {
        torches += stack.getCount();
      } else if (stack.is(Items.RAIL)) {
        rails += stack.getCount();
      } else if (stack.is(Items.POWERED_RAIL)) {
        poweredRails += stack.getCount();
      } else if (stack.is(Items.DETECTOR_RAIL)) {
        detectorRails += stack.getCount();
      } else if (stack.is(Items.REDSTONE_TORCH)) {
        redstoneTorches += stack.getCount();
      } else if (stack.is(ModItems.CONVEYOR_BELT.get())) {
        conveyorBelts += stack.getCount();
      } else if (stack.is(ModItems.MINER_UNLOAD.get())) {
        minerUnloadBlocks += stack.getCount();
      } else if (stack.is(ModItems.MINER_STOP.get())) {
        minerStopBlocks += stack.getCount();
      } else if (stack.is(ModItems.MINER_CONTAINER.get())) {
        minerContainerPallets += stack.getCount();
      } else if (stack.is(ModItems.PRIMITIVE_UNLOAD_CRANE.get())) {
        primitiveUnloadCranes += stack.getCount();
      } else if (stack.is(ModItems.ROBOTIC_UNLOAD_STATION.get())) {
        roboticUnloadStations += stack.getCount();
      } else if (isChestMinecartItem(stack)) {
        hasChestMinecart = true;
      } else if (stack.is(ModItems.SMALL_TRANSPORT_CART.get())) {
        hasHorseCart = true;
      } else if (stack.is(Items.SADDLE)) {
        saddles += stack.getCount();
      } else if (isPickaxe(stack) && equippedPickaxe == null) {
        equippedPickaxe = stack.getItem();
      }
    }
  }

  @Override
  public net.minecraft.world.SimpleContainer getInventory() {
    // The 27-slot container is created lazily, and its listener marks counters dirty on every
    // change so they can be resynced.
    if (inventory == null) {
      inventory = new net.minecraft.world.SimpleContainer(27);
      inventory.addListener(c -> markMinerInventoryDirty());
    }
    return inventory;
  }

  /**
   * Clears the dirty flag only after a full resync.
   */
  public void syncCountersFromInventoryPublic() {
    syncCountersFromInventory();
    countersDirty = false;
  }

  private void markMinerInventoryDirty() {
    markInventoryDirty();
    countersDirty = true;
  }

  private boolean isChestMinecartItem(ItemStack stack) {
    return stack.is(Items.CHEST_MINECART) || stack.is(ModItems.CHEST_MINECART.get());
  }

  private boolean consumeChestMinecartFromInventory() {
    // The mod's chest minecart is used before the vanilla one; if neither can be taken, this
    // returns false.
    if (consumeFromInventory(ModItems.CHEST_MINECART.get(), 1)) return true;
    return consumeFromInventory(Items.CHEST_MINECART, 1);
  }

}
