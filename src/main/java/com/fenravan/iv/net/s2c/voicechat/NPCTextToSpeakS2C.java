/*
 * Asks the client to speak a line of text for an NPC, carrying the entity id, block position,
 * text, voice and speaker name.
 */
package com.fenravan.iv.net.s2c.voicechat;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C packet for NPC text-to-speak requests.
 */
public record NPCTextToSpeakS2C(
	int npcEntityId,
	BlockPos npcPosition,
	String text,
	String voice,
	String speakerName
) implements CustomPacketPayload {

	public static final Type<NPCTextToSpeakS2C> TYPE = new Type<>(
		ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "npc_text_to_speak")
	);

	/**
	 * composite encodes the fields in the listed order and decodes them in that order into the
	 * canonical constructor. The entity id is a fixed four-byte INT, not a varint, and each string
	 * uses STRING_UTF8's default length limit.
	 */
	public static final StreamCodec<ByteBuf, NPCTextToSpeakS2C> STREAM_CODEC = StreamCodec.composite(
		ByteBufCodecs.INT,
		NPCTextToSpeakS2C::npcEntityId,
		BlockPos.STREAM_CODEC,
		NPCTextToSpeakS2C::npcPosition,
		ByteBufCodecs.STRING_UTF8,
		NPCTextToSpeakS2C::text,
		ByteBufCodecs.STRING_UTF8,
		NPCTextToSpeakS2C::voice,
		ByteBufCodecs.STRING_UTF8,
		NPCTextToSpeakS2C::speakerName,
		NPCTextToSpeakS2C::new
	);

	@Override
	public Type<NPCTextToSpeakS2C> type() {
		return TYPE;
	}
}
