/*
 * Carries a client's chosen work target for a water purifier entity to the server as an entity id,
 * a block position and a numeric target type. The codec writes the three fields in declaration
 * order, with both ints as VarInts, and the reader rebuilds the record in that same order.
 */
package com.fenravan.iv.net.c2s.waterpurifier;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 净水器作业目标指定包 C2S（public record + StreamCodec）。
 *
 * targetType:
 *   0 = 曲柄 (TARGET_CRANK)
 *   1 = 水池 (TARGET_BASIN)
 */
public record SetWaterPurifierTargetC2S(int entityId, BlockPos targetPos, int targetType) implements CustomPacketPayload {
  public static final int TARGET_CRANK = 0;
  public static final int TARGET_BASIN = 1;

  public static final Type<SetWaterPurifierTargetC2S> TYPE =
      new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "set_water_purifier_target"));

  /**
   * Field order here is the wire format: reordering a pair shifts every later field on the reading
   * side.
   */
  public static final StreamCodec<ByteBuf, SetWaterPurifierTargetC2S> STREAM_CODEC =
      StreamCodec.composite(
          ByteBufCodecs.VAR_INT, SetWaterPurifierTargetC2S::entityId,
          BlockPos.STREAM_CODEC, SetWaterPurifierTargetC2S::targetPos,
          ByteBufCodecs.VAR_INT, SetWaterPurifierTargetC2S::targetType,
          SetWaterPurifierTargetC2S::new
      );

  @Override
  public Type<SetWaterPurifierTargetC2S> type() {
    return TYPE;
  }
}
