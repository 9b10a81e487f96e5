/*
 * Presents a banker entity to the conversation system. Its UUID, runtime id, position and name are
 * read live from the wrapped entity. Each message is handed, with that banker, to the shared
 * BankerChatHandler instance.
 */
package com.fenravan.iv.citizen.conversation.adapter;

import com.fenravan.iv.citizen.BankerChatHandler;
import com.fenravan.iv.citizen.conversation.ConversationPartner;
import com.fenravan.iv.config.ModConfig;
import com.fenravan.iv.world.entity.BankerEntity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Adapter — wraps a {@link BankerEntity} as a {@link ConversationPartner}.
 * Bankers route to the {@link BankerChatHandler} singleton, which also
 * ends the player's session when the conversation ends.
 */
public final class BankerPartner implements ConversationPartner {

    private final BankerEntity banker;

    public BankerPartner(BankerEntity banker) {
        this.banker = banker;
    }

    /**
     * The partner key is the entity's persistent UUID, while getEntityIdOrMinusOne reports the
     * numeric runtime id.
     */
    @Override public UUID getPartnerKey() { return banker.getUUID(); }
    @Override public int getEntityIdOrMinusOne() { return banker.getId(); }
    @Override public Vec3 getPosition() { return banker.position(); }
    @Override public String getDisplayName() {
        String n = banker.getBankerName();
        // A null or empty banker name falls back to the literal "Banker", so callers get a
        // non-empty label.
        return (n == null || n.isEmpty()) ? "Banker" : n;
    }
    @Override public String getIconPrefix() { return "\uD83C\uDFE6"; }
    /**
     * The radius is read from the conversation config on each call rather than stored in a field.
     */
    @Override public double getMaxRadius() { return ModConfig.CONVERSATION.chatRadius.get(); }

    @Override
    public boolean isStillValid(ServerLevel level) {
        // Valid only while the banker is alive, not removed, and the level still maps its numeric
        // id to this exact instance; an id that resolves to nothing or to another entity fails.
        return banker.isAlive()
                && !banker.isRemoved()
                && level.getEntity(banker.getId()) == banker;
    }

    @Override
    public void dispatch(ServerPlayer player, String message) {
        BankerChatHandler.getInstance().processMessage(player, banker, message);
    }

    @Override
    public void onEndConversation(UUID playerId) {
        BankerChatHandler.getInstance().endSession(playerId);
    }
}
