/*
 * Answers a client's request for hero hall figures by looking up the hero hall at the sent
 * position on the server thread and replying with a HeroHallSyncDataS2C. When the hall is linked
 * to a town hall, the reply carries that town's hero points, the player's V balance, the count of
 * the player's own heroes known to the WorkerRegistry, and true. When it is unlinked, the reply
 * carries the balance with zero points, zero heroes and false. If no hero hall stands at the
 * position, no reply is sent.
 */
package com.fenravan.iv.net.c2s.economy;

import com.fenravan.iv.economy.CityReputationSystem;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.s2c.economy.HeroHallSyncDataS2C;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.hero.HeroEntity;
import com.fenravan.iv.world.level.block.entity.HeroHallBlockEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Payload holding only the block position of the hero hall the client is asking about.
 */
public record HeroHallRequestSyncC2S(BlockPos pos) implements CustomPacketPayload {
    public static final Type<HeroHallRequestSyncC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "hero_hall_request_sync"));
    /**
     * Encodes just the position, so the client supplies nothing but which block to report on.
     */
    public static final StreamCodec<ByteBuf, HeroHallRequestSyncC2S> CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC, HeroHallRequestSyncC2S::pos,
        HeroHallRequestSyncC2S::new
    );
    
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    public static void handle(HeroHallRequestSyncC2S packet, IPayloadContext context) {
        // Deferred to the server's main thread, since block entities and entities are read below.
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (contextPlayer instanceof ServerPlayer player) {
                ServerLevel level = (ServerLevel) player.level();
                // The position is client-supplied; an empty spot or another kind of block fails
                // the check below and the request is dropped silently.
                BlockEntity be = level.getBlockEntity(packet.pos);

                if (be instanceof HeroHallBlockEntity heroHall) {
                    BlockPos townHallPos = heroHall.getLinkedTownHall();

                    if (townHallPos != null) {
                        // Get reputation from CityReputationSystem
                        CityReputationSystem reputation = CityReputationSystem.get(level);
                        // Hero points are keyed by the linked town hall's position, not by the
                        // hero hall's own position.
                        long heroPoints = reputation.getHeroPoints(townHallPos);
                        long vCurrency = OnlineSafeCurrencyV39.getBalance(player);

                        // Get heroes owned by this player only
                        final java.util.UUID playerUUID = player.getUUID();
                        var heroes = WorkerRegistry.getInstance().getWorkersByType(level, com.fenravan.iv.world.entity.hero.HeroEntity.class);
                        // Heroes with no owner are skipped, and the stream's long count is
                        // narrowed to int.
                        int heroCount = (int) heroes.stream()
                            .filter(h -> h.getOwnerUUID() != null && h.getOwnerUUID().equals(playerUUID))
                            .count();

                        PacketDistributor.sendToPlayer(player,
                            new HeroHallSyncDataS2C(packet.pos, heroPoints, vCurrency, heroCount, true),
                            new CustomPacketPayload[0]
                        );
                        // Returns so the linked reply is not followed by the unlinked one below.
                        return;
                    }

                    // No town hall linked
                    long vCurrency = OnlineSafeCurrencyV39.getBalance(player);
                    // The balance is still sent so the client can show V without a link, while the
                    // false flag marks the missing town hall.
                    PacketDistributor.sendToPlayer(player,
                        new HeroHallSyncDataS2C(packet.pos, 0, vCurrency, 0, false),
                        new CustomPacketPayload[0]
                    );
                }
            }
        });
    }
}
