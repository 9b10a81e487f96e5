/*
 * Client-to-server request to employ a nurse at the hospital at a given position. The handler runs
 * on the server thread and takes one of two paths depending on the citizen id string. A null,
 * empty or "auto" id hands the choice of worker to WorkerRecruitmentHelper. Any other id is parsed
 * as a UUID, and JobAssignmentManager is asked to assign that citizen the "nurse" job at the
 * position; its future reports success or a failure message to the player once it completes.
 */
package com.fenravan.iv.net.c2s.hospital;

import com.fenravan.iv.citizen.job.JobAssignmentManager;
import com.fenravan.iv.logic.WorkerRecruitmentHelper;
import com.fenravan.iv.world.entity.CitizenEntity;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → Server: Krankenschwester in Krankenhaus anstellen.
 */
public record HireNurseC2S(BlockPos blockPos, String citizenId) implements CustomPacketPayload {

    /**
     * This id distinguishes the nurse request from the other hospital payloads.
     */
    public static final Type<HireNurseC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "hire_nurse"));

    /**
     * The citizen id is encoded as UTF-8 capped at 512 characters, after the block position and in
     * the same order the constructor takes them.
     */
    public static final StreamCodec<ByteBuf, HireNurseC2S> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, HireNurseC2S::blockPos,
                    ByteBufCodecs.stringUtf8(512), HireNurseC2S::citizenId,
                    HireNurseC2S::new
            );

    @Override
    public Type<HireNurseC2S> type() {
        return TYPE;
    }

    /**
     * All work is queued onto the server thread before the player or level is read.
     */
    public static void handle(final HireNurseC2S msg, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player player = ctx.player();
            if (player instanceof ServerPlayer sp) {
                ServerLevel level = sp.serverLevel();

                // Each of the three forms (null, empty, or the literal "auto") means the player
                // picked no specific citizen.
                if (msg.citizenId() == null || msg.citizenId().isEmpty() || msg.citizenId().equals("auto")) {
                    // The final argument is passed as null, and if no worker comes back the player
                    // gets no message on this path.
                    CitizenEntity worker = WorkerRecruitmentHelper.hireWorker(sp, level, "nurse", msg.blockPos(), null);
                    if (worker != null) {
                        sp.sendSystemMessage(Component.translatable("message.intelligentvillagers.hire.citizen_going_hospital")
                                .withStyle(net.minecraft.ChatFormatting.GREEN));
                    }
                } else {
                    // A malformed id such as "abc" makes UUID.fromString throw
                    // IllegalArgumentException, which the catch turns into the error message.
                    try {
                        UUID citizenUUID = UUID.fromString(msg.citizenId());

                        // The job is assigned asynchronously, and the chat feedback is attached to
                        // the returned future instead of being sent right away.
                        JobAssignmentManager.assignCitizenToJob(level, sp, citizenUUID, "nurse", msg.blockPos())
                                .thenAccept(result -> {
                                    // A successful result reuses the same going-to-hospital
                                    // message as the auto-hire path.
                                    if (result.success()) {
                                        sp.sendSystemMessage(Component.translatable(
                                                "message.intelligentvillagers.hire.citizen_going_hospital").withStyle(net.minecraft.ChatFormatting.GREEN));
                                    } else {
                                        // A failed result shows the manager's own message as the
                                        // second translation argument after the building name.
                                        sp.sendSystemMessage(Component.translatable(
                                                "message.intelligentvillagers.hire.hire_failed",
                                                "Krankenhaus", result.message()).withStyle(net.minecraft.ChatFormatting.RED));
                                    }
                                });
                    } catch (Exception e) {
                        // The exception text is shown to the player, and no assignment is
                        // attempted after a failed parse.
                        sp.sendSystemMessage(Component.translatable(
                                "message.intelligentvillagers.hire.error", "Krankenhaus", e.getMessage())
                                .withStyle(net.minecraft.ChatFormatting.RED));
                    }
                }
            }
        });
    }
}
