package com.fenravan.iv.net.handler;

import com.fenravan.iv.network.SoldierProgressPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client Handler: SoldierProgressPacket
 *
 * Displays raid soldier progress in the action bar:
 * - Progress bar, active/total soldiers, percentage complete and elapsed ticks
 */
public class SoldierProgressC2SHandler {

    public static void handle(SoldierProgressPacket payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Skipped while no client world is loaded, for example on the title screen.
            if (Minecraft.getInstance().level != null) {
                String progressBar = buildProgressBar(payload.progressPercentage());
                String message = String.format(
                    "§6[RAID] %s §f%d/%d soldiers active (%.0f%% complete - %d ticks)",
                    progressBar,
                    payload.activeSoldiers(),
                    payload.totalSoldiers(),
                    payload.progressPercentage() * 100,
                    payload.timeElapsed()
                );

                // Display in action bar (overlay message)
                Minecraft.getInstance().gui.setOverlayMessage(
                    Component.literal(message),
                    false
                );
            }
        });
    }

    /**
     * Creates a visual progress bar of 10 blocks
     * (filled part dark green, rest gray)
     */
    private static String buildProgressBar(float progress) {
        // The cast truncates: a progress of 0.37 gives 3 filled and 7 empty blocks. A value above
        // 1.0 makes empty negative, and that loop then adds nothing.
        int filled = (int) (progress * 10);
        int empty = 10 - filled;

        // §2 colours the filled blocks dark green and §7 the rest gray.
        StringBuilder bar = new StringBuilder("§2");
        for (int i = 0; i < filled; i++) {
            bar.append("█");
        }
        bar.append("§7");
        for (int i = 0; i < empty; i++) {
            bar.append("█");
        }

        return bar.toString();
    }
}
