/*
 * Sets a spotlight's movement mode and that mode's reference points from a client request, on the
 * server thread. Both points and the radius are always sent, whatever the mode. The handler uses
 * only those the chosen mode needs. It applies the same loaded-chunk, reach and block entity
 * checks as the full spotlight config packet. It then marks the entity changed and sends a block
 * update.
 */
package com.fenravan.iv.net.c2s.spotlight;

import com.fenravan.iv.world.level.block.entity.SpotlightBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SpotlightSetPointsC2S(
    BlockPos spotlightPos,
    int movementMode,
    BlockPos pointA,
    BlockPos pointB,
    float radius
) implements CustomPacketPayload {

    public static final Type<SpotlightSetPointsC2S> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "spotlight_set_points"));

    public static final StreamCodec<FriendlyByteBuf, SpotlightSetPointsC2S> STREAM_CODEC = StreamCodec.of(
        (buf, msg) -> write(buf, msg),
        SpotlightSetPointsC2S::read
    );

    /**
     * The read order must match write: spotlight position, mode as a var-int, point A, point B,
     * then the radius float.
     */
    private static SpotlightSetPointsC2S read(FriendlyByteBuf buf) {
        return new SpotlightSetPointsC2S(
            buf.readBlockPos(),
            buf.readVarInt(),
            buf.readBlockPos(),
            buf.readBlockPos(),
            buf.readFloat()
        );
    }

    private static void write(FriendlyByteBuf buf, SpotlightSetPointsC2S msg) {
        buf.writeBlockPos(msg.spotlightPos);
        buf.writeVarInt(msg.movementMode);
        buf.writeBlockPos(msg.pointA);
        buf.writeBlockPos(msg.pointB);
        buf.writeFloat(msg.radius);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SpotlightSetPointsC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            if (!sp.level().isLoaded(msg.spotlightPos)) return;
            // The interaction check uses the spotlight's position, not the target points, so
            // points A and B can lie anywhere.
            if (!sp.canInteractWithBlock(msg.spotlightPos, 4.0)) return;

            var be = sp.level().getBlockEntity(msg.spotlightPos);
            if (!(be instanceof SpotlightBlockEntity spotlight)) return;

            // The mode is stored for every value. Modes other than 1 and 2 change only the mode
            // and leave the stored points and radius as they were.
            spotlight.setMovementMode(msg.movementMode);
            if (msg.movementMode == 1) { // rotate around pointA
                // Mode 1 uses point A as the center and the radius. Point B is ignored.
                spotlight.setRotationCenter(msg.pointA);
                spotlight.setRotationRadius(msg.radius);
            } else if (msg.movementMode == 2) { // sweep between pointA and pointB
                // Mode 2 uses both points. The radius is ignored, and any previously stored
                // rotation center stays as it was.
                spotlight.setSweepPointA(msg.pointA);
                spotlight.setSweepPointB(msg.pointB);
            }

            spotlight.setChanged();
            sp.level().sendBlockUpdated(msg.spotlightPos, spotlight.getBlockState(), spotlight.getBlockState(), 3);
        });
    }
}
