/*
 * Runs a chat-driven snack sale for players standing near the stand. Every 40 game ticks the
 * server tick finds players within three blocks and greets each one with no active conversation:
 * the menu is spoken through the assigned citizen, or sent as a chat line when that citizen isn't
 * found. Greeting marks the player GREETED, stamps the time and hands the player to the
 * conversation manager, after which handlePlayerChatMessage matches words against the menu. A
 * match checks and deducts the V-Money balance, gives a named copy of the menu item, credits a
 * linked cash register and resets the state to NONE. Two UUID-keyed maps hold conversation state
 * and last interaction time, kept only in memory; the employee and register link are saved.
 */
package com.fenravan.iv.world.level.block.entity.cinema;

import com.fenravan.iv.citizen.conversation.ConversationModeManager;
import com.fenravan.iv.citizen.conversation.adapter.CinemaFoodStandPartner;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.tts.CitizenSpeechSystem;
import com.fenravan.iv.world.entity.CitizenEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Block Entity for Cinema Food Stand.
 * Handles NPC food seller interaction with the safe V-Money currency.
 * 
 * Food Menu:
 * - Popcorn: 25 V$
 * - Nachos: 30 V$
 * - Cola: 15 V$
 * - Saft: 12 V$
 * - Eis: 20 V$
 * - Hotdog: 35 V$
 */
public class CinemaFoodStandBlockEntity extends BlockEntity {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(CinemaFoodStandBlockEntity.class);
    
    // NBT Keys
    private static final String TAG_EMPLOYEE_UUID = "EmployeeUUID";
    private static final String TAG_EMPLOYEE_NAME = "EmployeeName";
    private static final String TAG_CASH_REGISTER_POS = "CashRegisterPos";
    
    // Food menu with prices (safe currency)
    public static final Map<String, Long> MENU_PRICES = new LinkedHashMap<>();
    /**
     * Shared template stacks; attemptPurchase copies one before naming it, so these stay unnamed.
     */
    public static final Map<String, ItemStack> MENU_ITEMS = new HashMap<>();
    
    static {
        MENU_PRICES.put("popcorn", 25L);
        MENU_PRICES.put("nachos", 30L);
        MENU_PRICES.put("cola", 15L);
        MENU_PRICES.put("saft", 12L);
        MENU_PRICES.put("eis", 20L);
        MENU_PRICES.put("hotdog", 35L);
        
        // Items handed out for each product
        MENU_ITEMS.put("popcorn", new ItemStack(Items.WHEAT, 1));
        MENU_ITEMS.put("nachos", new ItemStack(Items.BREAD, 1));
        MENU_ITEMS.put("cola", new ItemStack(Items.HONEY_BOTTLE, 1));
        MENU_ITEMS.put("saft", new ItemStack(Items.POTION, 1));
        MENU_ITEMS.put("eis", new ItemStack(Items.SNOWBALL, 1));
        MENU_ITEMS.put("hotdog", new ItemStack(Items.COOKED_BEEF, 1));
    }
    
    // State
    private UUID assignedEmployeeUUID;
    /**
     * An empty name is shown as "Essens-Verkäufer" in speech and "Nicht zugewiesen" in the config
     * view.
     */
    private String employeeName = "";
    /**
     * Null means no register is linked; sales still go through but credit nothing.
     */
    private BlockPos linkedCashRegisterPos;
    
    // Player conversation states
    private enum ConversationState {
        NONE,
        GREETED,
        AWAITING_ORDER
    }
    
    // Track player states
    private final java.util.Map<UUID, ConversationState> playerConversations = new ConcurrentHashMap<>();
    /**
     * Last interaction time per player in wall-clock milliseconds, written on greeting and on
     * unmatched messages. It drives both the 3-second greeting cooldown and the 30-second
     * conversation timeout.
     */
    private final java.util.Map<UUID, Long> playerCooldowns = new ConcurrentHashMap<>();
    
    // Constants
    private static final long COOLDOWN_MS = 3000L;  // 3 seconds between interactions
    /**
     * Measured from the last stamp in playerCooldowns, not from the greeting, so each unmatched
     * message extends it.
     */
    private static final long CONVERSATION_TIMEOUT_MS = 30000L;  // 30 seconds to respond
    
    public CinemaFoodStandBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CINEMA_FOOD_STAND.get(), pos, state);
    }
    
    /**
     * Server-side tick method.
     */
    public void serverTick(Level level, BlockPos pos, BlockState state) {
        if (level.isClientSide()) return;
        
        // Wall-clock time, so cooldowns and timeouts run in real seconds whatever the tick rate.
        long now = System.currentTimeMillis();
        
        // Clean up old conversations
        playerConversations.entrySet().removeIf(entry -> {
            // A player with no stamp, or a stamp over 30000 ms old, drops back to NONE. Example:
            // greeted at t=0 and silent, the entry goes on the first tick after t=30000 and the
            // player can be greeted on a later scan.
            Long lastInteraction = playerCooldowns.get(entry.getKey());
            return lastInteraction == null || now - lastInteraction > CONVERSATION_TIMEOUT_MS;
        });
        
        // Check nearby players periodically
        if (level.getGameTime() % 40 == 0) {
            checkNearbyPlayers((ServerLevel) level, pos);
        }
    }
    
    /**
     * Check for nearby players and greet them using TTS.
     */
    private void checkNearbyPlayers(ServerLevel level, BlockPos pos) {
        // The one-block box grown by 3 on every side gives a 7 by 7 by 7 area centred on the
        // stand.
        AABB detectionBox = new AABB(pos).inflate(3.0);
        List<ServerPlayer> nearbyPlayers = level.getEntitiesOfClass(ServerPlayer.class, detectionBox);
        
        for (ServerPlayer player : nearbyPlayers) {
            UUID playerId = player.getUUID();
            
            ConversationState currentState = playerConversations.getOrDefault(
                playerId, ConversationState.NONE);
            
            // Players already GREETED are skipped, so the menu isn't repeated on every scan.
            if (currentState == ConversationState.NONE) {
                greetPlayer(player);
            }
        }
    }
    
    /**
     * Greet player and present menu via TTS.
     */
    private void greetPlayer(ServerPlayer player) {
        // Within 3 seconds of the last stamp nothing changes, so the player stays NONE and is
        // tried again on a later scan.
        if (isOnCooldown(player.getUUID())) return;
        
        String speakerName = employeeName.isEmpty() ? "Essens-Verkäufer" : employeeName;
        String greeting = "Willkommen! Was darf es sein? ";
        
        StringBuilder menuText = new StringBuilder(greeting);
        // Copied to a list so the loop knows the last index and adds no comma after it, giving
        // "Popcorn (25 V$), Nachos (30 V$), ... Hotdog (35 V$)".
        List<String> items = new ArrayList<>(MENU_PRICES.keySet());
        for (int i = 0; i < items.size(); i++) {
            String item = items.get(i);
            menuText.append(capitalize(item)).append(" (").append(MENU_PRICES.get(item)).append(" V$)");
            if (i < items.size() - 1) {
                menuText.append(", ");
            }
        }
        menuText.append(". Sagen Sie einfach den Namen!");
        
        // Find assigned citizen for TTS
        CitizenEntity citizen = findAssignedCitizen();
        
        // With no loaded citizen the text goes to chat, with section-sign colour codes for the
        // speaker tag and body.
        if (citizen != null) {
            CitizenSpeechSystem.speakToPlayer(
                citizen, speakerName, menuText.toString(), player
            );
        } else {
            player.sendSystemMessage(Component.literal(
                "§e[" + speakerName + "] §f" + menuText
            ));
        }
        
        // Update state
        playerConversations.put(player.getUUID(), ConversationState.GREETED);
        // This one stamp starts both the greeting cooldown and the conversation timeout.
        playerCooldowns.put(player.getUUID(), System.currentTimeMillis());
        // A new partner wrapping this stand is made on each greeting.
        ConversationModeManager.getInstance().startConversation(player, new CinemaFoodStandPartner(this));
    }
    
    /**
     * True for any state other than NONE; a timed-out entry stays true until the next tick's
     * cleanup removes it.
     */
    public boolean hasActiveConversation(UUID playerId) {
        return playerConversations.getOrDefault(playerId, ConversationState.NONE) != ConversationState.NONE;
    }

    /**
     * Handle player chat message.
     */
    public void handlePlayerChatMessage(ServerPlayer player, String message) {
        UUID playerId = player.getUUID();
        ConversationState state = playerConversations.getOrDefault(playerId, ConversationState.NONE);
        
        // Messages from players who were never greeted, or whose conversation was cleared, are
        // ignored.
        if (state == ConversationState.NONE) return;
        
        // Check for product selection
        String lowerMessage = message.toLowerCase().trim();
        // Splits on runs of non-letters, with letters in any script, so "Popcorn, bitte!" gives
        // ["popcorn", "bitte"]; a leading separator adds an empty first token, which matches
        // nothing.
        List<String> words = Arrays.asList(lowerMessage.split("[^\\p{L}]+"));
        // A decline skips the loop below and lands in the "not available" reply, which also
        // refreshes the timestamp.
        boolean declined = words.stream()
            .anyMatch(w -> List.of("kein", "keine", "keinen", "keins", "nicht", "nein").contains(w));
        
        for (String product : MENU_PRICES.keySet()) {
            // Matching is by whole word in menu order, so a message naming two products buys only
            // the one listed first in MENU_PRICES; a message with a declining word buys nothing.
            if (!declined && words.contains(product)) {
                attemptPurchase(player, product);
                return;
            }
        }
        
        // No valid product recognized
        String speakerName = employeeName.isEmpty() ? "Essens-Verkäufer" : employeeName;
        // This list is fixed text, not built from MENU_PRICES, so a menu change has to edit it as
        // well.
        String msg = "Das haben wir leider nicht. Verfügbar: Popcorn, Nachos, Cola, Saft, Eis, Hotdog.";
        
        CitizenEntity citizen = findAssignedCitizen();
        if (citizen != null) {
            CitizenSpeechSystem.speakToPlayer(citizen, speakerName, msg, player);
        } else {
            player.sendSystemMessage(Component.literal("§e[" + speakerName + "] §f" + msg));
        }
        
        // Refreshing the stamp keeps the conversation alive another 30 seconds; the purchase path
        // returns before this line.
        playerCooldowns.put(playerId, System.currentTimeMillis());
    }
    
    /**
     * Attempt to purchase a product using V-Money.
     */
    private void attemptPurchase(ServerPlayer player, String product) {
        String speakerName = employeeName.isEmpty() ? "Essens-Verkäufer" : employeeName;
        CitizenEntity citizen = findAssignedCitizen();
        
        // The product always comes from MENU_PRICES keys, so the lookup finds a price.
        long price = MENU_PRICES.get(product);
        
        // Check balance using safe currency
        long balance = OnlineSafeCurrencyV39.getBalance(player);
        
        // Strictly less than: a balance of 25 buys popcorn at 25 and leaves 0.
        if (balance < price) {
            String message = String.format(
                "Entschuldigung, Sie haben nicht genug Geld. %s kostet %s.",
                capitalize(product),
                OnlineSafeCurrencyV39.format(price)
            );
            
            if (citizen != null) {
                CitizenSpeechSystem.speakToPlayer(citizen, speakerName, message, player);
            } else {
                player.sendSystemMessage(Component.literal("§e[" + speakerName + "] §c" + message));
            }
            return;
        }
        
        // Process payment using V-Money
        OnlineSafeCurrencyV39.removeBalance(player, price);
        
        // Give item using data components
        ItemStack item = MENU_ITEMS.get(product).copy();
        // The name shown on the item is the capitalized key, for example wheat named "Popcorn".
        item.set(DataComponents.CUSTOM_NAME, Component.literal(capitalize(product)));
        
        // When the inventory has no room, the stack is dropped at the player's position instead.
        if (!player.getInventory().add(item)) {
            player.drop(item, false);
        }
        
        // Add money to cash register if linked
        addMoneyToCashRegister(price);
        
        // Confirmation via TTS
        String confirmMessage = String.format(
            "Hier bitte, Ihr %s! Guten Appetit!",
            capitalize(product)
        );
        
        if (citizen != null) {
            CitizenSpeechSystem.speakToPlayer(
                citizen, speakerName, confirmMessage, player
            );
        } else {
            player.sendSystemMessage(Component.literal(
                "§e[" + speakerName + "] §a" + confirmMessage
            ));
        }
        
        // Reset conversation state
        playerConversations.put(player.getUUID(), ConversationState.NONE);
        
        LOGGER.info("Player {} purchased {} for {} V$", 
            player.getName().getString(), product, price);
    }
    
    /**
     * Needs a non-empty string; every menu key is one.
     */
    private String capitalize(String s) {
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }
    
    /**
     * Add money to linked cash register.
     */
    private void addMoneyToCashRegister(long amount) {
        // Without a link or a level the price is still taken from the player but credited nowhere.
        if (linkedCashRegisterPos == null || this.level == null) return;
        
        BlockEntity be = this.level.getBlockEntity(linkedCashRegisterPos);
        // If the linked position no longer holds a cash register, the credit is skipped without a
        // message.
        if (be instanceof CinemaCashRegisterBlockEntity cashRegister) {
            cashRegister.addMoney(amount);
        }
    }
    
    /**
     * Find assigned citizen for TTS.
     */
    @Nullable
    private CitizenEntity findAssignedCitizen() {
        if (assignedEmployeeUUID == null || this.level == null) return null;
        
        // Finds the citizen by UUID only among entities loaded in this server level; otherwise
        // null, and callers fall back to chat.
        if (this.level instanceof ServerLevel serverLevel) {
            Entity entity = serverLevel.getEntity(assignedEmployeeUUID);
            if (entity instanceof CitizenEntity citizen) {
                return citizen;
            }
        }
        
        return null;
    }
    
    /**
     * Check if player is on cooldown.
     */
    private boolean isOnCooldown(UUID playerId) {
        Long lastTime = playerCooldowns.get(playerId);
        // True within 3000 ms of the last stamp; a player with no stamp is never on cooldown.
        return lastTime != null && System.currentTimeMillis() - lastTime < COOLDOWN_MS;
    }
    
    /**
     * Handle player right-click interaction with the block.
     */
    public void onPlayerInteract(ServerPlayer player) {
        // Sneak-click shows the setup and full price list; a plain click greets, still under the
        // same cooldown as the proximity greeting.
        if (player.isShiftKeyDown()) {
            // Show configuration info
            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.food_stand.config")
                .withStyle(ChatFormatting.GOLD));
            player.sendSystemMessage(Component.literal("§7- Mitarbeiter: §e" + 
                (employeeName.isEmpty() ? "Nicht zugewiesen" : employeeName)));
            player.sendSystemMessage(Component.literal("§7- Kasse verknüpft: §e" + 
                (linkedCashRegisterPos != null ? "Ja" : "Nein")));
            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.food_stand.products")
                .withStyle(ChatFormatting.GRAY));
            for (var entry : MENU_PRICES.entrySet()) {
                player.sendSystemMessage(Component.literal("  §7- " + capitalize(entry.getKey()) 
                    + ": §e" + entry.getValue() + " V$"));
            }
        } else {
            // Greet the player
            greetPlayer(player);
        }
    }
    
    /**
     * Set the assigned employee for this food stand.
     */
    public void setAssignedEmployee(UUID uuid, String name) {
        this.assignedEmployeeUUID = uuid;
        this.employeeName = name;
        setChanged();
        // Pushes the new name to clients through getUpdateTag; setLinkedCashRegister only marks
        // the data dirty.
        syncToClient();
    }
    
    /**
     * Link to cash register.
     */
    public void setLinkedCashRegister(@Nullable BlockPos pos) {
        this.linkedCashRegisterPos = pos;
        setChanged();
    }
    
    /**
     * Get assigned employee UUID.
     */
    @Nullable
    public UUID getAssignedEmployeeUUID() {
        return assignedEmployeeUUID;
    }
    
    /**
     * Get employee name.
     */
    public String getEmployeeName() {
        return employeeName;
    }
    
    /**
     * Get linked cash register position.
     */
    @Nullable
    public BlockPos getLinkedCashRegisterPos() {
        return linkedCashRegisterPos;
    }
    
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The UUID is written only when set, and loadAdditional reads it only when present.
        if (assignedEmployeeUUID != null) {
            tag.putUUID(TAG_EMPLOYEE_UUID, assignedEmployeeUUID);
        }
        tag.putString(TAG_EMPLOYEE_NAME, employeeName);
        if (linkedCashRegisterPos != null) {
            // Stored as three int keys: CashRegisterPosX, CashRegisterPosY and CashRegisterPosZ.
            tag.putInt(TAG_CASH_REGISTER_POS + "X", linkedCashRegisterPos.getX());
            tag.putInt(TAG_CASH_REGISTER_POS + "Y", linkedCashRegisterPos.getY());
            tag.putInt(TAG_CASH_REGISTER_POS + "Z", linkedCashRegisterPos.getZ());
        }
    }
    
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key leaves the field as it was, null for a freshly created stand.
        if (tag.hasUUID(TAG_EMPLOYEE_UUID)) {
            assignedEmployeeUUID = tag.getUUID(TAG_EMPLOYEE_UUID);
        }
        // CompoundTag returns an empty string for a missing key, matching the unassigned default.
        employeeName = tag.getString(TAG_EMPLOYEE_NAME);
        // Only the X key is checked; its presence is taken to mean Y and Z were saved with it.
        if (tag.contains(TAG_CASH_REGISTER_POS + "X")) {
            linkedCashRegisterPos = new BlockPos(
                tag.getInt(TAG_CASH_REGISTER_POS + "X"),
                tag.getInt(TAG_CASH_REGISTER_POS + "Y"),
                tag.getInt(TAG_CASH_REGISTER_POS + "Z")
            );
        }
    }
    
    @Nullable
    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
    
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Reusing saveAdditional sends clients the same employee and register fields that are
        // written to disk.
        saveAdditional(tag, registries);
        return tag;
    }
    
    private void syncToClient() {
        // Flag 3 both notifies neighbours and sends the block to clients, which triggers
        // getUpdatePacket.
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }
}
