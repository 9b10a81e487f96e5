/*
 * Turns three player commands into refugee actions at the player's current spot. Each method
 * checks that the player is in a ServerLevel and uses the player's block position as the
 * settlement center. It then asks RefugeeAcceptanceSystem.findRefugeesAt for citizens within 32
 * blocks that still carry the refugee_fleeing_to tag. Listing only reports what it finds.
 * Accepting or denying picks one refugee by name and passes it to acceptRefugee or denyRefugee
 * with that same position, so the reputation change is keyed to where the player stands. Replies
 * go to the player's chat with § colour codes.
 */
package com.fenravan.iv.raid;

import com.fenravan.iv.world.entity.CitizenEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side command handler for refugee acceptance/denial.
 */
public class RefugeeCommandHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(RefugeeCommandHandler.class);

    /**
     * List refugees at the player's settlement.
     */
    public static void listRefugees(ServerPlayer player) {
        // Any other level type gets an error line and no search is made.
        if (player.level() instanceof ServerLevel serverLevel) {
            BlockPos playerPos = player.blockPosition();

            // The search radius is fixed inside findRefugeesAt, so a refugee more than 32 blocks
            // from the player is not listed.
            List<CitizenEntity> refugees = RefugeeAcceptanceSystem.findRefugeesAt(serverLevel, playerPos);

            if (refugees.isEmpty()) {
                player.displayClientMessage(
                    Component.literal("§6[REFUGEES] No refugees at this settlement"),
                    false
                );
                return;
            }

            player.displayClientMessage(
                Component.literal(String.format("§6[REFUGEES] %d refugee(s) present:", refugees.size())),
                false
            );

            // Names are printed in the order the worker registry returns them, so two refugees
            // with the same name appear as two identical lines.
            for (CitizenEntity refugee : refugees) {
                String name = refugee.getName().getString();
                player.displayClientMessage(
                    Component.literal(String.format("  §f- %s", name)),
                    false
                );
            }
        } else {
            player.displayClientMessage(
                Component.literal("§4Error: Not on server level"),
                false
            );
        }
    }

    /**
     * Accept a refugee by name.
     */
    public static void acceptRefugeeByName(ServerPlayer player, String refugeeName) {
        if (player.level() instanceof ServerLevel serverLevel) {
            BlockPos playerPos = player.blockPosition();

            List<CitizenEntity> refugees = RefugeeAcceptanceSystem.findRefugeesAt(serverLevel, playerPos);

            // Find refugee by name
            CitizenEntity targetRefugee = null;
            for (CitizenEntity refugee : refugees) {
                // Matching ignores case and stops at the first hit: typing "bram" matches an
                // entity named "Bram". If two refugees share a name, only the first one the
                // registry yields is acted on.
                if (refugee.getName().getString().equalsIgnoreCase(refugeeName)) {
                    targetRefugee = refugee;
                    break;
                }
            }

            // An empty refugee list also ends here, so the player sees the not-found message
            // rather than a separate "no refugees" one.
            if (targetRefugee == null) {
                player.displayClientMessage(
                    Component.literal(String.format("§4[REFUGEES] Refugee '%s' not found at this settlement", refugeeName)),
                    false
                );
                return;
            }

            // Accept the refugee
            RefugeeAcceptanceSystem.acceptRefugee(targetRefugee, playerPos, serverLevel);

            // The confirmation echoes the name as typed, not the entity's own casing. The refugee
            // tags are already removed, so a second accept of the same name reports not found.
            player.displayClientMessage(
                Component.literal(String.format("§a[REFUGEES] Accepted %s into your settlement!", refugeeName)),
                false
            );

            LOGGER.info("Player {} accepted refugee {}", player.getName().getString(), refugeeName);
        } else {
            player.displayClientMessage(
                Component.literal("§4Error: Not on server level"),
                false
            );
        }
    }

    /**
     * Deny a refugee by name.
     */
    public static void denyRefugeeByName(ServerPlayer player, String refugeeName) {
        if (player.level() instanceof ServerLevel serverLevel) {
            BlockPos playerPos = player.blockPosition();

            List<CitizenEntity> refugees = RefugeeAcceptanceSystem.findRefugeesAt(serverLevel, playerPos);

            // Find refugee by name
            CitizenEntity targetRefugee = null;
            for (CitizenEntity refugee : refugees) {
                if (refugee.getName().getString().equalsIgnoreCase(refugeeName)) {
                    targetRefugee = refugee;
                    break;
                }
            }

            if (targetRefugee == null) {
                player.displayClientMessage(
                    Component.literal(String.format("§4[REFUGEES] Refugee '%s' not found at this settlement", refugeeName)),
                    false
                );
                return;
            }

            // Deny the refugee
            RefugeeAcceptanceSystem.denyRefugee(targetRefugee, playerPos, serverLevel);

            // By now the entity has been discarded and the settlement's reputation lowered by 15,
            // so it cannot be found again for another action.
            player.displayClientMessage(
                Component.literal(String.format("§c[REFUGEES] Denied entry to %s", refugeeName)),
                false
            );

            LOGGER.info("Player {} denied refugee {}", player.getName().getString(), refugeeName);
        } else {
            player.displayClientMessage(
                Component.literal("§4Error: Not on server level"),
                false
            );
        }
    }
}
