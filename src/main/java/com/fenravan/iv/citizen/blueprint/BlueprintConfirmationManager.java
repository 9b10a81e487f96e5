/*
 * Runs a chat-based yes/no confirmation before a blueprint becomes a build project.
 * startConfirmation sends the player a preview packet and a prompt, then stores a
 * PendingConfirmation for that player in a static map. processChatMessage reads the player's chat
 * while an entry exists. On yes it clears the preview and calls startBuild, which looks up the
 * nearest builders hut through BuildingRegistry and adds a BuildProject to it; on no it cancels.
 * tick has to be called repeatedly so that entries older than sixty seconds are dropped and their
 * previews cleared.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.citizen.RentalCitizenDialogueParser;
import com.fenravan.iv.language.PlayerLanguageManager;
import com.fenravan.iv.performance.BuildingRegistry;
import com.fenravan.iv.util.MessageUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks a player to confirm a blueprint via chat (yes / no) while a preview is shown,
 * and creates a build project at the nearest BuildersHut once confirmed.
 */
public class BlueprintConfirmationManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(BlueprintConfirmationManager.class);
    
    // Timeout: 60 seconds
    private static final long CONFIRMATION_TIMEOUT_MS = 60000;

    // Track pending confirmations per player
    private static final Map<UUID, PendingConfirmation> pendingConfirmations = new HashMap<>();
    
    /**
     * Start a confirmation flow for a player
     */
    public static void startConfirmation(ServerPlayer player, PathfinderMob citizen, 
                                        String blueprintId, int level, BuildBlueprint blueprint) {
        // Any earlier confirmation is cancelled before the new preview is sent, because cancelling
        // sends an empty preview packet. Cancelling after showPreview would wipe out the preview
        // that was just shown.
        UUID playerId = player.getUUID();
        
        // Cancel any existing confirmation
        cancelConfirmation(playerId);
        
        // Show preview to player
        showPreview(player, blueprint);
        
        // The name is a translatable component when the registry has a key for the id, and the raw
        // id otherwise, so each client renders it in its own language.
        Component blueprintName = getBlueprintDisplayNameComponent(blueprintId);
        
        // Show confirmation message
        MessageUtil.sendInfo(player, "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        // The header gets the display name and the requested level, and the next line gets the
        // blueprint's total block count.
        MessageUtil.sendTranslatableInfo(player,
            "message.intelligentvillagers.blueprint.header", blueprintName, level);
        MessageUtil.sendTranslatableInfo(player,
            "message.intelligentvillagers.blueprint.blocks", blueprint.getTotalBlocks());
        MessageUtil.sendInfo(player, "");
        MessageUtil.sendTranslatableInfo(player,
            "message.intelligentvillagers.blueprint.confirm_question");
        MessageUtil.sendTranslatableInfo(player,
            "message.intelligentvillagers.blueprint.type_yes");
        MessageUtil.sendTranslatableInfo(player,
            "message.intelligentvillagers.blueprint.type_no");
        MessageUtil.sendTranslatableInfo(player,
            "message.intelligentvillagers.blueprint.you_have_time");
        MessageUtil.sendInfo(player, "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        
        // Track confirmation state
        PendingConfirmation confirmation = new PendingConfirmation(
            player,
            citizen,
            blueprintId,
            level,
            blueprint,
            System.currentTimeMillis()
        );
        // The start time recorded here is the only clock that tick checks. Later chat replies
        // never refresh it, so the window runs from this call.
        pendingConfirmations.put(playerId, confirmation);
        
        LOGGER.info("Started blueprint confirmation for player {} - Blueprint: {} Level {}", 
            player.getName().getString(), blueprintId, level);
    }
    
    /**
     * Process chat message during confirmation.
     * Returns true if the player has a pending confirmation (the message was consumed).
     */
    public static boolean processChatMessage(ServerPlayer player, String message) {
        UUID playerId = player.getUUID();
        PendingConfirmation confirmation = pendingConfirmations.get(playerId);
        
        // Returning false tells the caller the message does not belong to a confirmation, and
        // nothing is sent to the player.
        if (confirmation == null) {
            return false; // Not in confirmation mode
        }
        
        // Only respond to actual yes / no words - anything else is not a confirmation
        if (RentalCitizenDialogueParser.isYes(message)) {
            // The preview is cleared before startBuild runs, and the entry is removed afterwards
            // on every path. Even when no hut is found and startBuild returns early, the player
            // has to start a new confirmation.
            LOGGER.info("Player {} confirmed blueprint: {}", player.getName().getString(), confirmation.blueprintId);
            clearPreview(player);
            startBuild(confirmation);
            pendingConfirmations.remove(playerId);
            return true;
        } else if (RentalCitizenDialogueParser.isNo(message)) {
            LOGGER.info("Player {} cancelled blueprint: {}", player.getName().getString(), confirmation.blueprintId);
            clearPreview(player);
            MessageUtil.sendTranslatableError(player,
                "message.intelligentvillagers.blueprint.build_cancelled");
            pendingConfirmations.remove(playerId);
            return true;
        } else {
            // Any other text - remind the player, but do NOT clear preview or cancel
            MessageUtil.sendTranslatableInfo(player,
                "message.intelligentvillagers.blueprint.reply_yes_no");
            // Unrelated text still counts as consumed. The entry stays in place with its original
            // start time, so the reminder does not extend the timeout.
            return true;
        }
    }

    /**
     * Checks pending confirmations for timeouts.
     */
    public static void tick() {
        long currentTime = System.currentTimeMillis();
        // Entries are removed through the entry set's removeIf, which deletes them from the map
        // during the pass without a separate removal step.
        pendingConfirmations.entrySet().removeIf(entry -> {
            PendingConfirmation confirmation = entry.getValue();
            long elapsed = currentTime - confirmation.startTime;
            // The comparison is strict and only runs when tick is called. For example, an entry
            // started at 1000 ms survives a tick at 61000 ms (60000 elapsed) and is removed at
            // 61001 ms or at the first tick after that.
            if (elapsed > CONFIRMATION_TIMEOUT_MS) {
                LOGGER.info("Blueprint confirmation timeout for player {}",
                    confirmation.player.getName().getString());
                clearPreview(confirmation.player);
                MessageUtil.sendTranslatableError(confirmation.player,
                    "message.intelligentvillagers.blueprint.timeout");
                MessageUtil.sendTranslatableInfo(confirmation.player,
                    "message.intelligentvillagers.blueprint.open_menu_again");
                return true; // remove from map
            }
            return false;
        });
    }

    /**
     * Cancel confirmation
     */
    public static void cancelConfirmation(UUID playerId) {
        // remove returns null when the player has nothing pending, so the call does nothing in
        // that case and sends no packet.
        PendingConfirmation confirmation = pendingConfirmations.remove(playerId);
        if (confirmation != null) {
            // Clear preview when cancelling
            clearPreview(confirmation.player);
            LOGGER.info("Cancelled blueprint confirmation for player {}", confirmation.player.getName().getString());
        }
    }
    
    /**
     * Show blueprint preview to player
     */
    private static void showPreview(ServerPlayer player, BuildBlueprint blueprint) {
        // Any exception while building or sending the packet is logged and swallowed, so the
        // confirmation still goes ahead, just without a preview.
        try {
            // Send preview packet to client
            List<BuildBlockEntry> blockList = new ArrayList<>(blueprint.getBlocks().values());
            // The preview is built from the blueprint's block map values, in that map's iteration
            // order.
            com.fenravan.iv.net.s2c.ShowBuildPreviewS2C packet = com.fenravan.iv.net.s2c.ShowBuildPreviewS2C.fromBuildBlocks(blockList);
            player.connection.send(new net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket(packet));
            
            LOGGER.info("Showing preview with {} blocks to player {}", 
                blockList.size(), player.getName().getString());
        } catch (Exception e) {
            LOGGER.error("Failed to show preview", e);
        }
    }
    
    /**
     * Clear blueprint preview from player
     */
    private static void clearPreview(ServerPlayer player) {
        // Clearing uses the same packet type with an empty block list. Failures are only logged,
        // so callers always continue with their own cleanup.
        try {
            // Send empty preview to clear
            com.fenravan.iv.net.s2c.ShowBuildPreviewS2C empty = 
                com.fenravan.iv.net.s2c.ShowBuildPreviewS2C.fromBuildBlocks(java.util.Collections.emptyList());
            player.connection.send(new net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket(empty));
            
            LOGGER.info("Cleared preview for player {}", player.getName().getString());
        } catch (Exception e) {
            LOGGER.error("Failed to clear preview", e);
        }
    }
    
    /**
     * Start the actual build using the BuildersHut system
     * Creates a BuildProject and adds it to the nearest BuildersHut
     */
    private static void startBuild(PendingConfirmation confirmation) {
        ServerPlayer player = confirmation.player;
        PathfinderMob citizen = confirmation.citizen;
        BuildBlueprint blueprint = confirmation.blueprint;
        // The level comes from the citizen, not the player, so the hut search and the completion
        // hooks both use the citizen's dimension.
        ServerLevel level = (ServerLevel) citizen.level();
        
        // Confirm the blueprint design
        blueprint.confirmDesign();
        
        // Find nearest BuildersHut within 128 blocks of the build anchor
        var hut = findNearestBuildersHut(level, blueprint.getAnchor(), 128);
        // confirmDesign has already run at this point, so the blueprint stays confirmed even when
        // no hut is within range and no project is created.
        if (hut == null) {
            MessageUtil.sendTranslatableError(player,
                "message.intelligentvillagers.blueprint.no_builders_hut");
            MessageUtil.sendTranslatableInfo(player,
                "message.intelligentvillagers.blueprint.build_builders_hut_first");
            return;
        }
        
        // Create BuildProject from blueprint
        // Convert HashMap to List
        List<BuildBlockEntry> blockList = 
            new ArrayList<>(blueprint.getBlocks().values());
        
        // The project name is fixed as a string in the player's language code at creation time.
        // The chat messages further down use translatable components instead.
        BuildProject buildProject = new BuildProject(
            BlueprintRegistry.localizedDisplayName(
                confirmation.blueprintId,
                PlayerLanguageManager.getLanguageCode(player.getUUID())
            ),
            blueprint.getAnchor(),
            blockList,
            confirmation.blueprintId,
            confirmation.level,
            player.getUUID(),
            player.getName().getString()
        );
        
        // The completion callback schedules its work through the server's execute, so the hooks
        // and hut.setChanged run as a server task. If the level has no server, nothing runs.
        buildProject.setOnComplete(() -> {
            if (level.getServer() == null) {
                return;
            }

            level.getServer().execute(() -> {
                buildProject.runCompletionHooks(level);
                hut.setChanged(); // Persist state
            });
        });
        
        // Add project to hut
        hut.addProject(buildProject);
        
        // Success messages
        MessageUtil.sendTranslatableSuccess(player,
            "message.intelligentvillagers.blueprint.build_confirmed");
        // The project_created message rebuilds the display name component instead of reusing the
        // localized string stored in the project.
        MessageUtil.sendTranslatableInfo(player,
            "message.intelligentvillagers.blueprint.project_created",
            getBlueprintDisplayNameComponent(confirmation.blueprintId));
        MessageUtil.sendTranslatableInfo(player,
            "message.intelligentvillagers.blueprint.builders_will_build");
        MessageUtil.sendTranslatableInfo(player,
            "message.intelligentvillagers.blueprint.blocks_position",
            blueprint.getTotalBlocks(),
            blueprint.getAnchor().toShortString());
        MessageUtil.sendTranslatableInfo(player,
            "message.intelligentvillagers.blueprint.progress_in_hut");
        
        LOGGER.info("Created BuildProject for player {} - Blueprint: {} ({} blocks) at BuildersHut {}", 
            player.getName().getString(), confirmation.blueprintId, blueprint.getTotalBlocks(), hut.getBlockPos());
    }
    
    /**
     * Find the nearest BuildersHut to a position (within maxDistance blocks).
     * Uses the spatial BuildingRegistry instead of scanning every chunk.
     */
    private static com.fenravan.iv.world.level.block.entity.BuildersHutBlockEntity findNearestBuildersHut(ServerLevel level, BlockPos pos, int maxDistance) {
        // Converts the block distance to a chunk radius by rounding up, with a floor of 1. For
        // example, 128 gives (128 + 15) / 16 = 8 chunks and 0 gives 1. The coarse registry query
        // can return huts up to a chunk beyond the real distance, so they are filtered again
        // below.
        int chunkRadius = Math.max(1, (maxDistance + 15) / 16);
        var candidates = BuildingRegistry.getInstance()
            .getBuildingsInRadius(level.dimension(), new ChunkPos(pos), chunkRadius, BuildingRegistry.BuildingType.BUILDERS_HUT);

        // Candidates are kept only if they are within maxDistance by squared distance (128 × 128 =
        // 16384), computed in double, and still hold a BuildersHutBlockEntity. Of those, the
        // closest one wins. The block entity is looked up again for the cast, and null means no
        // candidate passed.
        return candidates.stream()
            .filter(candidate -> candidate.distSqr(pos) <= (double) maxDistance * maxDistance)
            .filter(candidate -> level.getBlockEntity(candidate) instanceof com.fenravan.iv.world.level.block.entity.BuildersHutBlockEntity)
            .min(Comparator.comparingDouble(candidate -> candidate.distSqr(pos)))
            .map(candidate -> (com.fenravan.iv.world.level.block.entity.BuildersHutBlockEntity) level.getBlockEntity(candidate))
            .orElse(null);
    }

    /**
     * A null translation key falls back to literal text: the id itself, or an empty string when
     * the id is null.
     */
    private static Component getBlueprintDisplayNameComponent(String blueprintId) {
        String key = BlueprintRegistry.displayNameTranslationKey(blueprintId);
        return key != null
            ? Component.translatable(key)
            : Component.literal(blueprintId == null ? "" : blueprintId);
    }
    
    /**
     * Pending confirmation data
     */
    private record PendingConfirmation(
        ServerPlayer player,
        PathfinderMob citizen,
        String blueprintId,
        int level,
        BuildBlueprint blueprint,
        long startTime
    ) {}
}
