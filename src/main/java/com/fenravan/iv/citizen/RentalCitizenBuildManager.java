/*
 * Drives each rental citizen's work as a tick-driven state machine. There is one manager per
 * citizen, held in a static map keyed by the citizen's UUID and handed to a fresh manager when the
 * entity object is reloaded. Owner chat is tried against a fixed chain of order parsers; a line
 * none of them claims gets a typo suggestion or goes to the owner's model, whose proposed order is
 * stored and runs only after a yes. tick() first applies a queued replacement order, then finishes
 * a pending climb out of a mining shaft, applies the stall watch and calls the tick method of the
 * current state. Each state's tick method moves the citizen, changes blocks or inventory and
 * lowers its order's remaining count. All order fields live on the instance: clearOrders resets
 * them, completeOrder ends an order by returning to an interrupted one or by delivering or
 * depositing, and saveWork/loadWork turn the running order into the tag used for saving, pausing,
 * errand returns and Town Hall recovery.
 */
package com.fenravan.iv.citizen;

import com.fenravan.iv.citizen.blueprint.BlueprintCompletionHooks;
import com.fenravan.iv.citizen.blueprint.BlueprintMaterialPalette;
import com.fenravan.iv.citizen.blueprint.BlueprintRegistry;
import com.fenravan.iv.citizen.blueprint.BlueprintStateMatcher;
import com.fenravan.iv.citizen.blueprint.BuildBlockEntry;
import com.fenravan.iv.citizen.blueprint.BuildBlueprint;
import com.fenravan.iv.config.VoiceChatConfig;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.event.RentalCitizenChatHandler;
import com.fenravan.iv.language.PlayerLanguageManager;
import com.fenravan.iv.net.s2c.chat.RequestOllamaChatS2C;
import com.fenravan.iv.pathfinding.ConstructionWorkStand;
import com.fenravan.iv.registry.BellRegistry;
import com.fenravan.iv.world.entity.RentalCitizenEntity;
import com.fenravan.iv.world.surface.SurfaceMapRegistry;
import com.fenravan.iv.world.surface.SurfaceMaterial;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The work orders of one rental citizen, given by its owner in chat: build a blueprint at a
 * place, gather a resource. The citizen walks there, places blueprint blocks from its own
 * inventory (asking the owner for what is missing) and breaks blocks of the asked resource into
 * its inventory. Lines that are no order go to the owner's Ollama as conversation; an order the
 * model proposes is only carried out after the owner confirms it.
 */
public class RentalCitizenBuildManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(RentalCitizenBuildManager.class);

    /** Keyed by the citizen's saved UUID; entity ids change when the entity is reloaded. */
    private static final Map<UUID, RentalCitizenBuildManager> INSTANCES = new ConcurrentHashMap<>();

    /**
     * Squared distance in block units, compared with BlockPos.distSqr, so 4.5 blocks. A block 4
     * across and 2 up gives 16 + 4 = 20, which is within 20.25; a block 4 across and 3 up gives
     * 25, so reach() keeps walking.
     */
    private static final double WORK_REACH_SQ = 4.5 * 4.5;
    /**
     * Half-width of the box findNearestPos scans around the citizen, together with 8 blocks up and
     * down: 49 by 17 by 49, which is 40,817 block positions read on every call.
     */
    private static final int GATHER_RADIUS = 24;
    /**
     * 600 ticks, 30 seconds at 20 ticks a second; tick() ends a working order once
     * ticksWithoutProgress passes this.
     */
    private static final int STALL_TICKS = 20 * 30;
    /**
     * Conversation lines remember() keeps for the model; beyond this the oldest line is dropped
     * first.
     */
    private static final int MAX_HISTORY = 10;
    /**
     * Cap on remembered unreachable gather blocks; at the cap the oldest entry is evicted before a
     * new one goes in.
     */
    private static final int MAX_UNREACHABLE_GATHER_BLOCKS = 256;
    /**
     * Radius handed to the shared storage index when the citizen's assigned storage is looked up.
     */
    private static final int SHARED_STORAGE_RADIUS = 64;
    /**
     * 1,200 ticks, one minute: after a deposit left items over, tickStorageDepositTrip starts no
     * new trip before this has passed.
     */
    private static final int DEPOSIT_RETRY_COOLDOWN_TICKS = 20 * 60;
    /**
     * Inflation of the citizen's bounding box when monsters of the ordered kind are looked for.
     */
    private static final int HUNT_RADIUS = 32;
    /**
     * Cells a corridor runs from the shaft bottom before the citizen walks back along it.
     */
    private static final int BRANCH_LENGTH = 16;
    /**
     * Corridors per shaft; the direction turns clockwise from north after each one, so four
     * corridors cover north, east, south and west.
     */
    private static final int MAX_BRANCHES = 4;
    /**
     * Multiplies the 6-tick cooldown after each mined block, giving 18 ticks when no pickaxe is
     * carried.
     */
    private static final int BARE_HANDED_WORK_FACTOR = 3;
    /**
     * Blocks mined since the last torch before another torch is tried.
     */
    private static final int TORCH_INTERVAL_BLOCKS = 8;
    /**
     * Light level handed to the mining light policy as the threshold for placing a torch.
     */
    private static final int TORCH_LIGHT_THRESHOLD = 7;
    /**
     * 2,400 ticks, two minutes, of trying to leave a shaft before the climb out is abandoned.
     */
    private static final int MINE_EXIT_GIVE_UP_TICKS = 20 * 120;
    /**
     * Ticks a furnace needs per item; used to budget fuel and to value a lit furnace.
     */
    private static final int SMELT_TICKS_PER_ITEM = 200;
    /**
     * 120 seconds in nanoseconds, added to System.nanoTime() as the deadline of a pending reply
     * binding.
     */
    private static final long PENDING_REPLY_TIMEOUT_NANOS = 120_000_000_000L;
    /**
     * Positions the bell scan inspects per tick. The scan box is 129 by 25 by 129 positions, so a
     * full scan takes about a hundred ticks at this budget.
     */
    private static final int BELL_SCAN_BUDGET = 4096;
    /**
     * Ticks of walking toward one bell before that bell is rejected.
     */
    private static final int BELL_APPROACH_STALL_TICKS = 240;
    /**
     * Cap on rejected bells; the oldest is evicted first.
     */
    private static final int MAX_REJECTED_BELL_TARGETS = 256;
    /**
     * Horizontal half-width of the bell scan, and the distance within which a bell the registry
     * knows is used without scanning.
     */
    private static final int BELL_SCAN_RADIUS = 64;
    /**
     * Radius in chunks for the world's search for a generated village.
     */
    private static final int VILLAGE_SEARCH_RADIUS_CHUNKS = 100;
    /**
     * Horizontal distance at which travelToward counts the village as reached.
     */
    private static final int VILLAGE_ARRIVAL_RADIUS = 16;
    /**
     * Radius in chunks for the surface map's search for sand.
     */
    private static final int SAND_MAP_RADIUS_CHUNKS = 16;
    /**
     * Horizontal distance at which the sand site counts as reached.
     */
    private static final int SAND_ARRIVAL_RADIUS = 8;
    /**
     * Block radius for the biome search, which samples every 32 blocks horizontally and every 64
     * vertically.
     */
    private static final int BIOME_SEARCH_RADIUS = 6400;
    /**
     * Radius of the clay scan that starts once the gathering box holds no clay.
     */
    private static final int CLAY_SEARCH_RADIUS = 64;

    /**
     * States the tick dispatch switches on. IDLE and COMPLETED count as not working,
     * GATHERING_STONE and MINING_DEEP are the mining states, and the three SEARCHING states are
     * the journeys to a village, a bell or sand. States are saved and loaded by name, so a renamed
     * constant loads as IDLE and drops the order it stood for.
     */
    public enum BuildState {
        IDLE, GATHERING, BUILDING, GATHERING_STONE, MINING_DEEP, SMELTING, CRAFTING, BREWING_POTION,
        ANIMAL_WORK, HUNTING_HOSTILES, DEPOSITING, DELIVERING_TO_OWNER, COMPLETED,
        SEARCHING_VILLAGE, SEARCHING_BELL, SEARCHING_BIOME
    }

    /**
     * The entity this manager drives; getOrCreate makes a new manager when a reloaded entity
     * object with the same UUID shows up.
     */
    private final RentalCitizenEntity citizen;
    private final ServerLevel level;
    /**
     * Key of tick()'s dispatch. Every state but IDLE and COMPLETED counts as working, which arms
     * the stall watch and keeps the chat session open.
     */
    private BuildState state = BuildState.IDLE;

    /**
     * saveWork writes the blueprint id, anchor and palette only when all three and the blueprint
     * object are set; pauseWork and finishBuilding clear them together.
     */
    private String activeBlueprintId;
    private BlockPos targetBuildPos;
    private BlueprintMaterialPalette palette = BlueprintMaterialPalette.DEFAULT;
    /**
     * The blueprint together with its completed positions; null when no build runs.
     */
    private BuildBlueprint blueprint;
    /** Where the citizen stands to place the current blueprint block. */
    private ConstructionWorkStand.Stand buildStand;
    /**
     * The item an order waits for. While it is set on a working order, tick() returns before the
     * stall watch, and onInventoryChanged clears it once the citizen carries at least one.
     */
    private Item missingItem;

    /**
     * The ordered item. For OAK_LOG any log block counts, and for ores the whole ore tag counts.
     */
    private Item gatherItem;
    /**
     * Units still to gather; the tick methods lower it, and at zero or below the order completes.
     */
    private int gatherRemaining;
    /**
     * The block currently walked to. It is checked again every tick, since someone may have broken
     * it meanwhile.
     */
    private BlockPos gatherTarget;
    /** The species or wool colour the owner named ("wool:any" for any colour). */
    private String gatherPreference = "";
    /** Gather blocks the citizen could not walk to, oldest first. */
    private final java.util.Set<Long> unreachableGatherBlocks = new java.util.LinkedHashSet<>();
    /**
     * Tracks one walk toward one target in one state, so travelStalled can tell when the distance
     * stopped shrinking.
     */
    private final RentalTravelProgress travel = new RentalTravelProgress();
    /** Quiet while searching briefly; a notice after a longer fruitless search. */
    private final IdleWarningGate idleWarning = new IdleWarningGate();
    /** How many of the ordered item the citizen carried at the last tick; growth is credited. */
    private int carriedOfOrder;

    /** A far site the order walks to (a village, a bell, a sand patch), the leg under way, and failed legs. */
    private BlockPos travelSite;
    /**
     * The end point of the current leg on the way to travelSite.
     */
    private BlockPos villageWanderStep;
    /**
     * Failed legs in a row; it shortens the next leg and, past the policy's limit, ends the
     * search.
     */
    private int travelFailures;
    /**
     * Packed positions of sites already chosen in this order. A site chosen a second time ends the
     * search, so the citizen does not walk back to a place that gave nothing.
     */
    private final java.util.Set<Long> visitedTravelSites = new java.util.HashSet<>();
    /** The bell being fetched; the bounded scan for bells around the village, resumed tick by tick. */
    private BlockPos bellTarget;
    /**
     * Ticks spent walking to bellTarget, counted against BELL_APPROACH_STALL_TICKS.
     */
    private int bellApproachTicks;
    private boolean bellScanActive;
    /**
     * Index of the next position in the scan box, kept across ticks.
     */
    private long bellScanCursor;
    /**
     * Centre of the running scan, fixed when the scan starts so that later ticks scan the same
     * box.
     */
    private BlockPos bellScanOrigin;
    /**
     * Nearest fitting bell found so far, measured from the scan origin.
     */
    private BlockPos bellScanBest;
    /**
     * Rejected bells by packed position, in insertion order, so eviction at the cap drops the
     * oldest.
     */
    private final java.util.Set<Long> rejectedBellTargets = new java.util.LinkedHashSet<>();
    /** Blocks the citizen set under its feet to reach a high log or blueprint block, lowest first. */
    private final Deque<BlockPos> treeSupportBlocks = new ArrayDeque<>();
    /** The resumable search for exposed clay beyond the gathering radius. */
    private ClaySourceLocator.Cursor clayCursor;

    private Item craftItem;
    private int craftRemaining;
    /**
     * The crafting table last used; looked up again once its block is no longer a table.
     */
    private BlockPos craftTable;

    private Item smeltItem;
    private int smeltRemaining;
    /**
     * The furnace in use, either found nearby or set down from the inventory.
     */
    private BlockPos smeltFurnace;

    /**
     * Created on first use by animalWorker() and reset by clearGather.
     */
    private RentalAnimalTaskWorker animalWorker;

    /**
     * The monster kind being hunted; null when no hunt runs.
     */
    private RentalDirectHostileHuntOrderParser.Target huntTarget;
    private int huntAmount;
    private int huntKilled;
    /**
     * Countdown of the hunt's search time, lowered once per hunting tick.
     */
    private int huntTicksLeft;
    /**
     * The last kill already credited, so the death event does not count it a second time.
     */
    private UUID lastCreditedKill;
    /**
     * The entity being struck at this moment; its strike credits the kill itself, so the death
     * event ignores it.
     */
    private UUID meleeStrike;
    /**
     * Game tick before which no new melee strike lands.
     */
    private long nextHuntAttackTick;

    /** The mining shaft: the surface cell where it starts, its ladders, and the corridors at its bottom. */
    private BlockPos staircaseStart;
    /**
     * Ladders placed in the shaft column while digging down.
     */
    private final List<BlockPos> shaftLadders = new ArrayList<>();
    /**
     * True while the shaft still goes down; false once the corridors are being dug.
     */
    private boolean isDiggingDown;
    /**
     * The shaft bottom the corridors start from and return to.
     */
    private BlockPos branchStart;
    private Direction branchDirection = Direction.NORTH;
    private int branchLength;
    private int branchesDone;
    /**
     * Ticks to wait before the next mining step; tickMiningDeep counts it down.
     */
    private int workCooldown;
    /**
     * Counter toward the next corridor torch; each mined block raises it and a placed torch resets
     * it.
     */
    private int blocksMinedSinceTorch;
    /**
     * The state to take once out of the shaft; while it is non-null a climb out is pending.
     */
    private BuildState pendingMineExitState;
    /**
     * True once the climb out switched to cutting a stair, because neither ladders nor support
     * blocks were left.
     */
    private boolean escapingByStair;
    /**
     * Set by 'drop all' while down a shaft; finishMineSession drops the inventory once out.
     */
    private boolean dropAllAfterMineExit;
    private int escapeStepsCut;
    private int escapeBlockedAttempts;
    /**
     * Ticks spent climbing out, compared with MINE_EXIT_GIVE_UP_TICKS.
     */
    private int mineExitTicks;
    /**
     * Game tick of the next climbing action; actions come every 4 ticks.
     */
    private long nextMineExitActionTick;

    /** Orders that a preparation step interrupted, innermost first; each goes on when its step is done. */
    private final Deque<CompoundTag> errandReturns = new ArrayDeque<>();
    /**
     * True only while startErrand starts a preparation step, so that step's own clearOrders keeps
     * errandReturns.
     */
    private boolean startingErrand;
    /**
     * The product whose stored amount is reported after a deposit.
     */
    private Item depositItem;
    private BlockPos depositTarget;
    /**
     * Game tick before which no new storage trip starts.
     */
    private long depositRetryTick;

    /** Logs still to hand to the owner, and how many were handed over; all carried logs when deliverAll. */
    private int deliverRemaining;
    private int delivered;
    /**
     * When true every carried log is handed over and deliverRemaining is no limit.
     */
    private boolean deliverAll;

    /** The language the owner asked the citizen to speak; null follows the owner's game language. */
    private String chatLanguage;

    /** The request whose answer may adopt a model-proposed order, bound to the offer pending at the time. */
    private RentalOllamaPendingReplyBinding pendingReplyBinding;

    private RentalPotionBrewingPlan.ValidatedPlan brewPlan;
    /**
     * Potions still to brew, lowered by each finished bottle taken from the stand.
     */
    private int brewRemaining;
    /**
     * The brewing stand in use; clearOrders releases its lease on the server thread.
     */
    private BlockPos brewStand;

    /** Orders the owner paused, newest first; each is a snapshot written by saveWork. */
    private final RentalOrderPauseSlot<CompoundTag> pausedOrders = new RentalOrderPauseSlot<>();

    /**
     * A replacement command given while working; the next tick pauses the running order and runs
     * this one.
     */
    private String pendingOrder;
    /**
     * The canonical command the model proposed, waiting for the owner's yes or no.
     */
    private String proposedOrder;
    /**
     * True while the citizen waits for an answer or for material; findAwaitingInputFor routes a
     * player's chat by it.
     */
    private boolean awaitingChatInput;
    /**
     * Ticks since the last progress. tick() raises it while working, and the navigation throttles
     * use its value modulo 20 as a clock.
     */
    private int ticksWithoutProgress;
    /**
     * Recent conversation lines, sent to the model with every request.
     */
    private final Deque<String> history = new ArrayDeque<>();

    /**
     * Private: instances come only from getOrCreate, which registers them in INSTANCES.
     */
    private RentalCitizenBuildManager(RentalCitizenEntity citizen, ServerLevel level) {
        this.citizen = citizen;
        this.level = level;
    }

    // ==================== REGISTRY ====================

    public static RentalCitizenBuildManager get(RentalCitizenEntity citizen) {
        // A pure lookup; unlike getOrCreate it never makes or registers a manager.
        return citizen == null ? null : INSTANCES.get(citizen.getUUID());
    }

    /**
     * A manager for the same entity object is returned as it is. For a reloaded entity a fresh
     * manager copies the old one's work through an NBT round trip and takes over the UUID's entry.
     */
    public static RentalCitizenBuildManager getOrCreate(RentalCitizenEntity citizen, ServerLevel level) {
        RentalCitizenBuildManager manager = INSTANCES.get(citizen.getUUID());
        // A reloaded entity is a new object with the same UUID: the manager follows it.
        if (manager == null || manager.citizen != citizen) {
            RentalCitizenBuildManager fresh = new RentalCitizenBuildManager(citizen, level);
            if (manager != null) fresh.copyWorkFrom(manager);
            INSTANCES.put(citizen.getUUID(), fresh);
            manager = fresh;
            // This runs only when a manager was just made, so a queued owner line is handled once
            // per creation, with the citizen's restored state.
            manager.processQueuedChatReply();
        }
        return manager;
    }

    public static RentalCitizenBuildManager getByCitizenUuid(UUID citizenUuid) {
        return citizenUuid == null ? null : INSTANCES.get(citizenUuid);
    }

    /** The manager of one of the player's citizens that waits for the player's answer. */
    public static RentalCitizenBuildManager findAwaitingInputFor(ServerPlayer player) {
        // When several of the player's citizens wait, the first one the map's iteration yields
        // answers; ConcurrentHashMap gives no fixed order.
        UUID playerUuid = player.getUUID();
        for (RentalCitizenBuildManager manager : INSTANCES.values()) {
            if (manager.isAwaitingChatInput() && playerUuid.equals(manager.citizen.getOwnerUUID())
                    && manager.level == player.serverLevel()) {
                return manager;
            }
        }
        return null;
    }

    /** The citizen's chunk unloaded: the work stays saved with the entity. */
    public static void unload(RentalCitizenEntity citizen) {
        // Unlike remove, this leaves the chat session open, since the citizen comes back with the
        // chunk.
        if (citizen != null) INSTANCES.remove(citizen.getUUID());
    }

    /** The citizen is gone for good: its work and chat session end. */
    public static void remove(RentalCitizenEntity citizen) {
        // The session ends only when a manager was registered and the citizen has an owner.
        if (citizen == null) return;
        RentalCitizenBuildManager removed = INSTANCES.remove(citizen.getUUID());
        UUID ownerUuid = citizen.getOwnerUUID();
        if (removed != null && ownerUuid != null) {
            RentalCitizenChatHandler.endChatSession(ownerUuid, removed.citizen.getUUID());
        }
    }

    /**
     * Goes through saveToNBT and loadFromNBT, so language, errand returns and paused orders carry
     * over as well as the running order.
     */
    private void copyWorkFrom(RentalCitizenBuildManager old) {
        CompoundTag tag = new CompoundTag();
        old.saveToNBT(tag);
        loadFromNBT(tag);
    }

    // ==================== QUERIES ====================

    public BuildState getState() { return state; }
    public RentalCitizenEntity getCitizenEntity() { return citizen; }
    /**
     * Entity ids change on reload; this is the id of the current entity object.
     */
    public int getCitizenEntityId() { return citizen.getId(); }
    public boolean isAwaitingChatInput() { return awaitingChatInput; }
    /**
     * True between a REPLACE order and the next tick, which applies it.
     */
    public boolean hasPendingOrderChange() { return pendingOrder != null; }

    /** The session stays private while the citizen waits for an answer or works on an order. */
    public boolean shouldKeepChatSessionOpen() {
        return awaitingChatInput || isWorking();
    }

    /** Build materials in the citizen's inventory are kept for the build while it runs. */
    public boolean areBuildResourcesReserved() {
        return state == BuildState.BUILDING;
    }

    /** In a mining shaft the manager moves the citizen itself, cell by cell; elsewhere only through its navigation. */
    public boolean ownsDirectMovement() {
        // Both a shaft start and a mining state are needed; the climb out runs under MINING_DEEP,
        // so it also counts.
        return staircaseStart != null && isMiningState(state);
    }

    private boolean isWorking() {
        // Every state but IDLE and COMPLETED is working.
        return state != BuildState.IDLE && state != BuildState.COMPLETED;
    }

    // ==================== ORDERS ====================

    public void initiateBuilding(ServerPlayer player, BlockPos pos, BlueprintMaterialPalette palette) {
        // Without a type the Town Hall blueprint is built.
        initiateBuilding(player, pos, "townhall", palette);
    }

    /**
     * The id is normalised first, and an unknown id or a blueprint with no blocks is refused with
     * a message. A null palette falls back to the default, and a palette is applied only to
     * blueprints that allow one. Unlike the other order starts there is no buildReserved check, so
     * a new build replaces a running one.
     */
    public void initiateBuilding(ServerPlayer player, BlockPos pos, String structureType, BlueprintMaterialPalette palette) {
        String id = BlueprintRegistry.normalizeId(structureType);
        BuildBlueprint created = BlueprintRegistry.create(id, pos);
        if (created == null || created.getTotalBlocks() <= 0) {
            tell(player, "Diesen Bauplan kenne ich nicht: " + structureType, "I don't know that blueprint: " + structureType);
            return;
        }
        this.palette = palette == null ? BlueprintMaterialPalette.DEFAULT : palette;
        if (BlueprintMaterialPalette.isCustomizable(id)) this.palette.applyTo(created);
        this.blueprint = created;
        this.activeBlueprintId = id;
        this.targetBuildPos = pos.immutable();
        this.missingItem = null;
        // clearOrders leaves the blueprint fields alone, so it can run after they are set. If the
        // citizen is still down a shaft it marks a climb out, which tick() finishes before
        // building starts.
        clearOrders();
        state = BuildState.BUILDING;
        ticksWithoutProgress = 0;
        // A following citizen would be led away from the site.
        citizen.setFollowing(false);
        // The session keeps the owner's later lines with this citizen while it builds.
        RentalCitizenChatHandler.startChatSession(player.getUUID(), citizen);
        tell(player, "Ich baue " + id + " bei " + pos.toShortString() + " (" + created.getTotalBlocks() + " Blöcke).",
                "Building " + id + " at " + pos.toShortString() + " (" + created.getTotalBlocks() + " blocks).");
        LOGGER.info("Rental citizen {} starts building {} at {}", citizen.getUUID(), id, pos);
    }

    public boolean allowFollowRequest(ServerPlayer player) {
        // Only a working citizen refuses to follow; its order keeps running.
        if (!isWorking()) return true;
        tell(player, "Ich arbeite gerade. Sag 'stopp', wenn ich aufhören soll.", "I'm working. Say 'stop' if I should quit.");
        return false;
    }

    public boolean allowStayRequest(ServerPlayer player) {
        // Only a plain gathering order stops; every other order keeps running, and the stay is
        // allowed either way.
        if (state == BuildState.GATHERING) stopWork(player);
        return true;
    }

    public void handlePlayerChat(ServerPlayer player, String message) {
        // Only the owner's lines count; lines from others are ignored without a reply.
        if (player == null || message == null || !player.getUUID().equals(citizen.getOwnerUUID())) return;
        String text = message.trim();
        if (text.isEmpty()) return;
        // The owner's line joins the history before it is handled, so the model sees it next to
        // its own reply.
        remember("Player: " + text);
        if (proposedOrder != null) {
            // A plain yes or no decides the offer here, without asking the model.
            RentalOllamaOrderProposal.ReplyKind reply = RentalOllamaOrderProposal.classifyReply(text);
            if (reply != RentalOllamaOrderProposal.ReplyKind.OTHER) {
                String order = proposedOrder;
                proposedOrder = null;
                awaitingChatInput = false;
                pendingReplyBinding = null;
                if (reply == RentalOllamaOrderProposal.ReplyKind.YES) executeOrder(player, order);
                else tell(player, "Gut, dann nicht.", "Alright, I won't.");
                return;
            }
            // An order line replaces the offer; anything else is classified by the owner's model.
            if (!executeOrder(player, text)) requestConversationReply(player, text);
            else {
                // An order line took the place of the offer, so the offer and its binding are
                // dropped.
                proposedOrder = null;
                awaitingChatInput = false;
                pendingReplyBinding = null;
            }
            return;
        }
        // Without a pending offer a line runs as an order, else a close typo gets a suggestion,
        // else it goes to the model. While an offer is pending no typo suggestion is made; a line
        // that is no order goes straight to the model.
        if (!executeOrder(player, text) && !suggestCommand(player, text)) requestConversationReply(player, text);
    }

    /** A plain typo of a known order is answered with the corrected form; nothing runs. */
    private boolean suggestCommand(ServerPlayer player, String text) {
        // The suggester gives an empty string when the text is close to no order.
        String suggestion = RentalCitizenCommandSuggestion.suggest(text);
        if (suggestion.isEmpty()) return false;
        say(player, String.format(Locale.ROOT, RentalOrderFeedback.text(language(), RentalOrderFeedback.Key.SUGGEST_COMMAND), suggestion));
        return true;
    }

    /** Carries out {@code text} if it is an order; false when it is no order. */
    private boolean executeOrder(ServerPlayer player, String text) {
        // The parsers run in this order and the first to claim a line wins: storage, order
        // changes, hunts, blueprints, wood and language, potions, then resources. Moving one
        // changes which order a line is read as.
        RentalStorageChatOrderParser.Kind storage = RentalStorageChatOrderParser.parse(text);
        if (storage != RentalStorageChatOrderParser.Kind.NONE) {
            // The block the owner looks at within 5 blocks, with fluids not hit; null when the ray
            // meets no block.
            BlockPos lookedAt = player.pick(5.0D, 0.0F, false) instanceof BlockHitResult hit
                    && hit.getType() == HitResult.Type.BLOCK ? hit.getBlockPos() : null;
            RentalStorageChatService.Result result = RentalStorageChatService.execute(player, citizen, storage, lookedAt);
            // The storage position is shown only when the service named one; otherwise an empty
            // string fills the slot.
            say(player, RentalStorageChatFeedback.text(language(), result.feedback(),
                    result.storage() == null ? "" : result.storage().toShortString()));
            return true;
        }
        RentalCitizenOrderChangeParser.ParsedChange change = RentalCitizenOrderChangeParser.parse(text);
        if (change.handled()) {
            switch (change.kind()) {
                case PAUSE -> pauseWork(player);
                case DROP_ALL -> {
                    // A running resource order is saved for 'resume work'; a build keeps its materials.
                    if (isWorking() && state != BuildState.BUILDING) pauseWork(player);
                    // Down a shaft the citizen climbs out safely first and drops everything there.
                    if (pendingMineExitState != null) dropAllAfterMineExit = true;
                    else dropInventory();
                }
                case DROP_ITEMS -> dropItems(player, change.itemId(), change.amount());
                case REPLACE -> {
                    // While working, the replacement waits for the next tick, which pauses the
                    // running order first; when idle it runs at once through a recursive call.
                    if (isWorking()) pendingOrder = change.replacementCommand();
                    else return executeOrder(player, change.replacementCommand());
                }
                case RESUME -> resumeWork(player);
                default -> {
                    return false;
                }
            }
            return true;
        }
        RentalDirectHostileHuntOrderParser.ParsedOrder hunt = RentalDirectHostileHuntOrderParser.parse(text);
        if (hunt.handled()) {
            startHostileHunt(player, hunt);
            return true;
        }
        String blueprintId = RentalCitizenBuildCommandParser.parseBlueprintId(text);
        if (blueprintId != null) {
            initiateBuilding(player, player.blockPosition(), blueprintId, BlueprintMaterialPalette.DEFAULT);
            return true;
        }
        // Read before the wood parser, so a wood order with a refused amount is answered with the
        // limit instead of starting.
        boolean amountRefused = RentalCitizenResourceOrderParser.invalidRequestedAmount(text);
        RentalCitizenOrderParser.ParsedOrder wood = RentalCitizenOrderParser.parse(text);
        if (wood.type() == RentalCitizenOrderParser.OrderType.SET_LANGUAGE) {
            // Code of the chosen language; any language not listed becomes English.
            chatLanguage = switch (wood.language()) {
                case GERMAN -> "de";
                case SPANISH -> "es";
                case FRENCH -> "fr";
                case CROATIAN -> "hr";
                default -> "en";
            };
            // The reply goes through tell, so it is German only when the new code is "de" and
            // English for every other language.
            tell(player, "Gut, ich spreche jetzt Deutsch.", "All right, I'll speak English now.");
            return true;
        }
        if (wood.type() == RentalCitizenOrderParser.OrderType.DELIVER_WOOD) {
            startDelivery(player, wood.amount());
            return true;
        }
        if (wood.type() == RentalCitizenOrderParser.OrderType.GATHER_WOOD) {
            if (amountRefused) say(player, RentalOrderFeedback.text(language(), RentalOrderFeedback.Key.AMOUNT_LIMIT));
            else if (startGathering(player, Items.OAK_LOG, wood.amount(), "") && wood.deliverAfterGather()) deliverRemaining = gatherRemaining;
            return true;
        }
        RentalPotionOrderParser.ParsedOrder potion = RentalPotionOrderParser.parse(text);
        if (potion.handled()) {
            startBrewing(player, potion);
            return true;
        }
        RentalCitizenResourceOrderParser.ParsedOrder order = RentalCitizenResourceOrderParser.parse(text);
        if ((order.kind() == RentalCitizenResourceOrderParser.Kind.GATHER || order.kind() == RentalCitizenResourceOrderParser.Kind.CRAFT)
                && amountRefused) {
            say(player, RentalOrderFeedback.text(language(), RentalOrderFeedback.Key.AMOUNT_LIMIT));
            return true;
        }
        switch (order.kind()) {
            case GATHER -> {
                Item item = itemById(order.itemId());
                // An id with no registered item makes the line no order, so it falls through to a
                // suggestion or the model.
                if (item == Items.AIR) return false;
                // Items a furnace makes are smelted: ordering iron ingots starts smelting raw
                // iron.
                if (smeltingInput(item) != null) startSmelting(player, item, order.amount());
                else startGathering(player, item, order.amount(), RentalAnimalProducts.preference(order.requestedName()));
            }
            case HELP -> tell(player, RentalCitizenResourceOrderParser.help(true), RentalCitizenResourceOrderParser.help(false));
            case CRAFT -> {
                Item item = itemById(order.itemId());
                // A craft order for a smelted item without a crafting recipe smelts instead, as
                // glass from sand.
                if (smeltingInput(item) != null && findCraftingRecipe(item) == null) startSmelting(player, item, order.amount());
                else startCrafting(player, item, order.amount());
            }
            case UNSUPPORTED -> {
                // A close typo gets its suggestion; otherwise the line is answered as unsupported.
                if (!suggestCommand(player, text)) tell(player, "Das kann ich noch nicht herstellen.", "I can't make that yet.");
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false only when a build holds the citizen. An errand passes a null player, which
     * gets no message since say() ignores null.
     */
    private boolean startGathering(ServerPlayer player, Item item, int amount, String preference) {
        if (buildReserved(player)) return false;
        clearOrders();
        gatherItem = item;
        gatherRemaining = boundedOrderAmount(amount);
        gatherTarget = null;
        gatherPreference = preference == null ? "" : preference;
        // The item already carried becomes the baseline, so items held before the order are not
        // credited to it.
        carriedOfOrder = count(item);
        // Animal products go to animal work, ores and stone to mining, everything else to plain
        // block gathering.
        beginOrder(isAnimalProduct(item) ? BuildState.ANIMAL_WORK
                : isMinedResource(item) ? BuildState.GATHERING_STONE : BuildState.GATHERING);
        tell(player, "Ich sammle " + gatherRemaining + " " + item.getDescription().getString() + ".",
                "Gathering " + gatherRemaining + " " + item.getDescription().getString() + ".");
        return true;
    }

    /** A build keeps its materials: no other order starts while it runs. */
    private boolean buildReserved(ServerPlayer player) {
        if (state != BuildState.BUILDING) return false;
        tell(player, "Erst baue ich fertig.", "I'll finish building first.");
        return true;
    }

    /**
     * Clamps to 1..MAX_AMOUNT: 0 or a negative amount becomes 1, a larger one the maximum.
     */
    private static int boundedOrderAmount(int amount) {
        return Math.max(1, Math.min(RentalCitizenResourceOrderParser.MAX_AMOUNT, amount));
    }

    /**
     * Used by the order starts except building and brewing, which set the state and counters
     * themselves.
     */
    private void beginOrder(BuildState next) {
        state = next;
        // A new order no longer waits for what the previous one was missing.
        missingItem = null;
        awaitingChatInput = false;
        ticksWithoutProgress = 0;
        citizen.setFollowing(false);
    }

    /**
     * With a null player, as from an errand or a hunt preparation, the order starts without
     * messages.
     */
    private boolean startCrafting(ServerPlayer player, Item item, int amount) {
        if (buildReserved(player)) return false;
        if (item == Items.AIR || findCraftingRecipe(item) == null) {
            tell(player, "Das kann ich noch nicht herstellen.", "I can't make that yet.");
            return false;
        }
        clearOrders();
        craftItem = item;
        craftRemaining = boundedOrderAmount(amount);
        beginOrder(BuildState.CRAFTING);
        tell(player, "Ich stelle " + craftRemaining + " " + item.getDescription().getString() + " her.",
                "Crafting " + craftRemaining + " " + item.getDescription().getString() + ".");
        return true;
    }

    private void startBrewing(ServerPlayer player, RentalPotionOrderParser.ParsedOrder order) {
        // The amount is used as parsed; the parser's invalidAmount flag is its only bound here.
        if (order.invalidAmount()) {
            say(player, RentalOrderFeedback.text(language(), RentalOrderFeedback.Key.AMOUNT_LIMIT));
            return;
        }
        if (state == BuildState.BUILDING) {
            tell(player, "Erst baue ich fertig.", "I'll finish building first.");
            return;
        }
        // An invalid parse and a potion that cannot be planned or validated both end at the
        // refusal below.
        RentalPotionBrewingPlan.ValidatedPlan plan = order.valid() ? brewingPlan(order.potionId(), order.container()) : null;
        if (plan == null) {
            tell(player, "Diesen Trank kann ich nicht brauen.", "I can't brew that potion.");
            return;
        }
        clearOrders();
        brewPlan = plan;
        brewRemaining = order.amount();
        state = BuildState.BREWING_POTION;
        ticksWithoutProgress = 0;
        citizen.setFollowing(false);
        String name = plan.plan().outputStack().getHoverName().getString();
        tell(player, "Ich braue " + brewRemaining + " " + name + ". Dafür brauche ich Wasserflaschen, Lohenstaub und "
                        + ingredientNames(plan) + " und einen Braustand in der Nähe.",
                "Brewing " + brewRemaining + " " + name + ". I need water bottles, blaze powder, "
                        + ingredientNames(plan) + " and a brewing stand nearby.");
    }

    private RentalPotionBrewingPlan.ValidatedPlan brewingPlan(String potionId, RentalPotionOrderParser.ContainerKind container) {
        // Plans the potion for the container, then validates the plan against the level's brewing
        // rules; an empty result at either step gives null.
        return RentalPotionBrewingPlan.plan(potionId, container)
                .flatMap(plan -> RentalPotionBrewingPlan.validate(plan, level.potionBrewing()))
                .orElse(null);
    }

    private static String ingredientNames(RentalPotionBrewingPlan.ValidatedPlan plan) {
        List<String> names = new ArrayList<>();
        // Ingredient names in plan order, joined with commas for the order message.
        for (Item item : plan.plan().ingredients()) names.add(item.getDescription().getString());
        return String.join(", ", names);
    }

    /**
     * Used only by a stay request. It also drops waiting errands, since startingErrand is false
     * here.
     */
    private void stopWork(ServerPlayer player) {
        if (!isWorking()) return;
        citizen.stopManagedNavigation();
        state = BuildState.IDLE;
        clearOrders();
        tell(player, "Ich höre auf.", "Stopping.");
    }

    /** Saves the running order for a later resume and stops. */
    private void pauseWork(ServerPlayer player) {
        if (!isWorking()) {
            say(player, RentalOrderFeedback.text(language(), RentalOrderFeedback.Key.NO_ACTIVE));
            return;
        }
        // Taken before clearing, because describeWork reads the order fields that clearOrders
        // resets.
        String description = describeWork();
        // A full pause slot refuses, and the order then keeps running unchanged.
        if (!pausedOrders.pause(snapshotForLater())) {
            say(player, RentalOrderFeedback.text(language(), RentalOrderFeedback.Key.BACKLOG_FULL));
            return;
        }
        citizen.stopManagedNavigation();
        state = BuildState.IDLE;
        clearOrders();
        // clearOrders leaves the blueprint fields, so a paused build is dropped here and lives on
        // only in its snapshot.
        blueprint = null;
        activeBlueprintId = null;
        targetBuildPos = null;
        missingItem = null;
        awaitingChatInput = false;
        say(player, String.format(Locale.ROOT, RentalOrderFeedback.text(language(), RentalOrderFeedback.Key.PAUSED), description));
    }

    /** Continues the newest paused order; a running order is paused in its place. */
    private void resumeWork(ServerPlayer player) {
        // Only a working order is swapped into the pause slot; an idle citizen just takes the
        // newest paused order.
        CompoundTag active = isWorking() ? snapshotForLater() : null;
        CompoundTag resumed = pausedOrders.resumeAndSwap(active);
        if (resumed == null) {
            say(player, RentalOrderFeedback.text(language(), RentalOrderFeedback.Key.NO_PAUSED));
            return;
        }
        citizen.stopManagedNavigation();
        clearOrders();
        missingItem = null;
        awaitingChatInput = false;
        // loadWork restores the state and order fields from the snapshot. A mining snapshot
        // carries no shaft keys, so MINING_DEEP finds no shaft start on its first tick and falls
        // back to GATHERING_STONE.
        loadWork(resumed);
        ticksWithoutProgress = 0;
        citizen.setFollowing(false);
        say(player, String.format(Locale.ROOT, RentalOrderFeedback.text(language(), RentalOrderFeedback.Key.RESUMED), describeWork()));
    }

    /** The running order for a later resume; a mining order starts over from the surface then. */
    private CompoundTag snapshotForLater() {
        CompoundTag snapshot = new CompoundTag();
        saveWork(snapshot);
        // These keys describe one shaft in the world. Without them the loaded order sees no shaft
        // and mining starts over from where the citizen stands.
        for (String shaftKey : List.of("StaircaseStart", "DiggingDown", "BranchStart", "BranchDirection", "BranchLength",
                "BranchesDone", "PendingMineExit")) {
            snapshot.remove(shaftKey);
        }
        return snapshot;
    }

    private String describeWork() {
        // Used in the paused and resumed messages, for example "gather 12 raw_iron"; states
        // without an order of their own give their lowercase name.
        return switch (state) {
            case BUILDING -> "build " + activeBlueprintId;
            case GATHERING, GATHERING_STONE, MINING_DEEP, ANIMAL_WORK, SEARCHING_VILLAGE, SEARCHING_BELL, SEARCHING_BIOME -> "gather " + gatherRemaining + " " + BuiltInRegistries.ITEM.getKey(gatherItem).getPath();
            case SMELTING -> "smelt " + smeltRemaining + " " + BuiltInRegistries.ITEM.getKey(smeltItem).getPath();
            case HUNTING_HOSTILES -> "hunt " + (huntAmount - huntKilled) + " " + huntTarget.wireName();
            case CRAFTING -> "craft " + craftRemaining + " " + BuiltInRegistries.ITEM.getKey(craftItem).getPath();
            case BREWING_POTION -> "brew " + brewRemaining + " " + brewPlan.plan().potionId().getPath();
            default -> state.name().toLowerCase(Locale.ROOT);
        };
    }

    private void clearGather() {
        // Resets the gather order, its animal work and its journeys. The unreachable blocks and
        // rejected bells are kept, so later gathers still skip them.
        gatherItem = null;
        gatherRemaining = 0;
        gatherTarget = null;
        gatherPreference = "";
        carriedOfOrder = 0;
        if (animalWorker != null) animalWorker.reset();
        travelSite = null;
        villageWanderStep = null;
        travelFailures = 0;
        visitedTravelSites.clear();
        bellTarget = null;
        resetBellScan();
        clayCursor = null;
    }

    /** Ends the gather, craft and brew orders; a leased brewing stand is given back. */
    private void clearOrders() {
        // clearGather also resets the animal worker, the searches and the clay scan.
        clearGather();
        craftItem = null;
        craftRemaining = 0;
        craftTable = null;
        // The lease runs out on its own when this is not the server thread.
        if (brewStand != null && citizen.getOwnerUUID() != null && level.getServer().isSameThread()) {
            RentalBrewingStandLease.release(level, brewStand, citizen.getOwnerUUID(), citizen.getUUID());
        }
        brewPlan = null;
        brewRemaining = 0;
        brewStand = null;
        smeltItem = null;
        smeltRemaining = 0;
        smeltFurnace = null;
        huntTarget = null;
        huntAmount = 0;
        huntKilled = 0;
        huntTicksLeft = 0;
        depositItem = null;
        depositTarget = null;
        deliverRemaining = 0;
        delivered = 0;
        deliverAll = false;
        // An order the owner gives (or a stop) drops the orders that waited on a preparation step.
        if (!startingErrand) errandReturns.clear();
        // A citizen still down a shaft climbs out first; a shaft left behind is not resumed.
        if (staircaseStart != null && pendingMineExitState == null && isUnderground()) {
            // The climb out then ends in IDLE; tick() runs it before any new order's work.
            pendingMineExitState = BuildState.IDLE;
            mineExitTicks = 0;
        }
        // While a climb out is pending the shaft fields stay, since handlePendingMineExit needs
        // the shaft start to lead the citizen out.
        if (pendingMineExitState == null) {
            staircaseStart = null;
            shaftLadders.clear();
            isDiggingDown = false;
            branchStart = null;
        }
    }

    // ==================== CONVERSATION ====================

    /**
     * Asks the owner's Ollama for an answer; an order it proposes waits for the owner's yes. While
     * an offer is pending, the model classifies the owner's reply to it instead.
     */
    private void requestConversationReply(ServerPlayer player, String text) {
        // A zero id means no request was issued, and nothing is sent.
        long requestId = NpcOllamaRequestRegistry.issue(citizen, player, NpcOllamaRequestRegistry.Channel.RENTAL);
        if (requestId == 0L) return;
        // The persona names the citizen and its current state; the model gets it together with the
        // line and the history.
        String persona = "Du bist " + citizen.getRentalCitizenName() + ", ein gemieteter Arbeiter in Minecraft. "
                + "Du sammelst Rohstoffe und baust Baupläne. Zustand: " + state + ".";
        // Whether an offer waits sets the packet's last two flags, and the binding records the
        // offer's text, so an answer about an older offer is not applied to a newer one.
        boolean pending = proposedOrder != null;
        pendingReplyBinding = new RentalOllamaPendingReplyBinding(requestId, player.getUUID(),
                System.nanoTime() + PENDING_REPLY_TIMEOUT_NANOS, pending ? proposedOrder : "");
        PacketDistributor.sendToPlayer(player, new RequestOllamaChatS2C(citizen.getId(), citizen.getRentalCitizenName(), persona,
                text, String.join("\n", history), VoiceChatConfig.DEFAULT_CITIZEN_VOICE.get(), requestId, !pending, pending));
    }

    /**
     * Takes a model-proposed order as a question to the owner; the visible text is returned. Only
     * the answer to this manager's latest request is taken, once, from the owner nearby, and only
     * while the offer it was asked about is still the pending one.
     */
    public String acceptOllamaOrderProposal(ServerPlayer sender, long requestId, String text, String proposalWire) {
        // A reply that proposes nothing passes through unchanged and leaves the offer as it was.
        if (proposalWire == null || proposalWire.isBlank()) return text;
        RentalOllamaPendingReplyBinding binding = pendingReplyBinding;
        String live = proposedOrder == null ? "" : proposedOrder;
        // The binding decides whether this answer may act: it is checked against this manager's
        // latest request id, the owner as sender, the deadline, being within 64 blocks in the same
        // level, and the live offer. Any verdict but ACCEPT shows the text and changes nothing.
        if (binding == null || binding.consume(requestId, sender.getUUID(), System.nanoTime(), true,
                sender.level() == level && sender.distanceToSqr(citizen) <= 64.0 * 64.0, live)
                != RentalOllamaPendingReplyBinding.Verdict.ACCEPT) {
            return text;
        }
        // Cleared at once, so the same answer cannot act twice.
        pendingReplyBinding = null;
        // First read as an answer about the pending offer; null when the wire is no such answer.
        RentalOllamaOrderProposal.PendingReply reply = RentalOllamaOrderProposal.parsePendingReply(proposalWire);
        if (reply != null && proposedOrder != null) {
            switch (reply.kind()) {
                case CONFIRM_PENDING -> {
                    String order = proposedOrder;
                    proposedOrder = null;
                    awaitingChatInput = false;
                    // The confirmed offer runs as if the owner had typed it.
                    executeOrder(sender, order);
                    return text;
                }
                case CANCEL_PENDING -> {
                    proposedOrder = null;
                    awaitingChatInput = false;
                    return text;
                }
                case CHAT -> {
                    return text;
                }
                default -> { }
            }
        }
        // A reply that is neither confirm, cancel nor chat carries a corrected offer; without a
        // reply the wire is read as a new proposal. When neither gives a proposal, the offer stays
        // as it was.
        RentalOllamaOrderProposal.Proposal proposal = reply != null ? reply.correction() : RentalOllamaOrderProposal.parse(proposalWire);
        if (proposal == null) return text;
        // The canonical form is what a later yes passes to executeOrder.
        proposedOrder = RentalOllamaOrderProposal.canonicalCommand(proposal);
        awaitingChatInput = true;
        RentalCitizenChatHandler.startChatSession(sender.getUUID(), citizen);
        // The question is appended to the model's text, so the owner sees both in one message.
        String question = german() ? " Soll ich: " + proposedOrder + "? (ja/nein)" : " Shall I: " + proposedOrder + "? (yes/no)";
        return (text == null ? "" : text) + question;
    }

    /** A reply that claims finished work the citizen has not done is not passed on. */
    public String validateOllamaConversationResponse(ServerPlayer sender, String text) {
        // Only an idle citizen with no pending offer is checked; a reply then claiming finished
        // work is replaced by a request for an exact order.
        if (text != null && !isWorking() && proposedOrder == null && RentalOllamaWorkClaimGuard.claimsWorkExecution(text)) {
            return german() ? "Sag mir genau, was ich tun soll, dann mache ich es." : "Tell me exactly what to do and I'll do it.";
        }
        return text == null ? "" : text;
    }

    public Component componentForOllamaResponse(ServerPlayer sender, String text, String proposalWire) {
        // Sender and proposal are not used; the text is shown as it is.
        return Component.literal(text);
    }

    public void recordOllamaAssistantResponse(String text) {
        remember(citizen.getRentalCitizenName() + ": " + text);
    }

    public void onConversationEnded(UUID playerId) {
        // Only the owner's session end drops the offer; another player's changes nothing.
        if (playerId.equals(citizen.getOwnerUUID())) {
            proposedOrder = null;
            awaitingChatInput = false;
        }
    }

    /** Lines the owner wrote while this manager was not loaded. */
    private void processQueuedChatReply() {
        String queued = RentalCitizenChatHandler.pollQueuedReply(citizen.getUUID());
        ServerPlayer owner = owner();
        // Handled only when a line was queued and the owner is online.
        if (queued != null && owner != null) handlePlayerChat(owner, queued);
    }

    private void remember(String line) {
        // Appends the line and drops the oldest ones, keeping at most MAX_HISTORY.
        history.addLast(line);
        while (history.size() > MAX_HISTORY) history.removeFirst();
    }

    // ==================== TICK ====================

    public void tick() {
        // A removed or dead citizen does nothing.
        if (citizen.isRemoved() || !citizen.isAlive()) return;
        // Cleared every tick, so no-gravity set during a shaft move lasts at most until the next
        // tick.
        citizen.setNoGravity(false);
        // A replacement order: the running order is paused, the new one runs through executeOrder,
        // and its first tick of work comes on the next server tick.
        if (pendingOrder != null) {
            String order = pendingOrder;
            pendingOrder = null;
            ServerPlayer owner = owner();
            // The replaced order is kept for a later resume.
            if (isWorking()) pausedOrders.pause(snapshotForLater());
            state = BuildState.IDLE;
            clearOrders();
            // With the owner offline the replacement is not run and the citizen stays idle.
            if (owner != null) executeOrder(owner, order);
            return;
        }
        // Out of the shaft first, whatever the order.
        if (pendingMineExitState != null && !isMiningState(state)) {
            // A climb out waiting for a support block does nothing until the owner supplies one.
            if (missingItem == null) handlePendingMineExit();
            return;
        }
        // Waiting for the owner's material is no stall.
        if (isWorking() && missingItem != null) return;
        // The counter rises before dispatch, and each tick method that makes progress resets it,
        // so the order ends on the 601st tick in a row without progress. The first tick after a
        // reset sees 1, the value the % 20 == 1 navigation throttles act on.
        if (isWorking() && ++ticksWithoutProgress > STALL_TICKS) {
            tell(owner(), "Ich komme nicht weiter und höre auf.", "I'm stuck and stop here.");
            state = BuildState.IDLE;
            clearOrders();
            return;
        }
        switch (state) {
            case BUILDING -> tickBuilding();
            case GATHERING -> tickGathering();
            case CRAFTING -> tickCrafting();
            case BREWING_POTION -> tickBrewing();
            case GATHERING_STONE -> tickGatheringStone();
            case MINING_DEEP -> tickMiningDeep();
            case SMELTING -> tickSmelting();
            case ANIMAL_WORK -> tickAnimalWork();
            case HUNTING_HOSTILES -> tickHuntingHostiles();
            case DEPOSITING -> tickDepositing();
            case DELIVERING_TO_OWNER -> tickDeliveringToOwner();
            case SEARCHING_VILLAGE -> tickSearchingVillage();
            case SEARCHING_BELL -> tickSearchingBell();
            case SEARCHING_BIOME -> tickSearchingBiome();
            default -> { }
        }
    }

    private void tickBuilding() {
        if (blueprint == null) return;
        // The blueprint chooses the next block by the citizen's position.
        BuildBlockEntry next = blueprint.getNextBlock(citizen.blockPosition());
        // Blocks the citizen stood on for a high block come down once it stepped off them or the next block is lower.
        if (!treeSupportBlocks.isEmpty() && (next == null || next.getPosition().getY() <= citizen.getBlockY()
                || !citizen.blockPosition().below().equals(treeSupportBlocks.peekLast()))) {
            takeDownSupportBlock();
            return;
        }
        if (next == null) {
            finishBuilding();
            return;
        }
        BlockPos pos = next.getPosition();
        BlockState wanted = next.getBlockState();
        // A block already right is only marked done, one per tick, without walking there.
        if (BlueprintStateMatcher.matches(wanted, level.getBlockState(pos))) {
            blueprint.markBlockCompleted(pos);
            ticksWithoutProgress = 0;
            return;
        }
        // Placement waits until the citizen is within reach or at a work stand.
        if (!reachBuildTarget(pos)) return;
        // An air entry means the spot must be cleared: its drops go into the inventory, and
        // destroyBlock runs without its own drops, so nothing is doubled.
        if (wanted.isAir()) {
            collectDrops(pos);
            level.destroyBlock(pos, false, citizen);
        } else {
            Item item = wanted.getBlock().asItem();
            // A state with no item form is set without using the inventory; any other consumes one
            // item, or the build waits for the owner with this block still open.
            if (item != Items.AIR && !takeFromInventory(item)) {
                missingItem = item;
                awaitingChatInput = true;
                tell(owner(), "Mir fehlt " + item.getDescription().getString() + ". Leg es mir bitte ins Inventar.",
                        "I'm missing " + item.getDescription().getString() + ". Please put it in my inventory.");
                return;
            }
            // Whatever stands in the spot is collected before it is replaced.
            if (!level.getBlockState(pos).isAir()) collectDrops(pos);
            level.setBlockAndUpdate(pos, wanted);
            // A block set where the citizen stands lifts it on top, as a player jumps onto a block placed under itself.
            if (wanted.blocksMotion() && pos.equals(citizen.blockPosition())) moveBody(pos.above());
        }
        citizen.triggerWorkSwing();
        // The entry is marked done only after the block is set, so a build that waits for material
        // retries the same block.
        blueprint.markBlockCompleted(pos);
        ticksWithoutProgress = 0;
    }

    /**
     * Within reach of a blueprint block, or on the way to a stand the block can be worked from;
     * without such a stand the citizen walks toward the block itself.
     */
    private boolean reachBuildTarget(BlockPos pos) {
        // At a stand the block can be worked from, navigation stops and the work begins.
        if (ConstructionWorkStand.canWorkFrom(level, citizen, pos, buildStand, p -> true)) {
            citizen.stopManagedNavigation();
            return true;
        }
        // A block too high above is reached by standing on carried blocks first.
        if (climbTowardHighBlock(pos)) return false;
        // The previous stand is passed in, so the search can keep it or pick another.
        buildStand = ConstructionWorkStand.find(level, citizen, pos, buildStand, p -> true);
        if (buildStand == null) return reach(pos);
        // Within reach, the citizen works from where it stands even without a stand.
        if (citizen.blockPosition().distSqr(pos) <= WORK_REACH_SQ) return reach(pos);
        // A stand no route leads to is left for the next one.
        if (!citizen.hasActiveSmartNavigation()
                && !citizen.smartNavigateConstructionStand(buildStand, 1.0, () -> state == BuildState.BUILDING, p -> true)) {
            // The block's approach is rejected and the stand dropped, so the next tick searches
            // again.
            ConstructionWorkStand.rejectApproach(citizen, pos);
            buildStand = null;
        }
        return false;
    }

    private void finishBuilding() {
        // Ends a build with COMPLETED but without clearOrders or completeOrder, so neither an
        // errand return nor a deposit trip follows.
        state = BuildState.COMPLETED;
        ServerPlayer owner = owner();
        // The hooks get the owner's name, or an empty name when the owner is offline.
        BlueprintCompletionHooks.run(level, activeBlueprintId, 1, blueprint, citizen.getOwnerUUID(),
                owner == null ? "" : owner.getName().getString());
        tell(owner, "Fertig gebaut: " + activeBlueprintId + ".", "Finished building " + activeBlueprintId + ".");
        blueprint = null;
        activeBlueprintId = null;
        targetBuildPos = null;
    }

    /** The gathered order is done and handed on, or the surplus is on its way to the storage. */
    private boolean gatherFinishedOrDepositing() {
        // At zero or below the order is done; completeOrder then returns to an errand, delivers or
        // deposits.
        if (gatherRemaining <= 0) {
            completeOrder("Fertig gesammelt.", "Done gathering.");
            return true;
        }
        // Otherwise a nearly full inventory may start a storage trip, which suspends the gather as
        // an errand.
        return tickStorageDepositTrip();
    }

    private void tickGathering() {
        // Support blocks come down before a new target is chosen.
        if (tickDeferredTreeAccessCleanup()) return;
        if (gatherFinishedOrDepositing()) return;
        Predicate<BlockState> wanted = gatherFilter(gatherItem);
        if (gatherTarget == null || !wanted.test(level.getBlockState(gatherTarget))) {
            // Blocks once found unreachable are skipped.
            gatherTarget = findNearestPos(pos -> !unreachableGatherBlocks.contains(pos.asLong()) && wanted.test(level.getBlockState(pos)));
            // The clay scan spans several ticks, and while it runs the tick ends here.
            if (gatherTarget == null && gatherItem == Items.CLAY_BALL && locateClay()) return;
            // A bell is fetched from a village, sand from the nearest sand terrain.
            BuildState search = gatherItem == Items.BELL ? BuildState.SEARCHING_VILLAGE
                    : gatherItem == Items.SAND || gatherItem == Items.RED_SAND ? BuildState.SEARCHING_BIOME : null;
            // Bell and sand orders travel to a source instead of giving up.
            if (gatherTarget == null && search != null) {
                state = search;
                return;
            }
            // Nothing found and no search to start: the order ends with a message.
            if (gatherTarget == null) {
                state = BuildState.IDLE;
                tell(owner(), "Hier in der Nähe finde ich nichts mehr davon.", "I can't find any more of that nearby.");
                clearGather();
                return;
            }
        }
        if (!reach(gatherTarget)) {
            // A high log is climbed toward before the walk is judged stalled.
            if (climbTowardHighBlock(gatherTarget)) return;
            if (travelStalled(gatherTarget)) {
                rememberUnreachableGatherBlock(gatherTarget);
                gatherTarget = null;
            }
            return;
        }
        // Checked only at the block, since the search does not test land ownership.
        if (!isBlockAccessibleToOwner(gatherTarget)) {
            rememberUnreachableGatherBlock(gatherTarget);
            gatherTarget = null;
            return;
        }
        int before = count(gatherItem);
        collectDrops(gatherTarget);
        level.destroyBlock(gatherTarget, false, citizen);
        citizen.triggerWorkSwing();
        // At least 1 is credited per block. A birch log broken for an OAK_LOG order adds no oak
        // log to the count, yet still lowers the order by one; a block dropping 3 of the item
        // lowers it by 3.
        gatherRemaining -= Math.max(1, count(gatherItem) - before);
        gatherTarget = null;
        ticksWithoutProgress = 0;
    }

    /**
     * A log or blueprint block above reach right beside or over the citizen: it sets a carried
     * block under its feet and stands on it, one block a step.
     */
    private boolean climbTowardHighBlock(BlockPos target) {
        BlockPos feet = citizen.blockPosition();
        int dx = target.getX() - feet.getX();
        int dz = target.getZ() - feet.getZ();
        // Only targets at least two blocks above the feet are climbed toward.
        if (target.getY() <= feet.getY() + 1) return false;
        int horizontal = dx * dx + dz * dz;
        // The climb goes ahead only with headroom up to the height the block is reached from.
        int reachedFromY = target.getY() - (int) Math.floor(Math.sqrt(Math.max(0.0, WORK_REACH_SQ - horizontal)));
        // Only the citizen's own column or an adjacent one, diagonals included (1 + 1 = 2), is
        // climbed.
        boolean clear = horizontal <= 2;
        // Every block from head height up to one above the reaching height must be air.
        for (int y = feet.getY() + 2; clear && y <= reachedFromY + 1; y++) clear = level.getBlockState(feet.atY(y)).isAir();
        if (!clear) {
            // The way to a block in the air leads down and then to the ground under it.
            if (!treeSupportBlocks.isEmpty()) {
                takeDownSupportBlock();
                return true;
            }
            // The walk to the ground under the target starts only on ticks where the counter
            // modulo 20 is 2.
            if (horizontal > 0 && ticksWithoutProgress % 20 == 2) citizen.smartNavigateTo(target.atY(feet.getY()), 1.0);
            return false;
        }
        Item support = getShaftSupportItem();
        // Without cobblestone, stone or dirt the citizen asks for dirt and stays where it is.
        if (support == null) {
            waitForItem(Items.DIRT);
            return true;
        }
        // Standing up is no progress of the order itself: the stall watch keeps counting.
        freezeVanillaMovement();
        citizen.setDeltaMovement(Vec3.ZERO);
        // The body goes up first, so the block set at the old feet does not enclose it.
        citizen.setPos(feet.getX() + 0.5D, feet.getY() + 1, feet.getZ() + 0.5D);
        level.setBlockAndUpdate(feet, ((BlockItem) support).getBlock().defaultBlockState());
        takeFromInventory(support);
        // Added last, so removeLast takes the topmost block first.
        treeSupportBlocks.addLast(feet.immutable());
        return true;
    }

    /** Between targets and once the order is done, the blocks the citizen stood on come down again, top first. */
    private boolean tickDeferredTreeAccessCleanup() {
        // Runs when there is no target or the order is done; with a target and units left the
        // gathering goes on.
        if (treeSupportBlocks.isEmpty() || gatherTarget != null && gatherRemaining > 0) return false;
        takeDownSupportBlock();
        return true;
    }

    /** The topmost block the citizen stood on comes down; a blueprint block set in its place stays. */
    private void takeDownSupportBlock() {
        // Taken off the deque first, so a blueprint block left standing is no longer tracked.
        BlockPos support = treeSupportBlocks.removeLast();
        BuildBlockEntry planned = blueprint == null ? null : blueprint.getBlocks().get(support);
        if (planned != null && BlueprintStateMatcher.matches(planned.getBlockState(), level.getBlockState(support))) return;
        boolean standingOnIt = citizen.blockPosition().below().equals(support);
        collectDrops(support);
        level.destroyBlock(support, false, citizen);
        // A citizen standing on the removed block is set down into its place.
        if (standingOnIt) citizen.setPos(support.getX() + 0.5D, support.getY(), support.getZ() + 0.5D);
    }

    /** Scans on for exposed clay beyond the gathering radius; true while the scan still runs. */
    private boolean locateClay() {
        // The first call starts the scan at the citizen's current position.
        if (clayCursor == null) clayCursor = ClaySourceLocator.Cursor.start(citizen.blockPosition(), CLAY_SEARCH_RADIUS);
        ClaySourceLocator.ScanResult scan = ClaySourceLocator.scan(level, clayCursor);
        clayCursor = scan.cursor();
        // A scan that found nothing is dropped, and the caller goes on to report that nothing is
        // nearby.
        if (scan.status() == ClaySourceLocator.Status.EMPTY_COMPLETE) {
            clayCursor = null;
            return false;
        }
        // A find already marked unreachable keeps the caller waiting as if the scan ran on; the
        // advanced cursor continues next call.
        if (scan.status() == ClaySourceLocator.Status.IN_PROGRESS || unreachableGatherBlocks.contains(scan.clayPos().asLong())) return true;
        // Returning false lets tickGathering walk to the clay.
        gatherTarget = scan.clayPos();
        return false;
    }

    // ==================== VILLAGE, BELL AND BIOME SEARCHES ====================

    private static boolean isSearchingState(BuildState state) {
        return state == BuildState.SEARCHING_VILLAGE || state == BuildState.SEARCHING_BELL || state == BuildState.SEARCHING_BIOME;
    }

    /** Walks to the nearest known bell, else to the nearest village the world generated; the bell is looked for there. */
    private void tickSearchingVillage() {
        // Returns until the shaft is left.
        if (climbOutBeforeTravel()) return;
        if (travelSite == null) {
            // A known bell wins; the village search runs only without one.
            BlockPos knownBell = findKnownBell();
            BlockPos villagePos = knownBell == null ? findNearestVillage() : null;
            travelSite = knownBell != null ? knownBell : villagePos;
            // A site already chosen in this order ends the search instead of looping between the
            // same places.
            if (travelSite == null || !visitedTravelSites.add(travelSite.asLong())) {
                giveUpSearch("Ich kenne kein Dorf mit einer Glocke in der Nähe.", "I don't know of any village with a bell nearby.");
                return;
            }
            tell(owner(), "Ich gehe zum Dorf bei " + travelSite.toShortString() + ".", "Walking to the village at " + travelSite.toShortString() + ".");
        }
        if (!travelToward(travelSite, VILLAGE_ARRIVAL_RADIUS)) return;
        travelSite = null;
        bellTarget = null;
        // At the village the bell search takes over from the citizen's new position.
        state = BuildState.SEARCHING_BELL;
    }

    /** In the village: the known bell or the nearest one the scan finds is walked to and taken down. */
    private void tickSearchingBell() {
        // A bell someone else broke is dropped as target.
        if (bellTarget != null && !level.getBlockState(bellTarget).is(Blocks.BELL)) bellTarget = null;
        if (bellTarget == null) {
            BlockPos knownBell = findKnownBell();
            // A known bell farther than BELL_SCAN_RADIUS is passed over in favour of a scan.
            if (knownBell != null && knownBell.closerThan(citizen.blockPosition(), BELL_SCAN_RADIUS)) {
                bellTarget = knownBell;
            } else {
                bellTarget = findNearestBell();
                if (bellTarget == null) {
                    // The scan goes on next tick; a finished scan without a bell sends the citizen to the next village.
                    if (!bellScanActive) state = BuildState.SEARCHING_VILLAGE;
                    return;
                }
            }
            // The approach counter restarts for each new bell.
            bellApproachTicks = 0;
        }
        BlockPos bell = bellTarget;
        if (!reach(bell)) {
            // Either 240 ticks of walking or a stalled walk rejects the bell.
            if (++bellApproachTicks > BELL_APPROACH_STALL_TICKS || travelStalled(bell)) rejectCurrentBellTarget("approach stalled");
            return;
        }
        if (!isBlockAccessibleToOwner(bell)) {
            rejectCurrentBellTarget("on claimed land");
            return;
        }
        int before = count(Items.BELL);
        collectDrops(bell);
        // A bell that could not be broken is rejected too.
        if (!level.destroyBlock(bell, false, citizen)) {
            rejectCurrentBellTarget("not breakable");
            return;
        }
        // The registry forgets the bell, so the next search does not choose it again.
        BellRegistry.get(level).unregister(bell);
        citizen.triggerWorkSwing();
        gatherRemaining -= Math.max(1, count(Items.BELL) - before);
        bellTarget = null;
        // GATHERING then completes when the order is met, or sends the citizen to the next
        // village.
        state = BuildState.GATHERING;
        ticksWithoutProgress = 0;
    }

    private BlockPos findNearestVillage() {
        // false asks for any village, not only unexplored ones.
        return level.findNearestMapStructure(StructureTags.VILLAGE, citizen.blockPosition(), VILLAGE_SEARCH_RADIUS_CHUNKS, false);
    }

    /** The nearest bell the bell registry knows; a bell no longer standing is forgotten, a refused one skipped. */
    private BlockPos findKnownBell() {
        BellRegistry bells = BellRegistry.get(level);
        // Registry entries whose bell is gone are forgotten one by one until a standing bell or
        // none is left.
        BlockPos bell = bells.findNearest(citizen.blockPosition());
        while (bell != null && bells.forgetIfGone(level, bell)) bell = bells.findNearest(citizen.blockPosition());
        // A rejected bell gives null rather than the next nearest known bell.
        return bell == null || rejectedBellTargets.contains(bell.asLong()) ? null : bell;
    }

    private void rejectCurrentBellTarget(String reason) {
        if (bellTarget == null) return;
        // The set keeps insertion order, so its first element is the oldest rejection.
        if (rejectedBellTargets.size() >= MAX_REJECTED_BELL_TARGETS) rejectedBellTargets.remove(rejectedBellTargets.iterator().next());
        rejectedBellTargets.add(bellTarget.asLong());
        LOGGER.debug("Rental citizen {} leaves the bell at {}: {}", citizen.getUUID(), bellTarget, reason);
        bellTarget = null;
        // The walk tracker restarts for whatever target comes next.
        travel.reset();
    }

    /** A block on land another player owns stays where it is. */
    private boolean isBlockAccessibleToOwner(BlockPos pos) {
        // Unclaimed land and the owner's own land are both workable.
        UUID landOwner = ChunkOwnership.getChunkOwner(new ChunkPos(pos));
        return landOwner == null || landOwner.equals(citizen.getOwnerUUID());
    }

    private boolean hasFullChunk(BlockPos pos) {
        // getChunkNow does not load chunks; chunk coordinates come from >> 4, so x = -1 lies in
        // chunk -1 and x = 16 in chunk 1.
        return level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    /**
     * The nearest bell around the spot where the scan began, at most BELL_SCAN_BUDGET positions a
     * tick; null while the scan runs and when it found none.
     */
    private BlockPos findNearestBell() {
        // A new scan starts only when none runs.
        if (!bellScanActive) {
            resetBellScan();
            bellScanActive = true;
            bellScanOrigin = citizen.blockPosition();
        }
        BlockPos o = bellScanOrigin;
        // The box reaches 64 blocks sideways and 12 up and down from the origin.
        int minX = o.getX() - BELL_SCAN_RADIUS, minY = o.getY() - 12, minZ = o.getZ() - BELL_SCAN_RADIUS;
        int maxX = o.getX() + BELL_SCAN_RADIUS, maxY = o.getY() + 12, maxZ = o.getZ() + BELL_SCAN_RADIUS;
        long total = BoundedTreeVolumeCursor.volume(minX, minY, minZ, maxX, maxY, maxZ);
        int inspected = 0;
        while (bellScanCursor < total && inspected < BELL_SCAN_BUDGET) {
            // Each cursor index decodes to one position of the box.
            BoundedTreeVolumeCursor.Probe probe = BoundedTreeVolumeCursor.decode(bellScanCursor++, minX, minY, minZ, maxX, maxY, maxZ);
            inspected++;
            BlockPos pos = new BlockPos(probe.x(), probe.y(), probe.z());
            // Positions in chunks not loaded are skipped, not waited for.
            if (!hasFullChunk(pos)) continue;
            if (!level.getBlockState(pos).is(Blocks.BELL) || rejectedBellTargets.contains(pos.asLong()) || !isBlockAccessibleToOwner(pos)) continue;
            // Nearest to the origin, not to where the citizen has walked since.
            if (bellScanBest == null || pos.distSqr(o) < bellScanBest.distSqr(o)) bellScanBest = pos;
        }
        // Until the box is done, null means the scan still runs; bellScanActive tells this apart
        // from "none found".
        if (bellScanCursor < total) return null;
        BlockPos found = bellScanBest;
        // A finished scan is reset, so the next call starts a new one from the citizen's position
        // then.
        resetBellScan();
        return found;
    }

    private void resetBellScan() {
        bellScanActive = false;
        bellScanCursor = 0;
        bellScanOrigin = null;
        bellScanBest = null;
    }

    /** A citizen still at a mining shaft leaves it before a journey; true while that takes. */
    private boolean climbOutBeforeTravel() {
        if (staircaseStart == null) {
            return false;
        }
        // The current search state becomes the state after the exit. Beside the shaft on solid,
        // dry, free ground the session ends at once and clears staircaseStart, so the next tick
        // travels.
        requestMineExit(state);
        return true;
    }

    /** The nearest sand the surface map knows of, else the nearest biome where sand lies. */
    private BlockPos findNearestSandSource() {
        BlockPos here = citizen.blockPosition();
        // Red sand looks for mapped red sand and badlands; plain sand for mapped sand, beaches and
        // deserts.
        boolean red = gatherItem == Items.RED_SAND;
        BlockPos mapped = findNearestMappedSurface(level, here, red ? SurfaceMaterial.RED_SAND : SurfaceMaterial.SAND);
        if (mapped != null) return mapped;
        // Without a mapped surface, the nearest matching biome found by sampling every 32 blocks
        // across and 64 up serves as the site.
        com.mojang.datafixers.util.Pair<BlockPos, net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> biome = level.findClosestBiome3d(
                b -> red ? b.is(BiomeTags.IS_BADLANDS) : b.is(BiomeTags.IS_BEACH) || b.is(Biomes.DESERT), here, BIOME_SEARCH_RADIUS, 32, 64);
        // The biome's position, or null when none lies within BIOME_SEARCH_RADIUS.
        return biome == null ? null : biome.getFirst();
    }

    private BlockPos findNearestMappedSurface(net.minecraft.server.level.ServerLevel serverLevel, BlockPos here, SurfaceMaterial material) {
        // Searches SAND_MAP_RADIUS_CHUNKS chunks around the citizen.
        return SurfaceMapRegistry.get(serverLevel).findNearest(serverLevel, here, material, SAND_MAP_RADIUS_CHUNKS);
    }

    /** Walks to the nearest sand terrain; there the gathering goes on. */
    private void tickSearchingBiome() {
        if (climbOutBeforeTravel()) return;
        if (travelSite == null) {
            travelSite = findNearestSandSource();
            // As in the village search, a site already chosen ends the search.
            if (travelSite == null || !visitedTravelSites.add(travelSite.asLong())) {
                giveUpSearch("Ich weiß von keinem Sand in der Nähe.", "I don't know of any sand nearby.");
                return;
            }
            tell(owner(), "Ich gehe zum Sand bei " + travelSite.toShortString() + ".", "Walking to the sand at " + travelSite.toShortString() + ".");
        }
        if (!travelToward(travelSite, SAND_ARRIVAL_RADIUS)) return;
        travelSite = null;
        // Back to GATHERING, whose box now holds sand.
        state = BuildState.GATHERING;
    }

    /**
     * Walks toward a far site in legs of at most the travel step, shorter after failed legs; true
     * once within {@code arrival} blocks. Too many failed legs end the order.
     */
    private boolean travelToward(BlockPos site, int arrival) {
        BlockPos here = citizen.blockPosition();
        double dx = site.getX() - here.getX();
        double dz = site.getZ() - here.getZ();
        // Only the horizontal distance counts; height differences are ignored.
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance <= arrival) {
            villageWanderStep = null;
            travelFailures = 0;
            return true;
        }
        if (villageWanderStep == null) {
            // The leg is cut to the step ceiling for the current failure count. A site 10 blocks
            // away under any larger ceiling gives scale 1, so the leg ends at the site itself.
            double scale = Math.min(1.0, TravelStepPolicy.stepCeiling(travelFailures) / distance);
            int x = here.getX() + (int) Math.round(dx * scale);
            int z = here.getZ() + (int) Math.round(dz * scale);
            // The leg end is set on the surface of its column, leaves ignored, so it names a block
            // the citizen can stand on.
            villageWanderStep = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        }
        // A reached leg clears the failures and counts as progress for the stall watch.
        if (reach(villageWanderStep)) {
            villageWanderStep = null;
            travelFailures = 0;
            ticksWithoutProgress = 0;
        } else if (travelStalled(villageWanderStep)) {
            villageWanderStep = null;
            // The failure count grows before the policy check, so the first failed leg is checked
            // as 1.
            if (TravelStepPolicy.shouldGiveUpOnSite(++travelFailures)) giveUpSearch("Ich komme dort nicht hin.", "I can't get there.");
        }
        // false until the citizen is within the arrival radius.
        return false;
    }

    private void giveUpSearch(String german, String english) {
        // Ends only the gather fields; the state goes to IDLE.
        citizen.stopManagedNavigation();
        tell(owner(), german, english);
        state = BuildState.IDLE;
        clearGather();
    }

    // ==================== CRAFTING ====================

    /**
     * One crafting step per tick: the planner orders the recipes of the order and of its
     * craftable ingredients; the first one whose ingredients are at hand is crafted once.
     */
    private void tickCrafting() {
        // A met order ends through completeOrder, which may return to an order this craft
        // prepared.
        if (craftRemaining <= 0) {
            completeOrder("Fertig hergestellt.", "Done crafting.");
            return;
        }
        // Filled by planCrafting with the recipe chosen for each item, so the loop below crafts by
        // output.
        Map<Item, CraftingRecipe> known = new HashMap<>();
        Map<Item, Integer> available = new HashMap<>();
        // Carried counts per item summed over all slots.
        for (int slot = 0; slot < citizen.getInventory().getContainerSize(); slot++) {
            ItemStack stack = citizen.getInventory().getItem(slot);
            if (!stack.isEmpty()) available.merge(stack.getItem(), stack.getCount(), Integer::sum);
        }
        // Crafted items of this order already count as delivered.
        available.put(craftItem, 0);
        // First attempt: every craftable ingredient may be expanded into its own recipe.
        RentalBlueprintRecipePlanner.Plan<Item> plan = planCrafting(known, available, item -> false);
        // Reversible recipes (ingot and block) form cycles: then only the ordered item is crafted.
        if (!plan.complete()) plan = planCrafting(known, available, item -> item != craftItem);
        // An incomplete plan, or one with nothing to craft, ends the order.
        if (!plan.complete() || plan.recipes().isEmpty()) {
            state = BuildState.IDLE;
            tell(owner(), "Das kann ich nicht herstellen.", "I can't craft that.");
            clearOrders();
            return;
        }
        for (RentalRecipeDemandPlanner.Recipe<Item> step : plan.recipes()) {
            Item output = step.output();
            // A step whose output is already carried in the needed amount is skipped.
            if (plan.demand().getOrDefault(output, 0) <= available.getOrDefault(output, 0)) continue;
            CraftingRecipe recipe = known.get(output);
            // Steps whose ingredients are not all at hand are skipped for now.
            List<Integer> slots = recipe == null ? null : ingredientSlots(recipe);
            if (slots == null) continue;
            if (needsCraftingTable(recipe)) {
                // The table is looked up again once its block is no longer a table.
                if (craftTable == null || !level.getBlockState(craftTable).is(Blocks.CRAFTING_TABLE)) {
                    craftTable = findNearest(s -> s.is(Blocks.CRAFTING_TABLE));
                }
                if (craftTable == null) {
                    state = BuildState.IDLE;
                    tell(owner(), "Dafür brauche ich eine Werkbank in der Nähe.", "I need a crafting table nearby for that.");
                    clearOrders();
                    return;
                }
                // The craft waits until the citizen stands at the table.
                if (!reach(craftTable)) return;
            }
            // One item per listed slot; a slot listed twice gives two items.
            for (int slot : slots) citizen.getInventory().removeItem(slot, 1);
            ItemStack result = recipe.getResultItem(level.registryAccess()).copy();
            // Only the ordered output lowers the count, by the recipe's yield: ordering 5 sticks,
            // two crafts of 4 leave -3 and the next tick completes. Ingredients crafted on the way
            // stay in the inventory for later steps.
            if (output == craftItem) craftRemaining -= result.getCount();
            // What does not fit drops at the citizen.
            ItemStack rest = citizen.getInventory().addItem(result);
            if (!rest.isEmpty()) citizen.spawnAtLocation(rest);
            citizen.triggerWorkSwing();
            ticksWithoutProgress = 0;
            return;
        }
        // No step could run, so the raw ingredients are asked for.
        askForIngredients(plan, available);
    }

    /** The ordered item still to craft, expanded into what its recipes need. */
    private RentalBlueprintRecipePlanner.Plan<Item> planCrafting(Map<Item, CraftingRecipe> known, Map<Item, Integer> available,
                                                                 Predicate<Item> terminal) {
        // Demand starts as the remaining ordered amount. The callback gives a recipe per item, or
        // null for an item that is taken as raw.
        return RentalBlueprintRecipePlanner.expand(Map.of(craftItem, craftRemaining), available, terminal, item -> {
            CraftingRecipe recipe = findCraftingRecipe(item);
            if (recipe == null) return null;
            Map<Item, Integer> ingredients = new LinkedHashMap<>();
            for (Ingredient ingredient : recipe.getIngredients()) {
                // Each non-empty ingredient slot counts 1 of its representative item, so a recipe
                // with four plank slots needs 4 planks.
                if (!ingredient.isEmpty()) ingredients.merge(representative(ingredient), 1, Integer::sum);
            }
            int output = recipe.getResultItem(level.registryAccess()).getCount();
            // Packing recipes (nine into a block, a block into nine) are not used for ingredients.
            if (item != craftItem && (output == 9 || ingredients.size() == 1 && ingredients.containsValue(9))) return null;
            // Recorded for tickCrafting, which looks recipes up by output.
            known.put(item, recipe);
            return new RentalRecipeDemandPlanner.Recipe<>(item, output, ingredients);
        });
    }

    /**
     * Reports raw items, those no plan recipe outputs, with the amount still lacking: a demand of
     * 3 cobblestone with 1 carried lists "2 Cobblestone". The first lacking item becomes
     * missingItem, so a delivery of it resumes the order.
     */
    private void askForIngredients(RentalBlueprintRecipePlanner.Plan<Item> plan, Map<Item, Integer> available) {
        List<String> missing = new ArrayList<>();
        Item first = null;
        for (Map.Entry<Item, Integer> entry : plan.demand().entrySet()) {
            Item item = entry.getKey();
            if (plan.recipes().stream().anyMatch(r -> r.output() == item)) continue;
            int lacking = entry.getValue() - available.getOrDefault(item, 0);
            if (lacking <= 0) continue;
            if (first == null) first = item;
            missing.add(lacking + " " + item.getDescription().getString());
        }
        // All demand is met and yet no step ran, so crafting cannot go on and the order ends.
        if (first == null) {
            state = BuildState.IDLE;
            tell(owner(), "Das kann ich nicht herstellen.", "I can't craft that.");
            clearOrders();
            return;
        }
        missingItem = first;
        awaitingChatInput = true;
        tell(owner(), "Mir fehlt: " + String.join(", ", missing) + ". Leg es mir bitte ins Inventar.",
                "I'm missing: " + String.join(", ", missing) + ". Please put it in my inventory.");
    }

    private CraftingRecipe findCraftingRecipe(Item item) {
        // Scans every crafting recipe and takes the first whose result is the item; recipes
        // without ingredients are skipped.
        for (RecipeHolder<CraftingRecipe> holder : level.getRecipeManager().getAllRecipesFor(RecipeType.CRAFTING)) {
            CraftingRecipe recipe = holder.value();
            ItemStack result = recipe.getResultItem(level.registryAccess());
            if (result != null && result.is(item) && !recipe.getIngredients().isEmpty()) return recipe;
        }
        return null;
    }

    /** The choice of an ingredient the citizen holds, else its first choice. */
    private Item representative(Ingredient ingredient) {
        for (ItemStack choice : ingredient.getItems()) {
            // A choice the citizen holds is preferred, so the plan uses, for example, the kind of
            // planks carried.
            if (count(choice.getItem()) > 0) return choice.getItem();
        }
        // Else the first choice listed.
        return ingredient.getItems()[0].getItem();
    }

    /** Inventory slots for one craft of {@code recipe}, one entry per ingredient; null when one is missing. */
    private List<Integer> ingredientSlots(CraftingRecipe recipe) {
        // Items already promised per slot, so one stack is not used past its size: two planks
        // needed, with 1 in slot 0 and 3 in slot 4, give slots [0, 4].
        int[] used = new int[citizen.getInventory().getContainerSize()];
        List<Integer> slots = new ArrayList<>();
        for (Ingredient ingredient : recipe.getIngredients()) {
            if (ingredient.isEmpty()) continue;
            int found = -1;
            for (int slot = 0; slot < used.length && found < 0; slot++) {
                ItemStack stack = citizen.getInventory().getItem(slot);
                if (!stack.isEmpty() && stack.getCount() > used[slot] && ingredient.test(stack)) found = slot;
            }
            if (found < 0) return null;
            used[found]++;
            slots.add(found);
        }
        return slots;
    }

    /** Recipes larger than the 2x2 inventory grid need a crafting table. */
    private static boolean needsCraftingTable(CraftingRecipe recipe) {
        // A shaped recipe needs a table when it is wider or taller than 2.
        if (recipe instanceof ShapedRecipe shaped) return shaped.getWidth() > 2 || shaped.getHeight() > 2;
        // A shapeless recipe needs one with more than 4 non-empty ingredients.
        return recipe.getIngredients().stream().filter(i -> !i.isEmpty()).count() > 4;
    }

    // ==================== BREWING ====================

    /**
     * Brews at a leased brewing stand nearby in batches of up to three bottles: water bottles go
     * in, the plan's next ingredient goes on top, finished potions come out into the inventory.
     */
    private void tickBrewing() {
        if (brewPlan == null) {
            // Without a plan the state quietly goes back to IDLE.
            state = BuildState.IDLE;
            return;
        }
        if (brewRemaining <= 0) {
            // Ends with COMPLETED directly, not through completeOrder, so neither an errand return
            // nor a deposit follows.
            state = BuildState.COMPLETED;
            tell(owner(), "Fertig gebraut.", "Done brewing.");
            clearOrders();
            return;
        }
        // The stand is looked up again once its block is no longer a brewing stand.
        if (brewStand == null || !level.getBlockState(brewStand).is(Blocks.BREWING_STAND)) {
            brewStand = findNearest(s -> s.is(Blocks.BREWING_STAND));
            if (brewStand == null) {
                state = BuildState.IDLE;
                tell(owner(), "Dafür brauche ich einen Braustand in der Nähe.", "I need a brewing stand nearby for that.");
                clearOrders();
                return;
            }
        }
        // The lease is taken only once the citizen stands at the stand.
        if (!reach(brewStand)) return;
        // Another worker's lease: wait until it runs out.
        if (citizen.getOwnerUUID() == null
                || !RentalBrewingStandLease.acquire(level, brewStand, citizen.getOwnerUUID(), citizen.getUUID())
                || !(level.getBlockEntity(brewStand) instanceof BrewingStandBlockEntity stand)) return;
        // The lowest plan stage among the bottles decides the next ingredient.
        int lowestStage = Integer.MAX_VALUE;
        // Slots 0 to 2 hold the bottles.
        for (int slot = 0; slot < 3; slot++) {
            ItemStack bottle = stand.getItem(slot);
            if (bottle.isEmpty()) continue;
            // Finished potions leave the stand and count against the order.
            if (brewPlan.isOutput(bottle)) {
                brewRemaining -= bottle.getCount();
                ItemStack rest = citizen.getInventory().addItem(stand.removeItemNoUpdate(slot));
                if (!rest.isEmpty()) citizen.spawnAtLocation(rest);
                stand.setChanged();
                ticksWithoutProgress = 0;
                continue;
            }
            int stage = brewPlan.stageOf(bottle);
            // A bottle of no stage of the plan means another use of the stand, and the order ends.
            if (stage < 0) {
                state = BuildState.IDLE;
                tell(owner(), "Im Braustand steht etwas anderes.", "Something else is in the brewing stand.");
                clearOrders();
                return;
            }
            lowestStage = Math.min(lowestStage, stage);
        }
        // With no bottles in the stand a new batch starts with water bottles.
        if (lowestStage == Integer.MAX_VALUE) {
            if (brewRemaining > 0) fillWaterBottles(stand);
            return;
        }
        // Slot 4 is the fuel slot; one blaze powder goes in when it is empty.
        if (stand.getItem(4).isEmpty() && takeFromInventory(Items.BLAZE_POWDER)) stand.setItem(4, new ItemStack(Items.BLAZE_POWDER));
        Item next = brewPlan.nextIngredient(lowestStage);
        // Slot 3 is the ingredient slot; while it holds an item the stand is brewing and nothing
        // is added.
        if (next == null || !stand.getItem(3).isEmpty()) return;
        if (!takeFromInventory(next)) {
            waitForItem(next);
            return;
        }
        stand.setItem(3, new ItemStack(next));
        stand.setChanged();
        citizen.triggerWorkSwing();
        ticksWithoutProgress = 0;
    }

    /** Puts up to three water bottles, at most as many as still ordered, into the empty stand. */
    private void fillWaterBottles(BrewingStandBlockEntity stand) {
        // Stage 0 of the plan is the water bottle; stacks are matched with its components.
        ItemStack water = brewPlan.stages().get(0);
        int placed = 0;
        // Up to three bottles, and no more than still ordered: brewRemaining 2 fills slots 0 and
        // 1, brewRemaining 5 fills all three.
        for (int slot = 0; slot < citizen.getInventory().getContainerSize() && placed < Math.min(3, brewRemaining); slot++) {
            ItemStack stack = citizen.getInventory().getItem(slot);
            while (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, water) && placed < Math.min(3, brewRemaining)) {
                // Bottles are split off one at a time into slots 0, 1 and 2 in turn.
                stand.setItem(placed++, stack.split(1));
            }
        }
        if (placed == 0) {
            // No matching bottle at all: the owner is asked.
            waitForItem(water.getItem());
            return;
        }
        citizen.getInventory().setChanged();
        stand.setChanged();
        citizen.triggerWorkSwing();
        ticksWithoutProgress = 0;
    }

    private void waitForItem(Item item) {
        // Arms the material wait: tick() skips the stall watch until onInventoryChanged sees the
        // item.
        missingItem = item;
        awaitingChatInput = true;
        // Water bottles are the POTION item, so they are named explicitly.
        String name = item == Items.POTION ? (german() ? "Wasserflaschen" : "water bottles") : item.getDescription().getString();
        tell(owner(), "Mir fehlt " + name + ". Leg es mir bitte ins Inventar.", "I'm missing " + name + ". Please put it in my inventory.");
    }

    /** Walks to within working reach of {@code pos}; true once there. */
    private boolean reach(BlockPos pos) {
        // Block-position distance; walking itself resets no stall counter, the caller credits
        // progress.
        double distSq = citizen.blockPosition().distSqr(pos);
        if (distSq <= WORK_REACH_SQ) {
            citizen.stopManagedNavigation();
            travel.reset();
            return true;
        }
        // A new target or state restarts the stall tracker from the current distance.
        if (!travel.matches(pos.asLong(), state.ordinal())) travel.begin(pos.asLong(), state.ordinal(), level.getGameTime(), distSq);
        // A new path at most once a second; the navigator replans on its own in between.
        if (!citizen.hasActiveSmartNavigation() && ticksWithoutProgress % 20 == 1) citizen.smartNavigateTo(pos, 1.0);
        return false;
    }

    /** The walk toward {@code pos} has stopped closing in. */
    private boolean travelStalled(BlockPos pos) {
        // Only a tracker for this target and state can report a stall.
        return travel.matches(pos.asLong(), state.ordinal())
                && travel.stalled(level.getGameTime(), citizen.blockPosition().distSqr(pos));
    }

    /** A gather block the citizen could not walk to is left for others; the search skips it. */
    private void rememberUnreachableGatherBlock(BlockPos pos) {
        // At the cap the oldest entry, first in insertion order, is evicted.
        if (unreachableGatherBlocks.size() >= MAX_UNREACHABLE_GATHER_BLOCKS) {
            unreachableGatherBlocks.remove(unreachableGatherBlocks.iterator().next());
        }
        unreachableGatherBlocks.add(pos.asLong());
        // The walk tracker restarts for the next target.
        travel.reset();
    }

    private static Predicate<BlockState> gatherFilter(Item item) {
        // An OAK_LOG order accepts any log.
        if (item == Items.OAK_LOG) return s -> s.is(BlockTags.LOGS);
        // Clay balls come from clay blocks.
        if (item == Items.CLAY_BALL) return s -> s.is(Blocks.CLAY);
        Predicate<BlockState> mined = minedBlocks(item);
        if (mined != null) return mined;
        // Other items come from the block whose item they are.
        return s -> !s.isAir() && s.getBlock().asItem() == item;
    }

    private BlockPos findNearest(Predicate<BlockState> wanted) {
        return findNearestPos(pos -> wanted.test(level.getBlockState(pos)));
    }

    private BlockPos findNearestPos(Predicate<BlockPos> wanted) {
        BlockPos center = citizen.blockPosition();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        // The box reaches GATHER_RADIUS sideways and 8 up and down, and every position in it is
        // read on each call.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-GATHER_RADIUS, -8, -GATHER_RADIUS),
                center.offset(GATHER_RADIUS, 8, GATHER_RADIUS))) {
            // Positions not loaded are skipped.
            if (!level.isLoaded(pos) || !wanted.test(pos)) continue;
            double dist = pos.distSqr(center);
            // Only strictly nearer positions replace the best, so ties keep the first one found.
            if (dist < bestDist) {
                bestDist = dist;
                // betweenClosed reuses one mutable position, so the best is copied.
                best = pos.immutable();
            }
        }
        return best;
    }

    // ==================== ORDER END, ERRANDS, DEPOSITS ====================

    /**
     * Ends the running order. An order that only prepared another one (shears for wool, iron for
     * shears, gear for a hunt) hands back to it; otherwise the result goes into the assigned
     * storage when there is one.
     */
    private void completeOrder(String german, String english) {
        citizen.stopManagedNavigation();
        // An errand finished: the interrupted order is restored from its snapshot and goes on
        // without a message.
        if (!errandReturns.isEmpty()) {
            loadWork(errandReturns.pop());
            ticksWithoutProgress = 0;
            return;
        }
        // The product is the gather item, else the craft item, else the smelt item.
        Item product = gatherItem != null ? gatherItem : craftItem != null ? craftItem : smeltItem;
        // A null message marks a completion the owner is not told of here.
        if (german != null) tell(owner(), german, english);
        // Read before clearOrders resets it, so a gather meant for delivery turns into the
        // delivery.
        int toOwner = deliverRemaining;
        clearOrders();
        if (toOwner > 0) {
            deliverRemaining = toOwner;
            delivered = 0;
            beginOrder(BuildState.DELIVERING_TO_OWNER);
            return;
        }
        // Without an assigned storage or anything to deliver the order simply completes.
        if (!beginDeposit(product)) state = BuildState.COMPLETED;
    }

    /** Interrupts the running order for a step it needs; false when the step cannot start. */
    private boolean startErrand(Item needed, java.util.function.BooleanSupplier step) {
        // The snapshot is taken before the step starts, since the step's own start clears the
        // order fields.
        CompoundTag back = new CompoundTag();
        saveWork(back);
        startingErrand = true;
        boolean started;
        try {
            // The step is one of the order starts, called with a null player so it sends no
            // message.
            started = step.getAsBoolean();
        } finally {
            startingErrand = false;
        }
        // A step that cannot start leaves the order waiting for the item it needed.
        if (!started) {
            waitForItem(needed);
            return false;
        }
        // The innermost errand goes on top; completeOrder pops it first.
        errandReturns.push(back);
        return true;
    }

    private BlockPos assignedStorage() {
        UUID ownerUuid = citizen.getOwnerUUID();
        // Without an owner there is no assigned storage.
        if (ownerUuid == null) return null;
        SharedRentalStorageIndex.Entry entry = SharedRentalStorageIndex.get(level)
                .assignedStorage(ownerUuid, citizen.getUUID(), citizen.blockPosition(), SHARED_STORAGE_RADIUS);
        return entry == null ? null : entry.pos();
    }

    /** Starts a trip to the assigned storage with the product and the surplus; false when there is nothing to do. */
    private boolean beginDeposit(Item product) {
        BlockPos storage = assignedStorage();
        if (storage == null) return false;
        boolean any = false;
        // Stops at the first deliverable stack.
        for (int slot = 0; slot < citizen.getInventory().getContainerSize() && !any; slot++) {
            any = isDeliverable(citizen.getInventory().getItem(slot), product);
        }
        // Nothing to deposit, so no trip.
        if (!any) return false;
        depositItem = product;
        depositTarget = storage;
        state = BuildState.DEPOSITING;
        ticksWithoutProgress = 0;
        return true;
    }

    /** A full inventory during a surface order: the surplus goes to the assigned storage, then the order goes on. */
    private boolean tickStorageDepositTrip() {
        // Checked each gathering tick: a trip starts only after the retry cooldown, with fewer
        // free slots than the policy asks and with a storage assigned.
        if (level.getGameTime() < depositRetryTick || !isInventoryGettingFull() || assignedStorage() == null) return false;
        CompoundTag back = new CompoundTag();
        saveWork(back);
        // The gather item is the product; the gather's snapshot waits on errandReturns until the
        // deposit ends.
        if (!beginDeposit(gatherItem)) return false;
        errandReturns.push(back);
        return true;
    }

    private boolean isInventoryGettingFull() {
        int free = 0;
        // Only empty slots count; partly filled stacks count as used.
        for (int slot = 0; slot < citizen.getInventory().getContainerSize(); slot++) {
            if (citizen.getInventory().getItem(slot).isEmpty()) free++;
        }
        return free < RentalInventoryPressurePolicy.FREE_WORK_SLOTS;
    }

    /** Tools, gear and work supplies stay with the citizen; the ordered item and everything else is delivered. */
    private static boolean isDeliverable(ItemStack stack, Item product) {
        if (stack.isEmpty()) return false;
        // Stacks of the product are always delivered, even when damageable.
        if (product != null && stack.is(product)) return true;
        // Damageable items, armour, torches, ladders, arrows, buckets, bowls, coal and charcoal
        // stay with the citizen.
        return !stack.isDamageableItem() && !stack.is(Items.TORCH) && !stack.is(Items.LADDER) && !stack.is(Items.ARROW)
                && !stack.is(Items.BUCKET) && !stack.is(Items.BOWL) && !stack.is(Items.COAL) && !stack.is(Items.CHARCOAL)
                && !(stack.getItem() instanceof ArmorItem);
    }

    private void tickDepositing() {
        // A missing storage ends the trip, which still hands back to an interrupted order.
        if (depositTarget == null || !(level.getBlockEntity(depositTarget) instanceof Container storage)) {
            tell(owner(), "Mein Lager ist nicht mehr da.", "My storage is gone.");
            finishDeposit();
            return;
        }
        if (!reach(depositTarget)) return;
        int stored = 0;
        boolean leftOver = false;
        for (int slot = 0; slot < citizen.getInventory().getContainerSize(); slot++) {
            ItemStack stack = citizen.getInventory().getItem(slot);
            if (!isDeliverable(stack, depositItem)) continue;
            int before = stack.getCount();
            // A copy goes in, and the slot gets back whatever did not fit, which is empty when all
            // was stored.
            ItemStack rest = insertInto(storage, stack.copy());
            // Only the product is counted for the report; other surplus is stored silently.
            if (depositItem != null && stack.is(depositItem)) stored += before - rest.getCount();
            leftOver |= !rest.isEmpty();
            citizen.getInventory().setItem(slot, rest);
        }
        storage.setChanged();
        citizen.triggerWorkSwing();
        // No report during a trip in the middle of an order.
        if (stored > 0 && errandReturns.isEmpty()) {
            say(owner(), String.format(Locale.ROOT, RentalOrderFeedback.text(language(), RentalOrderFeedback.Key.RESOURCE_DELIVERED_ALL),
                    stored + " " + depositItem.getDescription().getString()));
        }
        if (leftOver) {
            // A full storage is not tried again at once.
            depositRetryTick = level.getGameTime() + DEPOSIT_RETRY_COOLDOWN_TICKS;
            tell(owner(), "Mein Lager ist voll.", "My storage is full.");
        }
        finishDeposit();
    }

    private void finishDeposit() {
        // Ending the trip returns to an interrupted order, or completes.
        depositItem = null;
        depositTarget = null;
        if (!errandReturns.isEmpty()) completeOrder(null, null);
        else state = BuildState.COMPLETED;
    }

    /** Fills matching stacks first, then empty slots; returns what did not fit. */
    private static ItemStack insertInto(Container container, ItemStack stack) {
        // Two passes: the first tops up matching stacks, the second puts the rest into the first
        // empty slot.
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int slot = 0; slot < container.getContainerSize() && !stack.isEmpty(); slot++) {
                ItemStack there = container.getItem(slot);
                if (pass == 1 && there.isEmpty()) {
                    container.setItem(slot, stack);
                    return ItemStack.EMPTY;
                }
                if (pass == 0 && !there.isEmpty() && ItemStack.isSameItemSameComponents(there, stack)) {
                    // Moves up to the stack's free room; a full stack is skipped.
                    int moved = Math.min(stack.getCount(), there.getMaxStackSize() - there.getCount());
                    if (moved <= 0) continue;
                    there.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        return stack;
    }

    /** Picks up loose items in {@code box} that {@code wanted} accepts; the nearest one out of reach is walked to. */
    private void collectItemsInBox(AABB box, Predicate<ItemStack> wanted) {
        ItemEntity nearest = null;
        for (ItemEntity drop : level.getEntitiesOfClass(ItemEntity.class, box, e -> e.isAlive() && wanted.test(e.getItem()))) {
            // Within 2.5 blocks an item is picked up at once; a partly picked stack keeps its rest
            // on the ground.
            if (citizen.distanceToSqr(drop) <= 2.5 * 2.5) {
                ItemStack rest = citizen.getInventory().addItem(drop.getItem().copy());
                if (rest.isEmpty()) drop.discard();
                else drop.setItem(rest);
            } else if (nearest == null || citizen.distanceToSqr(drop) < citizen.distanceToSqr(nearest)) {
                nearest = drop;
            }
        }
        // Only the nearest item out of reach is walked to, and only when no navigation runs.
        if (nearest != null && !citizen.hasActiveSmartNavigation()) citizen.smartNavigateTo(nearest.blockPosition(), 1.0);
    }

    // ==================== ANIMALS ====================

    private static String key(Item item) {
        // The full id with namespace, such as "minecraft:white_wool".
        return BuiltInRegistries.ITEM.getKey(item).toString();
    }

    private static boolean isWool(Item item) {
        String id = key(item);
        // Only wool of the "minecraft" namespace counts.
        return id.startsWith("minecraft:") && id.endsWith("_wool");
    }

    private static boolean isAnimalProduct(Item item) {
        // Wool and every item the animal product table lists.
        return isWool(item) || RentalAnimalProducts.forItem(key(item)) != null;
    }

    private RentalAnimalTaskWorker animalWorker() {
        if (animalWorker == null) {
            // The worker gets the loaded check, a message sink and navigation; its messages reach
            // the owner only when the owner is online.
            animalWorker = new RentalAnimalTaskWorker(citizen, level, level::isLoaded,
                    (key, args) -> {
                        ServerPlayer owner = owner();
                        if (owner != null) owner.sendSystemMessage(Component.literal("§6[" + citizen.getRentalCitizenName() + "] §f")
                                .append(Component.translatable(key, args)));
                    },
                    pos -> citizen.smartNavigateTo(pos, 1.0));
        }
        return animalWorker;
    }

    /** Ordered items that arrived in the inventory since the last tick count for the order. */
    private void creditCarriedOrderItems() {
        // Counting the inventory also credits items picked up or given: carried 3 at the last tick
        // and 5 now lowers the order by 2. A falling count, as after a deposit, only moves the
        // baseline.
        int carried = count(gatherItem);
        if (carried > carriedOfOrder) {
            gatherRemaining -= carried - carriedOfOrder;
            ticksWithoutProgress = 0;
        }
        carriedOfOrder = carried;
    }

    /** Milking, eggs, brushing, hunting animals for meat and shearing sheep. */
    private void tickAnimalWork() {
        // What a kill left of the ordered product is picked up where it lies.
        collectItemsInBox(citizen.getBoundingBox().inflate(2.5), stack -> stack.is(gatherItem));
        // Picked-up products are credited before the order is checked as done.
        creditCarriedOrderItems();
        if (gatherFinishedOrDepositing()) return;
        if (isWool(gatherItem)) {
            tickShearing();
            return;
        }
        // The worker handles the product when it can; true ends this tick.
        if (animalWorker().tick(gatherItem, gatherPreference)) return;
        RentalAnimalProducts.Task task = RentalAnimalProducts.forItem(key(gatherItem));
        // The task's input, when it names one, is asked of the owner; with neither a task step nor
        // an input the order ends.
        Item input = task == null || task.input().isEmpty() ? Items.AIR : itemById("minecraft:" + task.input());
        if (input != Items.AIR) {
            waitForItem(input);
            return;
        }
        state = BuildState.IDLE;
        tell(owner(), "Das kann ich von Tieren nicht bekommen.", "I can't get that from animals.");
        clearOrders();
    }

    /** Shears the nearest sheep with wool of the ordered colour; without shears it first gets them. */
    private void tickShearing() {
        // The notice step follows from carrying shears, iron ingots and raw iron.
        RentalWoolToolNotice.Step step = RentalWoolToolNotice.nextStep(count(Items.SHEARS) > 0, count(Items.IRON_INGOT), count(Items.RAW_IRON));
        if (step != RentalWoolToolNotice.Step.NONE) {
            say(owner(), RentalWoolToolNotice.text(step, language()));
            switch (step) {
                // Each step runs as an errand, so the wool order resumes after it; the crafting,
                // smelting and gathering aim at two iron for the shears.
                case CRAFT_SHEARS -> startErrand(Items.SHEARS, () -> startCrafting(null, Items.SHEARS, 1));
                case SMELT_IRON -> startErrand(Items.IRON_INGOT, () -> startSmelting(null, Items.IRON_INGOT, 2 - count(Items.IRON_INGOT)));
                // Raw iron to gather is two minus the ingots and raw iron carried: one ingot and
                // no raw iron gives 1.
                default -> startErrand(Items.RAW_IRON, () -> startGathering(null, Items.RAW_IRON,
                        2 - count(Items.IRON_INGOT) - count(Items.RAW_IRON), ""));
            }
            return;
        }
        String wanted = key(gatherItem);
        // Wool of an accepted colour within 8 blocks is picked up.
        collectItemsInBox(citizen.getBoundingBox().inflate(8),
                stack -> isWool(stack.getItem()) && RentalAnimalProducts.acceptsWool(gatherPreference, wanted, key(stack.getItem())));
        Sheep sheep = null;
        // Adult, unsheared sheep whose wool colour the preference accepts.
        for (Sheep candidate : level.getEntitiesOfClass(Sheep.class, citizen.getBoundingBox().inflate(GATHER_RADIUS),
                s -> s.isAlive() && !s.isBaby() && !s.isSheared() && RentalAnimalProducts.acceptsWool(gatherPreference, wanted,
                        "minecraft:" + s.getColor().getSerializedName() + "_wool"))) {
            if (sheep == null || citizen.distanceToSqr(candidate) < citizen.distanceToSqr(sheep)) sheep = candidate;
        }
        if (sheep == null) {
            // Waiting for a sheep or regrowing wool is no stall.
            ticksWithoutProgress = 0;
            // The gate decides when a fruitless wait is worth a notice.
            if (idleWarning.shouldWarn(level.getGameTime())) {
                tell(owner(), "Ich finde hier kein Schaf mit Wolle. Ich warte, bis eines kommt oder nachwächst.",
                        "I can't find a sheep with wool here. I'll wait until one comes or regrows its wool.");
            }
            return;
        }
        // A sheep in sight resets the notice.
        idleWarning.progress();
        // 4.0 is 2 blocks squared.
        if (citizen.distanceToSqr(sheep) > 4.0) {
            if (ticksWithoutProgress % 20 == 1) citizen.smartNavigateTo(sheep, 1.0);
            return;
        }
        citizen.stopManagedNavigation();
        citizen.getLookControl().setLookAt(sheep, 30.0F, 30.0F);
        // Shearing goes through the worker with real shears; only a successful use counts as
        // progress.
        if (animalWorker().interactWithRealInput(sheep, Items.SHEARS)) {
            citizen.triggerWorkSwing();
            ticksWithoutProgress = 0;
        }
    }

    // ==================== HOSTILE HUNT ====================

    private void startHostileHunt(ServerPlayer player, RentalDirectHostileHuntOrderParser.ParsedOrder hunt) {
        String lang = language();
        // Checks run in order: invalid amount, unsafe target, a running build, then a busy
        // citizen.
        if (hunt.kind() == RentalDirectHostileHuntOrderParser.Kind.INVALID_AMOUNT) {
            say(player, RentalDirectHostileHuntFeedback.invalidAmount(lang));
            return;
        }
        if (hunt.kind() == RentalDirectHostileHuntOrderParser.Kind.UNSAFE_TARGET) {
            say(player, RentalDirectHostileHuntFeedback.unsafeTarget(lang));
            return;
        }
        if (state == BuildState.BUILDING) {
            say(player, RentalDirectHostileHuntFeedback.buildReserved(lang));
            return;
        }
        if (isWorking()) {
            // A running order is set aside only when the owner asked to replace it.
            if (!hunt.replaceExisting()) {
                say(player, RentalDirectHostileHuntFeedback.busy(lang));
                return;
            }
            // The replaced order is kept for a later resume.
            pausedOrders.pause(snapshotForLater());
        }
        clearOrders();
        huntTarget = hunt.target();
        huntAmount = hunt.amount();
        huntKilled = 0;
        // The hunt has its own time limit in place of the stall watch.
        huntTicksLeft = RentalDirectHostileHuntProgress.MAX_HUNT_TICKS;
        beginOrder(BuildState.HUNTING_HOSTILES);
        say(player, RentalDirectHostileHuntFeedback.accepted(lang, huntTarget, huntAmount));
    }

    private boolean isHuntTarget(Entity entity) {
        // Matched by the entity type's path; the namespace is ignored.
        return huntTarget != null && entity instanceof LivingEntity && entity.isAlive()
                && huntTarget.wireName().equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getPath());
    }

    /** Seeks the nearest monster of the ordered kind in the loaded area and fights it in melee. */
    private void tickHuntingHostiles() {
        // The hunt is bounded by its own search time, not by the stall watch.
        ticksWithoutProgress = 0;
        // Drops within 6 blocks are collected and the owner is told; completeOrder then returns to
        // an interrupted order if one waits.
        if (RentalDirectHostileHuntProgress.complete(huntAmount, huntKilled)) {
            collectItemsInBox(citizen.getBoundingBox().inflate(6), stack -> true);
            say(owner(), RentalDirectHostileHuntFeedback.completed(language(), huntTarget, huntAmount));
            completeOrder(null, null);
            return;
        }
        // Counted before anything else, so time runs out even while gear is prepared.
        if (--huntTicksLeft <= 0) {
            say(owner(), RentalDirectHostileHuntFeedback.timedOut(language(), huntTarget, huntKilled, huntAmount));
            state = BuildState.IDLE;
            clearOrders();
            return;
        }
        // Missing gear starts an errand and ends the tick.
        if (!readyForHostileHunt()) return;
        LivingEntity prey = null;
        // The nearest living target within HUNT_RADIUS of the citizen's box.
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, citizen.getBoundingBox().inflate(HUNT_RADIUS), this::isHuntTarget)) {
            if (prey == null || citizen.distanceToSqr(candidate) < citizen.distanceToSqr(prey)) prey = candidate;
        }
        if (prey == null) {
            if (idleWarning.shouldWarn(level.getGameTime())) {
                say(owner(), RentalDirectHostileHuntFeedback.searching(language(), huntTarget, huntKilled, huntAmount));
            }
            return;
        }
        idleWarning.progress();
        if (citizen.distanceToSqr(prey) > 2.5 * 2.5) {
            // The walk is retried every SEARCH_RETRY_TICKS of the countdown.
            if (huntTicksLeft % RentalDirectHostileHuntProgress.SEARCH_RETRY_TICKS == 0) citizen.smartNavigateTo(prey, 1.2);
            return;
        }
        citizen.stopManagedNavigation();
        citizen.getLookControl().setLookAt(prey, 30.0F, 30.0F);
        if (level.getGameTime() < nextHuntAttackTick) return;
        // At most one strike every 12 ticks.
        nextHuntAttackTick = level.getGameTime() + 12;
        citizen.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        ItemStack weapon = citizen.getMainHandItem();
        // Bare hands and items that are no sword deal 1; a sword adds 3 plus its tier's bonus, so
        // an iron sword, whose tier adds 2, deals 6.
        float damage = 1.0F + (weapon.getItem() instanceof SwordItem sword ? 3.0F + sword.getTier().getAttackDamageBonus() : 0.0F);
        boolean wasAlive = prey.isAlive();
        // The death event of this strike reaches onDirectHostileHuntKill while it runs; the strike credits itself.
        meleeStrike = prey.getUUID();
        boolean applied;
        try {
            applied = prey.hurt(citizen.damageSources().mobAttack(citizen), damage);
        } finally {
            meleeStrike = null;
        }
        int before = huntKilled;
        // The policy decides from the strike's result whether it counted as a kill.
        huntKilled = RentalDirectHostileHuntProgress.creditKill(huntAmount, huntKilled, true, wasAlive, applied, prey.isAlive());
        if (huntKilled > before) {
            // Remembered so the death event does not credit it again.
            lastCreditedKill = prey.getUUID();
            say(owner(), RentalDirectHostileHuntFeedback.progress(language(), huntTarget, huntKilled, huntAmount));
        }
    }

    /** Puts on the carried gear; a missing piece is crafted first or asked from the owner. */
    private boolean readyForHostileHunt() {
        // Carried gear is put on before readiness is judged.
        equipHuntGear();
        RentalHostileHuntPolicy.Readiness readiness = new RentalHostileHuntPolicy.Readiness(
                wearsDurable(EquipmentSlot.HEAD), wearsDurable(EquipmentSlot.CHEST), wearsDurable(EquipmentSlot.LEGS),
                wearsDurable(EquipmentSlot.FEET), citizen.getMainHandItem().getItem() instanceof SwordItem
                        && durable(citizen.getMainHandItem()),
                count(Items.BOW) > 0, count(Items.ARROW));
        if (RentalHostileHuntPolicy.canStart(true, readiness)) return true;
        say(owner(), RentalOrderFeedback.text(language(), RentalOrderFeedback.Key.HOSTILE_HUNT_PREPARING));
        // The first missing piece in this order: helmet, chestplate, leggings, boots, sword, bow,
        // arrows.
        Item missing = !readiness.helmet() ? Items.IRON_HELMET : !readiness.chestplate() ? Items.IRON_CHESTPLATE
                : !readiness.leggings() ? Items.IRON_LEGGINGS : !readiness.boots() ? Items.IRON_BOOTS
                : !readiness.sword() ? Items.IRON_SWORD : !readiness.bow() ? Items.BOW : Items.ARROW;
        // Arrows are made up to the policy minimum; any other piece once.
        int amount = missing == Items.ARROW ? RentalHostileHuntPolicy.MIN_ARROWS - count(Items.ARROW) : 1;
        // Only items with a crafting recipe are crafted; for any other the hunt waits for the
        // item.
        startErrand(missing, () -> findCraftingRecipe(missing) != null && startCrafting(null, missing, amount));
        return false;
    }

    private static boolean durable(ItemStack stack) {
        // The durability threshold belongs to the hunt policy.
        return RentalHostileHuntPolicy.isDurableEnough(stack.getMaxDamage(), stack.getDamageValue());
    }

    private boolean wearsDurable(EquipmentSlot slot) {
        ItemStack worn = citizen.getItemBySlot(slot);
        // The item must be armour for that very slot and durable enough.
        return worn.getItem() instanceof ArmorItem armor && armor.getEquipmentSlot() == slot && durable(worn);
    }

    private void equipHuntGear() {
        for (int slot = 0; slot < citizen.getInventory().getContainerSize(); slot++) {
            ItemStack stack = citizen.getInventory().getItem(slot);
            // equipHuntGear never puts on an item the policy finds worn out.
            if (stack.isEmpty() || !durable(stack)) continue;
            EquipmentSlot target = stack.getItem() instanceof ArmorItem armor ? armor.getEquipmentSlot()
                    : stack.getItem() instanceof SwordItem ? EquipmentSlot.MAINHAND : null;
            if (target == null) continue;
            ItemStack worn = citizen.getItemBySlot(target);
            // A slot already holding durable gear of the right kind is left alone.
            boolean fits = target == EquipmentSlot.MAINHAND ? worn.getItem() instanceof SwordItem && durable(worn) : wearsDurable(target);
            if (fits) continue;
            // One item moves from the stack into the slot; the item it replaces goes into the
            // inventory or drops.
            citizen.setItemSlot(target, stack.split(1));
            if (!worn.isEmpty()) {
                ItemStack rest = citizen.getInventory().addItem(worn);
                if (!rest.isEmpty()) citizen.spawnAtLocation(rest);
            }
            citizen.getInventory().setChanged();
        }
    }

    /** A kill the citizen made itself (melee or its own arrow), reported by the death event. */
    public void onDirectHostileHuntKill(Entity killed) {
        // Only kills of the hunted kind are credited, and a kill already credited or the one being
        // struck in melee is skipped.
        if (state != BuildState.HUNTING_HOSTILES || killed == null || killed.getUUID().equals(lastCreditedKill)
                || killed.getUUID().equals(meleeStrike)
                || huntTarget == null || !huntTarget.wireName().equals(BuiltInRegistries.ENTITY_TYPE.getKey(killed.getType()).getPath())) {
            return;
        }
        // Credited as a hit on a live target that applied and killed it.
        huntKilled = RentalDirectHostileHuntProgress.creditKill(huntAmount, huntKilled, true, true, true, false);
        lastCreditedKill = killed.getUUID();
        say(owner(), RentalDirectHostileHuntFeedback.progress(language(), huntTarget, huntKilled, huntAmount));
    }

    // ==================== MINING SHAFT SYSTEM ====================

    /** The blocks that give a mined resource; null for items that are not mined. */
    private static Predicate<BlockState> minedBlocks(Item item) {
        return switch (BuiltInRegistries.ITEM.getKey(item).getPath()) {
            // Ore items map to ore tags, so deepslate variants count too.
            case "coal", "coal_ore", "deepslate_coal_ore" -> s -> s.is(BlockTags.COAL_ORES);
            case "raw_iron", "iron_ore", "deepslate_iron_ore" -> s -> s.is(BlockTags.IRON_ORES);
            case "raw_copper", "copper_ore", "deepslate_copper_ore" -> s -> s.is(BlockTags.COPPER_ORES);
            case "raw_gold", "gold_ore", "deepslate_gold_ore" -> s -> s.is(BlockTags.GOLD_ORES);
            case "redstone", "redstone_ore", "deepslate_redstone_ore" -> s -> s.is(BlockTags.REDSTONE_ORES);
            case "lapis_lazuli", "lapis_ore", "deepslate_lapis_ore" -> s -> s.is(BlockTags.LAPIS_ORES);
            case "diamond", "diamond_ore", "deepslate_diamond_ore" -> s -> s.is(BlockTags.DIAMOND_ORES);
            case "emerald", "emerald_ore", "deepslate_emerald_ore" -> s -> s.is(BlockTags.EMERALD_ORES);
            // Stone and cobblestone orders take stone and cobblestone blocks.
            case "cobblestone", "stone" -> s -> s.is(Blocks.STONE) || s.is(Blocks.COBBLESTONE);
            // Deepslate orders take deepslate blocks only.
            case "cobbled_deepslate", "deepslate" -> s -> s.is(Blocks.DEEPSLATE);
            default -> null;
        };
    }

    private static boolean isMinedResource(Item item) {
        return minedBlocks(item) != null;
    }

    /** The height the shaft goes down to for the ordered resource; stone is found near the surface. */
    private int targetDepth(Item item) {
        // The floor is five above the bottom of the world: with a minimum build height of -64 it
        // is -59, so a diamond shaft goes to -54.
        int floor = level.getMinBuildHeight() + 5;
        return Math.max(floor, switch (BuiltInRegistries.ITEM.getKey(item).getPath()) {
            case "coal", "coal_ore", "raw_copper", "copper_ore" -> 48;
            case "raw_iron", "iron_ore", "emerald", "emerald_ore" -> 16;
            case "lapis_lazuli", "lapis_ore" -> 0;
            case "raw_gold", "gold_ore" -> -16;
            case "redstone", "redstone_ore", "diamond", "diamond_ore" -> -54;
            // Other mined items dig 8 below the shaft start, or to the floor before a shaft
            // exists.
            default -> staircaseStart == null ? floor : staircaseStart.getY() - 8;
        });
    }

    private static boolean isMiningState(BuildState state) {
        return state == BuildState.GATHERING_STONE || state == BuildState.MINING_DEEP;
    }

    /** Exposed blocks of the ordered resource nearby first; without any, a shaft is opened where the citizen stands. */
    private void tickGatheringStone() {
        if (gatherFinishedOrDepositing()) return;
        Predicate<BlockState> wanted = minedBlocks(gatherItem);
        // The target is renewed once its block no longer matches.
        if (gatherTarget == null || !wanted.test(level.getBlockState(gatherTarget))) gatherTarget = findNearestGatherBlock(wanted);
        if (gatherTarget != null) {
            if (reach(gatherTarget)) {
                // Blocks within reach are mined at once; the cooldown mineBlock sets only counts
                // in tickMiningDeep.
                mineBlock(gatherTarget, wanted);
            } else if (travelStalled(gatherTarget)) {
                rememberUnreachableGatherBlock(gatherTarget);
                gatherTarget = null;
            }
            return;
        }
        BlockPos here = citizen.blockPosition();
        // A shaft needs a dry spot, a mineable block below with no fluid beside it, and land the
        // owner may work.
        if (!isViableDigSpot(here)) {
            state = BuildState.IDLE;
            tell(owner(), "Hier kann ich keinen Schacht graben.", "I can't dig a shaft here.");
            clearOrders();
            return;
        }
        citizen.stopManagedNavigation();
        // The shaft starts at the citizen's cell, and its height marks the surface for the climb
        // out.
        staircaseStart = here.immutable();
        isDiggingDown = true;
        state = BuildState.MINING_DEEP;
        tell(owner(), "Ich grabe bei " + here.toShortString() + " einen Schacht nach unten.",
                "Digging a shaft down at " + here.toShortString() + ".");
    }

    /** The nearest exposed block of the resource, reachable from a free neighbour. */
    private BlockPos findNearestGatherBlock(Predicate<BlockState> wanted) {
        // Only blocks with an open face, not marked unreachable, on workable land.
        return findNearestPos(pos -> !unreachableGatherBlocks.contains(pos.asLong()) && wanted.test(level.getBlockState(pos))
                && hasAirNeighbor(pos) && isBlockAccessibleToOwner(pos));
    }

    private boolean hasAirNeighbor(BlockPos pos) {
        // All six neighbours are checked.
        for (Direction direction : Direction.values()) {
            if (level.getBlockState(pos.relative(direction)).isAir()) return true;
        }
        return false;
    }

    private void tickMiningDeep() {
        // A pending climb out takes every tick until it ends.
        if (handlePendingMineExit()) return;
        if (staircaseStart == null) {
            // A shaft lost, as after a resume, sends the order back to searching near the surface.
            state = BuildState.GATHERING_STONE;
            return;
        }
        if (gatherRemaining <= 0) {
            // The citizen leaves the shaft before the order completes.
            requestMineExit(BuildState.COMPLETED);
            return;
        }
        if (workCooldown > 0) {
            workCooldown--;
            return;
        }
        // Ore within reach comes before digging further.
        if (tickLayerMining()) return;
        if (isDiggingDown) tickDiggingDown();
        else tickBranchMining();
    }

    /** Mines a block of the resource within reach of the shaft or corridor. */
    private boolean tickLayerMining() {
        // The box reaches 2 blocks sideways and runs from 1 below to 2 above the feet.
        BlockPos target = findLocalLayerStoneTarget(minedBlocks(gatherItem));
        if (target == null) return false;
        mineBlock(target, minedBlocks(gatherItem));
        return true;
    }

    private BlockPos findLocalLayerStoneTarget(Predicate<BlockState> wanted) {
        BlockPos feet = citizen.blockPosition();
        BlockPos best = null;
        for (BlockPos pos : BlockPos.betweenClosed(feet.offset(-2, -1, -2), feet.offset(2, 2, 2))) {
            // Blocks next to a fluid are left, so that breaking them does not let it in.
            if (!wanted.test(level.getBlockState(pos)) || !hasAirNeighbor(pos) || handleFluidBeforeBreaking(pos) || !isBlockAccessibleToOwner(pos)) continue;
            if (best == null || pos.distSqr(feet) < best.distSqr(feet)) best = pos.immutable();
        }
        return best;
    }

    /** One block down per step: the floor is mined, a ladder goes on the wall, the citizen steps down. */
    private void tickDiggingDown() {
        BlockPos feet = citizen.blockPosition();
        BlockPos below = feet.below();
        // The shaft ends at the target depth, above a floor that cannot be mined, or beside a
        // fluid; corridors start there.
        if (feet.getY() <= targetDepth(gatherItem) || !isMineable(below) || handleFluidBeforeBreaking(below)) {
            startBranches(feet);
            return;
        }
        // The floor is mined, and credited when it is of the ordered kind.
        mineBlock(below, minedBlocks(gatherItem));
        // A ladder goes in the cell the citizen is leaving, if ladders are carried.
        ensureShaftLadderAt(feet);
        descendOneBlockInMiningShaft();
        // A cave or hole below: the branches start here instead.
        if (level.getBlockState(citizen.blockPosition().below()).isAir()) startBranches(citizen.blockPosition());
    }

    private void startBranches(BlockPos bottom) {
        isDiggingDown = false;
        branchStart = bottom.immutable();
        // Corridors start north and turn clockwise.
        branchDirection = Direction.NORTH;
        branchLength = 0;
        branchesDone = 0;
    }

    private void descendOneBlockInMiningShaft() {
        freezeVanillaMovement();
        // Straight down one cell; the floor was just removed.
        BlockPos below = citizen.blockPosition().below();
        moveBody(below);
    }

    private void freezeVanillaMovement() {
        // Navigation and movement input are stopped so they do not work against the direct move.
        citizen.stopManagedNavigation();
        citizen.getNavigation().stop();
        citizen.setZza(0.0F);
        citizen.setJumping(false);
    }

    private void moveBody(BlockPos feet) {
        citizen.setDeltaMovement(Vec3.ZERO);
        // Set to the centre of the cell; the move counts as progress.
        citizen.setPos(feet.getX() + 0.5D, feet.getY(), feet.getZ() + 0.5D);
        ticksWithoutProgress = 0;
    }

    /** Corridors of 1x2 blocks from the shaft bottom, one per direction, each walked back after it ends. */
    private void tickBranchMining() {
        if (branchesDone >= MAX_BRANCHES) {
            tell(owner(), "Hier unten finde ich nichts mehr davon.", "I can't find any more of that down here.");
            requestMineExit(BuildState.COMPLETED);
            return;
        }
        BlockPos feet = citizen.blockPosition();
        // A finished corridor is walked back one cell per step with a 2-tick pause; at its start
        // the next direction begins.
        if (branchLength >= BRANCH_LENGTH) {
            if (!feet.equals(branchStart)) {
                freezeVanillaMovement();
                moveBody(feet.relative(branchDirection.getOpposite()));
                workCooldown = 2;
                return;
            }
            branchesDone++;
            branchDirection = branchDirection.getClockWise();
            branchLength = 0;
            return;
        }
        BlockPos next = feet.relative(branchDirection);
        // The corridor is two blocks high; one cell is mined per step, and torches stay.
        for (BlockPos cell : new BlockPos[] { next, next.above() }) {
            if (level.getBlockState(cell).isAir() || level.getBlockState(cell).is(Blocks.TORCH)) continue;
            // An unmineable, wet or foreign block ends the corridor here.
            if (!isMineable(cell) || handleFluidBeforeBreaking(cell) || !isBlockAccessibleToOwner(cell)) {
                branchLength = BRANCH_LENGTH;
                return;
            }
            mineBlock(cell, minedBlocks(gatherItem));
            return;
        }
        // A missing floor ahead also ends it, so the citizen does not step into a drop.
        if (!level.getBlockState(next.below()).isSolid()) {
            branchLength = BRANCH_LENGTH;
            return;
        }
        freezeVanillaMovement();
        moveBody(next);
        branchLength++;
        // The torch is tried in the cell just left.
        ensureTorchSupply(feet);
    }

    /** Lights the corridor behind the citizen every few blocks while torches last. */
    private void ensureTorchSupply(BlockPos behind) {
        // Needs enough mined blocks since the last torch and a carried torch.
        if (blocksMinedSinceTorch < TORCH_INTERVAL_BLOCKS || count(Items.TORCH) <= 0) return;
        if (tryPlaceTorch(behind)) blocksMinedSinceTorch = 0;
    }

    private boolean tryPlaceTorch(BlockPos pos) {
        // Only in an empty cell on a solid floor, and only when the light policy agrees.
        if (!level.getBlockState(pos).isAir() || !level.getBlockState(pos.below()).isSolid()
                || !RentalMiningLightPolicy.shouldTryPlacement(level.isLoaded(pos), level.getMaxLocalRawBrightness(pos),
                        TORCH_LIGHT_THRESHOLD, count(Items.TORCH), level.getGameTime(), 0L)) {
            return false;
        }
        level.setBlockAndUpdate(pos, Blocks.TORCH.defaultBlockState());
        takeFromInventory(Items.TORCH);
        return true;
    }

    /** A ladder on a solid wall of the shaft cell, while ladders last. */
    private boolean ensureShaftLadderAt(BlockPos cell) {
        // A ladder already there counts as placed.
        if (level.getBlockState(cell).is(Blocks.LADDER)) return true;
        if (count(Items.LADDER) <= 0 || !level.getBlockState(cell).isAir()) return false;
        // The first solid horizontal wall carries the ladder, which faces away from it.
        for (Direction wall : Direction.Plane.HORIZONTAL) {
            if (!level.getBlockState(cell.relative(wall)).isSolid()) continue;
            level.setBlockAndUpdate(cell, Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, wall.getOpposite()));
            takeFromInventory(Items.LADDER);
            shaftLadders.add(cell.immutable());
            return true;
        }
        return false;
    }

    private void mineBlock(BlockPos pos, Predicate<BlockState> wanted) {
        // Checked before breaking, since the block is gone afterwards.
        boolean ordered = wanted != null && wanted.test(level.getBlockState(pos));
        int before = count(gatherItem);
        collectDrops(pos);
        level.destroyBlock(pos, false, citizen);
        citizen.triggerWorkSwing();
        blocksMinedSinceTorch++;
        // Only ordered blocks are credited, at least 1 each.
        if (ordered) gatherRemaining -= Math.max(1, count(gatherItem) - before);
        // 6 ticks with a pickaxe anywhere in the inventory, 18 without.
        workCooldown = hasPickaxe() ? 6 : 6 * BARE_HANDED_WORK_FACTOR;
        ticksWithoutProgress = 0;
    }

    private boolean hasPickaxe() {
        // Any slot counts; the pickaxe need not be held.
        for (int slot = 0; slot < citizen.getInventory().getContainerSize(); slot++) {
            if (citizen.getInventory().getItem(slot).getItem() instanceof PickaxeItem) return true;
        }
        return false;
    }

    private boolean isMineable(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Unbreakable blocks, fluids, blocks with a block entity and ladders are never mined
        // through this check.
        return !state.isAir() && !state.liquid() && state.getDestroySpeed(level, pos) >= 0.0F
                && !state.hasBlockEntity() && !state.is(Blocks.LADDER);
    }

    /** True when breaking {@code pos} would let a fluid in: the block then stays. */
    private boolean handleFluidBeforeBreaking(BlockPos pos) {
        for (Direction direction : Direction.values()) {
            // All six directions are checked.
            if (!level.getFluidState(pos.relative(direction)).isEmpty()) return true;
        }
        return false;
    }

    private boolean isViableDigSpot(BlockPos pos) {
        // The citizen's cell must hold no fluid, and the block below must be mineable and free of
        // neighbouring fluid.
        return level.getFluidState(pos).isEmpty() && isMineable(pos.below()) && !handleFluidBeforeBreaking(pos.below())
                && isBlockAccessibleToOwner(pos);
    }

    /** Stone first, then dirt: what the citizen stands on when it climbs a column without ladders. */
    private Item getShaftSupportItem() {
        // Cobblestone first, then stone, then dirt.
        for (Item item : new Item[] { Items.COBBLESTONE, Items.STONE, Items.DIRT }) {
            if (count(item) > 0) return item;
        }
        return null;
    }

    /** Leaves the mine first when the citizen is in a shaft; then goes on with {@code nextState}. */
    private void requestMineExit(BuildState nextState) {
        // A climb out is needed below the shaft start, or when the ground at the feet is not
        // solid, dry and free; it runs under MINING_DEEP so tick() keeps dispatching to it.
        if (staircaseStart != null && (isUnderground() || !isOnSafeShaftExitGround())) {
            pendingMineExitState = nextState;
            mineExitTicks = 0;
            state = BuildState.MINING_DEEP;
            return;
        }
        // Otherwise the session ends at once.
        finishMineSession(nextState);
    }

    private boolean isUnderground() {
        // The citizen counts as underground only when more than an eighth of a block below the
        // shaft start's height.
        return staircaseStart != null && citizen.getY() + 0.125D < staircaseStart.getY();
    }

    /** Back along the corridor, up the ladder column and off it onto the ground beside the shaft. */
    private boolean handlePendingMineExit() {
        if (pendingMineExitState == null) return false;
        // Without a shaft there is nothing to leave.
        if (staircaseStart == null) {
            finishMineSession(pendingMineExitState);
            return true;
        }
        // Done once beside the column at the lip on solid, dry, free ground.
        if (hasReachedSafeShaftExit(staircaseStart)) {
            finishMineSession(pendingMineExitState);
            return true;
        }
        long now = level.getGameTime();
        // After two minutes the climb out is given up and the citizen idles where it is.
        if (++mineExitTicks > MINE_EXIT_GIVE_UP_TICKS) {
            tell(owner(), "Ich komme nicht aus dem Schacht heraus.", "I can't get out of the shaft.");
            finishMineSession(BuildState.IDLE);
            return true;
        }
        if (now < nextMineExitActionTick) return true;
        // One climbing action every 4 ticks.
        nextMineExitActionTick = now + 4;
        freezeVanillaMovement();
        BlockPos feet = citizen.blockPosition();
        if (escapingByStair) {
            // In stair mode the citizen cuts upward while below the shaft start, then steps off.
            if (feet.getY() < staircaseStart.getY()) cutEscapeStair(feet);
            else if (!stepOffShaftColumnOntoGround()) waitForItem(Items.COBBLESTONE);
            return true;
        }
        // Away from the column the citizen first walks back through the corridor.
        if (!BranchCorridorStepPolicy.isAlreadyThere(feet.getX(), feet.getZ(), staircaseStart.getX(), staircaseStart.getZ())) {
            if (feet.getY() < staircaseStart.getY()) moveBody(nextStepTowardShaft(feet));
            return true;
        }
        if (feet.getY() < staircaseStart.getY()) {
            // In the column it climbs one block per action.
            climbOneBlock(feet);
            return true;
        }
        boolean atColumnTop = staircaseStart != null && feet.getY() >= staircaseStart.getY();
        if (atColumnTop) {
            // At the top it steps off onto the ground beside the shaft.
            stepOffShaftColumnOntoGround();
            citizen.setNoGravity(false);
        }
        return true;
    }

    /** The next cell back toward the shaft column through open corridor cells; straight along the longer axis otherwise. */
    private BlockPos nextStepTowardShaft(BlockPos feet) {
        List<RentalBranchReturnPlanner.Cell> route = RentalBranchReturnPlanner.plan(
                new RentalBranchReturnPlanner.Cell(feet.getX(), feet.getZ()),
                new RentalBranchReturnPlanner.Cell(staircaseStart.getX(), staircaseStart.getZ()),
                cell -> {
                    // A cell whose foot or head block is a solid wall costs -1, which marks it as
                    // blocked; ladders leave the way open.
                    BlockPos at = new BlockPos(cell.x(), feet.getY(), cell.z());
                    return isSolidWall(at) || isSolidWall(at.above()) ? -1 : 1;
                });
        // The first cell of the route is the next step.
        if (!route.isEmpty()) return new BlockPos(route.getFirst().x(), feet.getY(), route.getFirst().z());
        // Without a route the step goes straight toward the column.
        return feet.offset(BranchCorridorStepPolicy.stepX(feet.getX(), feet.getZ(), staircaseStart.getX(), staircaseStart.getZ()), 0,
                BranchCorridorStepPolicy.stepZ(feet.getX(), feet.getZ(), staircaseStart.getX(), staircaseStart.getZ()));
    }

    private boolean isSolidWall(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // A ladder does not block the way back.
        return state.blocksMotion() && !state.is(Blocks.LADDER);
    }

    private void climbOneBlock(BlockPos feet) {
        BlockPos up = feet.above();
        // Headroom is cleared first, without crediting the order.
        if (isMineable(up.above())) {
            mineBlock(up.above(), null);
            return;
        }
        // A ladder in the cell or above carries the citizen up.
        if (level.getBlockState(feet).is(Blocks.LADDER) || level.getBlockState(up).is(Blocks.LADDER)) {
            moveBody(up);
            return;
        }
        Item support = getShaftSupportItem();
        if (support == null) {
            // Without ladders or blocks the climb switches to a stair for the rest of the session.
            escapingByStair = true;
            cutEscapeStair(feet);
            return;
        }
        // The body goes up first, then the block is set where the feet were.
        moveBody(up);
        level.setBlockAndUpdate(feet, ((BlockItem) support).getBlock().defaultBlockState());
        takeFromInventory(support);
    }

    /** Without ladders or blocks to stand on, a stair is cut up and out: one block up per step, headroom cleared first. */
    private void cutEscapeStair(BlockPos feet) {
        // When the policy stops the stair, after enough steps or with every direction blocked, the
        // rest is climbed on blocks or cobblestone is asked for.
        if (!EscapeStaircasePolicy.shouldKeepClimbing(escapeStepsCut, feet.getY(), staircaseStart.getY())
                || EscapeStaircasePolicy.allDirectionsTried(escapeBlockedAttempts)) {
            // The stair ends here: the rest is climbed on blocks, as far as there are any.
            if (getShaftSupportItem() != null) climbOneBlock(feet);
            else waitForItem(Items.COBBLESTONE);
            return;
        }
        Direction facing = Direction.NORTH;
        // Each blocked attempt turns the step direction by quarter turns clockwise from north.
        for (int turn = EscapeStaircasePolicy.quarterTurnsForAttempt(escapeBlockedAttempts); turn > 0; turn--) facing = facing.getClockWise();
        BlockPos step = feet.relative(facing).above();
        // The block two above, the step cell and the cell above it must be open; one of them is
        // mined per action.
        for (BlockPos cell : new BlockPos[] { feet.above(2), step, step.above() }) {
            BlockState there = level.getBlockState(cell);
            if (there.isAir() || !there.blocksMotion()) continue;
            // An unmineable or wet block counts as a blocked attempt.
            if (!isMineable(cell) || handleFluidBeforeBreaking(cell)) escapeBlockedAttempts++;
            else mineBlock(cell, null);
            return;
        }
        // The step also needs solid ground under it.
        if (!EscapeStaircasePolicy.isEscapeStep(facing.getStepX(), 1, facing.getStepZ()) || !level.getBlockState(step.below()).isSolid()) {
            escapeBlockedAttempts++;
            return;
        }
        // One block up and one across.
        moveBody(step);
        escapeStepsCut++;
    }

    private boolean stepOffShaftColumnOntoGround() {
        // The first candidate with room for the body and solid ground below is taken.
        for (BlockPos candidate : stepOffCandidates(citizen.blockPosition())) {
            if (level.getBlockState(candidate).blocksMotion() || level.getBlockState(candidate.above()).blocksMotion()
                    || !level.getBlockState(candidate.below()).isSolid()) continue;
            moveBody(candidate);
            return true;
        }
        return false;
    }

    private List<BlockPos> stepOffCandidates(BlockPos pos) {
        List<BlockPos> candidates = new ArrayList<>();
        // The four sides at the same height, then the four one block higher.
        for (int dy = 0; dy <= 1; dy++) {
            for (Direction dir : Direction.Plane.HORIZONTAL) candidates.add(pos.relative(dir).above(dy));
        }
        return candidates;
    }

    private boolean isOnSafeShaftExitGround() {
        BlockPos feet = citizen.blockPosition();
        // Solid ground that is no ladder, no fluid at the feet, and nothing colliding with the
        // body.
        return level.getBlockState(feet.below()).isSolid() && !level.getBlockState(feet.below()).is(Blocks.LADDER)
                && level.getFluidState(feet).isEmpty() && level.noCollision(citizen, citizen.getBoundingBox());
    }

    private boolean hasReachedSafeShaftExit(BlockPos column) {
        BlockPos feet = citizen.blockPosition();
        // Being beside the column counts only on such ground.
        boolean offColumn = feet.getX() != column.getX() || feet.getZ() != column.getZ();
        return RentalShaftExitProgress.isSafeShaftLipExit(column.getY(), feet.getY(), offColumn && isOnSafeShaftExitGround());
    }

    private void finishMineSession(BuildState next) {
        // Resets every shaft and climb-out field.
        staircaseStart = null;
        shaftLadders.clear();
        isDiggingDown = false;
        branchStart = null;
        pendingMineExitState = null;
        escapingByStair = false;
        escapeStepsCut = 0;
        escapeBlockedAttempts = 0;
        citizen.setNoGravity(false);
        // A 'drop all' given underground is carried out now.
        if (dropAllAfterMineExit) {
            dropAllAfterMineExit = false;
            dropInventory();
        }
        if (next == BuildState.COMPLETED) {
            // COMPLETED goes through completeOrder, so an errand return, a delivery or a deposit
            // follows.
            completeOrder("Fertig gesammelt.", "Done gathering.");
        } else if (next == BuildState.IDLE || next == null) {
            // An order given while the citizen climbed out goes on.
            if (isMiningState(state)) {
                // Only a mining order ends here; an order started during the climb keeps running.
                state = BuildState.IDLE;
                clearOrders();
            }
        } else {
            // Any other state, such as a search, continues.
            state = next;
        }
    }

    // ==================== DELIVERY TO THE OWNER ====================

    /** Hands {@code amount} logs to the owner, all carried logs when the amount is 0. */
    private void startDelivery(ServerPlayer player, int amount) {
        if (buildReserved(player)) return;
        clearOrders();
        // A non-positive amount means every carried log.
        deliverAll = amount <= 0;
        // Clamped to at most MAX_AMOUNT, and 0 when delivering all.
        deliverRemaining = Math.min(RentalCitizenResourceOrderParser.MAX_AMOUNT, Math.max(0, amount));
        beginOrder(BuildState.DELIVERING_TO_OWNER);
    }

    private static boolean isLog(ItemStack stack) {
        // Any block item whose block is in the logs tag.
        return stack.getItem() instanceof BlockItem block && block.getBlock().defaultBlockState().is(BlockTags.LOGS);
    }

    /** Walks to the owner and drops the logs at their feet, reserved for them. */
    private void tickDeliveringToOwner() {
        ServerPlayer owner = owner();
        // An offline owner or one in another level ends the delivery.
        if (owner == null || owner.level() != level) {
            state = BuildState.IDLE;
            clearOrders();
            return;
        }
        if (!reach(owner.blockPosition())) return;
        int dropped = 0;
        for (int slot = 0; slot < citizen.getInventory().getContainerSize(); slot++) {
            ItemStack stack = citizen.getInventory().getItem(slot);
            // Per stack, all of it when delivering all, else what is still to hand over.
            int wanted = deliverAll ? stack.getCount() : deliverRemaining - dropped;
            if (!isLog(stack) || wanted <= 0) continue;
            // removeItem takes at most the stack's count.
            ItemEntity drop = citizen.spawnAtLocation(citizen.getInventory().removeItem(slot, wanted));
            if (drop == null) continue;
            // The drop is targeted at the owner's UUID, so only the owner picks it up.
            drop.setTarget(owner.getUUID());
            dropped += drop.getItem().getCount();
        }
        citizen.triggerWorkSwing();
        // The progress policy counts what was asked, delivered before and dropped now.
        RentalOrderDeliveryProgress.Progress progress = RentalOrderDeliveryProgress.credit(
                deliverAll ? dropped : deliverRemaining, delivered, dropped);
        String logs = Items.OAK_LOG.getDescription().getString();
        // Nothing dropped and nothing delivered: the citizen carries no wood.
        if (dropped == 0 && progress.delivered() == 0) {
            tell(owner, "Ich habe kein Holz dabei.", "I'm not carrying any wood.");
        } else if (deliverAll || progress.remaining() == 0) {
            say(owner, String.format(Locale.ROOT, RentalOrderFeedback.text(language(), RentalOrderFeedback.Key.RESOURCE_DELIVERED_ALL),
                    progress.delivered() + " " + logs));
        } else {
            tell(owner, "Ich hatte nur " + progress.delivered() + " " + logs + " dabei.",
                    "I only had " + progress.delivered() + " " + logs + " with me.");
        }
        // One visit ends the delivery, even a short one.
        state = BuildState.COMPLETED;
        clearOrders();
    }

    // ==================== SMELTING ====================

    /** What a furnace turns into {@code output}; null when it is not smelted. */
    private static Item smeltingInput(Item output) {
        // Only these five outputs are smelted; any other item gives null.
        return switch (BuiltInRegistries.ITEM.getKey(output).getPath()) {
            case "iron_ingot" -> Items.RAW_IRON;
            case "gold_ingot" -> itemById("minecraft:raw_gold");
            case "copper_ingot" -> itemById("minecraft:raw_copper");
            // Charcoal names oak log, but isSmeltingInput accepts any log.
            case "charcoal" -> Items.OAK_LOG;
            case "glass" -> itemById("minecraft:sand");
            default -> null;
        };
    }

    /** Charcoal is made from any log. */
    private boolean isSmeltingInput(ItemStack stack) {
        // Any log counts for charcoal.
        if (smeltItem == Items.CHARCOAL) return stack.getItem() instanceof BlockItem block && block.getBlock().defaultBlockState().is(BlockTags.LOGS);
        // Every other order takes exactly its input item.
        return stack.is(smeltingInput(smeltItem));
    }

    private int countSmeltingInput() {
        // Total over all slots.
        int total = 0;
        for (int slot = 0; slot < citizen.getInventory().getContainerSize(); slot++) {
            ItemStack stack = citizen.getInventory().getItem(slot);
            if (isSmeltingInput(stack)) total += stack.getCount();
        }
        return total;
    }

    private boolean startSmelting(ServerPlayer player, Item item, int amount) {
        // Refused during a build; the amount is clamped like the other orders.
        if (buildReserved(player)) return false;
        clearOrders();
        smeltItem = item;
        smeltRemaining = boundedOrderAmount(amount);
        beginOrder(BuildState.SMELTING);
        tell(player, "Ich schmelze " + smeltRemaining + " " + item.getDescription().getString() + " in einem Ofen.",
                "Smelting " + smeltRemaining + " " + item.getDescription().getString() + " in a furnace.");
        return true;
    }

    /**
     * Smelts at a furnace nearby (one from the inventory is set down when there is none): input
     * and fuel go in as far as the order needs them, finished items come out. Missing input is
     * gathered first.
     */
    private void tickSmelting() {
        // What needs smelting?
        if (smeltRemaining <= 0) {
            // completeOrder may return to the order this smelt prepared, as shears waiting for
            // iron.
            completeOrder("Fertig geschmolzen.", "Done smelting.");
            return;
        }
        // The furnace is looked up again once it is gone; without one a carried furnace is set
        // down.
        if (smeltFurnace == null || !(level.getBlockEntity(smeltFurnace) instanceof AbstractFurnaceBlockEntity)) {
            // Only plain furnace blocks are searched for.
            smeltFurnace = findNearest(s -> s.is(Blocks.FURNACE));
            if (smeltFurnace == null && !placeFurnace()) return;
        }
        // The block entity is checked again once the citizen is there.
        if (!reach(smeltFurnace) || !(level.getBlockEntity(smeltFurnace) instanceof AbstractFurnaceBlockEntity furnace)) return;
        // Slot 2 holds the output.
        ItemStack ready = furnace.getItem(2);
        // Output of the ordered item is taken out and credited, and the tick ends.
        if (ready.is(smeltItem)) {
            int taken = ready.getCount();
            ItemStack rest = citizen.getInventory().addItem(furnace.removeItemNoUpdate(2));
            if (!rest.isEmpty()) citizen.spawnAtLocation(rest);
            smeltRemaining -= taken;
            furnace.setChanged();
            ticksWithoutProgress = 0;
            return;
        }
        // Slot 0 holds the input.
        ItemStack queued = furnace.getItem(0);
        // Foreign input ends the order.
        if (!queued.isEmpty() && !isSmeltingInput(queued)) {
            state = BuildState.IDLE;
            tell(owner(), "Im Ofen liegt schon etwas anderes.", "Something else is in the furnace.");
            clearOrders();
            return;
        }
        // Smelting in progress counts as progress.
        if (!queued.isEmpty()) ticksWithoutProgress = 0;
        int carried = countSmeltingInput();
        // No input in the furnace or inventory: it is gathered as an errand, with one log more for
        // charcoal, so smelting 5 charcoal gathers 6 logs.
        if (queued.isEmpty() && carried == 0) {
            Item input = smeltingInput(smeltItem);
            startErrand(input, () -> startGathering(null, input, smeltRemaining + (smeltItem == Items.CHARCOAL ? 1 : 0), ""));
            return;
        }
        // Slot 1 holds the fuel.
        ItemStack fuelSlot = furnace.getItem(1);
        // A lit furnace still burns for at least the item in progress.
        int burnTicks = (fuelSlot.isEmpty() ? 0 : fuelSlot.getCount() * fuelSlot.getBurnTime(RecipeType.SMELTING))
                + (level.getBlockState(smeltFurnace).getValue(AbstractFurnaceBlock.LIT) ? SMELT_TICKS_PER_ITEM : 0);
        int fuelLogs = 0;
        // Without coal or charcoal a charcoal order burns some of its logs, set aside by the fuel
        // budget.
        if (smeltItem == Items.CHARCOAL && findFuel() == null) {
            fuelLogs = RentalFurnaceFuelBudget.charcoalLogsToConvert(carried, queued.getCount(), burnTicks, carried);
        }
        // Room in the input slot; 64 when it is empty.
        int room = queued.isEmpty() ? 64 : queued.getMaxStackSize() - queued.getCount();
        // The batch policies cap the input added; logs set aside as fuel are not offered as
        // charcoal input.
        int add = smeltItem == Items.CHARCOAL
                ? RentalCharcoalBatchPolicy.inputToAdd(smeltRemaining, 0, 0, queued.getCount(), carried - fuelLogs, room)
                : RentalFurnaceBatchPolicy.inputToAdd(smeltRemaining, 0, 0, queued.getCount(), carried, room);
        for (int slot = 0; slot < citizen.getInventory().getContainerSize() && add > 0; slot++) {
            ItemStack stack = citizen.getInventory().getItem(slot);
            // Only input matching a queued stack joins it.
            if (!isSmeltingInput(stack) || !queued.isEmpty() && !ItemStack.isSameItemSameComponents(stack, queued)) continue;
            ItemStack moved = stack.split(Math.min(add, stack.getCount()));
            add -= moved.getCount();
            // The first split becomes the furnace input; later splits grow it.
            if (queued.isEmpty()) queued = moved;
            else queued.grow(moved.getCount());
            furnace.setItem(0, queued);
        }
        Item fuel = findFuel();
        // Logs are burned when no coal or charcoal is carried.
        if (fuel == null && fuelLogs > 0) fuel = firstSmeltingInputItem();
        // Fuel goes in only when the fuel slot is empty or holds the same item.
        if (fuel != null && (fuelSlot.isEmpty() || fuelSlot.is(fuel))) {
            int per = new ItemStack(fuel).getBurnTime(RecipeType.SMELTING);
            // The budget sizes the fuel from the queued items, 200 ticks each, what already burns,
            // one item's burn time and the carried count.
            int fuelItems = RentalFurnaceFuelBudget.fuelItemsNeeded(queued.getCount(), SMELT_TICKS_PER_ITEM, burnTicks, per, count(fuel));
            for (int i = 0; i < fuelItems && takeFromInventory(fuel); i++) {
                if (fuelSlot.isEmpty()) fuelSlot = new ItemStack(fuel);
                else fuelSlot.grow(1);
            }
            furnace.setItem(1, fuelSlot);
        } else if (fuel == null && burnTicks == 0 && !queued.isEmpty()) {
            waitForItem(Items.COAL);
            return;
        }
        citizen.getInventory().setChanged();
        furnace.setChanged();
    }

    /** Coal before charcoal; never the ordered product itself. */
    private Item findFuel() {
        // findFuel never offers the ordered product, so a charcoal order burns only coal through
        // it.
        for (Item fuel : new Item[] { Items.COAL, Items.CHARCOAL }) {
            if (fuel != smeltItem && count(fuel) > 0) return fuel;
        }
        return null;
    }

    private Item firstSmeltingInputItem() {
        for (int slot = 0; slot < citizen.getInventory().getContainerSize(); slot++) {
            ItemStack stack = citizen.getInventory().getItem(slot);
            if (isSmeltingInput(stack)) return stack.getItem();
        }
        return null;
    }

    /** Sets a carried furnace down beside the citizen; otherwise asks for one. */
    private boolean placeFurnace() {
        // No furnace carried: the owner is asked.
        if (count(Items.FURNACE) <= 0) {
            waitForItem(Items.FURNACE);
            return false;
        }
        // The first horizontal side with air and a solid floor; with none nothing is placed and
        // the next tick tries again.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos spot = citizen.blockPosition().relative(side);
            if (!level.getBlockState(spot).isAir() || !level.getBlockState(spot.below()).isSolid()) continue;
            level.setBlockAndUpdate(spot, Blocks.FURNACE.defaultBlockState());
            takeFromInventory(Items.FURNACE);
            smeltFurnace = spot.immutable();
            return true;
        }
        return false;
    }

    // ==================== INVENTORY ====================

    /** The owner put something in: a build waiting for material goes on. */
    public void onInventoryChanged() {
        // Only the awaited item clears the wait; other items change nothing.
        if (missingItem != null && count(missingItem) > 0) {
            missingItem = null;
            awaitingChatInput = false;
            ticksWithoutProgress = 0;
        }
    }

    private void collectDrops(BlockPos pos) {
        // Drops are rolled as if the citizen broke the block with an empty tool; what does not fit
        // drops at the citizen.
        for (ItemStack drop : Block.getDrops(level.getBlockState(pos), level, pos, level.getBlockEntity(pos), citizen, ItemStack.EMPTY)) {
            ItemStack rest = citizen.getInventory().addItem(drop);
            if (!rest.isEmpty()) citizen.spawnAtLocation(rest);
        }
    }

    private boolean takeFromInventory(Item item) {
        for (int slot = 0; slot < citizen.getInventory().getContainerSize(); slot++) {
            ItemStack stack = citizen.getInventory().getItem(slot);
            if (stack.is(item)) {
                // One item from the first matching slot.
                stack.shrink(1);
                citizen.getInventory().setChanged();
                return true;
            }
        }
        return false;
    }

    private int count(Item item) {
        // A null item counts 0.
        return item == null ? 0 : citizen.getInventory().countItem(item);
    }

    private void dropInventory() {
        for (int slot = 0; slot < citizen.getInventory().getContainerSize(); slot++) {
            // Every slot is emptied first; during a build block items go back into their slot.
            ItemStack stack = citizen.getInventory().removeItemNoUpdate(slot);
            if (!stack.isEmpty() && !(areBuildResourcesReserved() && stack.getItem() instanceof BlockItem)) {
                citizen.spawnAtLocation(stack);
            } else if (!stack.isEmpty()) {
                citizen.getInventory().setItem(slot, stack);
            }
        }
    }

    /** Drops {@code amount} of the named item, all of it when no amount was given. */
    private void dropItems(ServerPlayer player, String itemId, int amount) {
        Item item = itemById(itemId);
        // No amount means all of it.
        int wanted = amount > 0 ? amount : Integer.MAX_VALUE;
        int dropped = 0;
        for (int slot = 0; slot < citizen.getInventory().getContainerSize() && dropped < wanted; slot++) {
            // An unknown id resolves to air and matches no slot, so the owner hears the citizen
            // has none.
            if (item == Items.AIR || !citizen.getInventory().getItem(slot).is(item)) continue;
            // At most what is still wanted from each slot.
            ItemStack stack = citizen.getInventory().removeItem(slot, wanted - dropped);
            dropped += stack.getCount();
            citizen.spawnAtLocation(stack);
        }
        if (dropped == 0) {
            tell(player, "Davon habe ich nichts.", "I don't have any of that.");
            return;
        }
        tell(player, "Abgelegt: " + dropped + " " + item.getDescription().getString() + ".",
                "Dropped " + dropped + " " + item.getDescription().getString() + ".");
    }

    // ==================== HOSTILES, TOWN HALL RECOVERY ====================

    /** The unfinished Town Hall as a recovery snapshot, or null when none is being built. */
    public CompoundTag captureTownHallRecovery() {
        // Only a running Town Hall build is captured.
        if (state != BuildState.BUILDING || !"townhall".equals(activeBlueprintId)) return null;
        CompoundTag tag = new CompoundTag();
        saveWork(tag);
        // The store copies the snapshot.
        return RentalTownHallRecoveryStore.copySnapshot(tag);
    }

    /** Takes over a Town Hall the owner's previous worker left unfinished nearby. */
    public void offerTownHallRecovery(ServerPlayer player) {
        // Only an idle citizen at its owner's request takes one over.
        if (isWorking() || !player.getUUID().equals(citizen.getOwnerUUID())) return;
        RentalTownHallRecoveryStore store = RentalTownHallRecoveryStore.get(level);
        // The nearest recovery within 128 blocks of the citizen.
        RentalTownHallRecoveryStore.Recovery recovery = store.findNearest(level, player.getUUID(), citizen.blockPosition(), 128);
        // Only a recovery the store lets this owner claim is loaded.
        if (recovery == null || !store.claim(level, player.getUUID(), recovery.id())) return;
        // The snapshot carries State BUILDING, or a blueprint without a state, which loadWork also
        // turns into a build.
        loadWork(recovery.snapshot());
        tell(player, "Ich baue das unfertige Rathaus bei " + recovery.anchor().toShortString() + " weiter.",
                "I'll continue the unfinished Town Hall at " + recovery.anchor().toShortString() + ".");
    }

    // ==================== SAVE / LOAD ====================

    public void saveToNBT(CompoundTag tag) {
        // Adds what belongs to no single order: the language, errand returns and paused orders.
        saveWork(tag);
        if (chatLanguage != null) tag.putString("ChatLanguage", chatLanguage);
        if (!errandReturns.isEmpty()) {
            ListTag errands = new ListTag();
            // Errands are copied in stack order, top first.
            for (CompoundTag errand : errandReturns) errands.add(errand.copy());
            tag.put("ErrandReturns", errands);
        }
        ListTag paused = new ListTag();
        paused.addAll(pausedOrders.snapshots());
        // The paused list is written only when something is paused.
        if (!paused.isEmpty()) tag.put("PausedOrders", paused);
    }

    public void loadFromNBT(CompoundTag tag) {
        // The running order loads first, then the data saveToNBT added.
        loadWork(tag);
        chatLanguage = tag.contains("ChatLanguage", Tag.TAG_STRING) ? tag.getString("ChatLanguage") : null;
        errandReturns.clear();
        ListTag errands = tag.getList("ErrandReturns", Tag.TAG_COMPOUND);
        // Appended in saved order, so the stack gets the same top again.
        for (int i = 0; i < errands.size(); i++) errandReturns.addLast(errands.getCompound(i));
        List<CompoundTag> paused = new ArrayList<>();
        ListTag list = tag.getList("PausedOrders", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) paused.add(list.getCompound(i));
        pausedOrders.restoreAll(paused);
    }

    /** The running order alone: also the snapshot of a paused order and of a Town Hall recovery. */
    private void saveWork(CompoundTag tag) {
        // State by name, so an unknown name loads as IDLE.
        tag.putString("State", state.name());
        // A build is saved only with id, anchor and blueprint present.
        if (activeBlueprintId != null && targetBuildPos != null && blueprint != null) {
            tag.putString("ActiveBlueprintId", activeBlueprintId);
            tag.putLong("TargetBuildPos", targetBuildPos.asLong());
            tag.putString("MaterialPalette", palette.encode());
            ListTag done = new ListTag();
            // Completed positions as packed longs; on load the blueprint is rebuilt and these are
            // marked done.
            for (BlockPos pos : blueprint.getCompletedPositions()) {
                CompoundTag entry = new CompoundTag();
                entry.putLong("pos", pos.asLong());
                done.add(entry);
            }
            tag.put("CompletedBlueprintBlocks", done);
        }
        if (gatherItem != null) {
            tag.putString("GatherItem", BuiltInRegistries.ITEM.getKey(gatherItem).toString());
            tag.putInt("GatherRemaining", gatherRemaining);
            tag.putString("GatherPreference", gatherPreference);
        }
        // A delivery is saved when something is left or all is asked.
        if (deliverRemaining > 0 || deliverAll) {
            tag.putInt("DeliverRemaining", deliverRemaining);
            tag.putInt("Delivered", delivered);
            tag.putBoolean("DeliverAll", deliverAll);
        }
        if (smeltItem != null) {
            tag.putString("SmeltItem", BuiltInRegistries.ITEM.getKey(smeltItem).toString());
            tag.putInt("SmeltRemaining", smeltRemaining);
        }
        if (huntTarget != null) {
            tag.putString("HuntTarget", huntTarget.wireName());
            tag.putInt("HuntAmount", huntAmount);
            tag.putInt("HuntKilled", huntKilled);
            tag.putInt("HuntTicksLeft", huntTicksLeft);
        }
        // Shaft fields are written only while a shaft exists.
        if (staircaseStart != null) {
            tag.putLong("StaircaseStart", staircaseStart.asLong());
            tag.putBoolean("DiggingDown", isDiggingDown);
            if (branchStart != null) tag.putLong("BranchStart", branchStart.asLong());
            tag.putString("BranchDirection", branchDirection.getSerializedName());
            tag.putInt("BranchLength", branchLength);
            tag.putInt("BranchesDone", branchesDone);
            if (pendingMineExitState != null) tag.putString("PendingMineExit", pendingMineExitState.name());
        }
        if (craftItem != null) {
            tag.putString("CraftItem", BuiltInRegistries.ITEM.getKey(craftItem).toString());
            tag.putInt("CraftRemaining", craftRemaining);
        }
        if (brewPlan != null) {
            tag.putString("BrewPotion", brewPlan.plan().potionId().toString());
            // The container is saved by enum name.
            tag.putString("BrewContainer", brewPlan.plan().container().name());
            tag.putInt("BrewRemaining", brewRemaining);
        }
    }

    private void loadWork(CompoundTag tag) {
        // Starts from IDLE and takes a saved state only when its name is known.
        state = BuildState.IDLE;
        for (BuildState known : BuildState.values()) {
            // States this version does not know load as IDLE.
            if (known.name().equals(tag.getString("State"))) state = known;
        }
        blueprint = null;
        if (tag.contains("ActiveBlueprintId", Tag.TAG_STRING) && tag.contains("TargetBuildPos", Tag.TAG_LONG)) {
            activeBlueprintId = tag.getString("ActiveBlueprintId");
            targetBuildPos = BlockPos.of(tag.getLong("TargetBuildPos"));
            palette = BlueprintMaterialPalette.decode(tag.getString("MaterialPalette"));
            // Rebuilt from the registry at the anchor, and the palette applied as when the build
            // started.
            blueprint = BlueprintRegistry.create(activeBlueprintId, targetBuildPos);
            if (blueprint != null) {
                if (BlueprintMaterialPalette.isCustomizable(activeBlueprintId)) palette.applyTo(blueprint);
                List<BlockPos> done = new ArrayList<>();
                ListTag list = tag.getList("CompletedBlueprintBlocks", Tag.TAG_COMPOUND);
                for (int i = 0; i < list.size(); i++) done.add(BlockPos.of(list.getCompound(i).getLong("pos")));
                blueprint.markBlocksCompleted(done);
                // A recovery snapshot carries no state: a blueprint means building.
                if (!tag.contains("State")) state = BuildState.BUILDING;
            }
        }
        // A build without a blueprint cannot go on.
        if (state == BuildState.BUILDING && blueprint == null) state = BuildState.IDLE;
        // Gather, craft and brew fields start empty; saved values are read after.
        clearGather();
        craftItem = null;
        craftRemaining = 0;
        craftTable = null;
        brewPlan = null;
        brewRemaining = 0;
        brewStand = null;
        if (tag.contains("GatherItem")) {
            Item item = itemById(tag.getString("GatherItem"));
            // An unknown item leaves no gather order.
            gatherItem = item == Items.AIR ? null : item;
            gatherRemaining = tag.getInt("GatherRemaining");
        }
        // A missing key reads as an empty string.
        gatherPreference = tag.getString("GatherPreference");
        // The carried count becomes the baseline, so loading credits nothing to the order.
        carriedOfOrder = count(gatherItem);
        // Gather-based states without an item become IDLE.
        if ((state == BuildState.GATHERING || state == BuildState.ANIMAL_WORK || isMiningState(state) || isSearchingState(state))
                && gatherItem == null) {
            state = BuildState.IDLE;
        }
        deliverRemaining = tag.getInt("DeliverRemaining");
        delivered = tag.getInt("Delivered");
        deliverAll = tag.getBoolean("DeliverAll");
        // A delivery with nothing left and not for all is dropped.
        if (state == BuildState.DELIVERING_TO_OWNER && deliverRemaining <= 0 && !deliverAll) state = BuildState.IDLE;
        smeltItem = null;
        smeltRemaining = 0;
        smeltFurnace = null;
        if (tag.contains("SmeltItem")) {
            Item item = itemById(tag.getString("SmeltItem"));
            // An item no longer smeltable leaves no smelt order.
            smeltItem = item == Items.AIR || smeltingInput(item) == null ? null : item;
            smeltRemaining = tag.getInt("SmeltRemaining");
        }
        if (state == BuildState.SMELTING && smeltItem == null) state = BuildState.IDLE;
        huntTarget = null;
        // The hunt is restored only when the policy accepts the saved numbers.
        if (tag.contains("HuntTarget") && RentalDirectHostileHuntProgress.validSnapshot(tag.getInt("HuntAmount"),
                tag.getInt("HuntKilled"), tag.getInt("HuntTicksLeft"))) {
            huntTarget = RentalDirectHostileHuntOrderParser.Target.fromWireName(tag.getString("HuntTarget"));
            huntAmount = tag.getInt("HuntAmount");
            huntKilled = tag.getInt("HuntKilled");
            huntTicksLeft = tag.getInt("HuntTicksLeft");
        }
        if (state == BuildState.HUNTING_HOSTILES && huntTarget == null) state = BuildState.IDLE;
        staircaseStart = tag.contains("StaircaseStart") ? BlockPos.of(tag.getLong("StaircaseStart")) : null;
        isDiggingDown = tag.getBoolean("DiggingDown");
        branchStart = tag.contains("BranchStart") ? BlockPos.of(tag.getLong("BranchStart")) : null;
        branchDirection = Direction.NORTH;
        // An unknown direction stays north.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (direction.getSerializedName().equals(tag.getString("BranchDirection"))) branchDirection = direction;
        }
        branchLength = tag.getInt("BranchLength");
        branchesDone = tag.getInt("BranchesDone");
        pendingMineExitState = null;
        // PendingMineExit is read by name; a missing one leaves no climb out pending.
        for (BuildState known : BuildState.values()) {
            if (known.name().equals(tag.getString("PendingMineExit"))) pendingMineExitState = known;
        }
        // A shaft with neither digging down nor a branch start restarts its corridors at the shaft
        // start.
        if (!isDiggingDown && branchStart == null && staircaseStart != null) startBranches(staircaseStart);
        // A depot trip is not saved: the order it interrupted continues.
        if (state == BuildState.DEPOSITING) state = BuildState.IDLE;
        if (tag.contains("CraftItem")) {
            Item item = itemById(tag.getString("CraftItem"));
            craftItem = item == Items.AIR ? null : item;
            craftRemaining = tag.getInt("CraftRemaining");
        }
        if (state == BuildState.CRAFTING && craftItem == null) state = BuildState.IDLE;
        if (tag.contains("BrewPotion")) {
            for (RentalPotionOrderParser.ContainerKind container : RentalPotionOrderParser.ContainerKind.values()) {
                // The plan is rebuilt and validated again; an unknown container leaves no plan.
                if (container.name().equals(tag.getString("BrewContainer"))) brewPlan = brewingPlan(tag.getString("BrewPotion"), container);
            }
            brewRemaining = tag.getInt("BrewRemaining");
        }
        if (state == BuildState.BREWING_POTION && brewPlan == null) state = BuildState.IDLE;
    }

    private static Item itemById(String itemId) {
        // An unparsable id gives air; a parsable but unregistered one gives the item registry's
        // default, air.
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        return id == null ? Items.AIR : BuiltInRegistries.ITEM.get(id);
    }

    // ==================== MESSAGES ====================

    private ServerPlayer owner() {
        UUID ownerUuid = citizen.getOwnerUUID();
        // The owner only while online in this server's player list.
        return ownerUuid == null ? null : level.getServer().getPlayerList().getPlayer(ownerUuid);
    }

    private boolean german() {
        // German only when the language code is "de".
        return "de".equals(language());
    }

    private String language() {
        // An explicit choice wins; without an owner the language is "de", otherwise the owner's
        // language.
        if (chatLanguage != null) return chatLanguage;
        UUID ownerUuid = citizen.getOwnerUUID();
        return ownerUuid == null ? "de" : PlayerLanguageManager.getLanguageCode(ownerUuid);
    }

    private void tell(ServerPlayer player, String german, String english) {
        // tell has only German and English texts; every code but "de" gets English.
        say(player, german() ? german : english);
    }

    private void say(ServerPlayer player, String text) {
        if (player == null) return;
        // Every message joins the history, so the model sees what the citizen said.
        remember(citizen.getRentalCitizenName() + ": " + text);
        // The section codes colour the name gold and the text white.
        player.sendSystemMessage(Component.literal("§6[" + citizen.getRentalCitizenName() + "] §f" + text));
    }
}
