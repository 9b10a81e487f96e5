/*
 * Carries a defendant's statement for a court case from client to server. The composite codec
 * writes the case UUID and then the statement, limited to 512 characters. On the server thread,
 * handle passes the sender, case id and statement to CourtHearingService.submitCityStatement.
 */
package com.fenravan.iv.net.c2s.court;

import com.fenravan.iv.court.hearing.CourtHearingService;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Court defense.
 *
 * <p>The defendant submits their statement for a case; the packet forwards it to
 * {@link CourtHearingService#submitCityStatement}.</p>
 */
public record SubmitDefenseStatementC2S(
        UUID caseId,
        String statement
) implements CustomPacketPayload {

    public static final Type<SubmitDefenseStatementC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers",
                    "submit_defense_statement"));

    /**
     * The composite lists fields in the same order as the record constructor, which the final
     * SubmitDefenseStatementC2S::new relies on to rebuild the record.
     */
    public static final StreamCodec<ByteBuf, SubmitDefenseStatementC2S> STREAM_CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC, SubmitDefenseStatementC2S::caseId,
                    ByteBufCodecs.stringUtf8(512), SubmitDefenseStatementC2S::statement,
                    SubmitDefenseStatementC2S::new
            );

    /** Hard cap on the length of a statement. */
    private static final int MAX_STATEMENT_LEN = 300;

    @Override
    public Type<SubmitDefenseStatementC2S> type() { return TYPE; }

    public static void handle(SubmitDefenseStatementC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player sender = ctx.player();
            // Only a ServerPlayer sender is handled; any other sender is dropped.
            if (!(sender instanceof ServerPlayer player)) return;
            // The statement is passed on as decoded, with no trimming here, and the trailing -1L
            // and false are the same for every statement.
            CourtHearingService.submitCityStatement(player, msg.caseId, msg.statement, -1L, false);
        });
    }

    private static String sanitize(String s) {
        if (s == null) return "";
        // Keep it plain; strip section-mark color codes + line breaks.
        String t = s.replace('§', ' ')
                .replace('\n', ' ')
                .replace('\r', ' ')
                .trim();
        if (t.length() > MAX_STATEMENT_LEN) t = t.substring(0, MAX_STATEMENT_LEN);
        return t;
    }
}
