/*
 * Sends a snapshot of one mine to the client: per-miner status, per-shaft progress and role
 * assignments, two optional area corners, and an optional pallet area start with its X and Z
 * sizes. The nested MinerInfo and ShaftInfo records hold plain values, with UUIDs split into most
 * and least significant long halves, and offer small helpers for display text and UUID rebuilding.
 * STREAM_CODEC writes the mine position, then a counted miner list, then a counted shaft list,
 * then the area fields; decode reads the same fields in exactly that order, so a field added on
 * one side must be added at the same place on the other.
 */
package com.fenravan.iv.net.s2c.mine;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Mine view data: miners + shafts + areas + pallet area.
 */
public record MineSyncS2C(
        BlockPos minePos,
        List<MinerInfo> miners,
        List<ShaftInfo> shafts,
        BlockPos area1,
        BlockPos area2,
        BlockPos palletAreaStart,
        int palletAreaX,
        int palletAreaZ
) implements CustomPacketPayload {

    /**
     * One miner's snapshot; the UUID travels as two raw longs, and assignedShaftId is null when no
     * shaft is assigned.
     */
    public record MinerInfo(
            long uuidMost, long uuidLeast,
            String name,
            int x, int y, int z,
            String assignedShaftId,
            boolean recalling,
            int workPhase,
            int specialRole
    ) {
        /**
         * Rebuilds the UUID from its halves; for example, halves 0 and 1 give
         * 00000000-0000-0000-0000-000000000001.
         */
        public UUID getUUID() {
            return new UUID(uuidMost, uuidLeast);
        }

        /** Special role 1/2 wins; otherwise work phase 0=gathering,1=shaft,2=tunnel,3=resupply, else idle */
        public String getRoleDisplayName() {
            if (specialRole == 1) return "Cart Driver";
            if (specialRole == 2) return "Crane Operator";
            // For example, specialRole 0 with workPhase 2 yields Tunneling, while specialRole 1
            // yields Cart Driver whatever the phase; negative phases also land on Idle.
            return switch (workPhase) {
                case 0 -> "Gathering";
                case 1 -> "Digging Shaft";
                case 2 -> "Tunneling";
                case 3 -> "Resupply";
                default -> "Idle";
            };
        }
    }

    /**
     * One shaft's snapshot; the cart driver and unload crane UUIDs are kept as long halves where
     * both halves zero means nobody is assigned, so they cross the wire as plain longs with no
     * null flag.
     */
    public record ShaftInfo(
            String id,
            String name,
            BlockPos startPos,
            BlockPos currentEndPos,
            int targetDepth,
            int direction,
            int progressBlocks,
            int minerCount,
            int containerSize,
            int containerSizeX,
            int containerSizeZ,
            int transportLevel,
            int unloadStationLevel,
            long cartDriverMost, long cartDriverLeast,
            long unloadCraneMost, long unloadCraneLeast,
            boolean pendingExpansion,
            boolean pendingTransportUpgrade,
            boolean pendingUnloadUpgrade,
            boolean hasDixiKlo
    ) {
        /**
         * Appends the start coordinates to the name; for example, name Main at (10, -20, 5) gives
         * "Main (10, -20, 5)". startPos must not be null here.
         */
        public String getDisplayName() {
            return name + " (" + startPos.getX() + ", " + startPos.getY() + ", " + startPos.getZ() + ")";
        }

        /**
         * Both halves zero is the no-driver marker; a single nonzero half is enough to count as
         * assigned.
         */
        public boolean hasCartDriver() {
            return cartDriverMost != 0 || cartDriverLeast != 0;
        }

        public boolean hasUnloadCraneMiner() {
            return unloadCraneMost != 0 || unloadCraneLeast != 0;
        }

        /**
         * Returns null rather than a zero UUID when no cart driver is set, so callers must
         * null-check the result.
         */
        public UUID getCartDriverUUID() {
            if (!hasCartDriver()) return null;
            return new UUID(cartDriverMost, cartDriverLeast);
        }

        /**
         * Same zero-halves rule as getCartDriverUUID, applied to the unload crane slot.
         */
        public UUID getUnloadCraneUUID() {
            if (!hasUnloadCraneMiner()) return null;
            return new UUID(unloadCraneMost, unloadCraneLeast);
        }
    }

    /**
     * Payload identifier in the intelligentvillagers namespace, returned by type() so this record
     * is matched to STREAM_CODEC.
     */
    public static final Type<MineSyncS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "mine_sync"));

    public static final StreamCodec<ByteBuf, MineSyncS2C> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public void encode(ByteBuf buf, MineSyncS2C packet) {
            BlockPos.STREAM_CODEC.encode(buf, packet.minePos);

            // Miners
            ByteBufCodecs.VAR_INT.encode(buf, packet.miners.size());
            // Coordinates go through VAR_INT, which writes negative values such as a y below zero
            // in five bytes, so they still round-trip exactly.
            for (MinerInfo miner : packet.miners) {
                buf.writeLong(miner.uuidMost);
                buf.writeLong(miner.uuidLeast);
                ByteBufCodecs.STRING_UTF8.encode(buf, miner.name);
                ByteBufCodecs.VAR_INT.encode(buf, miner.x);
                ByteBufCodecs.VAR_INT.encode(buf, miner.y);
                ByteBufCodecs.VAR_INT.encode(buf, miner.z);
                // A null shaft id is sent as an empty string, and decode turns an empty string
                // back into null, so a genuinely empty id also arrives as null.
                ByteBufCodecs.STRING_UTF8.encode(buf, miner.assignedShaftId != null ? miner.assignedShaftId : "");
                buf.writeBoolean(miner.recalling);
                ByteBufCodecs.VAR_INT.encode(buf, miner.workPhase);
                ByteBufCodecs.VAR_INT.encode(buf, miner.specialRole);
            }

            // Shafts
            ByteBufCodecs.VAR_INT.encode(buf, packet.shafts.size());
            for (ShaftInfo shaft : packet.shafts) {
                ByteBufCodecs.STRING_UTF8.encode(buf, shaft.id);
                ByteBufCodecs.STRING_UTF8.encode(buf, shaft.name);

                // BlockPos codec cannot encode null, so fall back to defaults
                BlockPos start = shaft.startPos != null ? shaft.startPos : BlockPos.ZERO;
                // A missing end falls back to the start, which itself falls back to BlockPos.ZERO,
                // so decode never yields null positions; a shaft without an end arrives with end
                // equal to start.
                BlockPos end = shaft.currentEndPos != null ? shaft.currentEndPos : start;

                BlockPos.STREAM_CODEC.encode(buf, start);
                BlockPos.STREAM_CODEC.encode(buf, end);

                ByteBufCodecs.VAR_INT.encode(buf, shaft.targetDepth);
                ByteBufCodecs.VAR_INT.encode(buf, shaft.direction);
                ByteBufCodecs.VAR_INT.encode(buf, shaft.progressBlocks);
                ByteBufCodecs.VAR_INT.encode(buf, shaft.minerCount);
                ByteBufCodecs.VAR_INT.encode(buf, shaft.containerSize);
                ByteBufCodecs.VAR_INT.encode(buf, shaft.containerSizeX);
                ByteBufCodecs.VAR_INT.encode(buf, shaft.containerSizeZ);
                ByteBufCodecs.VAR_INT.encode(buf, shaft.transportLevel);
                ByteBufCodecs.VAR_INT.encode(buf, shaft.unloadStationLevel);

                // Role assignments
                buf.writeLong(shaft.cartDriverMost);
                buf.writeLong(shaft.cartDriverLeast);
                buf.writeLong(shaft.unloadCraneMost);
                buf.writeLong(shaft.unloadCraneLeast);

                buf.writeBoolean(shaft.pendingExpansion);
                buf.writeBoolean(shaft.pendingTransportUpgrade);
                buf.writeBoolean(shaft.pendingUnloadUpgrade);
                buf.writeBoolean(shaft.hasDixiKlo);
            }

            // Areas
            buf.writeBoolean(packet.area1 != null);
            if (packet.area1 != null) BlockPos.STREAM_CODEC.encode(buf, packet.area1);

            buf.writeBoolean(packet.area2 != null);
            if (packet.area2 != null) BlockPos.STREAM_CODEC.encode(buf, packet.area2);

            buf.writeBoolean(packet.palletAreaStart != null);
            if (packet.palletAreaStart != null) BlockPos.STREAM_CODEC.encode(buf, packet.palletAreaStart);

            // Both pallet sizes are written even when palletAreaStart is null, so decode reads
            // them unconditionally.
            ByteBufCodecs.VAR_INT.encode(buf, packet.palletAreaX);
            ByteBufCodecs.VAR_INT.encode(buf, packet.palletAreaZ);
        }

        @Override
        public MineSyncS2C decode(ByteBuf buf) {
            // Reads fields in the exact order encode wrote them; one field read out of order would
            // misalign every field after it.
            BlockPos minePos = BlockPos.STREAM_CODEC.decode(buf);

            int minerCount = ByteBufCodecs.VAR_INT.decode(buf);
            List<MinerInfo> miners = new ArrayList<>();
            for (int i = 0; i < minerCount; i++) {
                long uuidMost = buf.readLong();
                long uuidLeast = buf.readLong();
                String name = ByteBufCodecs.STRING_UTF8.decode(buf);
                int x = ByteBufCodecs.VAR_INT.decode(buf);
                int y = ByteBufCodecs.VAR_INT.decode(buf);
                int z = ByteBufCodecs.VAR_INT.decode(buf);
                String assignedShaftId = ByteBufCodecs.STRING_UTF8.decode(buf);
                // Restores null for miners with no shaft, matching the empty-string substitution
                // in encode.
                if (assignedShaftId.isEmpty()) assignedShaftId = null;
                boolean recalling = buf.readBoolean();
                int workPhase = ByteBufCodecs.VAR_INT.decode(buf);
                int specialRole = ByteBufCodecs.VAR_INT.decode(buf);
                miners.add(new MinerInfo(uuidMost, uuidLeast, name, x, y, z, assignedShaftId, recalling, workPhase, specialRole));
            }

            int shaftCount = ByteBufCodecs.VAR_INT.decode(buf);
            List<ShaftInfo> shafts = new ArrayList<>();
            for (int i = 0; i < shaftCount; i++) {
                String id = ByteBufCodecs.STRING_UTF8.decode(buf);
                String name = ByteBufCodecs.STRING_UTF8.decode(buf);

                // No presence flag precedes these two positions, because encode always writes them
                // after substituting defaults for null.
                BlockPos startPos = BlockPos.STREAM_CODEC.decode(buf);
                BlockPos currentEndPos = BlockPos.STREAM_CODEC.decode(buf);

                int targetDepth = ByteBufCodecs.VAR_INT.decode(buf);
                int direction = ByteBufCodecs.VAR_INT.decode(buf);
                int progressBlocks = ByteBufCodecs.VAR_INT.decode(buf);
                // Named minerCountS because minerCount is already a local in this method, and Java
                // forbids redeclaring it in the same scope.
                int minerCountS = ByteBufCodecs.VAR_INT.decode(buf);
                int containerSize = ByteBufCodecs.VAR_INT.decode(buf);
                int containerSizeX = ByteBufCodecs.VAR_INT.decode(buf);
                int containerSizeZ = ByteBufCodecs.VAR_INT.decode(buf);
                int transportLevel = ByteBufCodecs.VAR_INT.decode(buf);
                int unloadStationLevel = ByteBufCodecs.VAR_INT.decode(buf);

                long cartDriverMost = buf.readLong();
                long cartDriverLeast = buf.readLong();
                long unloadCraneMost = buf.readLong();
                long unloadCraneLeast = buf.readLong();

                boolean pendingExpansion = buf.readBoolean();
                boolean pendingTransportUpgrade = buf.readBoolean();
                boolean pendingUnloadUpgrade = buf.readBoolean();
                boolean hasDixiKlo = buf.readBoolean();

                shafts.add(new ShaftInfo(
                        id, name,
                        startPos,
                        currentEndPos,
                        targetDepth, direction, progressBlocks,
                        minerCountS, containerSize, containerSizeX, containerSizeZ,
                        transportLevel, unloadStationLevel,
                        cartDriverMost, cartDriverLeast, unloadCraneMost, unloadCraneLeast,
                        pendingExpansion, pendingTransportUpgrade, pendingUnloadUpgrade, hasDixiKlo
                ));
            }

            // Starts as null and is filled only when the presence flag written by encode is true.
            BlockPos area1 = null;
            if (buf.readBoolean()) area1 = BlockPos.STREAM_CODEC.decode(buf);

            BlockPos area2 = null;
            if (buf.readBoolean()) area2 = BlockPos.STREAM_CODEC.decode(buf);

            BlockPos palletAreaStart = null;
            if (buf.readBoolean()) palletAreaStart = BlockPos.STREAM_CODEC.decode(buf);

            // Read after the three optional positions, mirroring where encode wrote them.
            int palletAreaX = ByteBufCodecs.VAR_INT.decode(buf);
            int palletAreaZ = ByteBufCodecs.VAR_INT.decode(buf);

            return new MineSyncS2C(minePos, miners, shafts, area1, area2, palletAreaStart, palletAreaX, palletAreaZ);
        }
    };

    @Override
    public Type<MineSyncS2C> type() {
        return TYPE;
    }
}
