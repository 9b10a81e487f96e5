/*
 * Carries an NPC's encoded audio clip from server to client, along with the NPC's entity id, block
 * position, sample rate and a codec label. The hand-written STREAM_CODEC writes and reads the
 * fields in one fixed order: entity id, position, length-prefixed audio bytes, sample rate, codec
 * label. Any change to encode must be mirrored in decode.
 */
package com.fenravan.iv.net.s2c.voicechat;

import io.netty.handler.codec.DecoderException;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C packet for NPC audio responses.
 */
public record NPCAudioS2C(
	int npcEntityId,
	BlockPos npcPosition,
	byte[] audioData,
	int sampleRate,
	String codec
) implements CustomPacketPayload {

	public static final Type<NPCAudioS2C> TYPE = new Type<>(
		ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "npc_audio")
	);

	/**
	 * Upper bound on the audio payload, 524288 bytes (512 × 1024), checked only when decoding.
	 */
	private static final int MAX_AUDIO_BYTES = 524288;

	public static final StreamCodec<RegistryFriendlyByteBuf, NPCAudioS2C> STREAM_CODEC =
		new StreamCodec<>() {
			@Override
			public NPCAudioS2C decode(RegistryFriendlyByteBuf buf) {
				int npcEntityId = buf.readVarInt();
				BlockPos npcPosition = buf.readBlockPos();
				int audioLength = buf.readVarInt();
				// The length is checked before the array is allocated, so a corrupt length fails
				// the decode instead of allocating a huge buffer.
				if (audioLength < 0 || audioLength > MAX_AUDIO_BYTES) {
					throw new DecoderException("NPCAudioS2C length out of bounds: " + audioLength);
				}
				byte[] audioData = new byte[audioLength];
				// Netty's readBytes throws if fewer than audioLength bytes remain, so a truncated
				// packet fails here.
				buf.readBytes(audioData);
				int sampleRate = buf.readVarInt();
				String codec = buf.readUtf(32);
				return new NPCAudioS2C(npcEntityId, npcPosition, audioData, sampleRate, codec);
			}

			@Override
			public void encode(RegistryFriendlyByteBuf buf, NPCAudioS2C packet) {
				buf.writeVarInt(packet.npcEntityId);
				buf.writeBlockPos(packet.npcPosition);
				buf.writeVarInt(packet.audioData.length);
				buf.writeBytes(packet.audioData);
				buf.writeVarInt(packet.sampleRate);
				buf.writeUtf(packet.codec, 32);
			}
		};

	@Override
	public Type<NPCAudioS2C> type() {
		return TYPE;
	}
}
