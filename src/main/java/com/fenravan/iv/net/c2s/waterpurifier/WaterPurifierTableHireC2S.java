/*
 * Asks the server to recruit a worker for the water purifier table at a position. On the server
 * thread the handler checks that the sender is a server player in a server level and that a table
 * sits at the position. It then hands the player, level, job key "waterpurifier" and table
 * position to WorkerRecruitmentHelper, which does the hiring.
 */
package com.fenravan.iv.net.c2s.waterpurifier;

import com.fenravan.iv.logic.WorkerRecruitmentHelper;
import com.fenravan.iv.world.level.block.entity.WaterPurifierTableBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WaterPurifierTableHireC2S(BlockPos pos) implements CustomPacketPayload {

  public static final CustomPacketPayload.Type<WaterPurifierTableHireC2S> TYPE =
      new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "water_purifier_table_hire"));

  public static final StreamCodec<RegistryFriendlyByteBuf, WaterPurifierTableHireC2S> STREAM_CODEC =
      StreamCodec.of(
          (buf, v) -> buf.writeBlockPos(v.pos()),
          buf -> new WaterPurifierTableHireC2S(buf.readBlockPos())
      );

  @Override
  public CustomPacketPayload.Type<WaterPurifierTableHireC2S> type() {
    return TYPE;
  }

  public static void handle(WaterPurifierTableHireC2S msg, IPayloadContext ctx) {
    ctx.enqueueWork(() -> {
      if (!(ctx.player() instanceof ServerPlayer sp)) return;
      // The pattern binding yields the ServerLevel that hireWorker takes as an argument.
      if (!(sp.level() instanceof ServerLevel level)) return;
      BlockEntity be = sp.level().getBlockEntity(msg.pos());
      if (be instanceof WaterPurifierTableBlockEntity table) {
        // Hiring is skipped while the table already has a worker, so repeated clicks or duplicate
        // packets do not start a second recruitment.
        if (!table.hasWorker()) {
          WorkerRecruitmentHelper.hireWorker(sp, level, "waterpurifier", msg.pos(), null);
        }
      }
    });
  }
}
