/*
 * Answers a client's mansion screen request in two steps: it first enrolls every loaded hero the
 * player owns into the mansion at the sent position, then reports the housed heroes back. The
 * reply, a HeroMansionSyncDataS2C, carries six parallel lists in which index i describes the same
 * hero, plus the constant 10 as its last field. Only housed ids that still resolve to a loaded
 * hero of this player reach the lists. HeroMansionHealC2S applies the same narrowing, so a heal
 * index taken from this reply names the same hero.
 */
package com.fenravan.iv.net.c2s.economy;

import com.fenravan.iv.net.s2c.economy.HeroMansionSyncDataS2C;
import com.fenravan.iv.world.entity.hero.HeroEntity;
import com.fenravan.iv.world.level.block.entity.HeroMansionBlockEntity;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> Server: Request sync
 */
public record HeroMansionRequestSyncC2S(BlockPos pos) implements CustomPacketPayload {
    public static final Type<HeroMansionRequestSyncC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "hero_mansion_request_sync"));
    public static final StreamCodec<ByteBuf, HeroMansionRequestSyncC2S> CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC, HeroMansionRequestSyncC2S::pos,
        HeroMansionRequestSyncC2S::new
    );
    
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    public static void handle(HeroMansionRequestSyncC2S packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (contextPlayer instanceof ServerPlayer player) {
                ServerLevel level = (ServerLevel) player.level();
                BlockEntity be = level.getBlockEntity(packet.pos);
                
                if (be instanceof HeroMansionBlockEntity mansion) {
                    // The mansion takes in this player's heroes, as many as it has room for.
                    for (Entity entity : level.getAllEntities()) {
                        // getAllEntities walks the loaded entities of this level only, so heroes
                        // in unloaded chunks or in other levels are not enrolled.
                        if (entity instanceof HeroEntity hero && player.getUUID().equals(hero.getOwnerUUID())) {
                            mansion.addHero(hero.getId());
                        }
                    }
                    // Read after the enrollment loop, so the newly added heroes are included.
                    List<Integer> housedIds = mansion.getHousedHeroIds();
                    
                    // The six lists are filled together in the loop below, so they stay the same
                    // length and aligned by index.
                    List<String> heroNames = new ArrayList<>();
                    List<String> heroTypes = new ArrayList<>();
                    List<Float> heroHealths = new ArrayList<>();
                    List<Float> heroMaxHealths = new ArrayList<>();
                    List<Integer> heroEntityIds = new ArrayList<>();
                    List<Integer> heroLevels = new ArrayList<>();
                    
                    for (int heroId : housedIds) {
                        // An id whose entity is gone or unloaded gives no hero and is skipped, so
                        // the lists can be shorter than housedIds.
                        Entity entity = level.getEntity(heroId);
                        // Only show heroes owned by this player
                        if (entity instanceof HeroEntity hero) {
                            if (hero.getOwnerUUID() != null && hero.getOwnerUUID().equals(player.getUUID())) {
                            heroNames.add(hero.getName().getString());
                            // Sends the enum constant's name in lower case rather than a display
                            // name.
                            heroTypes.add(hero.getHeroType().name().toLowerCase());
                            heroHealths.add(hero.getHealth());
                            heroMaxHealths.add(hero.getMaxHealth());
                            heroEntityIds.add(heroId);
                            heroLevels.add(hero.getHeroLevel());
                            }
                        }
                    }
                    
                    // Sent only to the requesting player, and only when a mansion stands at the
                    // position.
                    PacketDistributor.sendToPlayer(player,
                        new HeroMansionSyncDataS2C(packet.pos, heroNames, heroTypes, heroHealths, heroMaxHealths, heroEntityIds, heroLevels, 10),
                        new CustomPacketPayload[0]
                    );
                }
            }
        });
    }
}
