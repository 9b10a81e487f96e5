/*
 * Recalls every aircraft registered to a military command terminal when a player within reach
 * asks. On the server thread it checks that the position is loaded, within reach and holds a
 * terminal. It then resolves each stored UUID in the player's level and calls recallToBase on
 * whichever of the three aircraft entity types it finds.
 */
package com.fenravan.iv.net.c2s.military;

import com.fenravan.iv.world.entity.vehicle.BreezeInterceptorEntity;
import com.fenravan.iv.world.entity.vehicle.MothDragonEntity;
import com.fenravan.iv.world.entity.vehicle.PhantomBroodcarrierEntity;
import com.fenravan.iv.world.level.block.entity.military.MilitaryCommandTerminalBlockEntity;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MilitaryRecallAircraftC2S(BlockPos pos) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<MilitaryRecallAircraftC2S> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "military_recall_aircraft"));

    public static final StreamCodec<ByteBuf, MilitaryRecallAircraftC2S> STREAM_CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC, MilitaryRecallAircraftC2S::pos,
        MilitaryRecallAircraftC2S::new
    );

    @Override
    public CustomPacketPayload.Type<MilitaryRecallAircraftC2S> type() { return TYPE; }

    public static void handle(final MilitaryRecallAircraftC2S msg, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                ServerLevel level = sp.serverLevel();
                // The reach buffer here is a fixed 4.0 rather than the container default used for
                // purchases. Failed checks return without any message.
                if (!level.isLoaded(msg.pos()) || !sp.canInteractWithBlock(msg.pos(), 4.0)) return;
                BlockEntity be = level.getBlockEntity(msg.pos());
                if (!(be instanceof MilitaryCommandTerminalBlockEntity blockEntity)) return;

                // Dead aircraft are not pruned first. A UUID whose entity is not loaded in this
                // level resolves to null and is skipped, as is an entity of any other type.
                for (UUID id : blockEntity.getAircraftUUIDs()) {
                    Entity entity = level.getEntity(id);
                    if (entity instanceof BreezeInterceptorEntity interceptor) interceptor.recallToBase();
                    else if (entity instanceof PhantomBroodcarrierEntity broodcarrier) broodcarrier.recallToBase();
                    else if (entity instanceof MothDragonEntity b2) b2.recallToBase();
                }

                // The confirmation is sent whether or not any aircraft was actually found and
                // recalled, including when the list is empty.
                sp.displayClientMessage(Component.translatable("message.intelligentvillagers.military.all_recalled").withStyle(ChatFormatting.GREEN), true);
            }
        });
    }
}
