package com.fenravan.iv.citizen;

import com.fenravan.iv.citizen.blueprint.BlueprintCompletionHooks;
import com.fenravan.iv.citizen.blueprint.BlueprintMaterialPalette;
import com.fenravan.iv.citizen.blueprint.BlueprintRegistry;
import com.fenravan.iv.citizen.blueprint.BlueprintStateMatcher;
import com.fenravan.iv.citizen.blueprint.BuildBlockEntry;
import com.fenravan.iv.citizen.blueprint.BuildBlueprint;
import com.fenravan.iv.config.VoiceChatConfig;
import com.fenravan.iv.event.RentalCitizenChatHandler;
import com.fenravan.iv.language.PlayerLanguageManager;
import com.fenravan.iv.net.s2c.chat.RequestOllamaChatS2C;
import com.fenravan.iv.world.entity.RentalCitizenEntity;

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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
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

    private static final double WORK_REACH_SQ = 4.5 * 4.5;
    private static final int GATHER_RADIUS = 24;
    private static final int STALL_TICKS = 20 * 30;
    private static final int MAX_HISTORY = 10;

    public enum BuildState { IDLE, GATHERING, BUILDING, MINING_DEEP, CRAFTING, BREWING_POTION, COMPLETED }

    private final RentalCitizenEntity citizen;
    private final ServerLevel level;
    private BuildState state = BuildState.IDLE;

    private String activeBlueprintId;
    private BlockPos targetBuildPos;
    private BlueprintMaterialPalette palette = BlueprintMaterialPalette.DEFAULT;
    private BuildBlueprint blueprint;
    private Item missingItem;

    private Item gatherItem;
    private int gatherRemaining;
    private BlockPos gatherTarget;

    private Item craftItem;
    private int craftRemaining;
    private BlockPos craftTable;

    private RentalPotionBrewingPlan.ValidatedPlan brewPlan;
    private int brewRemaining;
    private BlockPos brewStand;

    /** Orders the owner paused, newest first; each is a snapshot written by saveWork. */
    private final RentalOrderPauseSlot<CompoundTag> pausedOrders = new RentalOrderPauseSlot<>();

    private String pendingOrder;
    private String proposedOrder;
    private boolean awaitingChatInput;
    private int ticksWithoutProgress;
    private final Deque<String> history = new ArrayDeque<>();

    private RentalCitizenBuildManager(RentalCitizenEntity citizen, ServerLevel level) {
        this.citizen = citizen;
        this.level = level;
    }

    // ==================== REGISTRY ====================

    public static RentalCitizenBuildManager get(RentalCitizenEntity citizen) {
        return citizen == null ? null : INSTANCES.get(citizen.getUUID());
    }

    public static RentalCitizenBuildManager getOrCreate(RentalCitizenEntity citizen, ServerLevel level) {
        RentalCitizenBuildManager manager = INSTANCES.get(citizen.getUUID());
        // A reloaded entity is a new object with the same UUID: the manager follows it.
        if (manager == null || manager.citizen != citizen) {
            RentalCitizenBuildManager fresh = new RentalCitizenBuildManager(citizen, level);
            if (manager != null) fresh.copyWorkFrom(manager);
            INSTANCES.put(citizen.getUUID(), fresh);
            manager = fresh;
            manager.processQueuedChatReply();
        }
        return manager;
    }

    public static RentalCitizenBuildManager getByCitizenUuid(UUID citizenUuid) {
        return citizenUuid == null ? null : INSTANCES.get(citizenUuid);
    }

    /** The manager of one of the player's citizens that waits for the player's answer. */
    public static RentalCitizenBuildManager findAwaitingInputFor(ServerPlayer player) {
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
        if (citizen != null) INSTANCES.remove(citizen.getUUID());
    }

    /** The citizen is gone for good: its work and chat session end. */
    public static void remove(RentalCitizenEntity citizen) {
        if (citizen == null) return;
        RentalCitizenBuildManager removed = INSTANCES.remove(citizen.getUUID());
        UUID ownerUuid = citizen.getOwnerUUID();
        if (removed != null && ownerUuid != null) {
            RentalCitizenChatHandler.endChatSession(ownerUuid, removed.citizen.getUUID());
        }
    }

    private void copyWorkFrom(RentalCitizenBuildManager old) {
        CompoundTag tag = new CompoundTag();
        old.saveToNBT(tag);
        loadFromNBT(tag);
    }

    // ==================== QUERIES ====================

    public BuildState getState() { return state; }
    public RentalCitizenEntity getCitizenEntity() { return citizen; }
    public int getCitizenEntityId() { return citizen.getId(); }
    public boolean isAwaitingChatInput() { return awaitingChatInput; }
    public boolean hasPendingOrderChange() { return pendingOrder != null; }

    /** The session stays private while the citizen waits for an answer or works on an order. */
    public boolean shouldKeepChatSessionOpen() {
        return awaitingChatInput || isWorking();
    }

    /** Build materials in the citizen's inventory are kept for the build while it runs. */
    public boolean areBuildResourcesReserved() {
        return state == BuildState.BUILDING;
    }

    /** This manager moves the citizen only through its navigation, never by setting motion itself. */
    public boolean ownsDirectMovement() {
        return false;
    }

    private boolean isWorking() {
        return state == BuildState.BUILDING || state == BuildState.GATHERING || state == BuildState.MINING_DEEP
                || state == BuildState.CRAFTING || state == BuildState.BREWING_POTION;
    }

    // ==================== ORDERS ====================

    public void initiateBuilding(ServerPlayer player, BlockPos pos, BlueprintMaterialPalette palette) {
        initiateBuilding(player, pos, "townhall", palette);
    }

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
        clearOrders();
        state = BuildState.BUILDING;
        ticksWithoutProgress = 0;
        citizen.setFollowing(false);
        RentalCitizenChatHandler.startChatSession(player.getUUID(), citizen);
        tell(player, "Ich baue " + id + " bei " + pos.toShortString() + " (" + created.getTotalBlocks() + " Blöcke).",
                "Building " + id + " at " + pos.toShortString() + " (" + created.getTotalBlocks() + " blocks).");
        LOGGER.info("Rental citizen {} starts building {} at {}", citizen.getUUID(), id, pos);
    }

    public boolean allowFollowRequest(ServerPlayer player) {
        if (!isWorking()) return true;
        tell(player, "Ich arbeite gerade. Sag 'stopp', wenn ich aufhören soll.", "I'm working. Say 'stop' if I should quit.");
        return false;
    }

    public boolean allowStayRequest(ServerPlayer player) {
        if (state == BuildState.GATHERING) stopWork(player);
        return true;
    }

    public void handlePlayerChat(ServerPlayer player, String message) {
        if (player == null || message == null || !player.getUUID().equals(citizen.getOwnerUUID())) return;
        String text = message.trim();
        if (text.isEmpty()) return;
        remember("Player: " + text);
        if (proposedOrder != null) {
            RentalOllamaOrderProposal.ReplyKind reply = RentalOllamaOrderProposal.classifyReply(text);
            if (reply != RentalOllamaOrderProposal.ReplyKind.OTHER) {
                String order = proposedOrder;
                proposedOrder = null;
                awaitingChatInput = false;
                if (reply == RentalOllamaOrderProposal.ReplyKind.YES) executeOrder(player, order);
                else tell(player, "Gut, dann nicht.", "Alright, I won't.");
                return;
            }
            proposedOrder = null;
            awaitingChatInput = false;
        }
        if (!executeOrder(player, text)) requestConversationReply(player, text);
    }

    /** Carries out {@code text} if it is an order; false when it is no order. */
    private boolean executeOrder(ServerPlayer player, String text) {
        RentalStorageChatOrderParser.Kind storage = RentalStorageChatOrderParser.parse(text);
        if (storage != RentalStorageChatOrderParser.Kind.NONE) {
            BlockPos lookedAt = player.pick(5.0D, 0.0F, false) instanceof BlockHitResult hit
                    && hit.getType() == HitResult.Type.BLOCK ? hit.getBlockPos() : null;
            RentalStorageChatService.Result result = RentalStorageChatService.execute(player, citizen, storage, lookedAt);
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
                    dropInventory();
                }
                case DROP_ITEMS -> dropItems(player, change.itemId(), change.amount());
                case REPLACE -> {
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
        String blueprintId = RentalCitizenBuildCommandParser.parseBlueprintId(text);
        if (blueprintId != null) {
            initiateBuilding(player, player.blockPosition(), blueprintId, BlueprintMaterialPalette.DEFAULT);
            return true;
        }
        RentalCitizenOrderParser.ParsedOrder wood = RentalCitizenOrderParser.parse(text);
        if (wood.type() == RentalCitizenOrderParser.OrderType.GATHER_WOOD) {
            startGathering(player, Items.OAK_LOG, wood.amount());
            return true;
        }
        RentalPotionOrderParser.ParsedOrder potion = RentalPotionOrderParser.parse(text);
        if (potion.handled()) {
            startBrewing(player, potion);
            return true;
        }
        RentalCitizenResourceOrderParser.ParsedOrder order = RentalCitizenResourceOrderParser.parse(text);
        switch (order.kind()) {
            case GATHER -> {
                Item item = itemById(order.itemId());
                if (item == Items.AIR) return false;
                startGathering(player, item, order.amount());
            }
            case HELP -> tell(player, RentalCitizenResourceOrderParser.help(true), RentalCitizenResourceOrderParser.help(false));
            case CRAFT -> startCrafting(player, itemById(order.itemId()), order.amount());
            case UNSUPPORTED -> tell(player, "Das kann ich noch nicht herstellen.", "I can't make that yet.");
            default -> {
                return false;
            }
        }
        return true;
    }

    private void startGathering(ServerPlayer player, Item item, int amount) {
        if (state == BuildState.BUILDING) {
            tell(player, "Erst baue ich fertig.", "I'll finish building first.");
            return;
        }
        clearOrders();
        gatherItem = item;
        gatherRemaining = Math.max(1, Math.min(RentalCitizenResourceOrderParser.MAX_AMOUNT, amount));
        gatherTarget = null;
        state = BuildState.GATHERING;
        ticksWithoutProgress = 0;
        citizen.setFollowing(false);
        tell(player, "Ich sammle " + gatherRemaining + " " + item.getDescription().getString() + ".",
                "Gathering " + gatherRemaining + " " + item.getDescription().getString() + ".");
    }

    private void startCrafting(ServerPlayer player, Item item, int amount) {
        if (state == BuildState.BUILDING) {
            tell(player, "Erst baue ich fertig.", "I'll finish building first.");
            return;
        }
        if (item == Items.AIR || findCraftingRecipe(item) == null) {
            tell(player, "Das kann ich noch nicht herstellen.", "I can't make that yet.");
            return;
        }
        clearOrders();
        craftItem = item;
        craftRemaining = Math.max(1, Math.min(RentalCitizenResourceOrderParser.MAX_AMOUNT, amount));
        state = BuildState.CRAFTING;
        ticksWithoutProgress = 0;
        citizen.setFollowing(false);
        tell(player, "Ich stelle " + craftRemaining + " " + item.getDescription().getString() + " her.",
                "Crafting " + craftRemaining + " " + item.getDescription().getString() + ".");
    }

    private void startBrewing(ServerPlayer player, RentalPotionOrderParser.ParsedOrder order) {
        if (order.invalidAmount()) {
            say(player, RentalOrderFeedback.text(language(), RentalOrderFeedback.Key.AMOUNT_LIMIT));
            return;
        }
        if (state == BuildState.BUILDING) {
            tell(player, "Erst baue ich fertig.", "I'll finish building first.");
            return;
        }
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
        return RentalPotionBrewingPlan.plan(potionId, container)
                .flatMap(plan -> RentalPotionBrewingPlan.validate(plan, level.potionBrewing()))
                .orElse(null);
    }

    private static String ingredientNames(RentalPotionBrewingPlan.ValidatedPlan plan) {
        List<String> names = new ArrayList<>();
        for (Item item : plan.plan().ingredients()) names.add(item.getDescription().getString());
        return String.join(", ", names);
    }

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
        String description = describeWork();
        CompoundTag snapshot = new CompoundTag();
        saveWork(snapshot);
        if (!pausedOrders.pause(snapshot)) {
            say(player, RentalOrderFeedback.text(language(), RentalOrderFeedback.Key.BACKLOG_FULL));
            return;
        }
        citizen.stopManagedNavigation();
        state = BuildState.IDLE;
        clearOrders();
        blueprint = null;
        activeBlueprintId = null;
        targetBuildPos = null;
        missingItem = null;
        awaitingChatInput = false;
        say(player, String.format(Locale.ROOT, RentalOrderFeedback.text(language(), RentalOrderFeedback.Key.PAUSED), description));
    }

    /** Continues the newest paused order; a running order is paused in its place. */
    private void resumeWork(ServerPlayer player) {
        CompoundTag active = null;
        if (isWorking()) {
            active = new CompoundTag();
            saveWork(active);
        }
        CompoundTag resumed = pausedOrders.resumeAndSwap(active);
        if (resumed == null) {
            say(player, RentalOrderFeedback.text(language(), RentalOrderFeedback.Key.NO_PAUSED));
            return;
        }
        citizen.stopManagedNavigation();
        clearOrders();
        missingItem = null;
        awaitingChatInput = false;
        loadWork(resumed);
        ticksWithoutProgress = 0;
        citizen.setFollowing(false);
        say(player, String.format(Locale.ROOT, RentalOrderFeedback.text(language(), RentalOrderFeedback.Key.RESUMED), describeWork()));
    }

    private String describeWork() {
        return switch (state) {
            case BUILDING -> "build " + activeBlueprintId;
            case GATHERING -> "gather " + gatherRemaining + " " + BuiltInRegistries.ITEM.getKey(gatherItem).getPath();
            case CRAFTING -> "craft " + craftRemaining + " " + BuiltInRegistries.ITEM.getKey(craftItem).getPath();
            case BREWING_POTION -> "brew " + brewRemaining + " " + brewPlan.plan().potionId().getPath();
            default -> state.name().toLowerCase(Locale.ROOT);
        };
    }

    private void clearGather() {
        gatherItem = null;
        gatherRemaining = 0;
        gatherTarget = null;
    }

    /** Ends the gather, craft and brew orders; a leased brewing stand is given back. */
    private void clearOrders() {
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
    }

    // ==================== CONVERSATION ====================

    /** Asks the owner's Ollama for an answer; an order it proposes waits for the owner's yes. */
    private void requestConversationReply(ServerPlayer player, String text) {
        long requestId = NpcOllamaRequestRegistry.issue(citizen, player, NpcOllamaRequestRegistry.Channel.RENTAL);
        if (requestId == 0L) return;
        String persona = "Du bist " + citizen.getRentalCitizenName() + ", ein gemieteter Arbeiter in Minecraft. "
                + "Du sammelst Rohstoffe und baust Baupläne. Zustand: " + state + ".";
        PacketDistributor.sendToPlayer(player, new RequestOllamaChatS2C(citizen.getId(), citizen.getRentalCitizenName(), persona,
                text, String.join("\n", history), VoiceChatConfig.DEFAULT_CITIZEN_VOICE.get(), requestId, true));
    }

    /** Takes a model-proposed order as a question to the owner; the visible text is returned. */
    public String acceptOllamaOrderProposal(ServerPlayer sender, long requestId, String text, String proposalWire) {
        RentalOllamaOrderProposal.Proposal proposal = proposalWire == null || proposalWire.isBlank()
                ? null : RentalOllamaOrderProposal.parse(proposalWire);
        if (proposal == null) return text;
        proposedOrder = RentalOllamaOrderProposal.canonicalCommand(proposal);
        awaitingChatInput = true;
        RentalCitizenChatHandler.startChatSession(sender.getUUID(), citizen);
        String question = german() ? " Soll ich: " + proposedOrder + "? (ja/nein)" : " Shall I: " + proposedOrder + "? (yes/no)";
        return (text == null ? "" : text) + question;
    }

    /** A reply that claims finished work the citizen has not done is not passed on. */
    public String validateOllamaConversationResponse(ServerPlayer sender, String text) {
        if (text != null && !isWorking() && proposedOrder == null && RentalOllamaWorkClaimGuard.claimsWorkExecution(text)) {
            return german() ? "Sag mir genau, was ich tun soll, dann mache ich es." : "Tell me exactly what to do and I'll do it.";
        }
        return text == null ? "" : text;
    }

    public Component componentForOllamaResponse(ServerPlayer sender, String text, String proposalWire) {
        return Component.literal(text);
    }

    public void recordOllamaAssistantResponse(String text) {
        remember(citizen.getRentalCitizenName() + ": " + text);
    }

    public void onConversationEnded(UUID playerId) {
        if (playerId.equals(citizen.getOwnerUUID())) {
            proposedOrder = null;
            awaitingChatInput = false;
        }
    }

    /** Lines the owner wrote while this manager was not loaded. */
    private void processQueuedChatReply() {
        String queued = RentalCitizenChatHandler.pollQueuedReply(citizen.getUUID());
        ServerPlayer owner = owner();
        if (queued != null && owner != null) handlePlayerChat(owner, queued);
    }

    private void remember(String line) {
        history.addLast(line);
        while (history.size() > MAX_HISTORY) history.removeFirst();
    }

    // ==================== TICK ====================

    public void tick() {
        if (citizen.isRemoved() || !citizen.isAlive()) return;
        citizen.setNoGravity(false);
        if (pendingOrder != null) {
            String order = pendingOrder;
            pendingOrder = null;
            ServerPlayer owner = owner();
            // The replaced order is kept for a later resume.
            if (isWorking()) {
                CompoundTag snapshot = new CompoundTag();
                saveWork(snapshot);
                pausedOrders.pause(snapshot);
            }
            state = BuildState.IDLE;
            clearOrders();
            if (owner != null) executeOrder(owner, order);
            return;
        }
        // Waiting for the owner's material is no stall.
        if (isWorking() && missingItem != null) return;
        if (++ticksWithoutProgress > STALL_TICKS) {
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
            default -> { }
        }
    }

    private void tickBuilding() {
        if (blueprint == null) return;
        BuildBlockEntry next = blueprint.getNextBlock(citizen.blockPosition());
        if (next == null) {
            finishBuilding();
            return;
        }
        BlockPos pos = next.getPosition();
        BlockState wanted = next.getBlockState();
        if (BlueprintStateMatcher.matches(wanted, level.getBlockState(pos))) {
            blueprint.markBlockCompleted(pos);
            ticksWithoutProgress = 0;
            return;
        }
        if (!reach(pos)) return;
        if (wanted.isAir()) {
            collectDrops(pos);
            level.destroyBlock(pos, false, citizen);
        } else {
            Item item = wanted.getBlock().asItem();
            if (item != Items.AIR && !takeFromInventory(item)) {
                missingItem = item;
                awaitingChatInput = true;
                tell(owner(), "Mir fehlt " + item.getDescription().getString() + ". Leg es mir bitte ins Inventar.",
                        "I'm missing " + item.getDescription().getString() + ". Please put it in my inventory.");
                return;
            }
            if (!level.getBlockState(pos).isAir()) collectDrops(pos);
            level.setBlockAndUpdate(pos, wanted);
        }
        citizen.triggerWorkSwing();
        blueprint.markBlockCompleted(pos);
        ticksWithoutProgress = 0;
    }

    private void finishBuilding() {
        state = BuildState.COMPLETED;
        ServerPlayer owner = owner();
        BlueprintCompletionHooks.run(level, activeBlueprintId, 1, blueprint, citizen.getOwnerUUID(),
                owner == null ? "" : owner.getName().getString());
        tell(owner, "Fertig gebaut: " + activeBlueprintId + ".", "Finished building " + activeBlueprintId + ".");
        blueprint = null;
        activeBlueprintId = null;
        targetBuildPos = null;
    }

    private void tickGathering() {
        if (gatherRemaining <= 0) {
            state = BuildState.COMPLETED;
            tell(owner(), "Fertig gesammelt.", "Done gathering.");
            clearGather();
            return;
        }
        Predicate<BlockState> wanted = gatherFilter(gatherItem);
        if (gatherTarget == null || !wanted.test(level.getBlockState(gatherTarget))) {
            gatherTarget = findNearest(wanted);
            if (gatherTarget == null) {
                state = BuildState.IDLE;
                tell(owner(), "Hier in der Nähe finde ich nichts mehr davon.", "I can't find any more of that nearby.");
                clearGather();
                return;
            }
        }
        if (!reach(gatherTarget)) return;
        int before = count(gatherItem);
        collectDrops(gatherTarget);
        level.destroyBlock(gatherTarget, false, citizen);
        citizen.triggerWorkSwing();
        gatherRemaining -= Math.max(1, count(gatherItem) - before);
        gatherTarget = null;
        ticksWithoutProgress = 0;
    }

    // ==================== CRAFTING ====================

    /**
     * One crafting step per tick: the planner orders the recipes of the order and of its
     * craftable ingredients; the first one whose ingredients are at hand is crafted once.
     */
    private void tickCrafting() {
        if (craftRemaining <= 0) {
            state = BuildState.COMPLETED;
            tell(owner(), "Fertig hergestellt.", "Done crafting.");
            clearOrders();
            return;
        }
        Map<Item, CraftingRecipe> known = new HashMap<>();
        Map<Item, Integer> available = new HashMap<>();
        for (int slot = 0; slot < citizen.getInventory().getContainerSize(); slot++) {
            ItemStack stack = citizen.getInventory().getItem(slot);
            if (!stack.isEmpty()) available.merge(stack.getItem(), stack.getCount(), Integer::sum);
        }
        // Crafted items of this order already count as delivered.
        available.put(craftItem, 0);
        RentalBlueprintRecipePlanner.Plan<Item> plan = planCrafting(known, available, item -> false);
        // Reversible recipes (ingot and block) form cycles: then only the ordered item is crafted.
        if (!plan.complete()) plan = planCrafting(known, available, item -> item != craftItem);
        if (!plan.complete() || plan.recipes().isEmpty()) {
            state = BuildState.IDLE;
            tell(owner(), "Das kann ich nicht herstellen.", "I can't craft that.");
            clearOrders();
            return;
        }
        for (RentalRecipeDemandPlanner.Recipe<Item> step : plan.recipes()) {
            Item output = step.output();
            if (plan.demand().getOrDefault(output, 0) <= available.getOrDefault(output, 0)) continue;
            CraftingRecipe recipe = known.get(output);
            List<Integer> slots = recipe == null ? null : ingredientSlots(recipe);
            if (slots == null) continue;
            if (needsCraftingTable(recipe)) {
                if (craftTable == null || !level.getBlockState(craftTable).is(Blocks.CRAFTING_TABLE)) {
                    craftTable = findNearest(s -> s.is(Blocks.CRAFTING_TABLE));
                }
                if (craftTable == null) {
                    state = BuildState.IDLE;
                    tell(owner(), "Dafür brauche ich eine Werkbank in der Nähe.", "I need a crafting table nearby for that.");
                    clearOrders();
                    return;
                }
                if (!reach(craftTable)) return;
            }
            for (int slot : slots) citizen.getInventory().removeItem(slot, 1);
            ItemStack result = recipe.getResultItem(level.registryAccess()).copy();
            if (output == craftItem) craftRemaining -= result.getCount();
            ItemStack rest = citizen.getInventory().addItem(result);
            if (!rest.isEmpty()) citizen.spawnAtLocation(rest);
            citizen.triggerWorkSwing();
            ticksWithoutProgress = 0;
            return;
        }
        askForIngredients(plan, available);
    }

    /** The ordered item still to craft, expanded into what its recipes need. */
    private RentalBlueprintRecipePlanner.Plan<Item> planCrafting(Map<Item, CraftingRecipe> known, Map<Item, Integer> available,
                                                                 Predicate<Item> terminal) {
        return RentalBlueprintRecipePlanner.expand(Map.of(craftItem, craftRemaining), available, terminal, item -> {
            CraftingRecipe recipe = findCraftingRecipe(item);
            if (recipe == null) return null;
            Map<Item, Integer> ingredients = new LinkedHashMap<>();
            for (Ingredient ingredient : recipe.getIngredients()) {
                if (!ingredient.isEmpty()) ingredients.merge(representative(ingredient), 1, Integer::sum);
            }
            int output = recipe.getResultItem(level.registryAccess()).getCount();
            // Packing recipes (nine into a block, a block into nine) are not used for ingredients.
            if (item != craftItem && (output == 9 || ingredients.size() == 1 && ingredients.containsValue(9))) return null;
            known.put(item, recipe);
            return new RentalRecipeDemandPlanner.Recipe<>(item, output, ingredients);
        });
    }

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
            if (count(choice.getItem()) > 0) return choice.getItem();
        }
        return ingredient.getItems()[0].getItem();
    }

    /** Inventory slots for one craft of {@code recipe}, one entry per ingredient; null when one is missing. */
    private List<Integer> ingredientSlots(CraftingRecipe recipe) {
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
        if (recipe instanceof ShapedRecipe shaped) return shaped.getWidth() > 2 || shaped.getHeight() > 2;
        return recipe.getIngredients().stream().filter(i -> !i.isEmpty()).count() > 4;
    }

    // ==================== BREWING ====================

    /**
     * Brews at a leased brewing stand nearby in batches of up to three bottles: water bottles go
     * in, the plan's next ingredient goes on top, finished potions come out into the inventory.
     */
    private void tickBrewing() {
        if (brewPlan == null) {
            state = BuildState.IDLE;
            return;
        }
        if (brewRemaining <= 0) {
            state = BuildState.COMPLETED;
            tell(owner(), "Fertig gebraut.", "Done brewing.");
            clearOrders();
            return;
        }
        if (brewStand == null || !level.getBlockState(brewStand).is(Blocks.BREWING_STAND)) {
            brewStand = findNearest(s -> s.is(Blocks.BREWING_STAND));
            if (brewStand == null) {
                state = BuildState.IDLE;
                tell(owner(), "Dafür brauche ich einen Braustand in der Nähe.", "I need a brewing stand nearby for that.");
                clearOrders();
                return;
            }
        }
        if (!reach(brewStand)) return;
        // Another worker's lease: wait until it runs out.
        if (citizen.getOwnerUUID() == null
                || !RentalBrewingStandLease.acquire(level, brewStand, citizen.getOwnerUUID(), citizen.getUUID())
                || !(level.getBlockEntity(brewStand) instanceof BrewingStandBlockEntity stand)) return;
        int lowestStage = Integer.MAX_VALUE;
        for (int slot = 0; slot < 3; slot++) {
            ItemStack bottle = stand.getItem(slot);
            if (bottle.isEmpty()) continue;
            if (brewPlan.isOutput(bottle)) {
                brewRemaining -= bottle.getCount();
                ItemStack rest = citizen.getInventory().addItem(stand.removeItemNoUpdate(slot));
                if (!rest.isEmpty()) citizen.spawnAtLocation(rest);
                stand.setChanged();
                ticksWithoutProgress = 0;
                continue;
            }
            int stage = brewPlan.stageOf(bottle);
            if (stage < 0) {
                state = BuildState.IDLE;
                tell(owner(), "Im Braustand steht etwas anderes.", "Something else is in the brewing stand.");
                clearOrders();
                return;
            }
            lowestStage = Math.min(lowestStage, stage);
        }
        if (lowestStage == Integer.MAX_VALUE) {
            if (brewRemaining > 0) fillWaterBottles(stand);
            return;
        }
        if (stand.getItem(4).isEmpty() && takeFromInventory(Items.BLAZE_POWDER)) stand.setItem(4, new ItemStack(Items.BLAZE_POWDER));
        Item next = brewPlan.nextIngredient(lowestStage);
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
        ItemStack water = brewPlan.stages().get(0);
        int placed = 0;
        for (int slot = 0; slot < citizen.getInventory().getContainerSize() && placed < Math.min(3, brewRemaining); slot++) {
            ItemStack stack = citizen.getInventory().getItem(slot);
            while (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, water) && placed < Math.min(3, brewRemaining)) {
                stand.setItem(placed++, stack.split(1));
            }
        }
        if (placed == 0) {
            waitForItem(water.getItem());
            return;
        }
        citizen.getInventory().setChanged();
        stand.setChanged();
        citizen.triggerWorkSwing();
        ticksWithoutProgress = 0;
    }

    private void waitForItem(Item item) {
        missingItem = item;
        awaitingChatInput = true;
        String name = item == Items.POTION ? (german() ? "Wasserflaschen" : "water bottles") : item.getDescription().getString();
        tell(owner(), "Mir fehlt " + name + ". Leg es mir bitte ins Inventar.", "I'm missing " + name + ". Please put it in my inventory.");
    }

    /** Walks to within working reach of {@code pos}; true once there. */
    private boolean reach(BlockPos pos) {
        if (citizen.blockPosition().distSqr(pos) <= WORK_REACH_SQ) {
            citizen.stopManagedNavigation();
            return true;
        }
        // A new path at most once a second; the navigator replans on its own in between.
        if (!citizen.hasActiveSmartNavigation() && ticksWithoutProgress % 20 == 1) citizen.smartNavigateTo(pos, 1.0);
        return false;
    }

    private static Predicate<BlockState> gatherFilter(Item item) {
        if (item == Items.OAK_LOG) return s -> s.is(BlockTags.LOGS);
        if (item == Items.COBBLESTONE) return s -> s.is(Blocks.STONE) || s.is(Blocks.COBBLESTONE);
        return s -> !s.isAir() && s.getBlock().asItem() == item;
    }

    private BlockPos findNearest(Predicate<BlockState> wanted) {
        BlockPos center = citizen.blockPosition();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-GATHER_RADIUS, -8, -GATHER_RADIUS),
                center.offset(GATHER_RADIUS, 8, GATHER_RADIUS))) {
            if (!level.isLoaded(pos) || !wanted.test(level.getBlockState(pos))) continue;
            double dist = pos.distSqr(center);
            if (dist < bestDist) {
                bestDist = dist;
                best = pos.immutable();
            }
        }
        return best;
    }

    // ==================== INVENTORY ====================

    /** The owner put something in: a build waiting for material goes on. */
    public void onInventoryChanged() {
        if (missingItem != null && count(missingItem) > 0) {
            missingItem = null;
            awaitingChatInput = false;
            ticksWithoutProgress = 0;
        }
    }

    private void collectDrops(BlockPos pos) {
        for (ItemStack drop : Block.getDrops(level.getBlockState(pos), level, pos, level.getBlockEntity(pos), citizen, ItemStack.EMPTY)) {
            ItemStack rest = citizen.getInventory().addItem(drop);
            if (!rest.isEmpty()) citizen.spawnAtLocation(rest);
        }
    }

    private boolean takeFromInventory(Item item) {
        for (int slot = 0; slot < citizen.getInventory().getContainerSize(); slot++) {
            ItemStack stack = citizen.getInventory().getItem(slot);
            if (stack.is(item)) {
                stack.shrink(1);
                citizen.getInventory().setChanged();
                return true;
            }
        }
        return false;
    }

    private int count(Item item) {
        return item == null ? 0 : citizen.getInventory().countItem(item);
    }

    private void dropInventory() {
        for (int slot = 0; slot < citizen.getInventory().getContainerSize(); slot++) {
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
        int wanted = amount > 0 ? amount : Integer.MAX_VALUE;
        int dropped = 0;
        for (int slot = 0; slot < citizen.getInventory().getContainerSize() && dropped < wanted; slot++) {
            if (item == Items.AIR || !citizen.getInventory().getItem(slot).is(item)) continue;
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

    public void onDirectHostileHuntKill(Entity killed) {
        LOGGER.debug("Rental citizen {} killed {}", citizen.getUUID(), killed.getType());
        ticksWithoutProgress = 0;
    }

    /** The unfinished Town Hall as a recovery snapshot, or null when none is being built. */
    public CompoundTag captureTownHallRecovery() {
        if (state != BuildState.BUILDING || !"townhall".equals(activeBlueprintId)) return null;
        CompoundTag tag = new CompoundTag();
        saveWork(tag);
        return RentalTownHallRecoveryStore.copySnapshot(tag);
    }

    /** Takes over a Town Hall the owner's previous worker left unfinished nearby. */
    public void offerTownHallRecovery(ServerPlayer player) {
        if (isWorking() || !player.getUUID().equals(citizen.getOwnerUUID())) return;
        RentalTownHallRecoveryStore store = RentalTownHallRecoveryStore.get(level);
        RentalTownHallRecoveryStore.Recovery recovery = store.findNearest(level, player.getUUID(), citizen.blockPosition(), 128);
        if (recovery == null || !store.claim(level, player.getUUID(), recovery.id())) return;
        loadWork(recovery.snapshot());
        tell(player, "Ich baue das unfertige Rathaus bei " + recovery.anchor().toShortString() + " weiter.",
                "I'll continue the unfinished Town Hall at " + recovery.anchor().toShortString() + ".");
    }

    // ==================== SAVE / LOAD ====================

    public void saveToNBT(CompoundTag tag) {
        saveWork(tag);
        ListTag paused = new ListTag();
        paused.addAll(pausedOrders.snapshots());
        if (!paused.isEmpty()) tag.put("PausedOrders", paused);
    }

    public void loadFromNBT(CompoundTag tag) {
        loadWork(tag);
        List<CompoundTag> paused = new ArrayList<>();
        ListTag list = tag.getList("PausedOrders", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) paused.add(list.getCompound(i));
        pausedOrders.restoreAll(paused);
    }

    /** The running order alone: also the snapshot of a paused order and of a Town Hall recovery. */
    private void saveWork(CompoundTag tag) {
        tag.putString("State", state.name());
        if (activeBlueprintId != null && targetBuildPos != null && blueprint != null) {
            tag.putString("ActiveBlueprintId", activeBlueprintId);
            tag.putLong("TargetBuildPos", targetBuildPos.asLong());
            tag.putString("MaterialPalette", palette.encode());
            ListTag done = new ListTag();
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
        }
        if (craftItem != null) {
            tag.putString("CraftItem", BuiltInRegistries.ITEM.getKey(craftItem).toString());
            tag.putInt("CraftRemaining", craftRemaining);
        }
        if (brewPlan != null) {
            tag.putString("BrewPotion", brewPlan.plan().potionId().toString());
            tag.putString("BrewContainer", brewPlan.plan().container().name());
            tag.putInt("BrewRemaining", brewRemaining);
        }
    }

    private void loadWork(CompoundTag tag) {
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
        if (state == BuildState.BUILDING && blueprint == null) state = BuildState.IDLE;
        clearGather();
        craftItem = null;
        craftRemaining = 0;
        craftTable = null;
        brewPlan = null;
        brewRemaining = 0;
        brewStand = null;
        if (tag.contains("GatherItem")) {
            Item item = itemById(tag.getString("GatherItem"));
            gatherItem = item == Items.AIR ? null : item;
            gatherRemaining = tag.getInt("GatherRemaining");
        }
        if (state == BuildState.GATHERING && gatherItem == null) state = BuildState.IDLE;
        if (tag.contains("CraftItem")) {
            Item item = itemById(tag.getString("CraftItem"));
            craftItem = item == Items.AIR ? null : item;
            craftRemaining = tag.getInt("CraftRemaining");
        }
        if (state == BuildState.CRAFTING && craftItem == null) state = BuildState.IDLE;
        if (tag.contains("BrewPotion")) {
            for (RentalPotionOrderParser.ContainerKind container : RentalPotionOrderParser.ContainerKind.values()) {
                if (container.name().equals(tag.getString("BrewContainer"))) brewPlan = brewingPlan(tag.getString("BrewPotion"), container);
            }
            brewRemaining = tag.getInt("BrewRemaining");
        }
        if (state == BuildState.BREWING_POTION && brewPlan == null) state = BuildState.IDLE;
    }

    private static Item itemById(String itemId) {
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        return id == null ? Items.AIR : BuiltInRegistries.ITEM.get(id);
    }

    // ==================== MESSAGES ====================

    private ServerPlayer owner() {
        UUID ownerUuid = citizen.getOwnerUUID();
        return ownerUuid == null ? null : level.getServer().getPlayerList().getPlayer(ownerUuid);
    }

    private boolean german() {
        UUID ownerUuid = citizen.getOwnerUUID();
        return ownerUuid == null || PlayerLanguageManager.isGerman(ownerUuid);
    }

    private String language() {
        UUID ownerUuid = citizen.getOwnerUUID();
        return ownerUuid == null ? "de" : PlayerLanguageManager.getLanguageCode(ownerUuid);
    }

    private void tell(ServerPlayer player, String german, String english) {
        say(player, german() ? german : english);
    }

    private void say(ServerPlayer player, String text) {
        if (player == null) return;
        remember(citizen.getRentalCitizenName() + ": " + text);
        player.sendSystemMessage(Component.literal("§6[" + citizen.getRentalCitizenName() + "] §f" + text));
    }
}
