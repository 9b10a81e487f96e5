/*
 * Presents a citizen entity as a conversation partner. It reads key, id, position and name live
 * from the entity and forwards each message, with the citizen, to the shared CitizenChatManager
 * instance.
 */
package com.fenravan.iv.citizen.conversation.adapter;

import com.fenravan.iv.citizen.CitizenChatManager;
import com.fenravan.iv.citizen.conversation.ConversationPartner;
import com.fenravan.iv.config.ModConfig;
import com.fenravan.iv.world.entity.CitizenEntity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Adapter — wraps a {@link CitizenEntity} as a {@link ConversationPartner}.
 * Dispatches via the singleton {@link CitizenChatManager#getInstance()}.
 */
public final class CitizenPartner implements ConversationPartner {

    private final CitizenEntity citizen;

    public CitizenPartner(CitizenEntity citizen) {
        this.citizen = citizen;
    }

    @Override public UUID getPartnerKey() { return citizen.getUUID(); }
    @Override public int getEntityIdOrMinusOne() { return citizen.getId(); }
    @Override public Vec3 getPosition() { return citizen.position(); }
    @Override public String getDisplayName() {
        String n = citizen.getCitizenName();
        // Null or empty names fall back to "Citizen".
        return (n == null || n.isEmpty()) ? "Citizen" : n;
    }
    /**
     * Citizens get an empty icon prefix rather than an icon string.
     */
    @Override public String getIconPrefix() { return ""; }
    @Override public double getMaxRadius() { return ModConfig.CONVERSATION.chatRadius.get(); }

    @Override
    public boolean isStillValid(ServerLevel level) {
        // All three checks must pass: the citizen is alive, it is not removed, and the level's
        // lookup of its numeric id returns this same instance.
        return citizen.isAlive()
                && !citizen.isRemoved()
                && level.getEntity(citizen.getId()) == citizen;
    }

    @Override
    public void dispatch(ServerPlayer player, String message) {
        CitizenChatManager.getInstance().handleChatMessage(player, citizen, message);
    }
}
