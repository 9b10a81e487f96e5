/*
 * Carries one step of a court hearing from the client: the court position, the case, the revision
 * the client last saw, an action code, free text and an amount. The handler moves onto the server
 * thread and hands the whole payload to CourtHearingService.action together with the sending
 * player.
 */
package com.fenravan.iv.net.c2s.court;

import com.fenravan.iv.court.hearing.CourtHearingService;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Court hearing action sent by the client.
 *
 * <p>Carries no target player; it carries the client's hearing revision, which is passed on to
 * {@link CourtHearingService#action}.
 */
public record CourtHearingActionC2S(
        BlockPos courtPos,
        UUID caseId,
        long revision,
        int action,
        String text,
        long amount
) implements CustomPacketPayload {

    /**
     * Action codes carried in the action field; OPEN is 0 and SETTLE is 4.
     */
    public static final int OPEN = 0, STATEMENT = 1, ACQUIT = 2, AWARD = 3, SETTLE = 4;

    public static final Type<CourtHearingActionC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "court_hearing_action_v1"));

    /**
     * Field order on the wire is position, UUID, revision long, one action byte, text of at most
     * 300 characters, then amount long. Decode reads the values in that order as the constructor
     * arguments.
     */
    public static final StreamCodec<ByteBuf, CourtHearingActionC2S> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public CourtHearingActionC2S decode(ByteBuf b) {
                    // The action is read as an unsigned byte, so the decoded value always falls
                    // between 0 and 255.
                    return new CourtHearingActionC2S(BlockPos.STREAM_CODEC.decode(b),
                            UUIDUtil.STREAM_CODEC.decode(b), b.readLong(), b.readUnsignedByte(),
                            ByteBufCodecs.stringUtf8(300).decode(b), b.readLong());
                }
                @Override
                public void encode(ByteBuf b, CourtHearingActionC2S p) {
                    BlockPos.STREAM_CODEC.encode(b, p.courtPos);
                    UUIDUtil.STREAM_CODEC.encode(b, p.caseId);
                    b.writeLong(p.revision);
                    // writeByte keeps only the low eight bits of the int. For example, an action
                    // of 258 is written as 2 and therefore decodes as ACQUIT.
                    b.writeByte(p.action);
                    ByteBufCodecs.stringUtf8(300).encode(b, p.text);
                    b.writeLong(p.amount);
                }
            };

    @Override
    public Type<CourtHearingActionC2S> type() { return TYPE; }

    /**
     * enqueueWork runs the body on the main server thread. Payloads from a context whose player is
     * not a ServerPlayer are dropped with no reply.
     */
    public static void handle(CourtHearingActionC2S p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                CourtHearingService.action(sp, p);
            }
        });
    }
}
