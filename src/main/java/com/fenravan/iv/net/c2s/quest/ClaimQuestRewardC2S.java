/*
 * Client-to-server message asking to claim the reward of the quest with the given UUID. The id is
 * the only payload, and all processing is left to ClaimQuestRewardC2SHandler.
 */
package com.fenravan.iv.net.c2s.quest;

import com.fenravan.iv.net.handler.quest.ClaimQuestRewardC2SHandler;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client to server: player claims the reward of a quest.
 */

public record ClaimQuestRewardC2S(UUID questId) implements CustomPacketPayload {

    /**
     * The id claim_quest_reward keeps this message apart from complete_quest, which carries the
     * same UUID-only payload.
     */
    public static final Type<ClaimQuestRewardC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "claim_quest_reward"));

    /**
     * Encode writes the id and decode reads it back with the matching UUID helpers.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimQuestRewardC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> buf.writeUUID(msg.questId),
                    buf ->new ClaimQuestRewardC2S(buf.readUUID())
            );

    @Override public Type<ClaimQuestRewardC2S> type() { return TYPE; }

    /**
     * Thin adapter so the network registration can reference this record while the logic stays in
     * the handler class.
     */
    public static void handle(ClaimQuestRewardC2S msg, IPayloadContext ctx) {
        ClaimQuestRewardC2SHandler.handlePacket(msg, ctx);
    }
}
