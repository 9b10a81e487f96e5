/*
 * Opens the stock miner configuration screen on the client for the miner at a given position,
 * handing it the current target stock, upgrade level, power multiplier and hashrate text. The
 * class is marked client-only, so it exists only in the client distribution.
 */
package com.fenravan.iv.crypto.block;

import com.fenravan.iv.crypto.ui.StockMinerConfigScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-side helper for opening the Stock Miner config screen.
 */
@OnlyIn(Dist.CLIENT)
public class StockMinerBlockClient {
    
    /**
     * Opens the miner config screen.
     */
    public static void openScreen(BlockPos pos, String targetStockId, int upgradeLevel, 
                                   double miningPowerMultiplier, String hashrateDisplay) {
        Minecraft mc = Minecraft.getInstance();
        // mc.screen, the screen open when this runs (possibly null), is passed to the new screen
        // as its first argument.
        mc.setScreen(new StockMinerConfigScreen(
            mc.screen,
            pos,
            targetStockId,
            upgradeLevel,
            miningPowerMultiplier,
            hashrateDisplay
        ));
    }
}
