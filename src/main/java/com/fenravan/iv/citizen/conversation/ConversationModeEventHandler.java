package com.fenravan.iv.citizen.conversation;

import com.fenravan.iv.config.ModConfig;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Game events of the right-click conversation mode: a right-click on a chat NPC starts the
 * conversation, logging out or changing dimension ends it. Registered by the mod class.
 */
public final class ConversationModeEventHandler {
    private ConversationModeEventHandler() {}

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

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        ConversationModeManager.getInstance().onPlayerLogout(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ConversationModeManager.getInstance().onPlayerChangedDimension(player);
        }
    }
}
