/*
 * Sends a list of bank account entries and swaps them into the client cache. Each entry is encoded
 * field by field through ENTRY_CODEC, and the list codec puts the entry count before the entries.
 */
package com.fenravan.iv.net.s2c.economy;

import com.fenravan.iv.client.cache.BankOverviewClientCache;
import com.fenravan.iv.economy.BankAccountEntry;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client sync for the bank overview.
 * Replaces the client-side {@link BankOverviewClientCache} contents on arrival.
 */
public record BankOverviewSyncS2C(List<BankAccountEntry> entries) implements CustomPacketPayload {

    public static final Type<BankOverviewSyncS2C> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "bank_overview_sync"));

    /**
     * Field order here must match the BankAccountEntry constructor, because composite passes the
     * decoded values positionally. Balance and interest rate use variable-length longs, so small
     * values take few bytes.
     */
    public static final StreamCodec<ByteBuf, BankAccountEntry> ENTRY_CODEC = StreamCodec.composite(
        UUIDUtil.STREAM_CODEC, BankAccountEntry::cityId,
        ByteBufCodecs.STRING_UTF8, BankAccountEntry::cityName,
        BlockPos.STREAM_CODEC, BankAccountEntry::bankPos,
        ByteBufCodecs.VAR_LONG, BankAccountEntry::balance,
        ByteBufCodecs.VAR_INT, BankAccountEntry::bankLevel,
        ByteBufCodecs.VAR_LONG, BankAccountEntry::interestRate,
        BankAccountEntry::new
    );

    public static final StreamCodec<ByteBuf, BankOverviewSyncS2C> STREAM_CODEC = StreamCodec.composite(
        ENTRY_CODEC.apply(ByteBufCodecs.list()), BankOverviewSyncS2C::entries,
        BankOverviewSyncS2C::new
    );

    @Override
    public Type<BankOverviewSyncS2C> type() { return TYPE; }

    public static void handle(BankOverviewSyncS2C msg, IPayloadContext ctx) {
        // enqueueWork defers the cache update to the main client thread instead of the network
        // thread that decoded the packet.
        ctx.enqueueWork(() -> BankOverviewClientCache.set(msg.entries));
    }
}
