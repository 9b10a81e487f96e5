/*
 * Teleports an operator player to a seller village, first checking the village centers stored in
 * VillageSellersData and, if none is within the radius, falling back to the nearest vanilla
 * village structure. Both paths go through teleportToSurface, so the player lands on the surface
 * column above the target instead of at its stored Y. The command refuses to run while the online
 * economy is enabled for the level.
 */
package com.fenravan.iv.command;

import com.fenravan.iv.event.VillageStructureHandler;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * /findseller command - Teleports the player to the nearest known seller village or a village.
 *
 * Search order:
 *  1. Known village-center seller locations (VillageSellersData) nearest to the player.
 *  2. Fallback: locate a vanilla village structure via
 *     ServerLevel.findNearestMapStructure and teleport to its center.
 */
public class FindSellerCommand {

    /**
     * Default search radius in blocks when no argument is given; an explicit radius must be
     * between 16 and 4096.
     */
    private static final int DEFAULT_RADIUS = 2048;

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.literal("findseller")
                .requires(source -> source.hasPermission(2))
                .executes(ctx -> findAndTeleport(ctx.getSource(), DEFAULT_RADIUS))
                .then(Commands.argument("radius", IntegerArgumentType.integer(16, 4096))
                    .executes(ctx -> findAndTeleport(ctx.getSource(),
                        IntegerArgumentType.getInteger(ctx, "radius")))));
    }

    private static int findAndTeleport(CommandSourceStack source, int radius) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.translatable("message.intelligentvillagers.command.players_only"));
            return 0;
        }

        ServerLevel level = source.getLevel();

        // The online-economy check runs before any search, so in that mode neither the stored
        // sellers nor the structure fallback are consulted.
        if (OnlineModeManager.isOnlineEconomyEnabled(level)) {
            source.sendFailure(Component.translatable("message.intelligentvillagers.findseller.online_locked")
                .withStyle(ChatFormatting.RED));
            return 0;
        }

        BlockPos playerPos = player.blockPosition();

        source.sendSystemMessage(Component.translatable("message.intelligentvillagers.findseller.searching", radius)
            .withStyle(ChatFormatting.YELLOW));

        // 1) Try known village-center sellers
        BlockPos known = findNearestKnownSeller(level, playerPos, radius);
        // The distance is measured from the player's position before the teleport, and the
        // reported coordinates are the stored center's, not the surface Y the player lands on.
        if (known != null) {
            double distance = Math.sqrt(playerPos.distSqr(known));
            teleportToSurface(player, level, known);
            source.sendSystemMessage(Component.translatable("message.intelligentvillagers.findseller.teleported",
                    known.getX(), known.getY(), known.getZ(), String.format("%.1f", distance))
                .withStyle(ChatFormatting.GREEN));
            return 1;
        }

        // 2) Fallback: locate a vanilla village structure
        // findNearestMapStructure's searchRadius is in chunks
        BlockPos village = level.findNearestMapStructure(StructureTags.VILLAGE, playerPos,
                Math.max(1, radius / 16), false);
        // Null means no village structure was found within radius / 16 chunks, e.g. 128 chunks for
        // the default 2048.
        if (village == null) {
            source.sendFailure(Component.translatable("message.intelligentvillagers.findseller.not_found", radius)
                .withStyle(ChatFormatting.RED));
            return 0;
        }

        double distance = Math.sqrt(playerPos.distSqr(village));
        teleportToSurface(player, level, village);
        source.sendSystemMessage(Component.translatable("message.intelligentvillagers.findseller.teleported_village",
                village.getX(), village.getZ(), String.format("%.1f", distance))
            .withStyle(ChatFormatting.GOLD));
        return 1;
    }

    private static BlockPos findNearestKnownSeller(ServerLevel level, BlockPos from, int radius) {
        VillageStructureHandler.VillageSellersData data = VillageStructureHandler.VillageSellersData.get(level);
        // Distances are compared squared to avoid a square root; for radius 100 a center counts
        // only if its squared 3D distance is at most 10000.
        double limitSq = (double) radius * (double) radius;
        BlockPos nearest = null;
        double nearestSq = Double.MAX_VALUE;
        for (BlockPos center : data.getVillageCenters()) {
            double distSq = from.distSqr(center);
            // The strict comparison keeps the first center found when two are equally close.
            if (distSq <= limitSq && distSq < nearestSq) {
                nearestSq = distSq;
                nearest = center;
            }
        }
        return nearest;
    }

    private static void teleportToSurface(ServerPlayer player, ServerLevel level, BlockPos target) {
        // The heightmap gives the Y just above the highest motion-blocking block in that column,
        // ignoring leaves, so the player lands on top of the ground rather than inside a tree
        // canopy.
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                target.getX(), target.getZ());
        // The 0.5 offsets place the player in the middle of the block column.
        player.teleportTo(target.getX() + 0.5, surfaceY, target.getZ() + 0.5);
    }
}
