/*
 * Hires a firefighter for the building at blockPos, either a citizen the player chose or one
 * picked automatically. A citizenId that is null, empty or "auto" selects automatic hiring through
 * WorkerRecruitmentHelper.hireWorker. Any other value is parsed as a UUID and passed to
 * JobAssignmentManager.assignCitizenToJob, which returns a future whose result is reported to the
 * player in chat. Both paths run on the server thread through enqueueWork.
 */
package com.fenravan.iv.net.c2s.firefighter;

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
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HireFirefighterC2S(BlockPos blockPos, String citizenId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<HireFirefighterC2S> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "hire_firefighter"));
    /**
     * The citizen id is a UTF-8 string capped at 512 characters by the codec. A UUID in text form
     * needs only 36 of them.
     */
    public static final StreamCodec<ByteBuf, HireFirefighterC2S> STREAM_CODEC = StreamCodec.composite(BlockPos.STREAM_CODEC, HireFirefighterC2S::blockPos, ByteBufCodecs.stringUtf8(512), HireFirefighterC2S::citizenId, HireFirefighterC2S::new);

    public CustomPacketPayload.Type<HireFirefighterC2S> type() { return TYPE; }

    public static void handle(HireFirefighterC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                ServerLevel level = player.serverLevel();

                // Check if user chose a specific citizen
                if (msg.citizenId() != null && !msg.citizenId().isEmpty() && !msg.citizenId().equals("auto")) {
                    // User chose a specific citizen - use the job system
                    try {
                        // UUID.fromString throws IllegalArgumentException on malformed text. The
                        // catch below turns that into the hire.error message, with the exception
                        // text as an argument.
                        UUID citizenUUID = UUID.fromString(msg.citizenId());

                        // The try block covers only the parse and this call. The success or
                        // failure message is sent later, when the returned future completes, and
                        // that completion is outside the try.
                        com.fenravan.iv.citizen.job.JobAssignmentManager.assignCitizenToJob(
                                level,
                                player,
                                citizenUUID,
                                "firefighter",
                                msg.blockPos()
                        ).thenAccept(result -> {
                            if (result.success()) {
                                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.hire.citizen_going_firestation")
                                    .withStyle(ChatFormatting.GREEN));
                            } else {
                                // The failure message takes two arguments: the fixed department
                                // label and the reason text from the assignment result.
                                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.hire.hire_failed", "Feuerwehr", result.message())
                                    .withStyle(ChatFormatting.RED));
                            }
                        });
                    } catch (Exception e) {
                        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.hire.error", "Feuerwehr", e.getMessage())
                            .withStyle(ChatFormatting.RED));
                    }
                } else {
                    // Auto-hire
                    com.fenravan.iv.world.entity.CitizenEntity worker = com.fenravan.iv.logic.WorkerRecruitmentHelper.hireWorker(
                            player,
                            level,
                            "firefighter",
                            msg.blockPos(),
                            null
                    );

                    // When hireWorker returns null, this handler sends nothing; a green message
                    // appears only when a worker came back.
                    if (worker != null) {
                        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.hire.citizen_going_firestation")
                            .withStyle(ChatFormatting.GREEN));
                    }
                }
            }
        });
    }
}
