package com.fenravan.iv.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for assigning citizens to jobs at buildings.
 * Opens the appropriate GUI screen when a player right-clicks on a workplace.
 */
public class JobAssignmentHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(JobAssignmentHelper.class);

    /**
     * Open a job assignment screen for the specified block
     */
    public static boolean openJobAssignmentScreen(Level level, Player player,
                                                 BlockPos blockPos, String blockType, String blockDisplayName) {
        // Both sides return true or false from here. The client opens the screen itself, while the
        // server only sends a chat notice and returns true whether or not the player is a
        // ServerPlayer.
        if (level.isClientSide) {
            // Client side - open the GUI using helper to avoid client class loading on server
            if (net.neoforged.fml.loading.FMLEnvironment.dist == net.neoforged.api.distmarker.Dist.CLIENT) {
                // The dist check keeps JobAssignmentHelperClient, which is client-only, from being
                // loaded on a dedicated server. Its result is false when no screen exists for
                // blockType.
                return JobAssignmentHelperClient.openJobScreen(blockType, blockPos, player.getName().getString());
            }
            return false;
        } else {
            // Server side - notify the player and log the request (GUI opened on client)
            if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                    "§6[" + blockDisplayName + "] §eOpening job assignment..."));
                LOGGER.info("Player {} requested job assignment for {} at {}",
                    player.getName().getString(), blockType, blockPos);
            }
            return true;
        }
    }

    /**
     * Open mine job assignment screen
     */
    public static boolean openMineJobAssignment(Level level, Player player, BlockPos blockPos) {
        // The blockType strings passed here must match cases in
        // JobAssignmentHelperClient.createJobScreen, or the client logs a warning and no screen
        // opens.
        return openJobAssignmentScreen(level, player, blockPos, "mine", "Mine");
    }

    /**
     * Open farm job assignment screen
     */
    public static boolean openFarmJobAssignment(Level level, Player player, BlockPos blockPos) {
        return openJobAssignmentScreen(level, player, blockPos, "farm", "Farm");
    }

    /**
     * Open builder job assignment screen
     */
    public static boolean openBuilderJobAssignment(Level level, Player player, BlockPos blockPos) {
        return openJobAssignmentScreen(level, player, blockPos, "builder", "Builder's Hut");
    }

    /**
     * Open warehouse job assignment screen
     */
    public static boolean openWarehouseJobAssignment(Level level, Player player, BlockPos blockPos, String specificJob) {
        // specificJob is accepted but not passed on, so every warehouse request opens the same
        // screen.
        return openJobAssignmentScreen(level, player, blockPos, "warehouse", "Warehouse");
    }

    /**
     * Open barracks job assignment screen
     */
    public static boolean openBarracksJobAssignment(Level level, Player player, BlockPos blockPos, String unitType) {
        // unitType is accepted but not passed on, so every barracks request opens the same screen.
        return openJobAssignmentScreen(level, player, blockPos, "barracks", "Barracks");
    }

    /**
     * Open lumberjack job assignment screen
     */
    public static boolean openLumberjackJobAssignment(Level level, Player player, BlockPos blockPos) {
        return openJobAssignmentScreen(level, player, blockPos, "lumberjack", "Lumberjack Hut");
    }

    /**
     * Open rancher job assignment screen
     */
    public static boolean openRancherJobAssignment(Level level, Player player, BlockPos blockPos) {
        return openJobAssignmentScreen(level, player, blockPos, "ranch", "Ranch");
    }

    /**
     * Open workshop job assignment screen
     */
    public static boolean openWorkshopJobAssignment(Level level, Player player, BlockPos blockPos) {
        return openJobAssignmentScreen(level, player, blockPos, "workshop", "Workshop");
    }

    /**
     * Check if a job type is valid for assignment
     */
    public static boolean isValidJobType(String jobType) {
        // Matching ignores case, so "Miner" and "MINER" are both valid. A null jobType throws
        // NullPointerException here.
        return switch (jobType.toLowerCase()) {
            case "miner", "farmer", "builder", "lumberjack", "transporter",
                 "sorter", "autosorter", "soldier", "archer", "crossbow",
                 "craftsman", "merchant", "rancher" -> true;
            default -> false;
        };
    }

    /**
     * Get the display name for a job type
     */
    public static String getJobDisplayName(String jobType) {
        // "sorter" and "autosorter" share one translation key, and "crossbow" maps to the
        // crossbow_soldier key.
        String key = switch (jobType.toLowerCase()) {
            case "miner" -> "job.intelligentvillagers.miner";
            case "farmer" -> "job.intelligentvillagers.farmer";
            case "builder" -> "job.intelligentvillagers.builder";
            case "lumberjack" -> "job.intelligentvillagers.lumberjack";
            case "transporter" -> "job.intelligentvillagers.transporter";
            case "sorter", "autosorter" -> "job.intelligentvillagers.autosorter";
            case "soldier" -> "job.intelligentvillagers.soldier";
            case "archer" -> "job.intelligentvillagers.archer";
            case "crossbow" -> "job.intelligentvillagers.crossbow_soldier";
            case "craftsman" -> "job.intelligentvillagers.craftsman";
            case "merchant" -> "job.intelligentvillagers.merchant";
            case "rancher" -> "job.intelligentvillagers.rancher";
            default -> null;
        };
        // An unknown job type is returned unchanged as its own display name rather than as null.
        return key != null ? net.minecraft.network.chat.Component.translatable(key).getString() : jobType;
    }

    /**
     * Get recommended job types for a building type
     */
    public static String[] getRecommendedJobsForBlock(String blockType) {
        // These keys use "builders_hut" and "lumberjack_hut", while the open methods pass
        // "builder" and "lumberjack". Any unmatched type falls back to the single entry "citizen".
        return switch (blockType.toLowerCase()) {
            case "mine" -> new String[]{"miner"};
            case "farm" -> new String[]{"farmer"};
            case "builders_hut" -> new String[]{"builder"};
            case "warehouse" -> new String[]{"transporter", "sorter", "autosorter"};
            case "barracks" -> new String[]{"soldier", "archer", "crossbow"};
            case "lumberjack_hut" -> new String[]{"lumberjack"};
            case "ranch" -> new String[]{"rancher"};
            default -> new String[]{"citizen"};
        };
    }
}
