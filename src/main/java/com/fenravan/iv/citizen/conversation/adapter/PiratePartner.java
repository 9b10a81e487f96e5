/*
 * Presents a pirate entity as a conversation partner. Identity, position and name come from the
 * entity. Messages go to the pirate-specific entry point on the shared CitizenChatManager rather
 * than to its citizen handler.
 */
package com.fenravan.iv.citizen.conversation.adapter;

import com.fenravan.iv.citizen.CitizenChatManager;
import com.fenravan.iv.citizen.conversation.ConversationPartner;
import com.fenravan.iv.config.ModConfig;
import com.fenravan.iv.world.entity.PirateEntity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Adapter — wraps a {@link PirateEntity} as a
 * {@link ConversationPartner}. Routes to
 * {@link CitizenChatManager#handlePirateChatMessage} since pirates use the
 * citizen chat infrastructure but with their own handler entry-point.
 */
public final class PiratePartner implements ConversationPartner {

    private final PirateEntity pirate;

    public PiratePartner(PirateEntity pirate) {
        this.pirate = pirate;
    }

    @Override public UUID getPartnerKey() { return pirate.getUUID(); }
    /**
     * getId is the runtime numeric entity id, distinct from the persistent UUID used as the
     * partner key.
     */
    @Override public int getEntityIdOrMinusOne() { return pirate.getId(); }
    @Override public Vec3 getPosition() { return pirate.position(); }
    @Override public String getDisplayName() {
        String n = pirate.getPirateName();
        // Null or empty pirate names fall back to "Pirate".
        return (n == null || n.isEmpty()) ? "Pirate" : n;
    }
    @Override public String getIconPrefix() { return "\ud83c\udff4\u200d\u2620\ufe0f"; }
    @Override public double getMaxRadius() { return ModConfig.CONVERSATION.chatRadius.get(); }

    @Override
    public boolean isStillValid(ServerLevel level) {
        // Requires the pirate to be alive and not removed, and the level's lookup of its numeric
        // id to return this very object.
        return pirate.isAlive()
                && !pirate.isRemoved()
                && level.getEntity(pirate.getId()) == pirate;
    }

    @Override
    public void dispatch(ServerPlayer player, String message) {
        CitizenChatManager.getInstance().handlePirateChatMessage(player, pirate, message);
    }
}
