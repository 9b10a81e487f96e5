/*
 * Opens the client-side job assignment screen for a workplace. openJobScreen asks createJobScreen
 * to turn a block or job name into a screen bound to the block position, then hands that screen to
 * the Minecraft client. The class is marked client-only. JobAssignmentHelper reaches it only after
 * confirming that the running distribution is the client, so a dedicated server never loads these
 * screen classes.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.client.screen.jobs.BarracksJobScreen;
import com.fenravan.iv.client.screen.jobs.BaseJobScreen;
import com.fenravan.iv.client.screen.jobs.BuilderJobScreen;
import com.fenravan.iv.client.screen.jobs.EnhancedWarehouseJobScreen;
import com.fenravan.iv.client.screen.jobs.FarmJobScreen;
import com.fenravan.iv.client.screen.jobs.LumberjackJobScreen;
import com.fenravan.iv.client.screen.jobs.MineJobScreen;
import com.fenravan.iv.client.screen.jobs.RancherJobScreen;
import com.fenravan.iv.client.screen.jobs.WorkshopJobScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@OnlyIn(Dist.CLIENT)
public class JobAssignmentHelperClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(JobAssignmentHelperClient.class);

    /**
     * Returns true only when a screen was built and shown. An unknown type, or any exception
     * thrown while building or setting the screen, is logged and gives false, so the caller never
     * sees the exception.
     */
    public static boolean openJobScreen(String blockType, BlockPos blockPos, String playerName) {
        try {
            BaseJobScreen screen = createJobScreen(blockType, blockPos);
            if (screen != null) {
                Minecraft.getInstance().setScreen(screen);
                LOGGER.info("Opened {} job screen at {} for {}", blockType, blockPos, playerName);
                return true;
            }
            LOGGER.warn("No job screen found for block type: {}", blockType);
            return false;
        } catch (Exception e) {
            LOGGER.error("Error opening job assignment screen: {}", e.getMessage(), e);
            return false;
        }
    }

    private static BaseJobScreen createJobScreen(String blockType, BlockPos blockPos) {
        // Matching ignores case and accepts either the building name or its main job name, so
        // "Mine" and "miner" both give a MineJobScreen. Any other text logs a warning and gives
        // null.
        return switch (blockType.toLowerCase()) {
            case "mine", "miner" -> new MineJobScreen(blockPos);
            case "farm", "farmer" -> new FarmJobScreen(blockPos);
            case "builder", "builders_hut" -> new BuilderJobScreen(blockPos);
            case "barracks", "soldier" -> new BarracksJobScreen(blockPos);
            case "warehouse", "transporter" -> new EnhancedWarehouseJobScreen(blockPos);
            case "lumberjack", "lumberjack_hut" -> new LumberjackJobScreen(blockPos);
            case "ranch", "rancher" -> new RancherJobScreen(blockPos);
            case "workshop", "craftsman" -> new WorkshopJobScreen(blockPos);
            default -> {
                LOGGER.warn("Unknown block type for job assignment: {}", blockType);
                yield null;
            }
        };
    }
}
