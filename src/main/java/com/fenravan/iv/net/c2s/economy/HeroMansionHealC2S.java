/*
 * Charges a player V to restore one housed hero to full health. The handler rebuilds the same
 * narrowed list of housed heroes that the mansion sync sends, resolves the client's index against
 * it and checks ownership and missing health. It then deducts the cost, sets health to the maximum
 * and reports the outcome in chat. An out-of-range index or a block that is not a mansion gets no
 * reply.
 */
package com.fenravan.iv.net.c2s.economy;

import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.world.entity.hero.HeroEntity;
import com.fenravan.iv.world.level.block.entity.HeroMansionBlockEntity;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client asks to fully heal one housed hero; heroIndex is a position in the list the mansion sync
 * sent (the housed heroes of this player that are loaded), not an entity id.
 */
public record HeroMansionHealC2S(BlockPos pos, int heroIndex) implements CustomPacketPayload {
    public static final Type<HeroMansionHealC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "hero_mansion_heal"));
    /**
     * The position uses the block-position codec and the index a fixed four-byte int.
     */
    public static final StreamCodec<ByteBuf, HeroMansionHealC2S> CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC, HeroMansionHealC2S::pos,
        ByteBufCodecs.INT, HeroMansionHealC2S::heroIndex,
        HeroMansionHealC2S::new
    );
    
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    public static void handle(HeroMansionHealC2S packet, IPayloadContext context) {
        // Runs on the server thread because it reads entities and changes hero health.
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (contextPlayer instanceof ServerPlayer player) {
                ServerLevel level = (ServerLevel) player.level();
                BlockEntity be = level.getBlockEntity(packet.pos);
                
                if (be instanceof HeroMansionBlockEntity mansion) {
                    // Holds runtime entity ids, so an id only resolves while that hero is loaded
                    // in this level.
                    List<Integer> housedIds = mansion.getHousedHeroIds();
                    // Narrowed as the sync narrows it, so the client's index names the same hero.
                    housedIds.removeIf(id -> !(level.getEntity(id) instanceof HeroEntity h) || !player.getUUID().equals(h.getOwnerUUID()));
                    
                    // Rejects negative or too-large indices without any message, e.g. index 3 when
                    // three heroes remain after narrowing.
                    if (packet.heroIndex >= 0 && packet.heroIndex < housedIds.size()) {
                        int heroId = housedIds.get(packet.heroIndex);
                        Entity entity = level.getEntity(heroId);
                        
                        if (entity instanceof HeroEntity hero) {
                            if (hero.getOwnerUUID() != null && hero.getOwnerUUID().equals(player.getUUID())) {
                                // Calculate heal cost
                                float missingHealth = hero.getMaxHealth() - hero.getHealth();
                                // Stops here for a full-health hero, so no zero-cost purchase goes
                                // through.
                                if (missingHealth <= 0) {
                                    MessageUtil.sendError(player, "Dieser Held hat bereits volle Gesundheit!");
                                    return;
                                }

                                // The cast truncates toward zero: a hero at 12.5 of 20 HP misses
                                // 7.5 HP and costs 750 V.
                                long healCost = (long)(missingHealth * 100); // 100 V per HP
                                
                                if (!OnlineSafeCurrencyV39.hasBalance(player, healCost)) {
                                    MessageUtil.sendError(player, "Nicht genug V! Benötigt: " + OnlineSafeCurrencyV39.format(healCost));
                                    return;
                                }

                                // Funds are taken before the heal, and only once the balance check
                                // has passed.
                                OnlineSafeCurrencyV39.removeBalance(player, healCost);
                                // Heals to the maximum read at this moment, which matches the
                                // missing amount priced above.
                                hero.setHealth(hero.getMaxHealth());
                                
                                MessageUtil.sendSuccess(player, "Held geheilt für " + OnlineSafeCurrencyV39.format(healCost) + "!");
                            }
                        }
                    }
                }
            }
        });
    }
}
