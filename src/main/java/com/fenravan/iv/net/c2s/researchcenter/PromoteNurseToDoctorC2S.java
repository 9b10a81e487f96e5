/*
 * Handles the client's request to promote a nurse to doctor at a research center, entirely on the
 * server. The handler queues its work onto the main thread and then runs a fixed sequence of
 * checks: research center reachable, research done, nurse exists, nurse level, ownership. It stops
 * at the first failure and tells the player why. Only when every check passes does it spawn a new
 * doctor carrying over the name, position, hospital and owner, then discard the nurse.
 */
package com.fenravan.iv.net.c2s.researchcenter;

import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.world.entity.medical.DoctorEntity;
import com.fenravan.iv.world.entity.medical.NurseEntity;
import com.fenravan.iv.world.level.block.entity.ResearchCenterBlockEntity;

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
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> Server: Promote a nurse to doctor at the research center
 */
public record PromoteNurseToDoctorC2S(BlockPos researchCenterPos, String nurseUUID) implements CustomPacketPayload {

    /**
     * Channel id the client and server match on to route this payload to its codec and handler.
     */
    public static final CustomPacketPayload.Type<PromoteNurseToDoctorC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "promote_nurse_to_doctor"));

    /**
     * Wire order is the block position followed by the nurse id as a UTF-8 string of at most 512
     * characters; decoding rebuilds the record in the same order.
     */
    public static final StreamCodec<ByteBuf, PromoteNurseToDoctorC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, PromoteNurseToDoctorC2S::researchCenterPos,
            ByteBufCodecs.stringUtf8(512), PromoteNurseToDoctorC2S::nurseUUID,
            PromoteNurseToDoctorC2S::new
    );

    @Override
    public Type<PromoteNurseToDoctorC2S> type() {
        return TYPE;
    }

    public static void handle(PromoteNurseToDoctorC2S msg, IPayloadContext ctx) {
        // The world is touched from the queued task, not the network thread that delivered the
        // packet.
        ctx.enqueueWork(() -> {
            // Packets without a server-side player are dropped silently.
            if (!(ctx.player() instanceof ServerPlayer player)) return;

            ServerLevel level = player.serverLevel();
            
            try {
                // Get the research center
                BlockEntity bePromote = level.isLoaded(msg.researchCenterPos()) ? level.getBlockEntity(msg.researchCenterPos()) : null;
                if (!(bePromote instanceof ResearchCenterBlockEntity researchCenter) || !Container.stillValidBlockEntity(researchCenter, player)) {
                    player.sendSystemMessage(Component.literal("§c[Research Center] Research Center not found!"));
                    return;
                }

                // Check if medical research is completed
                if (!researchCenter.isResearchCompleted("medical_advanced")) {
                    player.sendSystemMessage(Component.literal("§c[Research Center] You need to complete 'Ärzte-Ausbildung' research first!"));
                    return;
                }

                // Get the nurse
                UUID nurseUuid = UUID.fromString(msg.nurseUUID());
                Entity nurseEntity = level.getEntity(nurseUuid);
                if (!(nurseEntity instanceof NurseEntity nurse)) {
                    player.sendSystemMessage(Component.literal("§c[Research Center] Nurse not found!"));
                    return;
                }

                // Check if nurse is level 5 or higher
                if (nurse.getLevel() < 5) {
                    player.sendSystemMessage(Component.literal("§c[Research Center] Nurse must be Level 5 or higher to become a Doctor! (Current: " + nurse.getLevel() + ")"));
                    return;
                }

                // Check ownership
                UUID ownerUUID = nurse.getPersistentData().contains("iv_owner_uuid") ? nurse.getPersistentData().getUUID("iv_owner_uuid") : null;
                if (ownerUUID == null || !ownerUUID.equals(player.getUUID())) {
                    player.sendSystemMessage(Component.literal("§c[Research Center] You don't own this nurse!"));
                    return;
                }

                // Get nurse data before conversion
                String nurseName = nurse.getNurseName();
                BlockPos nursePos = nurse.blockPosition();
                BlockPos hospitalPos = nurse.getHospitalPos();
                nurse.getExperiencePoints();

                // Create doctor entity
                DoctorEntity doctor = ModEntities.DOCTOR.get().create(level);
                if (doctor == null) {
                    player.sendSystemMessage(Component.literal("§c[Research Center] Failed to create doctor entity!"));
                    return;
                }

                // Transfer data
                doctor.moveTo(nursePos.getX() + 0.5, nursePos.getY(), nursePos.getZ() + 0.5, nurse.getYRot(), nurse.getXRot());
                doctor.setDoctorName(nurseName);
                if (hospitalPos != null) {
                    doctor.setHospitalPos(hospitalPos);
                }
                // The owner tag is written under the same key the ownership check reads, so the
                // doctor stays tied to this player.
                doctor.getPersistentData().putUUID("iv_owner_uuid", player.getUUID());
                
                // Spawn doctor and remove nurse
                level.addFreshEntity(doctor);
                nurse.discard();

                player.sendSystemMessage(Component.literal("§a[Research Center] " + nurseName + " has been promoted to Doctor!"));
                player.sendSystemMessage(Component.literal("§7The former nurse's medical experience will serve them well as a doctor."));

            } catch (Exception e) {
                player.sendSystemMessage(Component.literal("§c[Research Center] Error promoting nurse: " + e.getMessage()));
            }
        });
    }
}
