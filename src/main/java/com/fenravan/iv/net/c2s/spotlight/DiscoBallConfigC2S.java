/*
 * Carries a disco ball's settings from the client and applies them on the server thread. The block
 * position, rotation speed, reflection count, active flag and beam direction are written and read
 * in one fixed order. The handler copies each value into the block entity at that position. It
 * then marks the entity changed and sends a block update, so the new state is saved and reaches
 * clients.
 */
package com.fenravan.iv.net.c2s.spotlight;

import com.fenravan.iv.world.level.block.entity.DiscoBallBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DiscoBallConfigC2S(
    BlockPos pos,
    float rotationSpeed,
    int reflectionCount,
    boolean active,
    int beamDirection
) implements CustomPacketPayload {

    public static final Type<DiscoBallConfigC2S> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "disco_ball_config")
    );

    public static final StreamCodec<FriendlyByteBuf, DiscoBallConfigC2S> STREAM_CODEC = StreamCodec.of(
        (buf, msg) -> write(buf, msg),
        DiscoBallConfigC2S::read
    );

    /**
     * Reads fields in exactly the order write emits them: position, float, var-int, boolean,
     * var-int. Changing one side without the other misaligns every later field.
     */
    private static DiscoBallConfigC2S read(FriendlyByteBuf buf) {
        return new DiscoBallConfigC2S(
            buf.readBlockPos(),
            buf.readFloat(),
            buf.readVarInt(),
            buf.readBoolean(),
            buf.readVarInt()
        );
    }

    /**
     * Integers use var-int encoding, so small values such as 0 to 127 take one byte each.
     */
    private static void write(FriendlyByteBuf buf, DiscoBallConfigC2S msg) {
        buf.writeBlockPos(msg.pos);
        buf.writeFloat(msg.rotationSpeed);
        buf.writeVarInt(msg.reflectionCount);
        buf.writeBoolean(msg.active);
        buf.writeVarInt(msg.beamDirection);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(DiscoBallConfigC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            
            var be = sp.level().getBlockEntity(msg.pos);
            // A position without a disco ball block entity ends the request silently; no message
            // is sent.
            if (!(be instanceof DiscoBallBlockEntity discoBall)) return;
            
            // Apply config to disco ball
            discoBall.setRotationSpeed(msg.rotationSpeed);
            // Values are applied as received, with no range checks here.
            discoBall.setReflectionCount(msg.reflectionCount);
            discoBall.setActive(msg.active);
            discoBall.setBeamDirection(msg.beamDirection);
            
            // Mark for sync
            discoBall.setChanged();
            // Old and new state are the same block state, because only block entity data changed
            // and the update is what carries it to clients.
            sp.level().sendBlockUpdated(msg.pos, discoBall.getBlockState(), discoBall.getBlockState(), 3);
        });
    }
}
