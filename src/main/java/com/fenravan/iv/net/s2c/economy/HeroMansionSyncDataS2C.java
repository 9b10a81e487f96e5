/*
 * Server-to-client payload that carries per-hero data as six parallel lists plus a capacity, and
 * applies it to the player's open HeroMansionMenu when that menu is for the same position. The
 * codec encodes each list separately with its own length prefix, in a fixed order that decode
 * mirrors. Nothing checks that the six lists share one length, so the sender must keep index i of
 * every list referring to the same hero.
 */
package com.fenravan.iv.net.s2c.economy;

import com.fenravan.iv.world.inventory.HeroMansionMenu;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HeroMansionSyncDataS2C(
    BlockPos pos,
    List<String> heroNames,
    List<String> heroTypes,
    List<Float> heroHealths,
    List<Float> heroMaxHealths,
    List<Integer> heroEntityIds,
    List<Integer> heroLevels,
    int maxHeroes
) implements CustomPacketPayload {
    public static final Type<HeroMansionSyncDataS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "hero_mansion_sync_data"));

    /**
     * decode and encode must keep identical field order, because a single mismatch shifts every
     * later field and corrupts the rest of the packet.
     */
    public static final StreamCodec<ByteBuf, HeroMansionSyncDataS2C> CODEC = new StreamCodec<>() {
        @Override
        public HeroMansionSyncDataS2C decode(ByteBuf buf) {
            BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
            List<String> heroNames = ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).decode(buf);
            List<String> heroTypes = ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).decode(buf);
            List<Float> heroHealths = ByteBufCodecs.FLOAT.apply(ByteBufCodecs.list()).decode(buf);
            List<Float> heroMaxHealths = ByteBufCodecs.FLOAT.apply(ByteBufCodecs.list()).decode(buf);
            List<Integer> heroEntityIds = ByteBufCodecs.INT.apply(ByteBufCodecs.list()).decode(buf);
            List<Integer> heroLevels = ByteBufCodecs.INT.apply(ByteBufCodecs.list()).decode(buf);
            int maxHeroes = ByteBufCodecs.INT.decode(buf);
            return new HeroMansionSyncDataS2C(pos, heroNames, heroTypes, heroHealths, heroMaxHealths, heroEntityIds, heroLevels, maxHeroes);
        }

        @Override
        public void encode(ByteBuf buf, HeroMansionSyncDataS2C value) {
            BlockPos.STREAM_CODEC.encode(buf, value.pos);
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).encode(buf, value.heroNames);
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).encode(buf, value.heroTypes);
            ByteBufCodecs.FLOAT.apply(ByteBufCodecs.list()).encode(buf, value.heroHealths);
            ByteBufCodecs.FLOAT.apply(ByteBufCodecs.list()).encode(buf, value.heroMaxHealths);
            ByteBufCodecs.INT.apply(ByteBufCodecs.list()).encode(buf, value.heroEntityIds);
            ByteBufCodecs.INT.apply(ByteBufCodecs.list()).encode(buf, value.heroLevels);
            ByteBufCodecs.INT.encode(buf, value.maxHeroes);
        }
    };

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(HeroMansionSyncDataS2C packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // On the client, the context player is the local player, and containerMenu is whatever
            // menu is open at the moment the work runs. That may not be the menu that asked for
            // the sync.
            AbstractContainerMenu currentMenu = context.player().containerMenu;
            // The position check drops data meant for a different mansion, for instance when the
            // player has moved to another mansion's menu before the packet arrives. If no menu
            // matches, the packet is ignored.
            if (currentMenu instanceof HeroMansionMenu menu && menu.pos.equals(packet.pos)) {
                // The menu takes the packet's list instances directly, without copying them.
                menu.heroNames = packet.heroNames;
                menu.heroTypes = packet.heroTypes;
                menu.heroHealths = packet.heroHealths;
                menu.heroMaxHealths = packet.heroMaxHealths;
                menu.heroEntityIds = packet.heroEntityIds;
                menu.heroLevels = packet.heroLevels;
                menu.maxHeroes = packet.maxHeroes;
            }
        });
    }
}
