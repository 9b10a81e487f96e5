/*
 * Reports the state of one conquest to the client: its UUID, a phase label, casualties, remaining
 * soldiers and a status message. The wire layout matches AttackProgressS2C without its progress
 * value.
 */
package com.fenravan.iv.net.s2c.war;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C packet for conquest progress updates.
 */
public record ConquestProgressS2C(
	UUID conquestUUID,
	String phase,
	int casualties,
	int remainingSoldiers,
	String statusMessage
) implements CustomPacketPayload {

	public static final CustomPacketPayload.Type<ConquestProgressS2C> TYPE = new CustomPacketPayload.Type<>(
		ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "conquest_progress")
	);

	public static final StreamCodec<FriendlyByteBuf, ConquestProgressS2C> STREAM_CODEC =
		new StreamCodec<>() {
			@Override
			public ConquestProgressS2C decode(FriendlyByteBuf buf) {
				// Fields are read in exactly the order encode writes them. Reordering either side
				// shifts every later field.
				UUID conquestUUID = buf.readUUID();
				// Both strings use FriendlyByteBuf's default limit of 32767 characters on both
				// sides.
				String phase = buf.readUtf();
				int casualties = buf.readVarInt();
				int remaining = buf.readVarInt();
				String message = buf.readUtf();
				return new ConquestProgressS2C(conquestUUID, phase, casualties, remaining, message);
			}

			@Override
			public void encode(FriendlyByteBuf buf, ConquestProgressS2C packet) {
				buf.writeUUID(packet.conquestUUID);
				buf.writeUtf(packet.phase);
				buf.writeVarInt(packet.casualties);
				buf.writeVarInt(packet.remainingSoldiers);
				buf.writeUtf(packet.statusMessage);
			}
		};

	@Override
	public CustomPacketPayload.Type<ConquestProgressS2C> type() {
		return TYPE;
	}
}
