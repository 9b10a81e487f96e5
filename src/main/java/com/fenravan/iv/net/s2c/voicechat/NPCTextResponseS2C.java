/*
 * Carries an NPC's reply text from server to client, with the NPC's entity id, name and a
 * display-mode label. The reply is a Component rather than a plain string, so the codec needs a
 * RegistryFriendlyByteBuf and hands that field to ComponentSerialization.STREAM_CODEC.
 */
package com.fenravan.iv.net.s2c.voicechat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C packet for NPC text responses.
 */
public record NPCTextResponseS2C(
	int npcEntityId,
	String npcName,
	Component responseText,
	String displayMode
) implements CustomPacketPayload {
	/**
	 * Constructor for plain text. It wraps the text as a literal Component and turns null into an
	 * empty string, so the component codec never receives a null.
	 */
	public NPCTextResponseS2C(int npcEntityId, String npcName, String responseText, String displayMode) {
		this(npcEntityId, npcName, Component.literal(responseText == null ? "" : responseText), displayMode);
	}

	public static final Type<NPCTextResponseS2C> TYPE = new Type<>(
		ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "npc_text_response")
	);

	public static final StreamCodec<RegistryFriendlyByteBuf, NPCTextResponseS2C> STREAM_CODEC =
		new StreamCodec<>() {
			@Override
			public NPCTextResponseS2C decode(RegistryFriendlyByteBuf buf) {
				int npcEntityId = buf.readVarInt();
				// The name is capped at 256 characters and the display mode at 32. Encode uses the
				// same caps, so a longer value fails on either side.
				String npcName = buf.readUtf(256);
				Component responseText = ComponentSerialization.STREAM_CODEC.decode(buf);
				String displayMode = buf.readUtf(32);
				return new NPCTextResponseS2C(npcEntityId, npcName, responseText, displayMode);
			}

			@Override
			public void encode(RegistryFriendlyByteBuf buf, NPCTextResponseS2C packet) {
				buf.writeVarInt(packet.npcEntityId);
				buf.writeUtf(packet.npcName, 256);
				ComponentSerialization.STREAM_CODEC.encode(buf, packet.responseText);
				buf.writeUtf(packet.displayMode, 32);
			}
		};

	@Override
	public Type<NPCTextResponseS2C> type() {
		return TYPE;
	}
}
