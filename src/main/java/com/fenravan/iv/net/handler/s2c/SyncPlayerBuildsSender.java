/*
 * Builds a snapshot of the build projects stored for one player in that player's server level and
 * sends it to that player's client in a single packet. Each project contributes its id, blueprint
 * id, anchor, preview flag and copies of its remaining and placed blocks.
 */
package com.fenravan.iv.net.handler.s2c;

import com.fenravan.iv.citizen.blueprint.PlayerBuildProject;
import com.fenravan.iv.citizen.blueprint.PlayerBuildProjectStorage;
import com.fenravan.iv.net.s2c.SyncPlayerBuildsS2C;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Utility to send the player's current build projects to a client.
 */
public final class SyncPlayerBuildsSender {

    private SyncPlayerBuildsSender() {}

    public static void sendTo(ServerPlayer player) {
        PlayerBuildProjectStorage storage = PlayerBuildProjectStorage.get(player.serverLevel());
        List<PlayerBuildProject> projects = storage.getProjects(player.getUUID());
        List<SyncPlayerBuildsS2C.ProjectSnapshot> out = new java.util.ArrayList<>(projects.size());
        for (PlayerBuildProject p : projects) {
            // The remaining-block map and the placed list are copied into new collections, so
            // later changes to the live project do not alter the snapshot being sent.
            java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState> rem = new java.util.HashMap<>(p.getRemaining());
            java.util.List<net.minecraft.core.BlockPos> placed = new java.util.ArrayList<>(p.getPlaced());
            out.add(new SyncPlayerBuildsS2C.ProjectSnapshot(p.getId(), p.getBlueprintId(), p.getAnchor(), p.isPreviewVisible(), rem, placed));
        }
        PacketDistributor.sendToPlayer(player, new SyncPlayerBuildsS2C(out));
    }
}
