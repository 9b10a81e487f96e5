/*
 * Presents a country seller entity as a conversation partner. Identity and position come from the
 * entity, and each message goes, with the seller, to the shared CountrySellerChatManager instance.
 * Ending a conversation drops that player's pending confirmation in the same manager.
 */
package com.fenravan.iv.citizen.conversation.adapter;

import com.fenravan.iv.citizen.conversation.ConversationPartner;
import com.fenravan.iv.config.ModConfig;
import com.fenravan.iv.economy.CountrySellerChatManager;
import com.fenravan.iv.world.entity.CountrySellerEntity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Adapter — wraps a {@link CountrySellerEntity} as a
 * {@link ConversationPartner}. Routes to the singleton
 * {@link CountrySellerChatManager}.
 */
public final class CountrySellerPartner implements ConversationPartner {

    private final CountrySellerEntity seller;

    public CountrySellerPartner(CountrySellerEntity seller) {
        this.seller = seller;
    }

    @Override public UUID getPartnerKey() { return seller.getUUID(); }
    @Override public int getEntityIdOrMinusOne() { return seller.getId(); }
    @Override public Vec3 getPosition() { return seller.position(); }
    @Override public String getDisplayName() {
        String n = seller.getSellerName();
        // Null or empty seller names fall back to "Country Seller".
        return (n == null || n.isEmpty()) ? "Country Seller" : n;
    }
    @Override public String getIconPrefix() { return "\uD83D\uDCB0"; }
    @Override public double getMaxRadius() { return ModConfig.CONVERSATION.chatRadius.get(); }

    @Override
    public boolean isStillValid(ServerLevel level) {
        // The level's id lookup must return this same instance. If the id is gone or now belongs
        // to another entity, the seller is no longer valid even while this object still reports
        // alive.
        return seller.isAlive()
                && !seller.isRemoved()
                && level.getEntity(seller.getId()) == seller;
    }

    @Override
    public void dispatch(ServerPlayer player, String message) {
        CountrySellerChatManager.getInstance().handleChatMessage(player, seller, message);
    }

    /** Clears the player's pending confirmation in the seller chat manager
     *  so a stale confirmation doesn't carry over. */
    @Override
    public void onEndConversation(UUID playerId) {
        // The clear is keyed by player id alone, not by seller.
        CountrySellerChatManager.getInstance().clearPendingConfirmation(playerId);
    }
}
