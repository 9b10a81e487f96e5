/*
 * Carries an alliance bank request from client to server: an action, an amount and an optional
 * target player. A hand-written StreamCodec writes the action as its enum ordinal in a VarInt and
 * the amount as a VarLong. It then writes a presence flag, followed by the UUID only when a target
 * is set. decode reads the same fields in the same order.
 */
package com.fenravan.iv.net.c2s.diplomacy;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AllianceBankActionC2S(AllianceBankActionC2S.Action action, long amount, UUID targetPlayer) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<AllianceBankActionC2S> TYPE = new CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "alliance_bank_action"));
    public static final StreamCodec<ByteBuf, AllianceBankActionC2S> STREAM_CODEC = new StreamCodec<ByteBuf, AllianceBankActionC2S>() {
        public AllianceBankActionC2S decode(ByteBuf buf) {
            int actionOrdinal = ByteBufCodecs.VAR_INT.decode(buf);
            AllianceBankActionC2S.Action action = AllianceBankActionC2S.safeAction(actionOrdinal);
            long amount = ByteBufCodecs.VAR_LONG.decode(buf);
            // The boolean flag lets targetPlayer be null on the wire, and decode returns null when
            // the flag is false. The field order here must match encode exactly.
            boolean hasTarget = ByteBufCodecs.BOOL.decode(buf);
            UUID target = hasTarget ? UUIDUtil.STREAM_CODEC.decode(buf) : null;

            return new AllianceBankActionC2S(action, amount, target);
        }

        public void encode(ByteBuf buf, AllianceBankActionC2S data) {
            ByteBufCodecs.VAR_INT.encode(buf, data.action().ordinal());
            ByteBufCodecs.VAR_LONG.encode(buf, data.amount());
            ByteBufCodecs.BOOL.encode(buf, data.targetPlayer() != null);
            if (data.targetPlayer() != null) {
                UUIDUtil.STREAM_CODEC.encode(buf, data.targetPlayer());
            }
        }
    };

    public CustomPacketPayload.Type<AllianceBankActionC2S> type() {
        return TYPE;
    }

    /**
     * Maps a received ordinal to an Action, falling back to DEPOSIT for anything out of range.
     * Ordinal 2 yields SET_BUDGET, while 3 or -1 yields DEPOSIT.
     */
    private static AllianceBankActionC2S.Action safeAction(int ordinal) {
        AllianceBankActionC2S.Action[] values = AllianceBankActionC2S.Action.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : AllianceBankActionC2S.Action.DEPOSIT;
    }

    /**
     * Constants travel by ordinal, so reordering or inserting them changes what existing numbers
     * mean on the wire.
     */
    public static enum Action {
        DEPOSIT,
        WITHDRAW,
        SET_BUDGET;
    }
}
