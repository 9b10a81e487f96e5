package com.fenravan.iv.net.handler;

import com.fenravan.iv.citizen.blueprint.PlayerBuildProject;
import com.fenravan.iv.citizen.blueprint.PlayerBuildProjectStorage;
import com.fenravan.iv.net.c2s.TogglePlayerBuildOpacityC2S;
import com.fenravan.iv.net.handler.s2c.SyncPlayerBuildsSender;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Toggles the preview flag of one of the requesting player's
 * build projects (looked up by the player's UUID and the project id),
 * marks storage dirty, and re-syncs the projects to the player.
 */
public class TogglePlayerBuildOpacityC2SHandler {

    public static void handle(final TogglePlayerBuildOpacityC2S msg, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player contextPlayer = ctx.player();
            if (!(contextPlayer instanceof ServerPlayer sp)) return;
            ServerLevel level = sp.serverLevel();
            PlayerBuildProjectStorage storage = PlayerBuildProjectStorage.get(level);
            // The lookup is scoped to the sender's UUID, so a player can only toggle their own
            // projects; an unknown id does nothing.
            PlayerBuildProject p = storage.findById(sp.getUUID(), msg.projectId());
            if (p == null) return;
            p.togglePreview();
            // The storage is marked dirty so the toggle is saved, then the full project list is
            // sent back so the client preview updates.
            storage.setDirty();
            SyncPlayerBuildsSender.sendTo(sp);
        });
    }
}
