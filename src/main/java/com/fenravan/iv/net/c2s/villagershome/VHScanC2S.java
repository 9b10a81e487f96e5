/*
 * Lists the requesting player's citizens near a home that could be given a bed there, and sends
 * that list back to the client. After the same loaded, block entity and reach checks as the other
 * home packets, it gathers entities around the home and keeps only non-rental citizens that the
 * player owns and that are following. Each survivor is then checked against every loaded home in a
 * wide square by hasBedInAnyHome and dropped if any of them already has a bed for it. The reply is
 * a VillagersHomeCandidatesS2C holding the home position and the remaining candidates.
 */
package com.fenravan.iv.net.c2s.villagershome;

import com.fenravan.iv.net.s2c.villagershome.VillagersHomeCandidatesS2C;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.entity.RentalCitizenEntity;
import com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record VHScanC2S(BlockPos pos) implements CustomPacketPayload {

    public static final Type<VHScanC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "villagershome_scan"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VHScanC2S> STREAM_CODEC =
            new StreamCodec<>() {
                @Override public VHScanC2S decode(RegistryFriendlyByteBuf buf) { return new VHScanC2S(buf.readBlockPos()); }
                @Override public void encode(RegistryFriendlyByteBuf buf, VHScanC2S v) { buf.writeBlockPos(v.pos()); }
            };

    @Override public Type<VHScanC2S> type() { return TYPE; }

    public static void handle(VHScanC2S msg, IPayloadContext ctx) {
        // All checks and the entity scan run on the main server thread through enqueueWork.
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;

            BlockPos pEff = msg.pos();
            if (!sp.level().isLoaded(pEff)) return;
            BlockEntity be = sp.level().getBlockEntity(pEff);
            if (!(be instanceof VillagersHomeBlockEntity home)) return;
            if (!Container.stillValidBlockEntity(home, sp)) return;

            int R = 16;
            // The box starts as the single block and grows by 16 on every side, so a home at x = 0
            // covers x from -16 to 17, which is 33 blocks in each axis, height included.
            AABB aabb = new AABB(pEff).inflate(R);

            List<VillagersHomeCandidatesS2C.Candidate> result = new ArrayList<>();
            // A null excluded entity and no filter return every entity whose bounds meet the box,
            // so each one is filtered by the checks below.
            for (Entity e : sp.serverLevel().getEntities(null, aabb)) {
                // Rental citizens are never offered as candidates, even when they are owned and
                // following.
                if (e instanceof CitizenEntity citizen && !(e instanceof RentalCitizenEntity)) {
                    UUID ownerUUID = citizen.getOwnerUUID();
                    // Citizens with no owner, or owned by another player, are skipped.
                    if (ownerUUID == null || !ownerUUID.equals(sp.getUUID())) continue;
                    if (!citizen.isFollowing()) continue;

                    // This runs a full chunk search for each remaining citizen, so the cost grows
                    // with the number of following citizens near the home.
                    boolean hasBed = hasBedInAnyHome(sp.serverLevel(), citizen.getUUID(), pEff);
                    if (hasBed) continue;

                    // Each candidate carries its UUID and its display name flattened to a plain
                    // string.
                    result.add(new VillagersHomeCandidatesS2C.Candidate(citizen.getUUID(), citizen.getName().getString()));
                }
            }

            // The reply is sent even when no citizen qualifies, so the client gets an empty list
            // rather than no answer.
            sp.connection.send(new ClientboundCustomPayloadPacket(new VillagersHomeCandidatesS2C(pEff, result)));
        });
    }

    /**
     * Returns true if any loaded home within the square around the scanned home already has a bed
     * for this citizen. Homes outside the square, or in unloaded chunks, are not seen, so a citizen
     * housed there still counts as bedless.
     */
    private static boolean hasBedInAnyHome(ServerLevel level, UUID citizenUUID, BlockPos searchCenter) {
        // Search for VillagersHome block entities in loaded chunks only,
        // within a fixed area around the scanned home.
        int searchRadius = 256;

        // Shifting right by 4 floors toward negative infinity. With radius 256 the chunks run from
        // 16 below to 16 above the centre's chunk, which is 33 by 33 = 1089 chunks.
        int minChunkX = (searchCenter.getX() - searchRadius) >> 4;
        int maxChunkX = (searchCenter.getX() + searchRadius) >> 4;
        int minChunkZ = (searchCenter.getZ() - searchRadius) >> 4;
        int maxChunkZ = (searchCenter.getZ() + searchRadius) >> 4;

        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (!level.hasChunk(chunkX, chunkZ)) continue; // Skip unloaded chunks

                // The hasChunk check above makes this a lookup of an already loaded chunk rather
                // than a load.
                LevelChunk chunk = level.getChunk(chunkX, chunkZ);
                if (chunk == null) continue;

                // The search covers every block entity in the chunk at any height and stops at the
                // first home that has a bed for this citizen; the scanned home lies inside the
                // square, so a bed there also counts.
                for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                    if (blockEntity instanceof VillagersHomeBlockEntity home) {
                        if (home.hasBedFor(citizenUUID)) return true;
                    }
                }
            }
        }
        // Reached only when no loaded home in the square has a bed for the citizen.
        return false;
    }
}
