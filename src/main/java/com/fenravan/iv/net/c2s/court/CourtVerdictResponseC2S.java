/*
 * Receives text written by a language model for a pending court case (prosecution, defence,
 * reasoning and a position percentage) and passes it to the court block entity. The handler runs
 * on the server thread and applies three guards in order: the sender must be a server player, must
 * be within 64 blocks of the court's centre, and the court position must be loaded and hold a
 * CityCourtBlockEntity. Texts are cleaned and shortened and the percentage is clamped before
 * acceptAiVerdict receives them, together with the sender's UUID and the nonce.
 */
package com.fenravan.iv.net.c2s.court;

import com.fenravan.iv.world.level.block.entity.CityCourtBlockEntity;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → Server response containing the LLM-generated trial text
 * (prosecution, defense, reasoning, position percentage).
 *
 * <p>The server handler forwards the data to the court entity's
 * {@code acceptAiVerdict}.
 *
 * @param nonce           Correlation nonce of the request
 * @param caseId          UUID of the pending case
 * @param courtPos        Court block position
 * @param prosecutionText LLM-generated prosecution argument
 * @param defenseText     LLM-generated defense argument
 * @param reasoning       LLM-generated legal reasoning
 * @param positionPercent LLM-generated position value (0–100)
 */
public record CourtVerdictResponseC2S(
        UUID nonce,
        UUID caseId,
        BlockPos courtPos,
        String prosecutionText,
        String defenseText,
        String reasoning,
        int positionPercent
) implements CustomPacketPayload {

    public static final Type<CourtVerdictResponseC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "court_verdict_response"));

    /**
     * The wire format allows up to 600 characters per text, more than the 400 kept by cap, so
     * texts between 401 and 600 characters decode without error and are then shortened in handle.
     * positionPercent is a VarInt, which takes one byte for values 0 to 127.
     */
    public static final StreamCodec<ByteBuf, CourtVerdictResponseC2S> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public CourtVerdictResponseC2S decode(ByteBuf buf) {
                    return new CourtVerdictResponseC2S(
                            UUIDUtil.STREAM_CODEC.decode(buf),
                            UUIDUtil.STREAM_CODEC.decode(buf),
                            BlockPos.STREAM_CODEC.decode(buf),
                            ByteBufCodecs.stringUtf8(600).decode(buf),
                            ByteBufCodecs.stringUtf8(600).decode(buf),
                            ByteBufCodecs.stringUtf8(600).decode(buf),
                            ByteBufCodecs.VAR_INT.decode(buf)
                    );
                }

                @Override
                public void encode(ByteBuf buf, CourtVerdictResponseC2S msg) {
                    UUIDUtil.STREAM_CODEC.encode(buf, msg.nonce());
                    UUIDUtil.STREAM_CODEC.encode(buf, msg.caseId());
                    BlockPos.STREAM_CODEC.encode(buf, msg.courtPos());
                    ByteBufCodecs.stringUtf8(600).encode(buf, msg.prosecutionText());
                    ByteBufCodecs.stringUtf8(600).encode(buf, msg.defenseText());
                    ByteBufCodecs.stringUtf8(600).encode(buf, msg.reasoning());
                    ByteBufCodecs.VAR_INT.encode(buf, msg.positionPercent());
                }
            };

    /** Max length for each text field. */
    private static final int MAX_TEXT_LEN = 400;

    /** Max distance² between player and court to accept. 64 blocks. */
    private static final double MAX_DISTANCE_SQR = 64.0 * 64.0;

    @Override
    public Type<CourtVerdictResponseC2S> type() {
        return TYPE;
    }

    /**
     * The payload's own fields decide which court and case are targeted, so each guard below
     * checks them against the sender and the world before anything is forwarded.
     */
    public static void handle(CourtVerdictResponseC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // The level used is always the sender's current level, so a position in another
            // dimension is looked up in the player's own dimension.
            ServerLevel level = player.serverLevel();

            // Distance guard
            if (player.distanceToSqr(msg.courtPos().getX() + 0.5, msg.courtPos().getY() + 0.5, msg.courtPos().getZ() + 0.5) > MAX_DISTANCE_SQR) {
                // Distance is measured to the block centre (coordinates plus 0.5). A player 65
                // blocks away gives 4225, which exceeds the limit of 4096, so the response is
                // dropped silently.
                return;
            }
            // Positions in chunks that are not loaded are ignored before the block entity lookup.
            if (!level.isLoaded(msg.courtPos())) return;

            BlockEntity be = level.getBlockEntity(msg.courtPos());
            if (!(be instanceof CityCourtBlockEntity court)) return;

            // Each text goes through cap, and the percentage is clamped into 0..100, so 150
            // becomes 100 and -5 becomes 0.
            court.acceptAiVerdict(
                    level,
                    player.getUUID(),
                    msg.nonce(),
                    msg.caseId(),
                    cap(msg.prosecutionText()),
                    cap(msg.defenseText()),
                    cap(msg.reasoning()),
                    Math.max(0, Math.min(100, msg.positionPercent()))
            );
        });
    }

    /**
     * Returns an empty string for null. It then turns § formatting characters and line breaks into
     * spaces and trims the result. Anything over 400 characters is cut to its first 400; a
     * 600-character string, for example, keeps characters 0 to 399.
     */
    private static String cap(String s) {
        if (s == null) return "";
        String t = s.replace('§', ' ').replace('\n', ' ').replace('\r', ' ').trim();
        return t.length() > MAX_TEXT_LEN ? t.substring(0, MAX_TEXT_LEN) : t;
    }
}
