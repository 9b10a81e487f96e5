/*
 * Sends a build plan to the client as a list of positions paired with numeric block-state ids, so
 * the client can show a preview. fromBuildBlocks flattens server-side entries into that form.
 * toBuildBlocks rebuilds entries from it on the receiving side, keeping only position and state.
 */
package com.fenravan.iv.net.s2c;

import com.fenravan.iv.citizen.blueprint.BuildBlockEntry;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public record ShowBuildPreviewS2C(List<PreviewBlockData> blocks) implements CustomPacketPayload {

    public static final Type<ShowBuildPreviewS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "show_build_preview"));

    public static final StreamCodec<ByteBuf, ShowBuildPreviewS2C> STREAM_CODEC = StreamCodec.composite(
            PreviewBlockData.STREAM_CODEC.apply(ByteBufCodecs.list()),
            ShowBuildPreviewS2C::blocks,
            ShowBuildPreviewS2C::new
    );

    @Override
    public Type<ShowBuildPreviewS2C> type() {
        return TYPE;
    }

    public static ShowBuildPreviewS2C fromBuildBlocks(List<BuildBlockEntry> buildBlocks) {
        var data = new ArrayList<PreviewBlockData>();
        for (var entry : buildBlocks) {
            // Block.getId gives the state's numeric id in the game's block-state registry, and the
            // receiver turns it back with Block.stateById. Both sides must share the same registry
            // for the ids to mean the same states.
            data.add(new PreviewBlockData(entry.getPosition(), Block.getId(entry.getBlockState())));
        }
        return new ShowBuildPreviewS2C(data);
    }

    public List<BuildBlockEntry> toBuildBlocks() {
        var buildBlocks = new ArrayList<BuildBlockEntry>();
        for (var data : blocks) {
            var state = Block.stateById(data.blockStateId);
            // An id with no state, or one that maps to air, is replaced by stone's default state,
            // so no rebuilt entry is air.
            if (state == null || state.isAir()) state = Blocks.STONE.defaultBlockState();
            // Count and category are not sent, so every rebuilt entry gets 1 and SOLID whatever
            // the original had.
            buildBlocks.add(new BuildBlockEntry(data.pos, state, 1, BuildBlockEntry.BlockCategory.SOLID));
        }
        return buildBlocks;
    }

    public record PreviewBlockData(BlockPos pos, int blockStateId) {
        /**
         * Each entry costs the packed position plus a VarInt id. The enclosing list codec prefixes
         * the entries with their count.
         */
        public static final StreamCodec<ByteBuf, PreviewBlockData> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC,
                PreviewBlockData::pos,
                ByteBufCodecs.VAR_INT,
                PreviewBlockData::blockStateId,
                PreviewBlockData::new
        );
    }
}
