/*
 * Reports one raid's progress to the client: raid id, phase label, completed and total soldier
 * counts, an amount looted as a float, and a status message. Encode and decode handle the fields
 * in declaration order.
 */
package com.fenravan.iv.net.s2c.war;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C packet for sending raid progress updates to the player.
 */
public record RaidProgressS2C(
	UUID raidId,
	String phase,
	int completedSoldiers,
	int totalSoldiers,
	float resourcesLooted,
	String statusMessage
) implements CustomPacketPayload {

	public static final CustomPacketPayload.Type<RaidProgressS2C> TYPE = new CustomPacketPayload.Type<>(
		ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "raid_progress")
	);

	public static final StreamCodec<FriendlyByteBuf, RaidProgressS2C> STREAM_CODEC =
		new StreamCodec<>() {
			@Override
			public RaidProgressS2C decode(FriendlyByteBuf buf) {
				UUID raidId = buf.readUUID();
				// The explicit limit of 32767 equals FriendlyByteBuf's default. Encode passes the
				// same limit, so the two sides agree.
				String phase = buf.readUtf(32767);
				int completedSoldiers = buf.readVarInt();
				int totalSoldiers = buf.readVarInt();
				// Read as a raw four-byte float, unlike the varint counts around it.
				float resourcesLooted = buf.readFloat();
				String statusMessage = buf.readUtf(32767);
				return new RaidProgressS2C(raidId, phase, completedSoldiers, totalSoldiers, resourcesLooted, statusMessage);
			}

			@Override
			public void encode(FriendlyByteBuf buf, RaidProgressS2C packet) {
				buf.writeUUID(packet.raidId);
				buf.writeUtf(packet.phase, 32767);
				buf.writeVarInt(packet.completedSoldiers);
				buf.writeVarInt(packet.totalSoldiers);
				buf.writeFloat(packet.resourcesLooted);
				buf.writeUtf(packet.statusMessage, 32767);
			}
		};

	@Override
	public CustomPacketPayload.Type<RaidProgressS2C> type() {
		return TYPE;
	}
}
