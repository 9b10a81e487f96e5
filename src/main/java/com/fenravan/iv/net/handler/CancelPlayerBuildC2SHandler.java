/*
 * Removes one of the sending player's saved build projects by id on the server thread, using the
 * level's PlayerBuildProjectStorage. The player's build list is resent only when removal reports
 * success, so an unknown id sends nothing.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.citizen.blueprint.PlayerBuildProjectStorage;
import com.fenravan.iv.net.c2s.CancelPlayerBuildC2S;
import com.fenravan.iv.net.handler.s2c.SyncPlayerBuildsSender;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class CancelPlayerBuildC2SHandler {
    public static void handle(CancelPlayerBuildC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                ServerLevel level = sp.serverLevel();
                
                PlayerBuildProjectStorage storage = PlayerBuildProjectStorage.get(level);
                if (storage.removeProject(sp.getUUID(), msg.projectId())) {
                    // Sync to client
                    SyncPlayerBuildsSender.sendTo(sp);
                }
            }
        });
    }
}
