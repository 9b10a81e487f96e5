/*
 * Reports the state of one attack to the client: its UUID, a phase label, casualties, remaining
 * soldiers, a progress value and a status message. Encode and decode handle the six fields in
 * declaration order and must stay in step.
 */
package com.fenravan.iv.net.s2c.war;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C packet to update players on attack progress.
 */
public record AttackProgressS2C(
	UUID attackUUID,
	String phase,
	int casualties,               // Number of soldiers lost
	int remainingSoldiers,        // Soldiers still fighting
	int progress,                 // Progress percentage
	String statusMessage          // Human-readable status
) implements CustomPacketPayload {

	public static final Type<AttackProgressS2C> TYPE = new Type<>(
		ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "attack_progress")
	);

	public static final StreamCodec<FriendlyByteBuf, AttackProgressS2C> STREAM_CODEC =
		new StreamCodec<>() {
			@Override
			public AttackProgressS2C decode(FriendlyByteBuf buf) {
				UUID attackUUID = buf.readUUID();
				// readUtf() with no argument applies FriendlyByteBuf's default limit of 32767
				// characters, and writeUtf() applies the same limit on the encode side.
				String phase = buf.readUtf();
				// Counts are varints, so values under 128 take one byte. The local name remaining
				// maps to remainingSoldiers.
				int casualties = buf.readVarInt();
				int remaining = buf.readVarInt();
				int progress = buf.readVarInt();
				String message = buf.readUtf();

				return new AttackProgressS2C(attackUUID, phase, casualties, remaining, progress, message);
			}

			@Override
			public void encode(FriendlyByteBuf buf, AttackProgressS2C packet) {
				buf.writeUUID(packet.attackUUID);
				buf.writeUtf(packet.phase);
				buf.writeVarInt(packet.casualties);
				buf.writeVarInt(packet.remainingSoldiers);
				buf.writeVarInt(packet.progress);
				buf.writeUtf(packet.statusMessage);
			}
		};

	@Override
	public Type<AttackProgressS2C> type() {
		return TYPE;
	}
}
