/*
 * Server-side reload for the gun in the main hand, run on the server thread when the empty request
 * arrives. A full magazine ends it early. The star thrower takes one throwing star from the
 * inventory and is set to a single round, while every other type is set straight to its magSize
 * without taking any item. Both paths play an iron-door sound to nearby players and log at debug
 * level.
 */
package com.fenravan.iv.net.c2s.weapon;

import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.item.weapon.GunDataHelper;
import com.fenravan.iv.world.item.weapon.GunItem;
import com.fenravan.iv.world.item.weapon.GunType;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sent by the client when the player reloads with a gun in hand.
 * Server validates ammo state and reloads instantly.
 */
public record GunReloadC2S() implements CustomPacketPayload {

    private static final Logger LOGGER = LoggerFactory.getLogger(GunReloadC2S.class);

    public static final Type<GunReloadC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "gun_reload"));

    /**
     * The payload has no fields, so the codec writes nothing and every decode yields this same
     * instance.
     */
    public static final StreamCodec<ByteBuf, GunReloadC2S> STREAM_CODEC =
            StreamCodec.unit(new GunReloadC2S());

    @Override
    public Type<GunReloadC2S> type() {
        return TYPE;
    }

    public static void handle(final GunReloadC2S packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;

            ItemStack mainHand = player.getMainHandItem();
            if (!(mainHand.getItem() instanceof GunItem gunItem)) return;

            GunType type = gunItem.getGunType();
            int current = GunDataHelper.getAmmoCount(mainHand);

            // Already full — no reload needed
            if (current >= type.magSize) return;

            // Reached only when the current ammo is below magSize.
            if (type == GunType.STAR_THROWER) {
                // Consume 1 star from the player's inventory to reload
                int starSlot = -1;
                // Scans every slot the inventory reports, in index order, and stops at the first
                // stack of throwing stars.
                for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                    if (player.getInventory().getItem(i).is(ModItems.THROWING_STAR.get())) {
                        starSlot = i;
                        break;
                    }
                }
                // With no star found, the reload ends without changing ammo or playing a sound.
                if (starSlot < 0) return; // no stars
                player.getInventory().getItem(starSlot).shrink(1);
                // Ammo is set to 1, not increased, so one star always loads exactly one shot.
                GunDataHelper.setAmmoCount(mainHand, 1);
                player.level().playSound(null, player.blockPosition(),
                        SoundEvents.IRON_DOOR_CLOSE, SoundSource.PLAYERS, 0.8f, 0.8f);
                LOGGER.debug("Player {} loaded a star into the star_thrower", player.getName().getString());
                return;
            }

            // Tops up to magSize in one step, whatever the current count.
            GunDataHelper.setAmmoCount(mainHand, type.magSize);

            player.level().playSound(null, player.blockPosition(),
                    SoundEvents.IRON_DOOR_CLOSE, SoundSource.PLAYERS, 0.6f, 1.8f);

            LOGGER.debug("Player {} reloaded {} ({} rounds)",
                    player.getName().getString(), type.id, type.magSize);
        });
    }
}
