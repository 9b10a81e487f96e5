/*
 * Declares war from the sender on msg.targetPlayer() through DiplomacyManager. Validation rejects
 * targeting oneself and targets that are already at war with the sender. The target only has to be
 * known in some way: online now, having a recorded name, owning a city, or owning chunks. After
 * declareWar, the saved data is written and the sender gets a success message.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.economy.VRealismSavedData;
import com.fenravan.iv.net.c2s.diplomacy.DeclareWarC2S;
import com.fenravan.iv.util.MessageUtil;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handler for declaring war between players.
 * SECURITY: Validates target is not self, target exists, and not already at war.
 */
public class DeclareWarC2SHandler extends PacketHandlerBase<DeclareWarC2S> {

    public static void handlePacket(DeclareWarC2S msg, IPayloadContext ctx) {
        new DeclareWarC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "DeclareWarC2S";
    }

    @Override
    protected boolean validate(DeclareWarC2S msg) {
        return new com.fenravan.iv.validation.ValidationPipeline(player)
            .custom(() -> {
                UUID target = msg.targetPlayer();
                if (target.equals(player.getUUID())) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.war.cannot_self");
                    return false;
                }
                // Any one of these four sources counts, so an offline player who only owns chunks
                // or a city can still be targeted.
                boolean exists = level.getServer().getPlayerList().getPlayer(target) != null
                    || com.fenravan.iv.diplomacy.DiplomacyManager.hasKnownPlayerName(target)
                    || !com.fenravan.iv.city.CityDataManager.getInstance(level).getCitiesByOwner(target).isEmpty()
                    || !com.fenravan.iv.economy.ChunkOwnership.getOwnedChunks(target).isEmpty();
                if (!exists) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.war.target_not_found");
                    return false;
                }
                // The war check comes last, after the target has been shown to exist.
                if (com.fenravan.iv.diplomacy.DiplomacyManager.isAtWar(player.getUUID(), target)) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.war.already_at_war");
                    return false;
                }
                return true;
            })
            .validate();
    }

    @Override
    protected void execute(DeclareWarC2S msg) throws Exception {
        // The save follows declareWar, so the new war state is persisted before the sender is told
        // it succeeded.
        com.fenravan.iv.diplomacy.DiplomacyManager.declareWar(player, msg.targetPlayer());
        ServerLevel level = player.serverLevel();
        VRealismSavedData.saveAll(level);
        MessageUtil.sendTranslatableSuccess(player, "message.intelligentvillagers.war.declared");
    }
}
