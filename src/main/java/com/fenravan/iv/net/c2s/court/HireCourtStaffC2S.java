/*
 * Handles a client request to staff a court block with a citizen in one of four roles. After the
 * proximity and City Manager checks, handle requires a CourtBlockEntity within 12 blocks that is
 * either unowned, owned by the player, or being edited by a player with permission level 2, and
 * then validates the role. A given citizen UUID is passed to JobAssignmentManager, whose result is
 * reported when its future completes. An empty id or "auto" instead asks WorkerRecruitmentHelper
 * to hire a new worker for the role at this position.
 */
package com.fenravan.iv.net.c2s.court;

import com.fenravan.iv.citizen.job.JobAssignmentManager;
import com.fenravan.iv.court.hearing.CourtAccess;
import com.fenravan.iv.logic.WorkerRecruitmentHelper;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.level.block.entity.CourtBlockEntity;

import io.netty.buffer.ByteBuf;

import java.util.Locale;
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

public record HireCourtStaffC2S(BlockPos blockPos, String citizenId, String role) implements CustomPacketPayload {
    /**
     * Channel id intelligentvillagers:hire_court_staff that identifies this payload on the
     * network.
     */
    public static final Type<HireCourtStaffC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "hire_court_staff"));
    /**
     * Encodes blockPos, citizenId and role in this order, each string limited to 512 characters.
     */
    public static final StreamCodec<ByteBuf, HireCourtStaffC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, HireCourtStaffC2S::blockPos,
            ByteBufCodecs.stringUtf8(512), HireCourtStaffC2S::citizenId,
            ByteBufCodecs.stringUtf8(512), HireCourtStaffC2S::role,
            HireCourtStaffC2S::new
    );

    @Override
    public Type<HireCourtStaffC2S> type() {
        return TYPE;
    }

    /**
     * The work is queued onto the server thread, and senders that are not server players are
     * ignored.
     */
    public static void handle(final HireCourtStaffC2S message, final IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                ServerLevel level = player.serverLevel();
                // Both access checks end the request silently when they fail.
                if (!CourtAccess.nearby(player, message.blockPos())) return;
                // Hiring requires City Manager access at this court
	            if (!CourtAccess.cityManager(player, message.blockPos())) return;
                BlockEntity be = level.getBlockEntity(message.blockPos());
                // 144 is 12 squared, so the player must be within 12 blocks of the block centre.
                // An unowned court lets any player who passed the earlier checks hire staff.
                // Failing any part of this condition ends the request without a message.
                if (be instanceof CourtBlockEntity court && player.distanceToSqr(message.blockPos().getX() + 0.5, message.blockPos().getY() + 0.5, message.blockPos().getZ() + 0.5) <= 144.0 && (player.hasPermissions(2) || court.getOwnerUUID() == null || player.getUUID().equals(court.getOwnerUUID()))) {
                    // Lower-casing with Locale.ROOT lets "JUDGE" match "judge". Any other value is
                    // echoed back in lowercase in the invalid_role message.
                    String role = message.role().toLowerCase(Locale.ROOT);
                    if (!role.equals("judge") && !role.equals("lawyer") && !role.equals("prosecutor") && !role.equals("jury")) {
                        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.invalid_role", role).withStyle(ChatFormatting.RED));
                        return;
                    }
                    // The default arm can only be reached by a role the check above already
                    // rejected. The resolved text is captured by the callback below.
                    String roleDisplay = switch (role) {
                        case "judge" -> Component.translatable("message.intelligentvillagers.court.role_judge").getString();
                        case "lawyer" -> Component.translatable("message.intelligentvillagers.court.role_lawyer").getString();
                        case "prosecutor" -> Component.translatable("message.intelligentvillagers.court.role_prosecutor").getString();
                        case "jury" -> Component.translatable("message.intelligentvillagers.court.role_jury").getString();
                        default -> role;
                    };
                    // A null or empty id, or the literal "auto", takes the recruitment branch
                    // instead of assigning a named citizen.
                    if (message.citizenId() != null && !message.citizenId().isEmpty() && !message.citizenId().equals("auto")) {
                        try {
                            // A malformed id throws IllegalArgumentException here, and the catch
                            // below shows its message to the player.
                            UUID citizenUUID = UUID.fromString(message.citizenId());
                            // The callback runs once the assignment future completes and reports
                            // either success or the failure text carried in the result.
                            JobAssignmentManager.assignCitizenToJob(level, player, citizenUUID, role, message.blockPos()).thenAccept(result -> {
                                if (result.success()) {
                                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.citizen_hired", roleDisplay).withStyle(ChatFormatting.GREEN));
                                } else {
                                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.hiring_failed", roleDisplay, result.message()).withStyle(ChatFormatting.RED));
                                }
                            });
                        } catch (Exception e) {
                            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.hiring_error", e.getMessage()).withStyle(ChatFormatting.RED));
                        }
                    } else {
                        // When no worker is returned, the player gets no message.
                        CitizenEntity worker = WorkerRecruitmentHelper.hireWorker(player, level, role, message.blockPos(), null);
                        if (worker != null) {
                            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.citizen_going_to_court", roleDisplay).withStyle(ChatFormatting.GREEN));
                        }
                    }
                }
            }
        });
    }
}
