/*
 * Answers a client's request for a snapshot of a town hall by sending a TownHallSyncS2C back to
 * that player. On the game thread, the handler requires a server player, a loaded position, a town
 * hall block entity there, and that the block entity passes the vanilla container-validity test
 * for that player. The town name comes from DiplomacyManager when the hall has a city id, and from
 * the hall itself otherwise. A request that fails any check gets no reply.
 */
package com.fenravan.iv.net.c2s.townhall;

import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.net.s2c.townhall.TownHallSyncS2C;
import com.fenravan.iv.world.level.block.entity.TownHallBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TownHallRequestSyncC2S(BlockPos pos) implements CustomPacketPayload {

    public static final Type<TownHallRequestSyncC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "townhall_request_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TownHallRequestSyncC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> buf.writeBlockPos(msg.pos()),
                    buf -> new TownHallRequestSyncC2S(buf.readBlockPos())
            );

    @Override
    public Type<TownHallRequestSyncC2S> type() {
        return TYPE;
    }

    public static void handle(TownHallRequestSyncC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // isLoaded is checked before getBlockEntity, so only positions in loaded chunks are
            // looked up.
            if (ctx.player() instanceof ServerPlayer sp && sp.level().isLoaded(msg.pos())) {
                var be = sp.level().getBlockEntity(msg.pos());
                // Container.stillValidBlockEntity applies the same test as an open container
                // screen, so the snapshot is only sent while the player could still use the block.
                if (be instanceof TownHallBlockEntity townHall && Container.stillValidBlockEntity(townHall, sp)) {
                    String currentName = townHall.getTownName();
                    UUID cityId = townHall.getCityId();
                    // With a city id, the diplomacy registry's name takes precedence over the
                    // locally stored one; without one, the hall's own name is sent.
                    if (cityId != null) {
                        currentName = DiplomacyManager.getCityName(cityId);
                    }
                    
                    // Arguments are positional, and many neighbouring ones are ints, so their
                    // order must match the TownHallSyncS2C constructor: a swapped pair would still
                    // compile but show the wrong figures.
                    var packet = new TownHallSyncS2C(
                        msg.pos(),
                        townHall.getUpgradeLevel(),
                        currentName,
                        townHall.getTotalBeds(),
                        townHall.getOccupiedBeds(),
                        townHall.getFreeBeds(),
                        townHall.getTotalCitizens(),
                        townHall.getTotalSoldiers(),
                        townHall.getRegisteredHomesCount(),
                        townHall.getRegisteredBarracksCount(),
                        townHall.getChunkRadius(),
                        townHall.getNextUpgradeCost(),
                        townHall.getMaxCitizens(),
                        townHall.getMaxSoldiers(),
                        townHall.getHomeDetails(),
                        townHall.getTotalWorkstationsCount(),
                        townHall.getWorkstationDetails()
                    );
                    // The reply goes only to the requesting player's connection.
                    sp.connection.send(new ClientboundCustomPayloadPacket(packet));
                }
            }
        });
    }
}
