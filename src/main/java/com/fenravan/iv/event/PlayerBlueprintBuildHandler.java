/*
 * Keeps a player's stored build projects in step with the world and finishes the ones that are
 * complete. On login the handler asks the server to run a reconcile of every project over the
 * whole world. When a player places or breaks a block and the event is not cancelled, it queues a
 * server task that reconciles only within radius 2 of that block. Both paths end in
 * reconcileProjects, which reads the level's PlayerBuildProjectStorage, runs completion hooks for
 * finished projects, removes those that succeed, marks storage dirty on change and then syncs the
 * player's builds to the client.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.citizen.blueprint.BlueprintCompletionHooks;
import com.fenravan.iv.citizen.blueprint.BlueprintRegistry;
import com.fenravan.iv.citizen.blueprint.BuildBlueprint;
import com.fenravan.iv.citizen.blueprint.PlayerBuildProject;
import com.fenravan.iv.citizen.blueprint.PlayerBuildProjectStorage;
import com.fenravan.iv.net.handler.s2c.SyncPlayerBuildsSender;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Hammer construction flow for normal players.
 *
 * <p>Reconciles the player's build projects with the world on login and after nearby block
 * placements or breaks, and finishes completed projects.
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public final class PlayerBlueprintBuildHandler {

    /**
     * Only static event handlers live here, so the class is never instantiated.
     */
    private PlayerBlueprintBuildHandler() {
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.getServer() != null) {
            // A null center selects reconcileWithWorld, so the Integer.MAX_VALUE radius is never
            // read on this path.
            player.getServer().execute(() -> reconcileProjects(player, null, Integer.MAX_VALUE));
        }
    }

    @SubscribeEvent
    public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The neighbourhood scan is not done inside the place transaction;
        // it is scheduled on the server thread instead.
        if (event.isCanceled()) return;
        scheduleNeighbourReconcile(player, event.getPos());
    }

    @SubscribeEvent
    public static void onBlockBroken(BlockEvent.BreakEvent event) {
        // BreakEvent exposes the breaker through getPlayer rather than getEntity; non-server
        // players are ignored.
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        if (event.isCanceled()) return;
        scheduleNeighbourReconcile(player, event.getPos());
    }

    private static void scheduleNeighbourReconcile(ServerPlayer player, BlockPos center) {
        if (player.getServer() == null) return;
        // The TickTask is stamped with the current tick count and captures the player and
        // position, so the radius-2 scan around center runs later on the server thread.
        player.getServer().tell(new TickTask(player.getServer().getTickCount(), () -> reconcileProjects(player, center, 2)));
    }

    private static void reconcileProjects(ServerPlayer player, BlockPos center, int radius) {
        ServerLevel level = player.serverLevel();
        PlayerBuildProjectStorage storage = PlayerBuildProjectStorage.get(level);
        // Works on a copy of the list, so completed projects can be removed from storage after the
        // loop while the snapshot is still being iterated.
        List<PlayerBuildProject> projects = new ArrayList<>(storage.getProjects(player.getUUID()));
        if (projects.isEmpty()) {
            // Even without projects the client may still show stale build data, so sync anyway.
            SyncPlayerBuildsSender.sendTo(player);
            return;
        }
        boolean changed = false;
        List<UUID> completed = new ArrayList<>();
        for (PlayerBuildProject project : projects) {
            // Either branch returns a count of changed positions, and any positive count marks
            // storage as changed.
            int reconciled = center == null
                    ? project.reconcileWithWorld(level)
                    : project.reconcileAround(level, center, radius);
            changed |= reconciled > 0;
            if (!project.isComplete()) continue;
            BuildBlueprint blueprint = BlueprintRegistry.create(project.getBlueprintId(), project.getAnchor(), project.getBlueprintLevel());
            // Completion counts only if the blueprint can be rebuilt from the registry and the
            // hooks report success. Otherwise the project stays stored while still complete, so
            // the next reconcile retries it and shows the retry message again.
            boolean initialized = blueprint != null && BlueprintCompletionHooks.run(level, project.getBlueprintId(),
                    project.getBlueprintLevel(), blueprint, player.getUUID(), player.getName().getString());
            if (initialized) {
                completed.add(project.getId());
                changed = true;
                player.displayClientMessage(Component.literal("§a[Hammer] Bauprojekt fertig: " + project.getBlueprintId()), false);
            } else {
                player.displayClientMessage(Component.literal("§e[Hammer] Gebäude fertig; Funktionsinitialisierung wird erneut versucht."), false);
            }
        }
        // Removal waits until the loop has finished, so every project in the snapshot is
        // reconciled first.
        for (UUID projectId : completed) {
            storage.removeProject(player.getUUID(), projectId);
        }
        if (changed) storage.setDirty();
        // The player is synced even when nothing changed, so the client view matches storage after
        // every reconcile.
        SyncPlayerBuildsSender.sendTo(player);
    }
}
