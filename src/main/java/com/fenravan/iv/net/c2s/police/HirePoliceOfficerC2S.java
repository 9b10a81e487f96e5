/*
 * Handles a client request to hire a police officer for the police station block at blockPos,
 * either letting the server pick a citizen or assigning the one whose UUID is given. handle queues
 * its work on the server thread. It returns silently unless the position holds a loaded police
 * station, the player is within 12 blocks of its centre, and the player either has permission
 * level 2 or owns the station. It then branches into auto or manual hiring and reports the outcome
 * in chat.
 */
package com.fenravan.iv.net.c2s.police;

import com.fenravan.iv.citizen.job.JobAssignmentManager;
import com.fenravan.iv.logic.WorkerRecruitmentHelper;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.level.block.entity.PoliceStationBlockEntity;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HirePoliceOfficerC2S(BlockPos blockPos, String citizenId) implements CustomPacketPayload {
    public static final Type<HirePoliceOfficerC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "hire_police_officer")
    );

    /**
     * Fields are encoded in this order: blockPos, then citizenId as a UTF-8 string of at most 512
     * characters.
     */
    public static final StreamCodec<ByteBuf, HirePoliceOfficerC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, HirePoliceOfficerC2S::blockPos,
            ByteBufCodecs.stringUtf8(512), HirePoliceOfficerC2S::citizenId,
            HirePoliceOfficerC2S::new
    );

    @Override
    public Type<HirePoliceOfficerC2S> type() {
        return TYPE;
    }

    public static void handle(HirePoliceOfficerC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer serverPlayer) {
                ServerLevel level = serverPlayer.serverLevel();

                // The block entity is read only when the chunk is loaded; otherwise be stays null
                // and the next check ends the request.
                BlockEntity be = level.isLoaded(msg.blockPos()) ? level.getBlockEntity(msg.blockPos()) : null;
                if (!(be instanceof PoliceStationBlockEntity policeBe)) {
                    return;
                }
                
                // Compares squared distance with 144 to avoid a square root: a player 10 blocks
                // off horizontally and 8 vertically gives 100 + 64 = 164, so the request is
                // refused.
                if (serverPlayer.distanceToSqr(msg.blockPos().getX() + 0.5, msg.blockPos().getY() + 0.5, msg.blockPos().getZ() + 0.5) > 12 * 12) {
                    return;
                }

                // A station whose owner UUID is null passes this check for any player within
                // range.
                if (!serverPlayer.hasPermissions(2) && policeBe.getOwnerUUID() != null && !serverPlayer.getUUID().equals(policeBe.getOwnerUUID())) {
                    return;
                }

                // A null, empty or "auto" id all select auto-hire.
                if (msg.citizenId() == null || msg.citizenId().isEmpty() || msg.citizenId().equals("auto")) {
                    // --- AUTO-HIRE MODE ---
                    CitizenEntity activated =
                            WorkerRecruitmentHelper.hireWorker(
                                    serverPlayer, level, "police_officer", msg.blockPos(), null);
                    // When hireWorker returns null, nothing is sent to the player.
                    if (activated != null) {
                        serverPlayer.sendSystemMessage(Component.translatable(
                                "message.intelligentvillagers.hire.citizen_going_police")
                                .withStyle(ChatFormatting.GREEN));
                    }
                } else {
                    // --- MANUAL SELECT MODE ---
                    try {
                        // A malformed id makes UUID.fromString throw, and the catch below reports
                        // the exception message.
                        UUID citizenUUID = UUID.fromString(msg.citizenId());
                        // The chat reply is sent when the returned future completes; the
                        // surrounding catch covers only exceptions thrown before the future is
                        // returned.
                        JobAssignmentManager.assignCitizenToJob(
                                level,
                                serverPlayer,
                                citizenUUID,
                                "police_officer",
                                msg.blockPos()
                        ).thenAccept(result -> {
                            if (result.success()) {
                                serverPlayer.sendSystemMessage(Component.translatable(
                                        "message.intelligentvillagers.hire.citizen_going_police")
                                        .withStyle(ChatFormatting.GREEN));
                            } else {
                                serverPlayer.sendSystemMessage(Component.translatable(
                                        "message.intelligentvillagers.hire.hire_failed", "Polizei", result.message())
                                        .withStyle(ChatFormatting.RED));
                            }
                        });
                    } catch (Exception e) {
                        serverPlayer.sendSystemMessage(Component.translatable(
                                "message.intelligentvillagers.hire.error", "Polizei", e.getMessage())
                                .withStyle(ChatFormatting.RED));
                    }
                }
            }
        });
    }
}
