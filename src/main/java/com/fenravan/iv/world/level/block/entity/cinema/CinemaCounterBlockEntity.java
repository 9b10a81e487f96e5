package com.fenravan.iv.world.level.block.entity.cinema;

import com.fenravan.iv.citizen.conversation.ConversationModeManager;
import com.fenravan.iv.citizen.conversation.adapter.CinemaCounterPartner;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.tts.CitizenSpeechSystem;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.item.CinemaTicketItem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cinema Counter Block Entity
 * 
 * The counter itself manages chat interactions via employee citizen:
 * - Detects nearby players
 * - Sends messages when players approach
 * - Monitors player chat messages
 * - Processes yes/no responses
 * - Handles ticket purchases
 * 
 * The assigned CitizenEntity acts as the "voice" of the counter.
 */
public class CinemaCounterBlockEntity extends BlockEntity {
    private static final Logger LOGGER = LoggerFactory.getLogger(CinemaCounterBlockEntity.class);
    
    // NBT Keys
    private static final String TAG_EMPLOYEE_UUID = "EmployeeUUID";
    private static final String TAG_EMPLOYEE_NAME = "EmployeeName";
    private static final String TAG_TICKET_PRICE = "TicketPrice";
    private static final String TAG_CASH_REGISTER_POS = "CashRegisterPos";
    private static final String TAG_CINEMA_NAME = "CinemaName";
    private static final String TAG_TICKETS_SOLD = "TicketsSold";
    
    // State
    private UUID assignedEmployeeUUID;
    private String employeeName = "";
    private long ticketPrice = 50; // V$
    private BlockPos linkedCashRegisterPos;
    private String cinemaName = "Kino";
    private int ticketsSold = 0;
    
    // Player interaction tracking
    private final Map<UUID, ConversationState> playerConversations = new ConcurrentHashMap<>();
    private final Map<UUID, Long> playerCooldowns = new ConcurrentHashMap<>(); // Prevent spam
    
    // Player queue system - only one player can use counter at a time
    private final Deque<UUID> playerQueue = new ArrayDeque<>();
    private UUID currentlyServingPlayer = null;
    
    // Constants
    private static final long COOLDOWN_MS = 3000L; // 3 seconds between major interactions
    private static final long CONVERSATION_TIMEOUT_MS = 30000L; // Remove inactive conversations after 30s
    
    // Conversation states
    private enum ConversationState {
        NONE,
        GREETED,              // Greeted, awaiting buy decision
        AWAITING_CONFIRM      // Waiting for yes/no confirmation
    }
    
    // Keywords
    private static final Set<String> YES_WORDS = Set.of(
        "ja", "yes", "ok", "okay", "sure", "yep", "yeah", "yup",
        "klar", "gerne", "bitte", "sicher", "natuerlich", "natürlich", "jawohl",
        "si", "oui", "da", "tak", "evet", "hai",
        "kaufen", "buy", "purchase", "ticket", "karte"
    );
    
    private static final Set<String> NO_WORDS = Set.of(
        "nein", "no", "nope", "nah", "nö", "ne", "nicht", "kein",
        "never", "non", "nyet", "hayir",
        "cancel", "abbrechen", "weg"
    );
    
    public CinemaCounterBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CINEMA_COUNTER.get(), pos, state);
    }
    
    /**
     * Main tick - monitors nearby players and manages conversations
     * Only runs server-side.
     */
    public void serverTick(Level level, BlockPos pos, BlockState state) {
        if (level.isClientSide()) return;
        
        // Clean up old conversations and remove players from queue
        long now = System.currentTimeMillis();
        // A conversation is dropped once its player has been quiet for more than
        // CONVERSATION_TIMEOUT_MS, measured from the last playerCooldowns entry. A missing entry
        // counts as expired. Entries in state NONE are removed here as well, which frees the map
        // for players who finished.
        playerConversations.entrySet().removeIf(entry -> {
            Long lastInteraction = playerCooldowns.get(entry.getKey());
            if (lastInteraction == null || now - lastInteraction > CONVERSATION_TIMEOUT_MS) {
                // Remove from queue too
                playerQueue.remove(entry.getKey());
                if (entry.getKey().equals(currentlyServingPlayer)) {
                    currentlyServingPlayer = null;
                }
                return true;
            }
            return false;
        });
        
        // Serve next player in queue if no one is being served
        if (currentlyServingPlayer == null && !playerQueue.isEmpty()) {
            currentlyServingPlayer = playerQueue.poll();
        }
        
        // Check for nearby players every 40 ticks (2 seconds)
        if (level.getGameTime() % 40 == 0) {
            checkNearbyPlayers((ServerLevel) level, pos);
        }
    }
    
    /**
     * Detects nearby players and greets them (queue system)
     */
    private void checkNearbyPlayers(ServerLevel level, BlockPos pos) {
        // With no employee assigned, nobody is greeted automatically. Greeting by direct
        // interaction still works through onPlayerInteract.
        if (assignedEmployeeUUID == null) return;
        
        double detectionRange = 3.0;
        // The box is the block's cell grown by 3 blocks on every side, so it spans 7x7x7 blocks
        // around the counter.
        AABB detectionBox = new AABB(pos).inflate(detectionRange);
        
        List<ServerPlayer> nearbyPlayers = level.getEntitiesOfClass(
            ServerPlayer.class,
            detectionBox
        );
        
        for (ServerPlayer player : nearbyPlayers) {
            UUID playerId = player.getUUID();
            
            ConversationState state = playerConversations.getOrDefault(playerId, ConversationState.NONE);
            
            // Only greet if not already interacting
            if (state == ConversationState.NONE) {
                greetPlayer(player);
            }
        }
    }
    
    /**
     * Greets a player and initiates conversation
     * Implements queue system - only serve one player at a time
     */
    private void greetPlayer(ServerPlayer player) {
        // The cooldown prevents repeated greetings, because every branch below stamps the current
        // time for this player.
        if (isOnCooldown(player.getUUID())) return;
        
        UUID playerId = player.getUUID();
        
        // Add to queue if not already there
        if (!playerQueue.contains(playerId)) {
            playerQueue.add(playerId);
        }
        
        // If no one is being served, start serving this player
        if (currentlyServingPlayer == null) {
            currentlyServingPlayer = playerId;
        }
        
        // Only serve the player if they're first in queue
        if (!playerId.equals(currentlyServingPlayer)) {
            // Tell them to wait
            int position = 0;
            for (UUID id : playerQueue) {
                if (id.equals(playerId)) break;
                position++;
            }
            
            player.sendSystemMessage(Component.literal("§e[" + getSpeakerName() + "] §fEinen Moment bitte, Sie sind Nummer " + (position + 1) + " in der Warteschlange."));
            
            // Waiting players are also marked GREETED, so checkNearbyPlayers will not greet them
            // again. That same mark is what lets their chat replies be processed.
            playerConversations.put(playerId, ConversationState.GREETED);
            playerCooldowns.put(playerId, System.currentTimeMillis());
            return;
        }
        
        String greeting = String.format("Willkommen im %s! Möchten Sie eine Kinokarte kaufen? Preis: %s.",
            cinemaName,
            OnlineSafeCurrencyV39.format(ticketPrice)
        );
        
        CitizenEntity citizen = findAssignedCitizen();
        if (citizen != null) {
            CitizenSpeechSystem.speakToPlayer(citizen, getSpeakerName(), greeting, player);
        } else {
            // Fallback: Send directly if citizen not found
            player.sendSystemMessage(Component.literal("§e[" + getSpeakerName() + "] §f" + greeting));
        }
        
        playerConversations.put(playerId, ConversationState.GREETED);
        playerCooldowns.put(playerId, System.currentTimeMillis());
        ConversationModeManager.getInstance().startConversation(player, new CinemaCounterPartner(this));
    }
    
    /**
     * Greets a player through the given employed citizen.
     * 
     * @param citizen The employed citizen who is the source of the "voice"
     * @param player The player to interact with
     */
    public void greetPlayerFromCitizen(CitizenEntity citizen, ServerPlayer player) {
        // This does the same as greetPlayer, but always speaks through the given citizen, with no
        // system-message fallback. The queue and state bookkeeping must stay identical to
        // greetPlayer.
        if (isOnCooldown(player.getUUID())) return;
        
        UUID playerId = player.getUUID();
        
        // Add to queue if not already there
        if (!playerQueue.contains(playerId)) {
            playerQueue.add(playerId);
        }
        
        // If no one is being served, start serving this player
        if (currentlyServingPlayer == null) {
            currentlyServingPlayer = playerId;
        }
        
        // Only serve the player if they're first in queue
        if (!playerId.equals(currentlyServingPlayer)) {
            // Tell them to wait
            int position = 0;
            for (UUID id : playerQueue) {
                if (id.equals(playerId)) break;
                position++;
            }
            
            CitizenSpeechSystem.speakToPlayer(citizen, getSpeakerName(), 
                "Einen Moment bitte, Sie sind Nummer " + (position + 1) + " in der Warteschlange.", player);
            
            playerConversations.put(playerId, ConversationState.GREETED);
            playerCooldowns.put(playerId, System.currentTimeMillis());
            return;
        }
        
        String greeting = String.format("Willkommen im %s! Möchten Sie eine Kinokarte kaufen? Preis: %s.",
            cinemaName,
            OnlineSafeCurrencyV39.format(ticketPrice)
        );
        
        // Speak from the employed citizen
        CitizenSpeechSystem.speakToPlayer(citizen, getSpeakerName(), greeting, player);
        
        playerConversations.put(playerId, ConversationState.GREETED);
        playerCooldowns.put(playerId, System.currentTimeMillis());
        ConversationModeManager.getInstance().startConversation(player, new CinemaCounterPartner(this));
    }
    
    /**
     * Processes player chat messages
     * 
     * @param player The player who sent the message
     * @param message The chat message content
     */
    public void handlePlayerChatMessage(ServerPlayer player, String message) {
        UUID playerId = player.getUUID();
        ConversationState state = playerConversations.getOrDefault(playerId, ConversationState.NONE);
        
        // Only players who were greeted (or told to wait) get a reply. A player in the queue who
        // is not currently being served can still buy here, because this method never checks
        // currentlyServingPlayer.
        if (state == ConversationState.NONE) return;
        
        // The text is lowercased with the default locale before matching, so the keyword sets must
        // stay lowercase to match.
        String lowerMessage = message.toLowerCase().trim();
        
        // Yes is tested first, so a mixed reply such as "no ticket" still leads to a purchase
        // attempt because "ticket" is in YES_WORDS.
        if (isYes(lowerMessage)) {
            attemptTicketPurchase(player);
        } else if (isNo(lowerMessage)) {
            declinePurchase(player);
        } else {
            CitizenEntity citizen = findAssignedCitizen();
            String hint = "Entschuldigung, ich habe Sie nicht verstanden. Möchten Sie eine Karte kaufen? Ja oder Nein?";
            if (citizen != null) {
                CitizenSpeechSystem.speakToPlayer(citizen, getSpeakerName(), hint, player);
            } else {
                player.sendSystemMessage(Component.literal("§e[" + getSpeakerName() + "] §f" + hint));
            }
        }
        
        // Every handled message refreshes the timestamp, which both resets the 30 s conversation
        // timeout in serverTick and starts a new 3 s greeting cooldown.
        playerCooldowns.put(playerId, System.currentTimeMillis());
    }
    
    private boolean isYes(String msg) {
        for (String word : YES_WORDS) {
            // Matching is by whole word, so a listed word only counts when it stands alone in the
            // message. Because YES_WORDS is checked before NO_WORDS, a message
            // holding words from both lists is treated as yes.
            for (String token : msg.split("[^\\p{L}]+")) {
                if (token.equals(word)) return true;
            }
        }
        return false;
    }
    
    private boolean isNo(String msg) {
        for (String word : NO_WORDS) {
            if (msg.equals(word) || msg.contains(word)) return true;
        }
        return false;
    }
    
    /**
     * Attempts to sell a ticket
     */
    private void attemptTicketPurchase(ServerPlayer player) {
        CitizenEntity citizen = findAssignedCitizen();
        
        // Check if player can afford it
        long playerBalance = OnlineSafeCurrencyV39.getBalance(player);
        // The balance is checked before anything is taken, so a player who cannot afford the
        // ticket loses nothing and keeps their conversation state so they can answer again.
        if (playerBalance < ticketPrice) {
            String msg = String.format("Entschuldigung, Sie haben nicht genug Geld. Sie benötigen %s.",
                OnlineSafeCurrencyV39.format(ticketPrice)
            );
            speak(citizen, msg, player);
            return;
        }
        
        // Deduct money
        OnlineSafeCurrencyV39.removeBalance(player, ticketPrice);
        
        // Create and give ticket
        ItemStack ticket = CinemaTicketItem.createTicket(
            player.getName().getString(),
            player.getUUID(),
            cinemaName,
            System.currentTimeMillis()
        );
        
        // Inventory add can fail when the inventory is full. The ticket is then dropped in the
        // world, so the player always gets the ticket they paid for.
        if (!player.getInventory().add(ticket)) {
            // Inventory full, drop item
            player.drop(ticket, false);
        }
        
        // Add money to linked cash register
        addMoneyToCashRegister(ticketPrice);
        
        // Update stats
        ticketsSold++;
        
        // Confirmation
        String confirmMsg = String.format("Vielen Dank! Hier ist Ihre Kinokarte. Viel Spass im %s!",
            cinemaName
        );
        speak(citizen, confirmMsg, player);
        
        // Ending the conversation sets the state to NONE, which allows a new greeting after the
        // cooldown, and frees the serving slot for serverTick.
        finishServingPlayer(player.getUUID());
        
        LOGGER.info("Player {} purchased cinema ticket for {} V$", 
            player.getName().getString(), ticketPrice);
    }
    
    /**
     * Handles declined purchase
     */
    private void declinePurchase(ServerPlayer player) {
        CitizenEntity citizen = findAssignedCitizen();
        speak(citizen, "Kein Problem, kommen Sie gerne wieder!", player);
        finishServingPlayer(player.getUUID());
    }
    
    /**
     * Finishes serving current player and moves to next in queue
     */
    private void finishServingPlayer(UUID playerId) {
        // The state is set to NONE rather than removed. The entry is then cleared by the timeout
        // pass in serverTick.
        playerConversations.put(playerId, ConversationState.NONE);
        playerQueue.remove(playerId);
        if (playerId.equals(currentlyServingPlayer)) {
            currentlyServingPlayer = null;
            // Next player will be automatically served in serverTick
        }
    }
    
    /**
     * Unified speech helper - uses CitizenSpeechSystem when the citizen is present.
     */
    private void speak(CitizenEntity citizen, String message, ServerPlayer player) {
        if (citizen != null) {
            // Speak from the citizen entity
            CitizenSpeechSystem.speakToPlayer(citizen, getSpeakerName(), message, player);
        } else {
            // Use system message directly (fallback)
            player.sendSystemMessage(Component.literal("§e[" + getSpeakerName() + "] §f" + message));
        }
    }
    
    /**
     * Gets the name to display for speech messages
     */
    private String getSpeakerName() {
        return employeeName.isEmpty() ? "Ticket-Verkäufer" : employeeName;
    }
    
    /**
     * Adds money to linked cash register
     */
    private void addMoneyToCashRegister(long amount) {
        if (level == null) return;
        
        // The register is searched for lazily, on the first sale, and the position found is kept
        // and saved. A link that no longer points at a cash register is dropped and searched again.
        if (linkedCashRegisterPos != null
                && !(level.getBlockEntity(linkedCashRegisterPos) instanceof CinemaCashRegisterBlockEntity)) {
            linkedCashRegisterPos = null;
            setChanged();
        }
        if (linkedCashRegisterPos == null) {
            findAndLinkCashRegister();
        }
        
        if (linkedCashRegisterPos != null) {
            // The link was checked above, so the block at the saved position is a cash register.
            BlockEntity be = level.getBlockEntity(linkedCashRegisterPos);
            if (be instanceof CinemaCashRegisterBlockEntity cashRegister) {
                cashRegister.addMoney(amount);
            }
        }
    }
    
    /**
     * Finds nearby cash register
     */
    private void findAndLinkCashRegister() {
        if (level == null) return;
        
        // The search covers an 11x5x11 box around the counter, and the first match in dx, dy, dz
        // loop order is taken, not the nearest one.
        for (int dx = -5; dx <= 5; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -5; dz <= 5; dz++) {
                    BlockPos checkPos = worldPosition.offset(dx, dy, dz);
                    if (level.getBlockState(checkPos).is(ModBlocks.CINEMA_CASH_REGISTER.get())) {
                        linkedCashRegisterPos = checkPos;
                        setChanged();
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Finds the assigned employee citizen entity
     */
    @Nullable
    private CitizenEntity findAssignedCitizen() {
        if (assignedEmployeeUUID == null || level == null) return null;
        
        // A lookup by UUID only finds the entity while it is loaded in this server level.
        // Otherwise callers fall back to plain system messages.
        if (level instanceof ServerLevel serverLevel) {
            Entity entity = serverLevel.getEntity(assignedEmployeeUUID);
            if (entity instanceof CitizenEntity citizen) {
                return citizen;
            }
        }
        return null;
    }
    
    /**
     * Checks if player is on cooldown
     */
    private boolean isOnCooldown(UUID playerId) {
        Long lastTime = playerCooldowns.get(playerId);
        return lastTime != null && System.currentTimeMillis() - lastTime < COOLDOWN_MS;
    }
    
    /**
     * Checks if a player has an active conversation
     */
    public boolean hasActiveConversation(UUID playerId) {
        ConversationState state = playerConversations.getOrDefault(playerId, ConversationState.NONE);
        return state != ConversationState.NONE;
    }
    
    /**
     * Checks if counter has employee
     */
    public boolean hasEmployee() {
        return assignedEmployeeUUID != null;
    }
    
    /**
     * Gets tickets sold count
     */
    public int getTicketsSold() {
        return ticketsSold;
    }
    
    /**
     * Handles player interaction with shift check for config menu
     */
    public void onPlayerInteract(ServerPlayer player) {
        if (player.isShiftKeyDown()) {
            // Shift-click assigns an employee only when none is set. Once one is assigned,
            // shift-click only shows the configuration.
            if (assignedEmployeeUUID == null) {
                attemptAssignNearbyCitizen(player);
            } else {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.cinema_counter.config")
                    .withStyle(ChatFormatting.GOLD));
                player.sendSystemMessage(Component.literal("§7- Ticket-Preis: §e" + OnlineSafeCurrencyV39.format(ticketPrice)));
                player.sendSystemMessage(Component.literal("§7- Mitarbeiter: §e" + (employeeName.isEmpty() ? "Nicht zugewiesen" : employeeName)));
                player.sendSystemMessage(Component.literal("§7- Kasse verknüpft: §e" + (linkedCashRegisterPos != null ? "Ja" : "Nein")));
                player.sendSystemMessage(Component.literal("§7- Tickets verkauft: §e" + ticketsSold));
                player.sendSystemMessage(Component.literal("§7Shift+Rechtsklick erneut zum Entlassen"));
            }
        } else {
            greetPlayer(player);
        }
    }
    
    /**
     * Attempts to find and assign a nearby unemployed citizen to this counter
     */
    private void attemptAssignNearbyCitizen(ServerPlayer player) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        
        // 100.0 is the squared distance, so the radius is 10 blocks. Candidates come from the
        // worker registry within 1 chunk of the counter's chunk.
        double radiusSq = 100.0;
        List<CitizenEntity> candidates = new ArrayList<>();

        // Use WorkerRegistry to get nearby citizens only
        for (BaseWorkerEntity worker : WorkerRegistry.getInstance()
            .getWorkersInChunkRadius(serverLevel, new ChunkPos(worldPosition), 1)) {
            if (worker instanceof CitizenEntity c) {
                // Check if unemployed/available
                if ("Citizen".equals(c.getCitizenJob()) && c.getJobBlockPosition() == null) {
                    if (c.distanceToSqr(worldPosition.getX(), worldPosition.getY(), worldPosition.getZ()) <= radiusSq) {
                        candidates.add(c);
                    }
                }
            }
        }

        if (candidates.isEmpty()) {
            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.cinema_counter.no_citizen")
                .withStyle(ChatFormatting.RED));
            return;
        }

        // Assign closest candidate
        candidates.sort(Comparator.comparingDouble(c -> c.distanceToSqr(worldPosition.getX(), worldPosition.getY(), worldPosition.getZ())));
        CitizenEntity chosen = candidates.get(0);

        // Set job
        chosen.setCitizenJob("TicketSeller");
        chosen.setJobBlockPosition(worldPosition);
        this.setAssignedEmployee(chosen.getUUID(), chosen.getCitizenName());

        player.sendSystemMessage(Component.literal("§a[Kino-Schalter] " + chosen.getCitizenName() + " wurde als Ticket-Verkäufer zugewiesen!"));
        
        LOGGER.info("Citizen {} assigned as TicketSeller at {}", chosen.getCitizenName(), worldPosition);
    }

    /**
     * Handles player interaction with an item; the item is ignored
     */
    public void onPlayerInteractWithItem(ServerPlayer player, ItemStack stack) {
        onPlayerInteract(player);
    }
    
    // === Setters ===
    
    public void setAssignedEmployee(UUID uuid, String name) {
        this.assignedEmployeeUUID = uuid;
        this.employeeName = name;
        setChanged();
        // The assignment is sent to clients because the employee data is part of the update tag.
        syncToClient();
    }
    
    /**
     * No range check is done here. Non-positive prices are reset to 50 only when the block loads
     * from NBT.
     */
    public void setTicketPrice(long price) {
        this.ticketPrice = price;
        setChanged();
    }
    
    public void setLinkedCashRegister(BlockPos pos) {
        this.linkedCashRegisterPos = pos;
        setChanged();
    }
    
    public void setCinemaName(String name) {
        this.cinemaName = name;
        setChanged();
    }
    
    // === Getters ===
    
    public UUID getAssignedEmployeeUUID() { return assignedEmployeeUUID; }
    public String getEmployeeName() { return employeeName; }
    public long getTicketPrice() { return ticketPrice; }
    public BlockPos getLinkedCashRegisterPos() { return linkedCashRegisterPos; }
    public String getCinemaName() { return cinemaName; }
    
    // === NBT Persistence ===
    
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        
        if (assignedEmployeeUUID != null) {
            tag.putUUID(TAG_EMPLOYEE_UUID, assignedEmployeeUUID);
        }
        tag.putString(TAG_EMPLOYEE_NAME, employeeName);
        tag.putLong(TAG_TICKET_PRICE, ticketPrice);
        tag.putString(TAG_CINEMA_NAME, cinemaName);
        tag.putInt(TAG_TICKETS_SOLD, ticketsSold);
        
        if (linkedCashRegisterPos != null) {
            // The position is stored as three separate ints under the prefixes X/Y/Z.
            // loadAdditional tests only for the X key to decide whether a link exists.
            tag.putInt(TAG_CASH_REGISTER_POS + "X", linkedCashRegisterPos.getX());
            tag.putInt(TAG_CASH_REGISTER_POS + "Y", linkedCashRegisterPos.getY());
            tag.putInt(TAG_CASH_REGISTER_POS + "Z", linkedCashRegisterPos.getZ());
        }
    }
    
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        
        // A missing key leaves the field as it was, which on a fresh entity is null, meaning no
        // employee.
        if (tag.hasUUID(TAG_EMPLOYEE_UUID)) {
            assignedEmployeeUUID = tag.getUUID(TAG_EMPLOYEE_UUID);
        }
        employeeName = tag.getString(TAG_EMPLOYEE_NAME);
        ticketPrice = tag.getLong(TAG_TICKET_PRICE);
        // A missing or invalid price reads as 0, so older or broken data falls back to the default
        // price of 50.
        if (ticketPrice <= 0) ticketPrice = 50;
        
        cinemaName = tag.getString(TAG_CINEMA_NAME);
        if (cinemaName.isEmpty()) cinemaName = "Kino";
        
        ticketsSold = tag.getInt(TAG_TICKETS_SOLD);
        
        if (tag.contains(TAG_CASH_REGISTER_POS + "X")) {
            linkedCashRegisterPos = new BlockPos(
                tag.getInt(TAG_CASH_REGISTER_POS + "X"),
                tag.getInt(TAG_CASH_REGISTER_POS + "Y"),
                tag.getInt(TAG_CASH_REGISTER_POS + "Z")
            );
        }
    }
    
    // === Client Sync ===
    
    @Override
    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
    
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The full saved state, including the employee UUID and sales count, is reused as the
        // client sync payload.
        saveAdditional(tag, registries);
        return tag;
    }
    
    private void syncToClient() {
        if (level != null && !level.isClientSide()) {
            // Flag 3 makes the update reach clients. Old and new state are the same because only
            // the block entity data changed.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }
}
