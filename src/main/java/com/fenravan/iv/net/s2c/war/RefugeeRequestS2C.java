/*
 * Notifies the client of a refugee request: the refugee's UUID and name, the origin city name and
 * a per-day resource cost. The four fields go on the wire in declaration order, with strings under
 * FriendlyByteBuf's default limit of 32767 characters and the cost as a varint.
 */
package com.fenravan.iv.net.s2c.war;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C packet to send refugee request notification to players.
 */
public record RefugeeRequestS2C(
	UUID refugeeUUID,
	String refugeeName,
	String originCityName,
	int resourceCostPerDay
) implements CustomPacketPayload {

	public static final CustomPacketPayload.Type<RefugeeRequestS2C> TYPE = new CustomPacketPayload.Type<>(
		ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "refugee_request")
	);

	public static final StreamCodec<FriendlyByteBuf, RefugeeRequestS2C> STREAM_CODEC =
		new StreamCodec<>() {
			@Override
			public RefugeeRequestS2C decode(FriendlyByteBuf buf) {
				UUID refugeeUUID = buf.readUUID();
				String name = buf.readUtf();
				String cityName = buf.readUtf();
				// Read last because encode writes it last. Values under 128 take one varint byte.
				int cost = buf.readVarInt();

				return new RefugeeRequestS2C(refugeeUUID, name, cityName, cost);
			}

			@Override
			public void encode(FriendlyByteBuf buf, RefugeeRequestS2C packet) {
				buf.writeUUID(packet.refugeeUUID);
				buf.writeUtf(packet.refugeeName);
				buf.writeUtf(packet.originCityName);
				buf.writeVarInt(packet.resourceCostPerDay);
			}
		};

	@Override
	public Type<RefugeeRequestS2C> type() {
		return TYPE;
	}
}
