/*
 * Sends the client a list of cities that can be targeted, each with its id, owner UUID as a
 * string, names, coordinates, soldier count and three status flags. CITY_TARGET_CODEC handles one
 * CityTargetData. STREAM_CODEC wraps it with ByteBufCodecs.list(), which writes a varint count
 * followed by each entry and works on a plain ByteBuf.
 */
package com.fenravan.iv.net.s2c.war;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C packet for conquest target cities.
 */
public record ConquestTargetsS2C(
	java.util.List<CityTargetData> targets
) implements CustomPacketPayload {

	public static final CustomPacketPayload.Type<ConquestTargetsS2C> TYPE = new CustomPacketPayload.Type<>(
		ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "conquest_targets")
	);

	/**
	 * One target city. The owner UUID travels as a string rather than as a UUID.
	 */
	public record CityTargetData(
		String cityId,
		String ownerUUID,
		String cityName,
		String ownerName,
		int x,
		int y,
		int z,
		int soldiers,
		boolean isConquered,
		boolean online,
		boolean alreadyAtWar  // Whether a war is already ongoing
	) {}

	/**
	 * Writes four strings, then x, y, z and soldiers as varints, then three one-byte booleans, and
	 * decode reads them back in the same order. Negative coordinates still round-trip, though each
	 * negative varint takes five bytes.
	 */
	public static final StreamCodec<io.netty.buffer.ByteBuf, CityTargetData> CITY_TARGET_CODEC =
		new StreamCodec<>() {
			@Override
			public CityTargetData decode(io.netty.buffer.ByteBuf buf) {
				String cityId = ByteBufCodecs.STRING_UTF8.decode(buf);
				String ownerUUID = ByteBufCodecs.STRING_UTF8.decode(buf);
				String cityName = ByteBufCodecs.STRING_UTF8.decode(buf);
				String ownerName = ByteBufCodecs.STRING_UTF8.decode(buf);
				int x = ByteBufCodecs.VAR_INT.decode(buf);
				int y = ByteBufCodecs.VAR_INT.decode(buf);
				int z = ByteBufCodecs.VAR_INT.decode(buf);
				int soldiers = ByteBufCodecs.VAR_INT.decode(buf);
				boolean isConquered = ByteBufCodecs.BOOL.decode(buf);
				boolean online = ByteBufCodecs.BOOL.decode(buf);
				boolean alreadyAtWar = ByteBufCodecs.BOOL.decode(buf);

				return new CityTargetData(cityId, ownerUUID, cityName, ownerName, x, y, z, soldiers, isConquered, online, alreadyAtWar);
			}

			@Override
			public void encode(io.netty.buffer.ByteBuf buf, CityTargetData data) {
				ByteBufCodecs.STRING_UTF8.encode(buf, data.cityId());
				ByteBufCodecs.STRING_UTF8.encode(buf, data.ownerUUID());
				ByteBufCodecs.STRING_UTF8.encode(buf, data.cityName());
				ByteBufCodecs.STRING_UTF8.encode(buf, data.ownerName());
				ByteBufCodecs.VAR_INT.encode(buf, data.x());
				ByteBufCodecs.VAR_INT.encode(buf, data.y());
				ByteBufCodecs.VAR_INT.encode(buf, data.z());
				ByteBufCodecs.VAR_INT.encode(buf, data.soldiers());
				ByteBufCodecs.BOOL.encode(buf, data.isConquered());
				ByteBufCodecs.BOOL.encode(buf, data.online());
				ByteBufCodecs.BOOL.encode(buf, data.alreadyAtWar());
			}
		};

	public static final StreamCodec<io.netty.buffer.ByteBuf, ConquestTargetsS2C> STREAM_CODEC =
		StreamCodec.composite(
			CITY_TARGET_CODEC.apply(ByteBufCodecs.list()),
			ConquestTargetsS2C::targets,
			ConquestTargetsS2C::new
		);

	@Override
	public CustomPacketPayload.Type<ConquestTargetsS2C> type() {
		return TYPE;
	}
}
