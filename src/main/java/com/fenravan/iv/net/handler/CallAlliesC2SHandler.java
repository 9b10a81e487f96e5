/*
 * Lets a player in an alliance call their allies against an online enemy player, built on
 * PacketHandlerBase, which supplies the player and level fields used here. validate chains two
 * custom checks in a ValidationPipeline, each sending its own error message when it fails. The
 * sender must belong to an alliance with at least one other member, and the target must be an
 * online player other than the sender. execute asks DiplomacyManager to call the allies, saves
 * data and confirms success to the player.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.economy.VRealismSavedData;
import com.fenravan.iv.net.c2s.diplomacy.CallAlliesC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class CallAlliesC2SHandler extends PacketHandlerBase<CallAlliesC2S> {

    public static void handlePacket(final CallAlliesC2S msg, final IPayloadContext ctx) {
        // A fresh handler object is made for each packet, so the player and level state it fills
        // in is not shared between packets.
        new CallAlliesC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "CallAlliesC2S";
    }

    @Override
    protected boolean validate(CallAlliesC2S msg) {
        return new ValidationPipeline(player)
                .custom(() -> {
                    // Validate player is in an alliance
                    AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
                    AllianceManager.Alliance alliance = allianceManager.getAlliance(player.getUUID());
                    if (alliance == null) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.alliance.no_alliance");
                        return false;
                    }
                    // An alliance holding only the sender, a size of 1 or less, leaves no one to
                    // call.
                    if (alliance.getMembers().size() <= 1) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.war.no_other_members");
                        return false;
                    }
                    return true;
                })
                .custom(() -> {
                    // Validate target player exists
                    ServerPlayer targetPlayer = level.getServer().getPlayerList().getPlayer(msg.targetEnemy());
                    // The player-list lookup finds only players who are online, so an offline
                    // enemy counts as not found; this runs before the self check.
                    if (targetPlayer == null) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.war.target_not_found");
                        return false;
                    }
                    // Validate can't fight self
                    if (msg.targetEnemy().equals(player.getUUID())) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.war.cannot_fight_self");
                        return false;
                    }
                    return true;
                })
                .validate();
    }

    @Override
    protected void execute(CallAlliesC2S msg) throws Exception {
        DiplomacyManager.callAllies(player, msg.targetEnemy());

        // Save data
        ServerLevel level = player.serverLevel();
        // Saving comes after callAllies so the changed diplomacy state is written out.
        VRealismSavedData.saveAll(level);

        MessageUtil.sendTranslatableSuccess(player, "message.intelligentvillagers.war.allies_called");
    }
}
