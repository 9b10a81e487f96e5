/*
 * Asks the client to generate an image for a citizen, with genType choosing the mode from the two
 * constants below.
 */
package com.fenravan.iv.net.s2c;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RequestImageGenS2C(int citizenId, int genType) implements CustomPacketPayload
{
	public static final CustomPacketPayload.Type<RequestImageGenS2C> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "request_image_gen_s2c"));
	
	/**
	 * TYPE_IMG2IMG is 0 and TYPE_TEXT2IMG is 1. The codec sends genType as a plain VarInt, so any
	 * other int reaches the receiver unchanged.
	 */
	public static final int TYPE_IMG2IMG = 0;
	public static final int TYPE_TEXT2IMG = 1;

	public static final StreamCodec<ByteBuf, RequestImageGenS2C> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, RequestImageGenS2C::citizenId,
			ByteBufCodecs.VAR_INT, RequestImageGenS2C::genType,
			RequestImageGenS2C::new
	);

	public CustomPacketPayload.Type<RequestImageGenS2C> type()
	{
		return TYPE;
	}
}
