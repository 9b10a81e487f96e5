/*
 * Turns following on or off for a citizen near the sender. validate only checks that the id names
 * a CitizenEntity within 64 blocks, with no ownership test. execute then claims an unowned citizen
 * for the sender, sets the follow flag and confirms the new state.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.CitizenFollowToggleC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;
import com.fenravan.iv.world.entity.CitizenEntity;

import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class CitizenFollowToggleC2SHandler extends PacketHandlerBase<CitizenFollowToggleC2S> {

    public static void handlePacket(CitizenFollowToggleC2S msg, IPayloadContext ctx) {
        new CitizenFollowToggleC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "CitizenFollowToggleC2S";
    }

    @Override
    protected boolean validate(CitizenFollowToggleC2S msg) {
        return new ValidationPipeline(player)
            .custom(() -> {
                Entity entity = level.getEntity(msg.citizenEntityId());
                if (!(entity instanceof CitizenEntity citizen)) {
                    MessageUtil.sendEntityNotFound(player, "Citizen");
                    return false;
                }

                // Allow follow toggle on any citizen the player interacts with (owner + non-owner)
                if (player.distanceToSqr(citizen) > 64 * 64) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.citizen.too_far_follow");
                    return false;
                }

                return true;
            })
            .validate();
    }

    @Override
    protected void execute(CitizenFollowToggleC2S msg) throws Exception {
        Entity entity = level.getEntity(msg.citizenEntityId());
        if (entity instanceof CitizenEntity citizen) {
            // A citizen with no owner becomes the sender's on the first toggle; an existing owner
            // is left unchanged, even when someone else sends the toggle.
            if (citizen.getOwnerUUID() == null) {
                citizen.setOwnerUUID(player.getUUID());
            }

            citizen.setFollowing(msg.following());

            if (msg.following()) {
                MessageUtil.sendTranslatableSuccess(player, "message.intelligentvillagers.citizen.follow_on", citizen.getCitizenName());
            } else {
                // Stopping navigation ends any path already under way, so the citizen halts when
                // following is switched off.
                citizen.getNavigation().stop();
                MessageUtil.sendTranslatableSuccess(player, "message.intelligentvillagers.citizen.follow_off", citizen.getCitizenName());
            }
        } else {
            // Thrown when the id no longer resolves to a CitizenEntity at execution time.
            throw new IllegalStateException("Citizen entity not found");
        }
    }
}
