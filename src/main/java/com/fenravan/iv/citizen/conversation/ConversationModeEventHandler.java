package com.fenravan.iv.citizen.conversation;

import com.fenravan.iv.config.ModConfig;
import com.fenravan.iv.net.s2c.OpenRentalCitizenScreenS2C;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Game events of the right-click conversation mode: a right-click on a chat NPC starts the
 * conversation, logging out or changing dimension ends it. A right-click on a villager without a
 * profession offers it for rent. Registered by the mod class.
 */
public final class ConversationModeEventHandler {
    private ConversationModeEventHandler() {}

    /**
     * Does not cancel the event, so the normal interaction with the entity still runs after the
     * conversation starts.
     */
    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Main hand only, so one click does not start the conversation twice.
        if (event.getLevel().isClientSide || event.getHand() != InteractionHand.MAIN_HAND
                || !ModConfig.CONVERSATION.enabled.get()
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The same ownership rules as voice targeting: someone else's rental citizen is no partner.
        ConversationPartner partner = VoiceConversationTargetResolver.partnerFor(player, event.getTarget());
        if (partner != null) {
            ConversationModeManager.getInstance().startConversation(player, partner);
        }
    }

    /**
     * A villager without a profession has no trades, so its right-click opens the rent screen; a
     * villager with a profession keeps its trading.
     */
    @SubscribeEvent
    public static void onVillagerInteract(PlayerInteractEvent.EntityInteract event) {
        // Does not check the conversation config switch, so profession-less villagers open the
        // rent screen even with conversations turned off.
        if (!event.getLevel().isClientSide && event.getHand() == InteractionHand.MAIN_HAND
                && event.getEntity() instanceof ServerPlayer player
                && event.getTarget() instanceof Villager villager
                && villager.getVillagerData().getProfession() == VillagerProfession.NONE) {
            // The entity id is the network id the client uses to find the same villager.
            PacketDistributor.sendToPlayer(player, new OpenRentalCitizenScreenS2C(villager.getId()));
            // Cancelling keeps the vanilla villager interaction from running for this click.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout is keyed by UUID; the handler gets every logout, including players who are in no
        // conversation.
        ConversationModeManager.getInstance().onPlayerLogout(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only server players are handed on; other entities in this event are ignored.
        if (event.getEntity() instanceof ServerPlayer player) {
            ConversationModeManager.getInstance().onPlayerChangedDimension(player);
        }
    }
}
