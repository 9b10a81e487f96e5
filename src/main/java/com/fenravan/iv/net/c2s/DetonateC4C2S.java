/*
 * Carries a remote-detonation request from client to server: the client sends only a frequency,
 * and the handler checks the sender's inventory for a detonator set to that frequency before
 * asking C4PlacementManager to detonate. The count the manager returns selects a success sound and
 * action-bar message, or a failure sound and message, so the player gets feedback either way.
 */
package com.fenravan.iv.net.c2s;

import com.fenravan.iv.war.C4PlacementManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Packet: Client → Server
 * Requests remote detonation of all C4 on the given frequency.
 */
public record DetonateC4C2S(int frequency) implements CustomPacketPayload {

    private static final Logger LOGGER = LoggerFactory.getLogger(DetonateC4C2S.class);

    public static final Type<DetonateC4C2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "detonate_c4"));

    /**
     * The frequency travels as a VarInt, so small values take fewer bytes: 300 encodes in two
     * bytes, while any negative value takes five.
     */
    public static final StreamCodec<ByteBuf, DetonateC4C2S> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, DetonateC4C2S::frequency,
                    DetonateC4C2S::new
            );

    @Override
    public Type<DetonateC4C2S> type() {
        return TYPE;
    }

    public static void handle(DetonateC4C2S packet, IPayloadContext context) {
        // enqueueWork defers the body to the main game thread, where inventory and level state may
        // be read and changed.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;

            int frequency = packet.frequency();

            // Verify player actually holds a detonator with this frequency
            boolean hasValidDetonator = false;
            // Every inventory slot is scanned, not only the held item. The first detonator whose
            // stored frequency equals the requested one ends the search. A request with no match
            // is logged and dropped before any C4 is touched.
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                net.minecraft.world.item.ItemStack stack = player.getInventory().getItem(i);
                if (stack.getItem() instanceof com.fenravan.iv.world.item.DetonatorItem) {
                    if (com.fenravan.iv.world.item.DetonatorItem.getFrequency(stack) == frequency) {
                        hasValidDetonator = true;
                        break;
                    }
                }
            }

            if (!hasValidDetonator) {
                LOGGER.warn("Player {} tried to detonate C4 on frequency {} without valid detonator",
                        player.getName().getString(), frequency);
                return;
            }

            int detonated = C4PlacementManager.detonateByFrequency(player, frequency);
            // A positive count plays a lever click and shows the count and frequency on the action
            // bar (the true flag). Zero plays a dispenser-fail sound and reports that nothing was
            // found. The null player argument makes the sound heard by the sender as well as by
            // nearby players.
            if (detonated > 0) {
                player.level().playSound(null, player.blockPosition(),
                        net.minecraft.sounds.SoundEvents.LEVER_CLICK,
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.5f);
                player.displayClientMessage(
                        net.minecraft.network.chat.Component.literal("§c§l[ZÜNDER] §e" + detonated + " Sprengstoff(e) auf Frequenz §6" + frequency + " §egezündet!"),
                        true);
                LOGGER.info("Player {} detonated {} C4 on frequency {} remotely",
                        player.getName().getString(), detonated, frequency);
            } else {
                player.level().playSound(null, player.blockPosition(),
                        net.minecraft.sounds.SoundEvents.DISPENSER_FAIL,
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.5f, 1.0f);
                player.displayClientMessage(
                        net.minecraft.network.chat.Component.literal("§c§l[ZÜNDER] §7Kein C4 auf Frequenz §6" + frequency + " §7gefunden."),
                        true);
            }
        });
    }
}
