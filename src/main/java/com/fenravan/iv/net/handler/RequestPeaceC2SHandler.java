/*
 * Handles a player's request to end a war with another player. validate requires the target to be
 * online, not the sender, and at war with the sender, and sends a translated error otherwise.
 * execute passes the request to DiplomacyManager, saves the mod's data for the sender's level and
 * confirms to the sender.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.economy.VRealismSavedData;
import com.fenravan.iv.net.c2s.diplomacy.RequestPeaceC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server-side handler for RequestPeaceC2S packets.
 */
public class RequestPeaceC2SHandler extends PacketHandlerBase<RequestPeaceC2S> {

    public static void handlePacket(RequestPeaceC2S msg, IPayloadContext ctx) {
        new RequestPeaceC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "RequestPeaceC2S";
    }

    @Override
    protected boolean validate(RequestPeaceC2S msg) {
        return new ValidationPipeline(player)
            .custom(() -> {
                // The target is looked up among online players only, so naming an offline player
                // fails here even if a war with them exists.
                ServerPlayer targetPlayer = level.getServer().getPlayerList().getPlayer(msg.targetPlayer());
                if (targetPlayer == null) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.war.target_not_found");
                    return false;
                }
                // The self check comes after the lookup, so a player naming themselves passes the
                // lookup and then gets the cannot_self message.
                if (msg.targetPlayer().equals(player.getUUID())) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.peace.cannot_self");
                    return false;
                }
                if (!DiplomacyManager.getWarManager().isAtWar(player.getUUID(), msg.targetPlayer())) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.peace.not_at_war");
                    return false;
                }
                return true;
            })
            .validate();
    }

    @Override
    protected void execute(RequestPeaceC2S msg) throws Exception {
        DiplomacyManager.requestPeace(player, msg.targetPlayer());

        // This local takes the sender's own level and hides the inherited level field.
        ServerLevel level = player.serverLevel();
        VRealismSavedData.saveAll(level);

        MessageUtil.sendTranslatableSuccess(player, "message.intelligentvillagers.peace.request_sent");
    }

}
