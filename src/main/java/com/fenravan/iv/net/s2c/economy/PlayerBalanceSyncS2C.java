/*
 * Carries a single long balance from server to client as one VarLong, with no handler declared
 * alongside it.
 */
package com.fenravan.iv.net.s2c.economy;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PlayerBalanceSyncS2C(long balance) implements CustomPacketPayload {
	
	public static final CustomPacketPayload.Type<PlayerBalanceSyncS2C> TYPE = new CustomPacketPayload.Type<>(
			ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "player_balance_sync"));
	/**
	 * VarLong uses seven bits per byte, so a balance of 300 takes two bytes, while a negative
	 * balance takes the full ten.
	 */
	public static final StreamCodec<ByteBuf, PlayerBalanceSyncS2C> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_LONG, PlayerBalanceSyncS2C::balance,
			PlayerBalanceSyncS2C::new
	);
	
	@Override
	public CustomPacketPayload.Type<PlayerBalanceSyncS2C> type() {
		return TYPE;
	}
}
