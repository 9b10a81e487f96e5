/*
 * Handles a client request to hire a pharmacist for a pharmacy block, either a named citizen or
 * one picked automatically. On the server thread, it checks range and that the chunk is already
 * loaded. It refuses when current pharmacists plus citizens already tied to this pharmacy would
 * reach its capacity. A citizen ID that is non-empty and not "auto" is parsed as a UUID and handed
 * to the job assignment manager, whose asynchronous result decides the chat reply; otherwise the
 * worker recruitment helper hires one directly.
 */
package com.fenravan.iv.net.c2s.pharmacy;

import com.fenravan.iv.citizen.job.JobAssignmentManager;
import com.fenravan.iv.logic.WorkerRecruitmentHelper;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.level.block.entity.PharmacyBlockEntity;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HirePharmacistC2S(BlockPos blockPos, String citizenId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<HirePharmacistC2S> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "hire_pharmacist")
    );

    public static final StreamCodec<ByteBuf, HirePharmacistC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, HirePharmacistC2S::blockPos,
            ByteBufCodecs.stringUtf8(512), HirePharmacistC2S::citizenId,
            HirePharmacistC2S::new
    );

    @Override
    public CustomPacketPayload.Type<HirePharmacistC2S> type() {
        return TYPE;
    }

    public static void handle(final HirePharmacistC2S message, final IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player))
                return;

            ServerLevel level = player.serverLevel();
            BlockPos pharmacyPos = message.blockPos();
            if (pharmacyPos == null) return;
            // The squared-distance limit of 64 keeps the player within 8 blocks of the block
            // centre.
            if (player.distanceToSqr(pharmacyPos.getX() + 0.5, pharmacyPos.getY() + 0.5, pharmacyPos.getZ() + 0.5) > 64.0) return;
            // Shifting by 4 turns block coordinates into chunk coordinates; for example, x = -17
            // gives chunk -2. getChunkNow returns null rather than loading a chunk that is not
            // already present.
            if (level.getChunkSource().getChunkNow(pharmacyPos.getX() >> 4, pharmacyPos.getZ() >> 4) == null) return;

            BlockEntity blockEntity = level.getBlockEntity(pharmacyPos);
            if (blockEntity instanceof PharmacyBlockEntity pharmacyBlockEntity) {
                int pendingHires = countPendingHires(level, pharmacyPos);
                // For example, with capacity 3, two pharmacists counted by the block entity and
                // one matching citizen give 2 + 1 = 3, which is rejected.
                if (pharmacyBlockEntity.getPharmacistCount() + pendingHires >= pharmacyBlockEntity.getPharmacistCapacity()) {
                    player.sendSystemMessage(Component.literal("Die Apotheke hat bereits die maximale Zahl an Apothekern.").withStyle(ChatFormatting.RED));
                    return;
                }

                // A null or empty ID, or the literal "auto", selects the automatic branch below.
                if (message.citizenId() != null && !message.citizenId().isEmpty()
                        && !message.citizenId().equals("auto")) {
                    try {
                        // A malformed ID makes fromString throw, and the catch below turns that
                        // into an error message carrying the exception text.
                        UUID citizenUUID = UUID.fromString(message.citizenId());
                        JobAssignmentManager.assignCitizenToJob(
                                level, player, citizenUUID, "pharmacist", message.blockPos()
                        ).thenAccept(result -> {
                            if (result.success()) {
                                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.hire.citizen_going_pharmacy").withStyle(ChatFormatting.GREEN));
                            } else {
                                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.hire.hire_failed", "Apotheke", result.message()).withStyle(ChatFormatting.RED));
                            }
                        });
                    } catch (Exception e) {
                        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.hire.error", "Apotheke", e.getMessage()).withStyle(ChatFormatting.RED));
                    }
                } else {
                    // The null final argument is passed as given. A null result sends no message
                    // at all.
                    CitizenEntity worker = WorkerRecruitmentHelper.hireWorker(
                            player, level, "pharmacist", message.blockPos(), null
                    );
                    if (worker != null) {
                        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.hire.citizen_going_pharmacy").withStyle(ChatFormatting.GREEN));
                    }
                }
            }
        });
    }

    /**
     * Scans every entity in the level and counts citizens whose persistent data names this exact
     * position as the workplace and pharmacist as the job type, ignoring case, so a citizen tagged
     * "Pharmacist" here counts. The position is stored as a packed long and unpacked with
     * BlockPos.of before comparing.
     */
    private static int countPendingHires(ServerLevel level, BlockPos pharmacyPos) {
        int pending = 0;
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof CitizenEntity citizen) {
                CompoundTag data = citizen.getPersistentData();
                if (data.contains("iv_workplace_pos")
                        && "pharmacist".equalsIgnoreCase(data.getString("iv_job_type"))
                        && BlockPos.of(data.getLong("iv_workplace_pos")).equals(pharmacyPos)) {
                    pending++;
                }
            }
        }
        return pending;
    }
}
