/*
 * Handles commands a player sends to a rental citizen they own, encoded as one action string that
 * may carry a payload after the first '|'. validate accepts only the known commands within length
 * limits and requires the target entity to be a RentalCitizenEntity. It also requires the sender
 * to be within 64 blocks, except for answers, and to be the citizen's owner. execute splits the
 * string into command and payload, then acts on the command. follow and stay toggle following once
 * the citizen's RentalCitizenBuildManager allows it, and answer and chat pass text to that
 * manager. build_townhall_here schedules the start of building for the next server tick.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.citizen.RentalCitizenBuildManager;
import com.fenravan.iv.citizen.blueprint.BlueprintMaterialPalette;
import com.fenravan.iv.citizen.conversation.ConversationModeManager;
import com.fenravan.iv.citizen.conversation.adapter.RentalCitizenPartner;
import com.fenravan.iv.event.RentalCitizenChatHandler;
import com.fenravan.iv.net.c2s.RentalCitizenActionC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;
import com.fenravan.iv.world.entity.RentalCitizenEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server-side handler for RentalCitizenActionC2S packets.
 *
 * Handles player commands to the Rental Citizen:
 *   - "follow": citizen follows the player
 *   - "stay": citizen stays in place
 *   - "build_townhall_here": start building at the player's position
 *   - "answer|text": player's answer to a clarification question
 *   - "chat|text": chat message to the citizen
 */
public class RentalCitizenActionC2SHandler extends PacketHandlerBase<RentalCitizenActionC2S> {

    public static void handlePacket(RentalCitizenActionC2S msg, IPayloadContext ctx) {
        new RentalCitizenActionC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "RentalCitizenActionC2S";
    }

    @Override
    protected boolean validate(RentalCitizenActionC2S msg) {
        return new ValidationPipeline(player)

            // 1. Validate action string
            .custom(() -> {
                String action = msg.action();
                // Every action is capped at 512 characters; null or blank strings fail without
                // sending the player a message.
                if (action == null || action.isBlank() || action.length() > 512) {
                    return false;
                }
                // The cap includes the 5-character "chat|" prefix, so the chat text itself may be
                // up to 256 characters.
                if (action.startsWith("chat|") && action.length() > 261) {
                    return false;
                }
                // Likewise the 7-character "answer|" prefix leaves at most 121 characters for the
                // answer.
                if (action.startsWith("answer|") && action.length() > 128) {
                    return false;
                }
                // follow, stay and bare build_townhall_here must match exactly, so "follow|x" is
                // rejected while any "build_townhall_here|..." payload passes within the 512 cap.
                return action.equals("follow") || action.equals("stay")
                    || action.equals("build_townhall_here") || action.startsWith("build_townhall_here|") || action.startsWith("answer|")
                    || action.startsWith("chat|");
            })

            // 2. Validate rental citizen exists
            .custom(() -> {
                Entity entity = level.getEntity(msg.citizenEntityId());
                if (!(entity instanceof RentalCitizenEntity)) {
                    MessageUtil.sendTranslatableError(player,
                        "message.intelligentvillagers.rental.citizen_not_found");
                    return false;
                }
                // Answer action is allowed from any distance.
                // Other actions require proximity.
                if (!msg.action().startsWith("answer|")
                    && player.distanceToSqr(entity) > 64 * 64) {
                    MessageUtil.sendTranslatableError(player,
                        "message.intelligentvillagers.rental.too_far");
                    return false;
                }
                return true;
            })

            // 3. Validate player is the owner
            .custom(() -> {
                // The cast is unchecked; it needs the entity to be a RentalCitizenEntity, which
                // the previous step checks.
                RentalCitizenEntity citizen = (RentalCitizenEntity) level.getEntity(msg.citizenEntityId());
                // A citizen with no owner rejects every player, as does one owned by someone else.
                if (citizen.getOwnerUUID() == null || !citizen.getOwnerUUID().equals(player.getUUID())) {
                    MessageUtil.sendTranslatableError(player,
                        "message.intelligentvillagers.rental.not_owner");
                    return false;
                }
                return true;
            })

            .validate();
    }

    @Override
    protected void execute(RentalCitizenActionC2S msg) throws Exception {
        Entity entity = level.getEntity(msg.citizenEntityId());
        if (entity instanceof RentalCitizenEntity citizen) {

            String action = msg.action();
            String actionPayload = null;

            // Parse action and optional pipe-delimited payload.
            // Format: "build_townhall_here", "build_townhall_here|PAYLOAD", "answer|TEXT",
            // or "chat|TEXT".
            // split(regex,limit) treats | as regex OR operator — use indexOf instead.
            BlueprintMaterialPalette palette = BlueprintMaterialPalette.DEFAULT;
            // Only the first '|' splits: "chat|hi|there" yields action "chat" and payload
            // "hi|there".
            int pipeIdx = action.indexOf('|');
            if (pipeIdx >= 0) {
                actionPayload = action.substring(pipeIdx + 1);
                if (!action.startsWith("chat|")) {
                    // The palette is decoded from the payload of every piped action except chat,
                    // but only build_townhall_here uses it; without a pipe the DEFAULT palette
                    // stays.
                    palette = BlueprintMaterialPalette.decode(actionPayload);
                }
                action  = action.substring(0, pipeIdx);
            }

            // Switching on the stripped action lets "build_townhall_here" and
            // "build_townhall_here|P" reach the same case.
            switch (action) {
                case "follow" -> {
                    // The manager lookup needs a ServerLevel, so each case throws when the level
                    // is of any other type.
                    if (level instanceof net.minecraft.server.level.ServerLevel sl) {
                        com.fenravan.iv.citizen.RentalCitizenBuildManager mgr =
                                com.fenravan.iv.citizen.RentalCitizenBuildManager.getOrCreate(citizen, sl);
                        // The build manager may refuse the request; break then leaves the switch
                        // without changing the citizen or sending a success message.
                        if (!mgr.allowFollowRequest(player)) {
                            break;
                        }
                        citizen.setFollowing(true);
                        MessageUtil.sendTranslatableSuccess(player,
                            "message.intelligentvillagers.rental.following");
                    } else {
                        throw new IllegalStateException("Not a server level");
                    }
                }
                case "stay" -> {
                    if (level instanceof net.minecraft.server.level.ServerLevel sl) {
                        com.fenravan.iv.citizen.RentalCitizenBuildManager mgr =
                                com.fenravan.iv.citizen.RentalCitizenBuildManager.getOrCreate(citizen, sl);
                        if (!mgr.allowStayRequest(player)) {
                            break;
                        }
                        citizen.setFollowing(false);
                        // Both the managed navigation and the vanilla navigator are stopped here,
                        // not just the following flag cleared.
                        citizen.stopManagedNavigation();
                        citizen.getNavigation().stop();
                        MessageUtil.sendTranslatableSuccess(player,
                            "message.intelligentvillagers.rental.staying");
                    } else {
                        throw new IllegalStateException("Not a server level");
                    }
                }
                case "build_townhall_here" -> {
                    if (level instanceof net.minecraft.server.level.ServerLevel sl) {
                        // Capture values before the tick
                        final BlockPos buildPos = player.blockPosition().immutable();
                        final java.util.UUID citizenUUID = citizen.getUUID();
                        final java.util.UUID playerUUID  = player.getUUID();
                        // palette is reassigned above, so the lambda needs this final copy to
                        // capture it.
                        final BlueprintMaterialPalette selectedPalette = palette;

                        // Defer to next server tick.
                        sl.getServer().tell(new net.minecraft.server.TickTask(
                            sl.getServer().getTickCount() + 1, () -> {
                                // Re-resolve player and citizen by UUID
                                net.minecraft.server.level.ServerPlayer freshPlayer =
                                        sl.getServer().getPlayerList().getPlayer(playerUUID);
                                Entity freshEntity = sl.getEntity(citizenUUID);

                                // If the player has left or moved to another level, or the citizen
                                // is gone, the task does nothing.
                                if (freshPlayer == null || freshPlayer.serverLevel() != sl
                                        || !(freshEntity instanceof RentalCitizenEntity freshCitizen)) return;

                                // Ownership and the 64-block range are checked again because they
                                // may have changed during the tick of delay; failing either drops
                                // the request silently.
                                if (freshCitizen.getOwnerUUID() != null
                                        && freshCitizen.getOwnerUUID().equals(playerUUID)
                                        && freshPlayer.distanceToSqr(freshCitizen) <= 64 * 64) {
                                    com.fenravan.iv.citizen.RentalCitizenBuildManager mgr =
                                            com.fenravan.iv.citizen.RentalCitizenBuildManager
                                                    .getOrCreate(freshCitizen, sl);
                                    // Building starts at the player's block position captured when
                                    // the packet arrived, not where the player stands when the
                                    // task runs.
                                    mgr.initiateBuilding(freshPlayer, buildPos, selectedPalette);
                                    com.fenravan.iv.event.RentalCitizenChatHandler
                                            .startChatSession(playerUUID, freshCitizen);
                                }
                            }));
                    } else {
                        throw new IllegalStateException("Not a server level");
                    }
                }
                case "answer" -> {
                    if (level instanceof net.minecraft.server.level.ServerLevel sl) {
                        // The answer is trimmed; an empty answer is ignored without a message.
                        String replyText = actionPayload == null ? "" : actionPayload.trim();
                        if (replyText.isEmpty()) {
                            break;
                        }
                        com.fenravan.iv.citizen.RentalCitizenBuildManager mgr =
                                com.fenravan.iv.citizen.RentalCitizenBuildManager.getOrCreate(citizen, sl);
                        mgr.handlePlayerChat(player, replyText);
                    } else {
                        throw new IllegalStateException("Not a server level");
                    }
                }
                case "chat" -> {
                    if (level instanceof net.minecraft.server.level.ServerLevel sl) {
                        String chatText = actionPayload == null ? "" : actionPayload.trim();
                        if (chatText.isEmpty()) {
                            break;
                        }
                        // A conversation with this citizen is started for the player before the
                        // text is handed to the build manager.
                        com.fenravan.iv.citizen.conversation.ConversationModeManager.getInstance()
                                .startConversation(player,
                                        new com.fenravan.iv.citizen.conversation.adapter.RentalCitizenPartner(citizen));
                        com.fenravan.iv.citizen.RentalCitizenBuildManager mgr =
                                com.fenravan.iv.citizen.RentalCitizenBuildManager.getOrCreate(citizen, sl);
                        mgr.handlePlayerChat(player, chatText);
                    } else {
                        throw new IllegalStateException("Not a server level");
                    }
                }
                default -> {
                    MessageUtil.sendTranslatableError(player,
                        "message.intelligentvillagers.rental.unknown_action", action);
                    // The player is told about the unknown action before the exception is thrown.
                    throw new IllegalArgumentException("Unknown action: " + action);
                }
            }
        } else {
            // Raised when the id no longer resolves to a rental citizen.
            throw new IllegalStateException("Rental Citizen not found");
        }
    }

}
