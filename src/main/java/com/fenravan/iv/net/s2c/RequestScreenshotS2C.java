/*
 * Asks the client to take a screenshot for the citizen with the given id. The payload is only that
 * id, written as one VarInt.
 */
package com.fenravan.iv.net.s2c;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RequestScreenshotS2C(int citizenId) implements CustomPacketPayload
{
	public static final CustomPacketPayload.Type<RequestScreenshotS2C> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "request_screenshot_s2c"));

	public static final StreamCodec<ByteBuf, RequestScreenshotS2C> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, RequestScreenshotS2C::citizenId,
			RequestScreenshotS2C::new
	);

	public CustomPacketPayload.Type<RequestScreenshotS2C> type()
	{
		return TYPE;
	}
}
