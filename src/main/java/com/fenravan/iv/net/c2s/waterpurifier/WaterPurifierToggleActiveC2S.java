/*
 * Flips the active flag of a water purifier worker entity that the client names by its network
 * entity id. On the server thread the handler looks the id up in the sender's level. It ignores
 * ids that resolve to nothing or to another entity type, and it toggles only when the player is
 * close enough.
 */
package com.fenravan.iv.net.c2s.waterpurifier;

import com.fenravan.iv.world.entity.WaterPurifierEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WaterPurifierToggleActiveC2S(int entityId) implements CustomPacketPayload {

  public static final CustomPacketPayload.Type<WaterPurifierToggleActiveC2S> TYPE =
      new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "water_purifier_toggle_active"));

  public static final StreamCodec<RegistryFriendlyByteBuf, WaterPurifierToggleActiveC2S> STREAM_CODEC =
      StreamCodec.of(
          (buf, v) -> buf.writeVarInt(v.entityId()),
          buf -> new WaterPurifierToggleActiveC2S(buf.readVarInt())
      );

  @Override
  public CustomPacketPayload.Type<WaterPurifierToggleActiveC2S> type() {
    return TYPE;
  }

  public static void handle(WaterPurifierToggleActiveC2S msg, IPayloadContext ctx) {
    ctx.enqueueWork(() -> {
      if (!(ctx.player() instanceof ServerPlayer sp)) return;
      Entity e = sp.level().getEntity(msg.entityId());
      if (!(e instanceof WaterPurifierEntity worker)) return;
      // 256 is a squared distance, so the limit is 16 blocks: a player 20 blocks away gives 400
      // and is ignored.
      if (sp.distanceToSqr(worker) > 256.0) return;
      // The new value is the inverse of the current one rather than a value the client sent, so
      // two identical packets cancel out.
      worker.setActive(!worker.isActive());
    });
  }
}
