package com.fenravan.iv.command;

import com.fenravan.iv.registry.ModBlocks;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

/**
 * /findoil command - Teleports player to the nearest crude oil source
 */
public class FindOilCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.literal("findoil")
                .requires(source -> source.hasPermission(2)) // Operator level 2
                .executes(context -> findAndTeleport(context.getSource(), 256))
                .then(Commands.argument("radius", IntegerArgumentType.integer(16, 1024))
                    .executes(context -> findAndTeleport(context.getSource(),
                        IntegerArgumentType.getInteger(context, "radius")))));
    }

    private static int findAndTeleport(CommandSourceStack source, int radius) {
        // Non-player sources such as the console are rejected, because the command has to teleport
        // an entity.
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.translatable("message.intelligentvillagers.command.players_only"));
            return 0;
        }

        ServerLevel level = source.getLevel();
        BlockPos playerPos = player.blockPosition();

        source.sendSystemMessage(Component.translatable("message.intelligentvillagers.findoil.searching", radius)
                .withStyle(ChatFormatting.YELLOW));

        // Search for crude oil blocks
        BlockPos nearestOil = findNearestOil(level, playerPos, radius);

        if (nearestOil == null) {
            source.sendFailure(Component.translatable("message.intelligentvillagers.findoil.not_found", radius)
                    .withStyle(ChatFormatting.RED));
            source.sendSystemMessage(Component.translatable("message.intelligentvillagers.findoil.try_larger")
                    .withStyle(ChatFormatting.GRAY));
            return 0;
        }

        // Calculate distance
        double distance = Math.sqrt(playerPos.distSqr(nearestOil));

        // Find safe Y position (on top of the oil or nearby)
        int teleportY = findSafeY(level, nearestOil);

        // Teleport player
        player.teleportTo(
            nearestOil.getX() + 0.5,
            teleportY,
            nearestOil.getZ() + 0.5
        );

        source.sendSystemMessage(Component.translatable("message.intelligentvillagers.findoil.teleported",
                    nearestOil.getX(), nearestOil.getY(), nearestOil.getZ(), String.format("%.1f", distance))
                .withStyle(ChatFormatting.GREEN));

        return 1;
    }

    /**
     * Scans in growing square bands of 4 blocks. Columns are sampled every 2 blocks on X and Z,
     * and each column every 3 blocks in Y, from 5 above the minimum build height up to 20 below
     * the maximum. Oil smaller than this grid can fall between samples.
     */
    private static BlockPos findNearestOil(ServerLevel level, BlockPos center, int radius) {
        BlockPos nearest = null;
        double nearestDistSq = Double.MAX_VALUE;

        // Search in expanding rings for efficiency
        for (int r = 0; r <= radius; r += 4) {
            int searchRadius = Math.min(r + 4, radius);

            for (int x = -searchRadius; x <= searchRadius; x += 2) {
                for (int z = -searchRadius; z <= searchRadius; z += 2) {
                    // Skip if we already searched this area
                    if (r > 0 && Math.abs(x) < r - 4 && Math.abs(z) < r - 4) {
                        continue;
                    }

                    int worldX = center.getX() + x;
                    int worldZ = center.getZ() + z;

                    // Search vertically at this X,Z
                    for (int y = level.getMinBuildHeight() + 5; y < level.getMaxBuildHeight() - 20; y += 3) {
                        BlockPos checkPos = new BlockPos(worldX, y, worldZ);
                        BlockState state = level.getBlockState(checkPos);

                        if (state.is(ModBlocks.CRUDE_OIL_BLOCK.get())) {
                            double distSq = center.distSqr(checkPos);
                            if (distSq < nearestDistSq) {
                                nearestDistSq = distSq;
                                nearest = checkPos;

                                // Found pretty close, no need to search more
                                if (distSq < 64 * 64) {
                                    return nearest;
                                }
                            }
                        }
                    }
                }
            }

            // Beyond 32 blocks, return anything found so far
            if (nearest != null && r > 32) {
                return nearest;
            }
        }

        return nearest;
    }

    /**
     * Find a safe Y position to place the player on top of/near the oil
     */
    private static int findSafeY(ServerLevel level, BlockPos oilPos) {
        // Start from the oil block and search upward
        int y = oilPos.getY();

        // First, find the top of this oil pool
        while (y < level.getMaxBuildHeight() - 1) {
            BlockPos check = new BlockPos(oilPos.getX(), y, oilPos.getZ());
            if (!level.getBlockState(check).is(ModBlocks.CRUDE_OIL_BLOCK.get())) {
                break;
            }
            y++;
        }

        // Now look for air space
        while (y < level.getMaxBuildHeight() - 1) {
            BlockPos check = new BlockPos(oilPos.getX(), y, oilPos.getZ());
            // Returns the first air block above the oil that has air above it as well.
            if (level.getBlockState(check).isAir() && level.getBlockState(check.above()).isAir()) {
                // Found two blocks of air - return Y position for the player's feet
                return y;
            }
            y++;
        }

        // Reached the build limit
        return y + 1;
    }
}
