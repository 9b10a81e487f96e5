/*
 * Arms a client-side mode in which the player's current block position becomes a chosen miner's
 * start position. startPositionSelection records the miner ID and posts a chat prompt, and tick
 * repeats an action-bar reminder while the mode is armed. confirmPosition sends the position to
 * the server; either a confirm or cancelSelection disarms the mode.
 */
package com.fenravan.iv.client.input;

import com.fenravan.iv.net.c2s.miner.MinerSetStartFromPlayerPosC2S;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Клиентский менеджер для K-нажатия: установка начальной позиции добычи для майнера.
 */
public class MinerStartPositionManager {

    private static boolean active = false;
    private static int selectedMinerId = -1;
    /**
     * Counts tick() calls down to the next reminder; with 100 set at start, the first reminder
     * comes on the 100th call.
     */
    private static int displayTicks = 0;

    /**
     * Включить режим выбора позиции для конкретного майнера.
     */
    public static void startPositionSelection(int minerId) {
        active = true;
        selectedMinerId = minerId;
        displayTicks = 100;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.displayClientMessage(Component.literal("§6" + Component.translatable("screen.intelligentvillagers.miner.press_k_to_set").getString()), false);
        }
    }

    /**
     * Подтвердить выбор - отправить серверу позицию игрока.
     */
    public static void confirmPosition() {
        // Does nothing unless armed with a real ID; startPositionSelection accepts any int,
        // including -1.
        if (!active || selectedMinerId == -1) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        // With no player the mode stays armed, so a later press can still confirm.
        if (mc.player == null) return;

        BlockPos playerPos = mc.player.blockPosition();

        PacketDistributor.sendToServer(
            new MinerSetStartFromPlayerPosC2S(selectedMinerId, playerPos.asLong())
        );

        // The translated text is used as a format string for the short position, e.g. "12, 64,
        // -5", so its translation needs a matching placeholder.
        mc.player.displayClientMessage(Component.literal("§a" + String.format(Component.translatable("screen.intelligentvillagers.miner.start_position_set").getString(), playerPos.toShortString())), false);

        resetState();
    }

    /**
     * Отменить выбор.
     */
    public static void cancelSelection() {
        if (!active) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.displayClientMessage(Component.literal("§c" + Component.translatable("screen.intelligentvillagers.miner.selection_cancelled").getString()), true);
        }

        resetState();
    }

    /**
     * Вызывается каждый тик.
     */
    public static void tick() {
        if (!active) return;

        displayTicks--;
        // Resetting to 100 repeats the reminder every 100 calls until a confirm or cancel.
        if (displayTicks <= 0) {
            displayTicks = 100;

            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                mc.player.displayClientMessage(Component.literal("§6" + Component.translatable("screen.intelligentvillagers.miner.press_k_confirm").getString()), true);
            }
        }
    }

    /**
     * Сбросить состояние.
     */
    public static void resetState() {
        active = false;
        selectedMinerId = -1;
        displayTicks = 0;
    }

    public static boolean isActive() {
        return active;
    }

    public static int getSelectedMinerId() {
        return selectedMinerId;
    }
}
