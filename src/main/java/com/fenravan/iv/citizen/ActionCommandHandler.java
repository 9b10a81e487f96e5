package com.fenravan.iv.citizen;

import com.fenravan.iv.citizen.action.ActionParser;
import com.fenravan.iv.citizen.action.CitizenAction;
import com.fenravan.iv.server.BedReservationManager;
import com.fenravan.iv.world.entity.CitizenEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Player commands for action queue.
 *
 * Supported chat patterns:
 * - "geh ins nächste Bett", "gehe ins bett" -> MoveTo nearest reserved bed
 * - "suche das nächste Dorf" -> MoveTo a far offset (placeholder)
 * - "sammle holz|stein|kohle|erz|erze" -> uses ActionParser to queue gather actions
 * - "besorge holz/erz..." -> same as gather
 */
public class ActionCommandHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ActionCommandHandler.class);

    /**
     * Lazy singleton without synchronization; creation expects a single calling thread.
     */
    private static ActionCommandHandler instance;

    // Regex patterns (case-insensitive)
    private static final Pattern GOTO_BED = Pattern.compile("(?i)\\b(geh|gehe|lauf|laufe)\\b.*\\b(bett|bettchen)\\b");
    private static final Pattern SEARCH_VILLAGE = Pattern.compile("(?i)\\b(suche|finde|such)\\b.*\\b(dorf|village)\\b");
    private static final Pattern GATHER_ANY = Pattern.compile("(?i)\\b(sammle|hole|besorge|beschaffe)\\b.*\\b(ressourcen|materialien|holz|stein|kohle|eisen|erz|erze)\\b");

    public static ActionCommandHandler getInstance() {
        if (instance == null) {
            instance = new ActionCommandHandler();
        }
        return instance;
    }

    /**
     * Handle a potential action command from player.
     * @return true if message was handled as an action (and should not be sent to AI)
     */
    public boolean handle(ServerPlayer player, CitizenEntity citizen, String message) {
        try {
            // Null or blank input returns before citizen is used, so it is never treated as a
            // command.
            if (message == null || message.isBlank()) return false;
            String msg = message.trim();

            BlockPos citizenPos = citizen.blockPosition();
            // Cast assumes a server-side citizen; a client level would throw and be reported as
            // false by the catch below.
            ServerLevel level = (ServerLevel) citizen.level();

            // 1) GOTO bed
            if (GOTO_BED.matcher(msg).find()) {
                return handleGoToNearestBed(player, citizen, citizenPos);
            }

            // 2) SEARCH village (dummy pick a far point)
            if (SEARCH_VILLAGE.matcher(msg).find()) {
                return handleSearchVillage(player, citizen, citizenPos);
            }

            // 3) GATHER resources
            if (GATHER_ANY.matcher(msg).find()) {
                return handleGather(player, citizen, msg, citizenPos);
            }

            // Generic parse fallback: use parser to extract actions, queue them
            List<CitizenAction> parsed = ActionParser.parseCommandsFromUserText(msg, citizenPos);
            if (parsed.isEmpty()) {
                // Returning false hands the message to the normal AI reply path.
                return false; // let AI answer normally
            }
            citizen.getActionExecutor().queueActions(parsed);
            String eta = buildEtaForActions(citizen, parsed);
            player.sendSystemMessage(Component.literal(eta));
            return true;

        } catch (NullPointerException e) {
            LOGGER.error("🔴 Null pointer handling action command: {}", e.getMessage());
            return false;
        } catch (Exception e) {
            LOGGER.error("🔴 Error handling action command: {}", e.getMessage(), e);
            return false;
        }
    }

    private boolean handleGoToNearestBed(ServerPlayer player, CitizenEntity citizen, BlockPos from) {
        ServerLevel level = (ServerLevel) citizen.level();
        BlockPos reservation = BedReservationManager
            .reserveNearby(level, from, 64, player.getUUID());
        if (reservation == null) {
            player.sendSystemMessage(Component.translatable(
                "message.intelligentvillagers.action.no_bed").withStyle(ChatFormatting.GRAY));
            // Returns true even when no bed was found, so the message is still consumed and not
            // sent to the AI.
            return true;
        }
        BlockPos bedPos = reservation;
        citizen.getActionExecutor().queueAction(new CitizenAction.MoveTo(bedPos, 1.0));
        String eta = buildEtaForMove(citizen, from, bedPos, "Ich gehe zum nächsten Bett");
        player.sendSystemMessage(Component.literal(eta));
        return true;
    }

    private boolean handleSearchVillage(ServerPlayer player, CitizenEntity citizen, BlockPos from) {
        // Placeholder: pick a far point some blocks away (straight)
        BlockPos target = from.offset(256, 0, 0);
        citizen.getActionExecutor().queueAction(new CitizenAction.MoveTo(target, 1.0));
        String eta = buildEtaForMove(citizen, from, target, "Ich mache mich auf den Weg, um ein Dorf zu finden");
        player.sendSystemMessage(Component.literal(eta + " \u00a77(Hinweis: Suche läuft in dieser Richtung)"));
        return true;
    }

    private boolean handleGather(ServerPlayer player, CitizenEntity citizen, String msg, BlockPos pos) {
        // Delegate to ActionParser to create gather actions from text
        List<CitizenAction> parsed = ActionParser.parseCommandsFromUserText(msg, pos);
        if (parsed.isEmpty()) {
            // Default: gather wood if no hint
            parsed = new ArrayList<>();
            // Default is 16 wood within radius 48 of the citizen when the text names no type the
            // parser knows.
            parsed.add(new CitizenAction.GatherResource(CitizenAction.GatherResource.ResourceType.WOOD, 16, pos, 48));
        }
        citizen.getActionExecutor().queueActions(parsed);
        String eta = buildEtaForActions(citizen, parsed);
        player.sendSystemMessage(Component.literal(eta));
        return true;
    }

    private String buildEtaForMove(CitizenEntity citizen, BlockPos from, BlockPos to, String intro) {
        // The distSqr guard skips sqrt for identical positions; dist is the straight-line
        // distance, not path length.
        double dist = from.distSqr(to) > 0 ? Math.sqrt(from.distSqr(to)) : 0.0;
        // Assumes 3 blocks per second with a 5 second minimum: 256 blocks gives 85 s, 9 blocks
        // gives 5 s.
        int seconds = (int) Math.max(5, dist / 3.0); // assume ~3 blocks/sec
        return String.format("%s. Distanz: %.0f Blöcke. Geschätzte Zeit: %d Sekunden.", intro, dist, seconds);
    }

    private String buildEtaForActions(CitizenEntity citizen, List<CitizenAction> actions) {
        int seconds = 20; // small base time
        StringBuilder ctx = new StringBuilder();
        ctx.append("Aktionen: ");
        for (CitizenAction a : actions) {
            if (a instanceof CitizenAction.GatherResource gr) {
                ctx.append("sammeln ").append(gr.getResourceType()).append(" x").append(gr.getAmount()).append(", ");
                // Base 20 s, plus 2 s per gathered item and 10 s per move; 16 wood gives 20 + 32 =
                // 52 s.
                seconds += gr.getAmount() * 2; // rough 2s per item
            } else if (a instanceof CitizenAction.MoveTo mt) {
                seconds += 10;
            }
        }
        // Reports slot capacity, not item count; a null inventory shows 0.
        int totalItems = citizen.getInventory() != null ? citizen.getInventory().getContainerSize() : 0;
        return String.format("%s Geschätzte Zeit: ca. %d Sekunden. Inventar-Slots: %d.", ctx.toString(), seconds, totalItems);
    }
}
