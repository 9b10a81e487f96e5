/*
 * Flips the on-duty flag of a firefighter entity when a client asks. The payload is a single
 * VarInt network entity id. On the server thread, that id is looked up in the sender's current
 * level. An id that does not resolve there to a FirefighterEntity is ignored and sends no message
 * back.
 */
package com.fenravan.iv.net.c2s.firefighter;

import com.fenravan.iv.world.entity.FirefighterEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FirefighterToggleDutyC2S(int entityId) implements CustomPacketPayload {

    public static final Type<FirefighterToggleDutyC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "firefighter_toggle_duty")
    );

    public static final StreamCodec<ByteBuf, FirefighterToggleDutyC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, FirefighterToggleDutyC2S::entityId,
            FirefighterToggleDutyC2S::new
    );

    @Override
    public Type<FirefighterToggleDutyC2S> type() {
        return TYPE;
    }

    public static void handle(FirefighterToggleDutyC2S data, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                ServerLevel level = player.serverLevel();
                // The numeric entity id is only valid in a running session, and it is resolved
                // only in the level the player is standing in.
                Entity entity = level.getEntity(data.entityId());

                if (entity instanceof FirefighterEntity firefighter) {
                    // The new value comes from the current state and not from the client. Two
                    // identical packets therefore return the firefighter to where it started.
                    firefighter.setOnDuty(!firefighter.isOnDuty());
                }
            }
        });
    }
}
