package com.fenravan.iv.citizen.music;

import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.entity.CitizenEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles music dialog interactions between players and citizens.
 * 
 * When a player with a radio + discs asks a citizen to play music,
 * the citizen offers to play a disc found in the player's inventory.
 * If the player accepts and picks a disc by number, the citizen starts dancing.
 */
public class CitizenMusicInteraction {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(CitizenMusicInteraction.class);
    
    // Track active dialogs: playerUUID -> DialogState
    private static final Map<UUID, MusicDialogState> ACTIVE_DIALOGS = new HashMap<>();
    
    // Singleton instance
    private static final CitizenMusicInteraction INSTANCE = new CitizenMusicInteraction();
    
    public static CitizenMusicInteraction getInstance() {
        return INSTANCE;
    }
    
    /**
     * State for an active music dialog.
     */
    public record MusicDialogState(
        UUID citizenUUID,
        String citizenName,
        List<ItemStack> availableDiscs,
        long timestamp
    ) {}
    
    /**
     * Check if a player can offer music to a citizen.
     * Requires: radio in inventory AND at least one music disc.
     */
    public boolean canOfferMusic(ServerPlayer player) {
        Inventory inv = player.getInventory();
        
        boolean hasRadio = false;
        boolean hasDisc = false;
        
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            
            if (stack.is(ModItems.RADIO.get())) {
                hasRadio = true;
            }
            
            // Check for music disc
            if (stack.has(DataComponents.JUKEBOX_PLAYABLE)) {
                hasDisc = true;
            }
            
            // Returns as soon as both items are seen; a radio and a disc may sit in any slots, in
            // either order.
            if (hasRadio && hasDisc) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Try to handle a music-related interaction.
     * @return true if the message was handled, false otherwise
     */
    public boolean tryMusicDialog(ServerPlayer player, CitizenEntity citizen, String message) {
        String lowerMsg = message.toLowerCase(Locale.ROOT).trim();
        
        // Check if this is a response to an active dialog
        if (ACTIVE_DIALOGS.containsKey(player.getUUID())) {
            // While a dialog is open for this player, every message goes to the dialog handler,
            // even if it is addressed to a different citizen.
            return handleDialogResponse(player, lowerMsg);
        }
        
        // Check if player is asking for music
        if (isMusicRequest(lowerMsg) && canOfferMusic(player)) {
            startMusicDialog(player, citizen);
            return true;
        }
        
        return false;
    }
    
    /**
     * Start a music offering dialog.
     */
    private void startMusicDialog(ServerPlayer player, CitizenEntity citizen) {
        // The discs are snapshotted now, so the list shown later does not change if the player
        // moves or drops items meanwhile.
        List<ItemStack> discs = findDiscsInInventory(player);
        
        // Store dialog state
        ACTIVE_DIALOGS.put(player.getUUID(), new MusicDialogState(
            citizen.getUUID(),
            citizen.getCitizenName(),
            discs,
            System.currentTimeMillis()
        ));
        
        // Get citizen name for message
        String citizenName = citizen.getCitizenName();
        
        // Send message using translation keys
        player.sendSystemMessage(Component.translatable(
            "message.intelligentvillagers.music.offer", citizenName
        ).withStyle(ChatFormatting.YELLOW));
        
        LOGGER.debug("Started music dialog between player {} and citizen {}", 
            player.getName().getString(), citizenName);
    }
    
    /**
     * Handle player's response to music dialog.
     */
    private boolean handleDialogResponse(ServerPlayer player, String message) {
        MusicDialogState state = ACTIVE_DIALOGS.get(player.getUUID());
        if (state == null) {
            return false;
        }
        
        // Check if dialog expired (30 seconds)
        if (System.currentTimeMillis() - state.timestamp() > 30000) {
            ACTIVE_DIALOGS.remove(player.getUUID());
            return false;
        }
        
        // Check for yes responses (German + English)
        if (message.equals("ja") || message.equals("yes") || message.equals("y") || message.equals("j")) {
            // Remove dialog state immediately
            ACTIVE_DIALOGS.remove(player.getUUID());
            
            // The list can be empty only if no disc was found at dialog start, which canOfferMusic
            // normally prevents.
            if (state.availableDiscs().isEmpty()) {
                // No discs available (shouldn't happen, but just in case)
                player.sendSystemMessage(Component.translatable(
                    "message.intelligentvillagers.music.no_discs", state.citizenName()
                ).withStyle(ChatFormatting.YELLOW));
                return true;
            } else {
                // Show disc list as text
                player.sendSystemMessage(Component.translatable(
                    "message.intelligentvillagers.music.which_song", state.citizenName()
                ).withStyle(ChatFormatting.YELLOW));
                
                // List available discs
                for (int i = 0; i < state.availableDiscs().size(); i++) {
                    ItemStack disc = state.availableDiscs().get(i);
                    String discName = disc.getHoverName().getString();
                    // The section-sign codes colour the number gray and the disc name white;
                    // numbering starts at 1 to match the parser below.
                    player.sendSystemMessage(Component.literal("§7  " + (i + 1) + ". §f" + discName));
                }
                
                player.sendSystemMessage(Component.translatable(
                    "message.intelligentvillagers.music.write_number"
                ).withStyle(ChatFormatting.GRAY));
                
                // Update dialog state for number selection
                ACTIVE_DIALOGS.put(player.getUUID(), new MusicDialogState(
                    state.citizenUUID(),
                    state.citizenName(),
                    state.availableDiscs(),
                    System.currentTimeMillis()
                ));
                
                return true;
            }
        }
        
        // Check for no responses (German + English)
        if (message.equals("nein") || message.equals("no") || message.equals("n")) {
            ACTIVE_DIALOGS.remove(player.getUUID());
            
            player.sendSystemMessage(Component.translatable(
                "message.intelligentvillagers.music.declined", state.citizenName()
            ).withStyle(ChatFormatting.YELLOW));
            
            return true;
        }
        
        // Disc number selection (user sent a number)
        try {
            // The message was lower-cased and trimmed by tryMusicDialog; "2" picks the second
            // listed disc, "0" or a number above the list size falls through and leaves the dialog
            // open.
            int selection = Integer.parseInt(message.trim());
            if (selection >= 1 && selection <= state.availableDiscs().size()) {
                // Valid selection!
                ACTIVE_DIALOGS.remove(player.getUUID());
                
                // Selection is 1-based as shown to the player, so "1" maps to index 0 of the
                // snapshot list.
                ItemStack selectedDisc = state.availableDiscs().get(selection - 1);
                String discName = selectedDisc.getHoverName().getString();
                
                player.sendSystemMessage(Component.translatable(
                    "message.intelligentvillagers.music.good_choice",
                    state.citizenName(), discName
                ).withStyle(ChatFormatting.YELLOW));
                
                LOGGER.info("Player {} selected disc '{}' via NPC music dialog with {}", 
                    player.getName().getString(), discName, state.citizenName());
                
                triggerCitizenDance(player, state.citizenUUID());
                
                return true;
            }
        } catch (NumberFormatException e) {
            // Not a number - fall through
        }
        
        // Any unrecognised reply returns false but keeps the dialog, so every later message from
        // this player is routed here until it is answered or expires.
        return false;
    }
    
    /**
     * Find all music discs in player's inventory.
     */
    private List<ItemStack> findDiscsInInventory(ServerPlayer player) {
        List<ItemStack> discs = new ArrayList<>();
        Inventory inv = player.getInventory();
        
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.has(DataComponents.JUKEBOX_PLAYABLE)) {
                // Copies are stored so the dialog state never holds the live inventory stacks.
                discs.add(stack.copy());
            }
        }
        
        return discs;
    }
    
    /**
     * Check if a message is a music request.
     */
    private boolean isMusicRequest(String message) {
        // Plain substring matching, so words merely containing these letters, such as "display" or
        // "cdr", also count as a request.
        return message.contains("musik") || 
               message.contains("music") || 
               message.contains("song") ||
               message.contains("lied") ||
               message.contains("radio") ||
               message.contains("hoeren") ||
               message.contains("listen") ||
               message.contains("play") ||
               message.contains("disc") ||
               message.contains("cd");
    }
    
    /**
     * Trigger dancing for a specific citizen.
     */
    private void triggerCitizenDance(ServerPlayer player, UUID citizenUUID) {
        // The level is cast to ServerLevel because getAllEntities is needed to look the citizen up
        // by UUID.
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        
        // Find the citizen by UUID
        for (var entity : serverLevel.getAllEntities()) {
            if (entity instanceof CitizenEntity citizen) {
                if (citizen.getUUID().equals(citizenUUID) && citizen.isAlive()) {
                    // The citizen dances at its own current position.
                    citizen.startDancing(0, citizen.blockPosition());
                    LOGGER.info("Citizen {} started dancing via music dialog", citizen.getCitizenName());
                    return;
                }
            }
        }
    }
    
    /**
     * Clean up expired dialogs (call periodically).
     */
    public void cleanup() {
        long now = System.currentTimeMillis();
        // Uses a 60-second limit, longer than the 30 seconds checked on reply, so stale entries of
        // players who never answer are still removed eventually.
        ACTIVE_DIALOGS.entrySet().removeIf(entry -> 
            now - entry.getValue().timestamp() > 60000 // 1 minute expiry
        );
    }
}
