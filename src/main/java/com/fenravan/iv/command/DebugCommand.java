/*
 * Registers the operator-only /ivdebug command tree and reports diagnostics about chunk ownership,
 * the vehicle registry and the rendering-chain validation as chat messages to whoever ran it. Each
 * subcommand is a separate handler that reads state from ChunkOwnership, VehicleRegistry or
 * VehicleDebugSystem at call time and only formats it; nothing is changed or cached here. Every
 * handler sends its lines through sendSuccess with broadcast off, so other operators do not see
 * the output. Most handlers catch exceptions and turn them into a red chat line rather than
 * letting the command fail.
 */
package com.fenravan.iv.command;

import com.fenravan.iv.debug.VehicleDebugSystem;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.joml.Vector3d;

/**
 * Debug Commands für Fahrzeug-Diagnostik
 */
public class DebugCommand {

    /**
     * Every subcommand requires game master permission; non-player sources such as the console
     * can still run them.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only the literal children carry an executor, so a bare /ivdebug has nothing to run and
        // one of the five subcommands must be given.
        dispatcher.register(Commands.literal("ivdebug")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("chunkowner")
                        .executes(DebugCommand::showChunkOwner))
                .then(Commands.literal("vehicle")
                        .executes(DebugCommand::showVehicleStatus))
                .then(Commands.literal("chunks")
                        .executes(DebugCommand::showChunkOwnership))
                .then(Commands.literal("registry")
                        .executes(DebugCommand::showRegistryStatus))
                .then(Commands.literal("validate")
                        .executes(DebugCommand::validateSystem)));
    }

    /**
     * Reports who owns the chunk the calling player is standing in.
     */
    private static int showChunkOwner(CommandContext<CommandSourceStack> context) {
        // getPlayer returns null for non-player sources; they get no message, and the method still
        // returns 1.
        ServerPlayer player = context.getSource().getPlayer();
        if (player != null) {
            ChunkPos chunk = new ChunkPos(player.blockPosition());
            UUID owner = ChunkOwnership.getChunkOwner(chunk);
            if (owner != null) {
                // The owner is passed to the translation as a raw UUID alongside the chunk
                // coordinates, so the message shows the id rather than a player name.
                context.getSource().sendSuccess(() -> Component.translatable(
                        "command.intelligentvillagers.debug.chunk_owner",
                        owner, chunk.x, chunk.z)
                        .withStyle(ChatFormatting.AQUA), false);
            } else {
                context.getSource().sendSuccess(() -> Component.translatable(
                        "command.intelligentvillagers.debug.chunk_not_purchased",
                        chunk.x, chunk.z)
                        .withStyle(ChatFormatting.AQUA), false);
            }
        }
        // Returns 1 on every path, including when no output was produced.
        return 1;
    }

    /**
     * Zeigt Status der Fahrzeug-Registry und aller Fahrzeuge
     */
    private static int showVehicleStatus(CommandContext<CommandSourceStack> context) {
        // The outer try covers registry access; a failure anywhere before the world counts ends
        // the listing with a single system-error line.
        try {
            VehicleRegistry registry = VehicleRegistry.getInstance();
            // The collection is read once and reused for both the size header and the per-vehicle
            // loop.
            Collection<VehicleObjectServer> vehicles = registry.getServerVehicles();

            context.getSource().sendSuccess(() -> Component.translatable(
                    "command.intelligentvillagers.debug.vehicles_in_registry",
                    vehicles.size())
                    .withStyle(ChatFormatting.AQUA), false);

            // The empty case still falls through to the world-count line below.
            if (vehicles.isEmpty()) {
                context.getSource().sendSuccess(() -> Component.translatable(
                        "command.intelligentvillagers.debug.no_vehicles")
                        .withStyle(ChatFormatting.RED), false);
            } else {
                // Use array for lambda capture
                final int[] idx = {1};
                // Vehicles are listed in the collection's iteration order.
                for (VehicleObjectServer vehicle : vehicles) {
                    try {
                        // Any exception from these accessors is caught per vehicle, so one broken
                        // entry does not stop the rest from being listed.
                        String name = vehicle.getData().getName();
                        UUID id = vehicle.getData().getId();
                        Vector3d pos = vehicle.getData().getTransform().getPosition();
                        // A null position is shown as UNKNOWN instead of failing, e.g. (12.0,
                        // 64.5, -3.2) otherwise.
                        String posStr = pos != null ?
                                String.format("(%.1f, %.1f, %.1f)", pos.x, pos.y, pos.z) : "UNKNOWN";

                        // Create final copy of idx[0] for lambda
                        final int currentIdx = idx[0];
                        // Only the first eight characters of the UUID string are shown, which is
                        // its first hyphen-separated group.
                        context.getSource().sendSuccess(() -> Component.translatable(
                                "command.intelligentvillagers.debug.vehicle_entry",
                                currentIdx, name, id.toString().substring(0, 8), posStr)
                                .withStyle(ChatFormatting.AQUA), false);
                        // The counter advances only after a successful entry, so with three
                        // vehicles where the second throws, the output is entries 1 and 2 plus one
                        // error line.
                        idx[0]++;
                    } catch (Exception e) {
                        // The error line has no index and does not consume one.
                        context.getSource().sendSuccess(() -> Component.translatable(
                                "command.intelligentvillagers.debug.vehicle_error",
                                e.getMessage()).withStyle(ChatFormatting.RED), false);
                    }
                }
            }

            // Server and client world counts are sent after the list, even when no vehicles exist.
            context.getSource().sendSuccess(() -> Component.translatable(
                    "command.intelligentvillagers.debug.server_worlds",
                    registry.getServerWorldCount(),
                    registry.getClientWorldCount())
                    .withStyle(ChatFormatting.AQUA), false);

        } catch (Exception e) {
            // This catch handles failures from getInstance, getServerVehicles or the world counts.
            context.getSource().sendSuccess(() -> Component.translatable(
                    "command.intelligentvillagers.debug.vehicle_system_error",
                    e.getMessage())
                    .withStyle(ChatFormatting.RED), false);
        }
        // Returns 1 even after an error, so the command always reports success.
        return 1;
    }

    /**
     * Zeigt alle gekauften Chunks des Spielers
     */
    private static int showChunkOwnership(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayer();
            // Unlike chunkowner, this subcommand explains the player-only restriction and returns
            // 0.
            if (player == null) {
                context.getSource().sendSuccess(() -> Component.translatable(
                        "command.intelligentvillagers.debug.chunks_players_only")
                        .withStyle(ChatFormatting.RED), false);
                return 0;
            }

            UUID playerId = player.getUUID();
            // The returned values are packed chunk longs; each is turned back into x and z by the
            // ChunkPos(long) constructor below.
            Collection<Long> playerChunks = ChunkOwnership.getPlayerChunks(playerId);

            context.getSource().sendSuccess(() -> Component.translatable(
                    "command.intelligentvillagers.debug.your_chunks",
                    playerChunks.size())
                    .withStyle(ChatFormatting.AQUA), false);

            if (playerChunks.isEmpty()) {
                context.getSource().sendSuccess(() -> Component.translatable(
                        "command.intelligentvillagers.debug.no_chunks_purchased")
                        .withStyle(ChatFormatting.RED), false);
            } else {
                // max 5 Chunks zeigen - use arrays for lambda capture
                final int[] count = {0};
                // The loop walks every chunk, not just the first five, so the counter ends at the
                // full total.
                for (Long chunkLong : playerChunks) {
                    ChunkPos pos = new ChunkPos(chunkLong);
                    // Lines are sent only for the first five chunks in iteration order.
                    if (count[0] < 5) {
                        context.getSource().sendSuccess(() -> Component.translatable(
                                "command.intelligentvillagers.debug.chunk_pos",
                                pos.x, pos.z)
                                .withStyle(ChatFormatting.GREEN), false);
                    }
                    // The counter is incremented for every chunk, including those past the fifth.
                    count[0]++;
                }
                final int totalCount = count[0];  // Copy to final
                // Example: 8 owned chunks give five coordinate lines and one summary line
                // reporting 3 more.
                if (totalCount > 5) {
                    context.getSource().sendSuccess(() -> Component.translatable(
                            "command.intelligentvillagers.debug.and_more",
                            totalCount - 5)
                            .withStyle(ChatFormatting.AQUA), false);
                }
            }
        } catch (Exception e) {
            context.getSource().sendSuccess(() -> Component.translatable(
                    "command.intelligentvillagers.debug.chunks_error",
                    e.getMessage())
                    .withStyle(ChatFormatting.RED), false);
        }
        return 1;
    }

    /**
     * Zeigt Status des globalen Registry
     */
    private static int showRegistryStatus(CommandContext<CommandSourceStack> context) {
        try {
            // Every count below is read from the same registry instance.
            VehicleRegistry registry = VehicleRegistry.getInstance();

            context.getSource().sendSuccess(() -> Component.translatable(
                    "command.intelligentvillagers.debug.registry_status")
                    .withStyle(ChatFormatting.AQUA), false);

            context.getSource().sendSuccess(() -> Component.translatable(
                    "command.intelligentvillagers.debug.server_worlds_count",
                    registry.getServerWorldCount())
                    .withStyle(ChatFormatting.AQUA), false);
            context.getSource().sendSuccess(() -> Component.translatable(
                    "command.intelligentvillagers.debug.client_worlds_count",
                    registry.getClientWorldCount())
                    .withStyle(ChatFormatting.AQUA), false);
            // The total count is reported next to the separate server and client list sizes, so
            // any mismatch between them shows up in the output.
            context.getSource().sendSuccess(() -> Component.translatable(
                    "command.intelligentvillagers.debug.total_vehicles",
                    registry.getTotalVehicleCount())
                    .withStyle(ChatFormatting.AQUA), false);

            // Überprüfe ob Fahrzeuge in Registry sind
            int serverVehicles = registry.getServerVehicles().size();
            // Client vehicles are counted over all client worlds in one collection.
            int clientVehicles = registry.getAllClientVehicles().size();

            context.getSource().sendSuccess(() -> Component.translatable(
                    "command.intelligentvillagers.debug.server_vehicles",
                    serverVehicles)
                    .withStyle(ChatFormatting.AQUA), false);
            context.getSource().sendSuccess(() -> Component.translatable(
                    "command.intelligentvillagers.debug.client_vehicles",
                    clientVehicles)
                    .withStyle(ChatFormatting.AQUA), false);

            // A warning is raised only when no server vehicles exist; an empty client side alone
            // produces no warning.
            if (serverVehicles == 0) {
                context.getSource().sendSuccess(() -> Component.translatable(
                        "command.intelligentvillagers.debug.no_server_vehicles_warning")
                        .withStyle(ChatFormatting.RED), false);
            }

        } catch (Exception e) {
            context.getSource().sendSuccess(() -> Component.translatable(
                    "command.intelligentvillagers.debug.registry_error",
                    e.getMessage())
                    .withStyle(ChatFormatting.RED), false);
        }
        return 1;
    }

    /**
     * Führt komplette Validierung und zeigt umfassendes Ergebnis
     */
    private static int validateSystem(CommandContext<CommandSourceStack> context) {
        try {
            // The validation runs entirely inside VehicleDebugSystem; this method only renders the
            // returned flags, count and error list.
            VehicleDebugSystem.ValidationResult result = VehicleDebugSystem.validateRenderingChain();

            context.getSource().sendSuccess(() -> Component.translatable(
                    "command.intelligentvillagers.debug.validation")
                    .withStyle(ChatFormatting.AQUA), false);

            // Each status string is chosen by its boolean and inserted into the translation as an
            // argument.
            String registryStatus = result.registryExists ? "\u00a7a\u2705" : "\u00a7c\u274c";
            context.getSource().sendSuccess(() -> Component.translatable(
                    "command.intelligentvillagers.debug.registry_exists",
                    registryStatus)
                    .withStyle(ChatFormatting.AQUA), false);

            String vehicleStatus = result.vehiclesInRegistry ? "\u00a7a\u2705" : "\u00a7c\u274c";
            context.getSource().sendSuccess(() -> Component.translatable(
                    "command.intelligentvillagers.debug.vehicles_registered",
                    vehicleStatus, result.vehicleCount)
                    .withStyle(ChatFormatting.AQUA), false);

            // The overall status uses result.isValid directly and is not derived here from the
            // other two flags.
            String validStatus = result.isValid ? "\u00a7a\u2705 OK" : "\u00a7c\u274c FEHLER";
            context.getSource().sendSuccess(() -> Component.translatable(
                    "command.intelligentvillagers.debug.overall_status",
                    validStatus)
                    .withStyle(ChatFormatting.AQUA), false);

            // The error header and one line per error are sent only when the list is non-empty.
            if (!result.errors.isEmpty()) {
                context.getSource().sendSuccess(() -> Component.translatable(
                        "command.intelligentvillagers.debug.errors_count",
                        result.errors.size())
                        .withStyle(ChatFormatting.RED), false);
                for (String error : result.errors) {
                    context.getSource().sendSuccess(() -> Component.translatable(
                            "command.intelligentvillagers.debug.error_entry",
                            error)
                            .withStyle(ChatFormatting.RED), false);
                }
            }

        } catch (Exception e) {
            context.getSource().sendSuccess(() -> Component.translatable(
                    "command.intelligentvillagers.debug.validate_error",
                    e.getMessage())
                    .withStyle(ChatFormatting.RED), false);
        }
        // Returns 1 whether validation passed, failed or threw.
        return 1;
    }
}
