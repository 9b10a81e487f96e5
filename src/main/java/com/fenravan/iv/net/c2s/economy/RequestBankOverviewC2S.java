/*
 * Server side of the bank overview request, which carries no data. In online-economy mode it
 * fetches the player's wallet asynchronously and replies with at most one synthetic entry for the
 * bank balance. Otherwise it scans loaded chunks around every player in every level for
 * BankBlockEntity instances where the requester has a positive balance, then replies with those
 * entries sorted by balance. Each path past the player and server checks ends in a
 * BankOverviewSyncS2C to the requester, with an empty list when the wallet lookup fails.
 */
package com.fenravan.iv.net.c2s.economy;

import com.fenravan.iv.city.City;
import com.fenravan.iv.city.CityDataManager;
import com.fenravan.iv.economy.BankAccountEntry;
import com.fenravan.iv.globalmarket.EconomyServices;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.net.s2c.economy.BankOverviewSyncS2C;
import com.fenravan.iv.world.level.block.entity.BankBlockEntity;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → Server: Fordert Bankkonten-Übersicht an.
 * Im Online-Modus wird der Bank-Saldo aus der Wallet gemeldet, sonst werden geladene Chunks
 * im Umkreis aller Spieler nach Bank-BlockEntities mit Guthaben des anfragenden Spielers durchsucht.
 * Ergebnis wird als {@link BankOverviewSyncS2C} zurückgesendet.
 */
public record RequestBankOverviewC2S() implements CustomPacketPayload {

    public static final Type<RequestBankOverviewC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "request_bank_overview"));

    /**
     * StreamCodec.unit writes no bytes and decodes to the one instance given here, which works
     * because the record has no fields.
     */
    public static final StreamCodec<ByteBuf, RequestBankOverviewC2S> STREAM_CODEC =
            StreamCodec.unit(new RequestBankOverviewC2S());

    @Override
    public Type<RequestBankOverviewC2S> type() {
        return TYPE;
    }

    public static void handle(RequestBankOverviewC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            var server = sp.server;
            if (server == null) return;
            UUID playerId = sp.getUUID();

            // Im Online-Modus liefern wir den V-Bank-Saldo aus der Wallet.
            // Wir mappen das auf eine einzelne logische "VRRW Online Bank"-Eintragung.
            if (OnlineModeManager.isOnlineEconomyEnabled(sp.serverLevel())) {
                // The wallet result is handled inside server.execute so the reply is built on the
                // server thread. The exceptionally stage on the chained future sends an empty list
                // if the lookup or the thenAccept step throws.
                EconomyServices.current().getWallet(sp).thenAccept(result -> sp.server.execute(() -> {
                    List<BankAccountEntry> onlineEntries = new ArrayList<>();
                    if (result.ok() && result.bankBalance() > 0) {
                        // Eintrag nur, wenn V online tatsächlich auf der Bank liegt.
                        onlineEntries.add(new BankAccountEntry(
                                new UUID(0L, 1L),           // synthetische City-ID
                                "VRRW Online Bank",         // Klarname im UI
                                BlockPos.ZERO,              // keine Bank-Block-Position
                                result.bankBalance(),
                                1,
                                0L));
                    }
                    net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp,
                            new BankOverviewSyncS2C(onlineEntries));
                })).exceptionally(ex -> {
                    net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp,
                            new BankOverviewSyncS2C(List.of()));
                    return null;
                });
                // Returning here skips the chunk scan; in online mode the reply is sent later from
                // the wallet callback.
                return;
            }

            List<BankAccountEntry> entries = new ArrayList<>();
            // Holds the bank positions already handled, because scan squares of nearby players
            // overlap and a bank in range of two players would otherwise be listed twice.
            Set<BlockPos> seen = new HashSet<>();

            // A radius of 32 covers a 65 by 65 square of chunks, 4225 positions per player,
            // centred on that player's chunk.
            int chunkRadius = 32;
            for (ServerLevel level : server.getAllLevels()) {
                for (ServerPlayer scanCenter : level.players()) {
                    ChunkPos cp = new ChunkPos(scanCenter.blockPosition());
                    for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
                        for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                            int cx = cp.x + dx;
                            int cz = cp.z + dz;
                            // hasChunk limits the scan to chunks that are already loaded, so
                            // getChunk does not load any, and banks in unloaded chunks are not
                            // reported.
                            if (!level.hasChunk(cx, cz)) continue;
                            LevelChunk chunk = level.getChunk(cx, cz);
                            for (BlockEntity be : chunk.getBlockEntities().values()) {
                                if (!(be instanceof BankBlockEntity bank)) continue;
                                if (!seen.add(bank.getBlockPos())) continue;
                                long bal = bank.getPlayerBalance(playerId);
                                // A bank where the requester holds nothing is skipped, but its
                                // position stays in seen, so it is not checked again.
                                if (bal <= 0) continue;
                                UUID cityId = bank.getCityId();
                                // A bank without a city id is listed with a placeholder UUID and
                                // the name "?" from resolveCityName.
                                entries.add(new BankAccountEntry(
                                        cityId != null ? cityId : new UUID(0, 0),
                                        resolveCityName(level, cityId),
                                        bank.getBlockPos(),
                                        bal,
                                        bank.getBankLevel(),
                                        bank.getInterestRate()));
                            }
                        }
                    }
                }
            }

            // Comparing b before a sorts balances largest first, so 50, 200, 10 become 200, 50,
            // 10.
            entries.sort((a, b) -> Long.compare(b.balance(), a.balance()));
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp,
                    new BankOverviewSyncS2C(entries));
        });
    }

    /**
     * Returns "?" when the id is null, the manager or the city is missing, the name is null or
     * empty, or any Throwable occurs, so a bad city record cannot stop the overview reply.
     */
    private static String resolveCityName(ServerLevel level, UUID cityId) {
        if (cityId == null) return "?";
        try {
            CityDataManager cityMgr = CityDataManager.getInstance(level);
            if (cityMgr == null) return "?";
            City city = cityMgr.getCity(cityId);
            if (city == null) return "?";
            String n = city.getCityName();
            return (n == null || n.isEmpty()) ? "?" : n;
        } catch (Throwable t) {
            return "?";
        }
    }
}
