/*
 * Carries a list of build projects from the server to the client, one snapshot per project, each
 * with its id, blueprint id, anchor position, preview visibility, the blocks still to place and
 * the positions already placed. The hand-written STREAM_CODEC writes each project's fields in a
 * fixed order, and the decoder reads them back in exactly that order, so a field added on one side
 * must be added at the same place on the other. Blocks travel as numeric ids from the block
 * registry taken from the buffer's registry access, so both sides need matching registries.
 */
package com.fenravan.iv.net.s2c;

import java.util.List;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SyncPlayerBuildsS2C(List<ProjectSnapshot> projects) implements CustomPacketPayload {
    public static final Type<SyncPlayerBuildsS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "sync_player_builds"));
    
    /**
     * Layout per packet: a VarInt project count, then per project the UUID, the blueprint id
     * (limited to 64 by the string codec), the anchor, the visibility flag, a counted list of
     * position and block id pairs, and a counted list of placed positions.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncPlayerBuildsS2C> STREAM_CODEC = StreamCodec.of(
        (buf, packet) -> {
            buf.writeVarInt(packet.projects.size());
            for (ProjectSnapshot p : packet.projects) {
                net.minecraft.core.UUIDUtil.STREAM_CODEC.encode(buf, p.id());
                ByteBufCodecs.stringUtf8(64).encode(buf, p.blueprintId());
                net.minecraft.core.BlockPos.STREAM_CODEC.encode(buf, p.anchor());
                buf.writeBoolean(p.previewVisible());
                
                // Remaining blocks
                buf.writeVarInt(p.remaining().size());
                // Only the block's registry id is written, not its properties, so a state with
                // non-default properties arrives as that block's default state.
                net.minecraft.core.Registry<net.minecraft.world.level.block.Block> blockReg = buf.registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.BLOCK);
                for (Map.Entry<net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState> e : p.remaining().entrySet()) {
                    net.minecraft.core.BlockPos.STREAM_CODEC.encode(buf, e.getKey());
                    buf.writeVarInt(blockReg.getId(e.getValue().getBlock()));
                }
                
                // Placed blocks
                buf.writeVarInt(p.placed().size());
                for (net.minecraft.core.BlockPos pos : p.placed()) {
                    net.minecraft.core.BlockPos.STREAM_CODEC.encode(buf, pos);
                }
            }
        },
        buf -> {
            int n = buf.readVarInt();
            java.util.List<ProjectSnapshot> list = new java.util.ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                java.util.UUID id = net.minecraft.core.UUIDUtil.STREAM_CODEC.decode(buf);
                String bpId = ByteBufCodecs.stringUtf8(64).decode(buf);
                net.minecraft.core.BlockPos anchor = net.minecraft.core.BlockPos.STREAM_CODEC.decode(buf);
                boolean visible = buf.readBoolean();
                
                int remainingSize = buf.readVarInt();
                Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState> remaining = new java.util.HashMap<>(remainingSize);
                net.minecraft.core.Registry<net.minecraft.world.level.block.Block> blockReg = buf.registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.BLOCK);
                for (int j = 0; j < remainingSize; j++) {
                    net.minecraft.core.BlockPos p = net.minecraft.core.BlockPos.STREAM_CODEC.decode(buf);
                    int blockId = buf.readVarInt();
                    // Ids for which byId gives null are skipped, so the decoded remaining map can
                    // hold fewer entries than remainingSize, and each kept entry is the block's
                    // defaultBlockState.
                    net.minecraft.world.level.block.Block block = blockReg.byId(blockId);
                    if (block != null) {
                        remaining.put(p, block.defaultBlockState());
                    }
                }
                
                int placedSize = buf.readVarInt();
                java.util.List<net.minecraft.core.BlockPos> placed = new java.util.ArrayList<>(placedSize);
                for (int j = 0; j < placedSize; j++) {
                    placed.add(net.minecraft.core.BlockPos.STREAM_CODEC.decode(buf));
                }
                
                list.add(new ProjectSnapshot(id, bpId, anchor, visible, remaining, placed));
            }
            return new SyncPlayerBuildsS2C(list);
        }
    );

    /**
     * Per-project data as sent on the wire: remaining maps each unbuilt position to its target
     * state, and placed lists positions already built.
     */
    public record ProjectSnapshot(
        java.util.UUID id,
        String blueprintId,
        net.minecraft.core.BlockPos anchor,
        boolean previewVisible,
        Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState> remaining,
        java.util.List<net.minecraft.core.BlockPos> placed
    ) {}

    @Override
    public Type<SyncPlayerBuildsS2C> type() {
        return TYPE;
    }
}
