/*
 * Client-to-server payload that puts a spotlight block entity into a new sync group, into an
 * existing group, or out of its group. The codec writes and reads the six record fields in one
 * fixed order. handle defers its work to the server thread with enqueueWork, then rejects the
 * request unless the sender is a server player, the chunk is loaded, the block is within reach and
 * holds a SpotlightBlockEntity. It then applies the action, updates SpotlightSyncManager, marks
 * the entity changed and pushes a block update to clients.
 */
package com.fenravan.iv.net.c2s.spotlight;

import com.fenravan.iv.world.level.block.entity.SpotlightBlockEntity;
import com.fenravan.iv.world.level.block.entity.SpotlightSyncManager;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SpotlightSyncGroupC2S(BlockPos spotlightPos, int action, long groupIdMost, long groupIdLeast, int syncIndex, String preset) implements CustomPacketPayload {
    public static final Type<SpotlightSyncGroupC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "spotlight_sync_group"));
    /**
     * The codec pairs write and read, so any field added to one must be added to the other at the
     * same position.
     */
    public static final StreamCodec<FriendlyByteBuf, SpotlightSyncGroupC2S> STREAM_CODEC = StreamCodec.of(SpotlightSyncGroupC2S::write, SpotlightSyncGroupC2S::read);

    private static SpotlightSyncGroupC2S read(FriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the reads consume the buffer in
        // exactly the order write produced it.
        return new SpotlightSyncGroupC2S(buf.readBlockPos(), buf.readVarInt(), buf.readLong(), buf.readLong(), buf.readVarInt(), buf.readUtf());
    }

    private static void write(FriendlyByteBuf buf, SpotlightSyncGroupC2S msg) {
        buf.writeBlockPos(msg.spotlightPos);
        buf.writeVarInt(msg.action);
        // The group UUID travels as its two 64-bit halves, and handle rebuilds it with new
        // UUID(most, least).
        buf.writeLong(msg.groupIdMost);
        buf.writeLong(msg.groupIdLeast);
        buf.writeVarInt(msg.syncIndex);
        buf.writeUtf(msg.preset);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(SpotlightSyncGroupC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            if (!sp.level().isLoaded(msg.spotlightPos)) return;
            // The 4.0 argument is passed to the player's block-interaction range check, which
            // rejects clicks sent from out of reach.
            if (!sp.canInteractWithBlock(msg.spotlightPos, 4.0)) return;
            BlockEntity be = sp.level().getBlockEntity(msg.spotlightPos);
            if (!(be instanceof SpotlightBlockEntity sbe)) return;
            // This id is built for every action, but only the join branch uses it.
            UUID groupId = new UUID(msg.groupIdMost, msg.groupIdLeast);
            // 0 = create a new group, 1 = join the given group, 2 = leave the current group
            switch (msg.action) {
                case 0 -> {
                    // Creating a group ignores the client's id and index: the server picks a
                    // random UUID and makes this spotlight index 0.
                    UUID newId = UUID.randomUUID();
                    sbe.setSyncGroupId(newId);
                    sbe.setSyncIndex(0);
                    sbe.setSyncPreset(msg.preset);
                    SpotlightSyncManager.register(newId, msg.spotlightPos);
                }
                case 1 -> {
                    sbe.setSyncGroupId(groupId);
                    sbe.setSyncIndex(msg.syncIndex);
                    sbe.setSyncPreset(msg.preset);
                    SpotlightSyncManager.register(groupId, msg.spotlightPos);
                }
                case 2 -> {
                    // The old id must be read and unregistered before it is cleared, or the
                    // manager would keep this position. The preset is left as it was.
                    SpotlightSyncManager.unregister(sbe.getSyncGroupId(), msg.spotlightPos);
                    sbe.setSyncGroupId(null);
                    sbe.setSyncIndex(0);
                }
            }
            // An action value outside 0 to 2 matches no case but still reaches these two calls.
            sbe.setChanged();
            sp.level().sendBlockUpdated(msg.spotlightPos, sbe.getBlockState(), sbe.getBlockState(), 3);
        });
    }
}
