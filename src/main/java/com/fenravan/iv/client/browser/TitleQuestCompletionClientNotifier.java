/*
 * Switches to TitleQuestCompletionScreen through Minecraft.execute, so the change runs on the
 * client thread. The screen that is current at that moment becomes its parent. showFor first
 * checks that the target UUID refers to the local player.
 */
package com.fenravan.iv.client.browser;

import net.minecraft.client.Minecraft;

/** Opens the quest completion screen on the client thread. */
public final class TitleQuestCompletionClientNotifier {
    private TitleQuestCompletionClientNotifier() {}

    public static void show(String questTitle, int rewardV, String message) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        mc.execute(() -> mc.setScreen(new TitleQuestCompletionScreen(
                mc.screen, questTitle, rewardV, message)));
    }

    public static void showFor(String minecraftUuid, String questTitle, int rewardV, String message) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) return;
        String localUuid = mc.player.getUUID().toString();
        // A null or blank target UUID shows the screen to any local player. Otherwise the screen
        // appears only if the UUID matches.
        if (minecraftUuid != null && !minecraftUuid.isBlank() && !minecraftUuid.equals(localUuid)) return;
        show(questTitle, rewardV, message);
    }
}
