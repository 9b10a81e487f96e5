/*
 * Presents a rental citizen entity as a conversation partner that serves only its owner. Starting
 * a conversation and sending a message both pass the same guards, then obtain the citizen's
 * RentalCitizenBuildManager, creating it if needed, to offer town-hall recovery or handle the
 * chat. Ending a conversation cancels pending requests, closes the chat session and notifies an
 * existing manager.
 */
package com.fenravan.iv.citizen.conversation.adapter;

import com.fenravan.iv.citizen.NpcOllamaRequestRegistry;
import com.fenravan.iv.citizen.RentalCitizenBuildManager;
import com.fenravan.iv.citizen.conversation.ConversationPartner;
import com.fenravan.iv.config.ModConfig;
import com.fenravan.iv.event.RentalCitizenChatHandler;
import com.fenravan.iv.world.entity.RentalCitizenEntity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Adapter — wraps {@link RentalCitizenEntity} as a
 * {@link ConversationPartner}. Only the citizen's owner, in the same level,
 * is served: their chat goes to {@link RentalCitizenBuildManager#handlePlayerChat}.
 * Messages from anyone else are ignored.
 */
public final class RentalCitizenPartner implements ConversationPartner {

    private final RentalCitizenEntity citizen;

    public RentalCitizenPartner(RentalCitizenEntity citizen) {
        this.citizen = citizen;
    }

    @Override public UUID getPartnerKey() { return citizen.getUUID(); }
    @Override public int getEntityIdOrMinusOne() { return citizen.getId(); }
    @Override public Vec3 getPosition() { return citizen.position(); }

    @Override
    public String getDisplayName() {
        String name = citizen.getRentalCitizenName();
        // isBlank, not isEmpty, so a whitespace-only name such as "  " also falls back to "Rental
        // Citizen".
        return (name == null || name.isBlank()) ? "Rental Citizen" : name;
    }

    @Override
    public String getIconPrefix() { return ""; }

    @Override
    public double getMaxRadius() { return ModConfig.CONVERSATION.chatRadius.get(); }

    @Override
    public boolean isStillValid(ServerLevel level) {
        // Unlike the id-based lookups, this looks the citizen up by UUID, then requires the same
        // instance.
        return citizen.isAlive()
                && !citizen.isRemoved()
                && level.getEntity(citizen.getUUID()) == citizen;
    }

    @Override
    public void onStartConversation(ServerPlayer player) {
        // Guards in order: a null player, a missing or non-matching owner, a non-server level, or
        // a player in a different level each return with no effect.
        if (player == null) return;
        if (citizen.getOwnerUUID() == null
                || !citizen.getOwnerUUID().equals(player.getUUID())) return;
        if (!(citizen.level() instanceof ServerLevel sl)) return;
        if (citizen.level() != player.level()) return;
        RentalCitizenBuildManager.getOrCreate(citizen, sl)
                .offerTownHallRecovery(player);
    }

    @Override
    public void dispatch(ServerPlayer player, String message) {
        if (player == null) return;
        if (citizen.getOwnerUUID() == null
                || !citizen.getOwnerUUID().equals(player.getUUID())) return;
        if (!(citizen.level() instanceof ServerLevel sl)) return;
        if (citizen.level() != player.level()) return;
        // getOrCreate means the owner's first message builds a manager if none exists yet.
        RentalCitizenBuildManager manager = RentalCitizenBuildManager.getOrCreate(citizen, sl);
        manager.handlePlayerChat(player, message);
    }

    /** Cancels in-flight Ollama requests, ends the chat session and notifies
     *  the build manager, if one exists. */
    @Override
    public void onEndConversation(UUID playerId) {
        // Runs for any player id with no owner check.
        NpcOllamaRequestRegistry.cancel(citizen, playerId);
        RentalCitizenChatHandler.endChatSession(playerId);
        // get rather than getOrCreate, so ending a conversation never creates a manager; a null
        // result skips the notice.
        RentalCitizenBuildManager manager = RentalCitizenBuildManager.get(citizen);
        if (manager != null) {
            manager.onConversationEnded(playerId);
        }
    }
}
