/*
 * Asks the server to dismiss the worker assigned to the water purifier table at a given position.
 * The client sends only the position. The handler runs on the server thread through enqueueWork
 * and drops the request without a reply unless the sender is a server player, the chunk is loaded,
 * and the block entity there is a table the player can still use as a container.
 */
package com.fenravan.iv.net.c2s.waterpurifier;

import com.fenravan.iv.world.level.block.entity.WaterPurifierTableBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WaterPurifierTableFireC2S(BlockPos pos) implements CustomPacketPayload {

  public static final CustomPacketPayload.Type<WaterPurifierTableFireC2S> TYPE =
      new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "water_purifier_table_fire"));

  public static final StreamCodec<RegistryFriendlyByteBuf, WaterPurifierTableFireC2S> STREAM_CODEC =
      StreamCodec.of(
          (buf, v) -> buf.writeBlockPos(v.pos()),
          buf -> new WaterPurifierTableFireC2S(buf.readBlockPos())
      );

  @Override
  public CustomPacketPayload.Type<WaterPurifierTableFireC2S> type() {
    return TYPE;
  }

  public static void handle(WaterPurifierTableFireC2S msg, IPayloadContext ctx) {
    ctx.enqueueWork(() -> {
      if (!(ctx.player() instanceof ServerPlayer sp)) return;
      // Positions in unloaded chunks are ignored, so the request only reaches tables already
      // present in the loaded world.
      if (!sp.level().isLoaded(msg.pos())) return;
      BlockEntity be = sp.level().getBlockEntity(msg.pos());
      if (be == null || !Container.stillValidBlockEntity(be, sp)) return;
      if (be instanceof WaterPurifierTableBlockEntity table) {
        // Firing needs an assigned worker, so a repeated packet after the worker is gone does
        // nothing.
        if (table.hasWorker()) table.fireWorker();
      }
    });
  }
}
