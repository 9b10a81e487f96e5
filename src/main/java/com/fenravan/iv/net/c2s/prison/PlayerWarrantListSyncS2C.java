/*
 * Builds a snapshot of every player warrant held by CrimeManager and sends it to one client, which
 * hands the entries to WarrantListClientCache. AddPlayerWarrantC2S and CancelPlayerWarrantC2S call
 * sendTo after each change, so the issuer's view follows the server state.
 */
package com.fenravan.iv.net.c2s.prison;

import com.fenravan.iv.client.cache.WarrantListClientCache;
import com.fenravan.iv.crime.CrimeManager;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PlayerWarrantListSyncS2C(List<Entry> entries) implements CustomPacketPayload {

    public static final Type<PlayerWarrantListSyncS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "player_warrant_list_sync"));

    /**
     * Each entry is encoded as a UUID, then a name and a reason of up to 512 characters each, then
     * the issue time as a variable-length long.
     */
    public static final StreamCodec<ByteBuf, Entry> ENTRY_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC,          Entry::uuid,
            ByteBufCodecs.stringUtf8(512),  Entry::name,
            ByteBufCodecs.stringUtf8(512),  Entry::reason,
            ByteBufCodecs.VAR_LONG,         Entry::issuedAtMs,
            Entry::new
    );

    /**
     * The entries go out as a count-prefixed list, so an empty warrant set is sent as zero
     * entries.
     */
    public static final StreamCodec<ByteBuf, PlayerWarrantListSyncS2C> STREAM_CODEC = StreamCodec.composite(
            ENTRY_CODEC.apply(ByteBufCodecs.list()), PlayerWarrantListSyncS2C::entries,
            PlayerWarrantListSyncS2C::new
    );

    public Type<PlayerWarrantListSyncS2C> type() { return TYPE; }

    public record Entry(UUID uuid, String name, String reason, long issuedAtMs) {}

    public static void sendTo(ServerPlayer player, ServerLevel level) {
        List<Entry> list = new ArrayList<>();
        for (CrimeManager.PlayerWarrant pw : CrimeManager.get(level).getAllPlayerWarrants()) {
            // A null name becomes "?" and a null reason becomes an empty string, so the string
            // codec always receives non-null values.
            list.add(new Entry(pw.uuid(),
                    pw.playerName() != null ? pw.playerName() : "?",
                    pw.reason()     != null ? pw.reason()     : "",
                    pw.issuedAtMs()));
        }
        PacketDistributor.sendToPlayer(player, new PlayerWarrantListSyncS2C(list));
    }

    public static void handle(PlayerWarrantListSyncS2C msg, IPayloadContext ctx) {
        // Runs on the client main thread and passes the received list to
        // WarrantListClientCache.set.
        ctx.enqueueWork(() -> WarrantListClientCache.set(msg.entries));
    }
}
