package com.fenravan.iv.citizen;

import com.fenravan.iv.citizen.blueprint.BlueprintMaterialPalette;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.event.RentalCitizenChatHandler;
import com.fenravan.iv.world.entity.RentalCitizenEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the Create City Town Center building mode.
 * After clicking the Create City item, the player gets a dialog
 * to specify coordinates for the town center.
 * <p>
 * Flow:
 * 1. Player clicks Create City → Citizen starts chat mode
 * 2. Player types coordinates (freeform) → Ollama interprets them if none are found directly
 * 3. Citizen displays the coordinates
 * 4. Chunk ownership is checked, then the town hall build starts
 */
public class CreateCityManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(CreateCityManager.class);
    /**
     * Each coordinate group may carry an optional "x", "y" or "z" prefix with an optional colon,
     * and numbers are split by commas or whitespace. Only the first three-number run in the text
     * is used; input is lowercased first, so "X:" also matches.
     */
    private static final Pattern COORD_PATTERN = Pattern.compile("(?:x:?\\s*)?(-?\\d+)[,\\s]+(?:y:?\\s*)?(-?\\d+)[,\\s]+(?:z:?\\s*)?(-?\\d+)");

    /**
     * Maps player UUID to the citizen's entity id (not UUID), so a lookup only succeeds in the
     * level the player is currently in. A player has at most one session; starting again replaces
     * the citizen.
     */
    private static final Map<UUID, Integer> activeSessions = new HashMap<>();
    private static final OllamaClient ollamaClient = new OllamaClient();

    /**
     * Starts the Create City mode for a player.
     * The player then gets a dialog in the chat.
     *
     * @param player The player using the Create City item
     * @param citizen The citizen who starts the build
     */
    public static void startCreateCityMode(ServerPlayer player, RentalCitizenEntity citizen) {
        // Overwrites any earlier session for this player, so the newest citizen wins.
        activeSessions.put(player.getUUID(), citizen.getId());

        player.displayClientMessage(Component.translatable("createcity.mode.header"), false);
        player.displayClientMessage(Component.translatable("createcity.mode.where_build"), false);
        player.displayClientMessage(Component.translatable("createcity.mode.enter_coords"), false);
        player.displayClientMessage(Component.translatable("createcity.mode.describe_position"), false);

        LOGGER.info("Create City mode started for player {} with citizen {}",
            player.getName().getString(), citizen.getId());
    }

    /**
     * Handles the player's chat message during Create City mode.
     * Tries first to read coordinates directly, otherwise uses Ollama.
     *
     * @param player The player who sent the message
     * @param message The coordinate input (e.g. "x:1000, y:100, z:9101", "100 80 100") or a description
     */
    public static void handleChatMessage(ServerPlayer player, String message) {
        if (!activeSessions.containsKey(player.getUUID())) {
            return;
        }

        int citizenId = activeSessions.get(player.getUUID());
        // The stored id is resolved in the player's current level; a despawned citizen or a
        // dimension change yields null and ends the session below.
        Entity entity = player.level().getEntity(citizenId);

        if (!(entity instanceof RentalCitizenEntity citizen)) {
            endCreateCityMode(player);
            player.displayClientMessage(Component.translatable("createcity.error.citizen_not_found"), false);
            return;
        }

        // Check owner
        if (!citizen.getOwnerUUID().equals(player.getUUID())) {
            endCreateCityMode(player);
            player.displayClientMessage(Component.translatable("createcity.error.not_owner"), false);
            return;
        }

        LOGGER.info("Processing Create City message from {}: {}", player.getName().getString(), message);

        // Try first to read coordinates directly
        BlockPos extractedPosition = parseCoordinates(message);

        if (extractedPosition != null) {
            // Coordinates found directly, proceed immediately
            confirmAndBuildTownHall(player, citizen, extractedPosition);
        } else {
            // No coordinates found, use Ollama to interpret
            parseWithOllama(player, citizen, message);
        }
    }

    /**
     * Extracts coordinates directly from the message.
     * Supports formats such as:
     * - "x y z"
     * - "x, y, z"
     * - "x:1, y:2, z:3"
     *
     * @param text The input text
     * @return BlockPos if three numbers are found, otherwise null
     */
    private static BlockPos parseCoordinates(String text) {
        // find() rather than matches(), so surrounding words are allowed: "build at 100 64 -20
        // please" yields (100, 64, -20).
        Matcher m = COORD_PATTERN.matcher(text.toLowerCase());

        if (m.find()) {
            try {
                int x = Integer.parseInt(m.group(1));
                int y = Integer.parseInt(m.group(2));
                int z = Integer.parseInt(m.group(3));

                LOGGER.info("Parsed coordinates: {} {} {}", x, y, z);
                return new BlockPos(x, y, z);
            } catch (NumberFormatException e) {
                LOGGER.warn("Failed to parse coordinates from: {}", text);
                return null;
            }
        }

        return null;
    }

    /**
     * Parses the position using Ollama.
     * Asks Ollama to extract coordinates from the description.
     *
     * @param player The player
     * @param citizen The citizen
     * @param message The description of the position
     */
    private static void parseWithOllama(ServerPlayer player, RentalCitizenEntity citizen, String message) {
        player.displayClientMessage(Component.translatable("createcity.analyzing"), false);

        // Build prompt for Ollama
        BlockPos playerPos = player.blockPosition();
        // The prompt is German and embeds the player position so relative words ("hier", compass
        // directions) can be resolved. The reply must again contain three integers for
        // parseCoordinates to accept it.
        String prompt = String.format(
            "Spieler Position: X:%d Y:%d Z:%d. " +
            "Spieler sagt: '%s'. " +
            "Extrahiere die Koordinaten und antworte NUR mit 'X Y Z' (drei Zahlen mit Leerzeichen). " +
            "Wenn 'hier' gesagt wird, verwende die Spieler-Position. " +
            "Wenn 'nördlich' gesagt wird, erhöhe Z. " +
            "Wenn 'südlich', verringere Z. " +
            "Wenn 'östlich', erhöhe X. " +
            "Wenn 'westlich', verringere X.",
            playerPos.getX(), playerPos.getY(), playerPos.getZ(),
            message
        );

        // The reply arrives asynchronously; the session stays open meanwhile, so a further chat
        // message can start a second request in parallel.
        CompletableFuture<String> future = ollamaClient.chat("TownHall Planner", prompt, new ArrayList<>());

        // This callback runs on the server thread, and then messages the player
        // and starts the build from there.
        future.thenAcceptAsync(response -> {
            LOGGER.info("Ollama response for position: {}", response);

            if (!Integer.valueOf(citizen.getId()).equals(activeSessions.get(player.getUUID()))) {
                return;
            }

            BlockPos position = parseCoordinates(response);

            if (position != null) {
                confirmAndBuildTownHall(player, citizen, position);
            } else {
                // The session is not ended here, so the player can simply type another attempt.
                player.displayClientMessage(Component.translatable("createcity.error.position_not_understood"), false);
            }
        }, player.getServer()).exceptionally(ex -> {
            LOGGER.error("Error parsing position with Ollama", ex);
            player.displayClientMessage(Component.translatable("createcity.error.processing_failed"), false);
            return null;
        });
    }

    /**
     * Confirms the position and triggers the BuildPlanner.
     *
     * @param player The player
     * @param citizen The citizen
     * @param position The extracted position
     */
    private static void confirmAndBuildTownHall(ServerPlayer player, RentalCitizenEntity citizen, BlockPos position) {
        // Show confirmation with coordinates
        player.displayClientMessage(Component.translatable("createcity.position_confirmed",
            position.getX(), position.getY(), position.getZ()), false);

        // Logging precedes the ownership check, so a rejected position is still logged as
        // confirmed.
        LOGGER.info("TownHall build confirmed at {} by player {}", position, player.getName().getString());

        // ⚠️ IMPORTANT: Run validation BEFORE calling BuildPlanner
        if (!validateTownHallChunks(player, position)) {
            endCreateCityMode(player);
            return;
        }

        // Start BuildPlanner
        if (player.level() instanceof ServerLevel serverLevel) {
            // Only a ServerLevel can host the build manager; the else branch ends the session with
            // an error.
            RentalCitizenBuildManager buildManager = RentalCitizenBuildManager.getOrCreate(citizen, serverLevel);

            // Start building the town hall at the confirmed position
            buildManager.initiateBuilding(player, position, "townhall", BlueprintMaterialPalette.DEFAULT);

            // End Create City mode, start normal chat mode
            RentalCitizenChatHandler.startChatSession(player.getUUID(), citizen);
            endCreateCityMode(player);

        } else {
            player.displayClientMessage(Component.translatable("createcity.error.buildplanner_failed"), false);
            endCreateCityMode(player);
        }
    }

    /**
     * Ends the Create City mode for a player.
     *
     * @param player The player
     */
    public static void endCreateCityMode(ServerPlayer player) {
        activeSessions.remove(player.getUUID());
        LOGGER.info("Create City mode ended for player {}", player.getName().getString());
    }

    /**
     * Checks whether a player is currently in Create City mode.
     *
     * @param player The player
     * @return true if in Create City mode
     */
    public static boolean isInCreateCityMode(ServerPlayer player) {
        return activeSessions.containsKey(player.getUUID());
    }

    /**
     * Builds the TownHall directly at the player's position.
     * Shortcut without the chat dialog.
     * ⚠️ Checks chunk ownership first!
     *
     * @param player The player
     * @param citizen The citizen who builds
     */
    public static void buildTownHallAtPlayerPosition(ServerPlayer player, RentalCitizenEntity citizen) {
        // The shortcut never registers a session, so endCreateCityMode inside the build is a no-op
        // removal here.
        BlockPos playerPos = player.blockPosition();

        // ⚠️ CHECK: Is the required chunk owned?
        if (!validateTownHallChunks(player, playerPos)) {
            return;
        }

        player.displayClientMessage(Component.translatable("createcity.build_header"), false);
        player.displayClientMessage(Component.translatable("createcity.position",
            playerPos.getX(), playerPos.getY(), playerPos.getZ()), false);

        // Direkt bestätigen und bauen
        confirmAndBuildTownHall(player, citizen, playerPos);
    }

    /**
     * Checks whether a chunk belongs to a specific player.
     *
     * @param player The player
     * @param pos The position to check
     * @return true when the player owns this chunk
     */
    private static boolean isChunkOwned(ServerPlayer player, BlockPos pos) {
        ChunkPos chunkPos = new ChunkPos(pos);
        UUID owner = ChunkOwnership.getChunkOwner(chunkPos);
        // An unclaimed chunk (null owner) counts as not owned.
        return owner != null && owner.equals(player.getUUID());
    }

    /**
     * Checks whether the TownHall anchor chunk is owned by the player.
     * Simplified version: checks only the chunk of the anchor position.
     *
     * @param player The player
     * @param anchor The anchor position of the TownHall
     * @return true when the anchor chunk is owned by the player
     */
    private static boolean validateTownHallChunks(ServerPlayer player, BlockPos anchor) {
        // Simplified check: only anchor chunk
        ChunkPos anchorChunk = new ChunkPos(anchor);

        UUID owner = ChunkOwnership.getChunkOwner(anchorChunk);
        if (owner == null || !owner.equals(player.getUUID())) {
            player.displayClientMessage(Component.translatable("createcity.error.chunk_not_owned"), false);
            player.displayClientMessage(Component.translatable("createcity.error.chunk_coords",
                anchorChunk.x, anchorChunk.z), false);
            return false;
        }

        LOGGER.info("TownHall validated at {} on chunk {}", anchor, anchorChunk);
        return true;
    }
}
