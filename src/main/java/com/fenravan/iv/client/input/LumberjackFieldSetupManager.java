package com.fenravan.iv.client.input;

import com.fenravan.iv.client.screen.LumberjackFieldSetupOverlay;
import com.fenravan.iv.net.c2s.lumberjack.LumberjackSetFieldCornerC2S;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Менеджер для установки зоны поля лесопилки: хранит состояние выбранных точек
 * и ID выбранной лесопилки.
 *
 * Использование:
 * 1. Вызвать startFieldSetup(lumberjackId) - обнуляет точки и переключает шаг
 * 2. Пользователь кликает первую точку: registerCorner() → шаг 1
 * 3. Пользователь кликает вторую точку: registerCorner() → отправка пакета на сервер
 */
public class LumberjackFieldSetupManager {

    /**
     * Setup steps: 0 waits for corner A, 1 waits for corner B, 2 means both corners are set.
     * completeSetup resets the step to 0 in the same call, so step 2 is never seen from outside.
     */
    private static BlockPos cornerA;
    private static BlockPos cornerB;
    private static int setupStep = 0;  // 0 = waiting for corner A
    private static LumberjackFieldSetupOverlay currentOverlay;
    private static int selectedLumberjackId = -1;

    /**
     * Начать установку зоны поля без выбранной лесопилки.
     */
    public static void startFieldSetup() {
        // An id of -1 means no lumberjack is selected. completeSetup then sends no packet, and
        // isActive stays false the whole time.
        startFieldSetup(-1);
    }

    /**
     * Начать установку зоны поля для выбранной лесопилки.
     */
    public static void startFieldSetup(int lumberjackId) {
        // Clear the old corners before the overlay opens, so a restarted setup never reuses a
        // corner from an earlier run.
        cornerA = null;
        cornerB = null;
        setupStep = 0;
        selectedLumberjackId = lumberjackId;
        showOverlay();
    }

    /**
     * Показать overlay для выбора точек.
     */
    private static void showOverlay() {
        Minecraft mc = Minecraft.getInstance();
        // Without a loaded level no screen is opened, and currentOverlay keeps whatever value it
        // had before.
        if (mc.level != null) {
            currentOverlay = new LumberjackFieldSetupOverlay(selectedLumberjackId, mc.level);
            mc.setScreen(currentOverlay);
        }
    }

    /**
     * Регистрация точки: первая вызов = точка A, вторая = точка B и отправить пакет.
     */
    public static void registerCorner(BlockPos pos) {
        // Only steps 0 and 1 take a corner. Any other step ignores the call.
        if (setupStep == 0) {
            // Keep an immutable copy so a mutable position passed in cannot change the stored
            // corner afterwards.
            cornerA = pos.immutable();
            setupStep = 1;
            if (currentOverlay != null) {
                currentOverlay.registerCorner(pos);
            }
        } else if (setupStep == 1) {
            cornerB = pos.immutable();
            setupStep = 2;
            if (currentOverlay != null) {
                currentOverlay.registerCorner(pos);
            }
            // Завершить, только когда оба угла выбраны
            completeSetup();
        }
    }

    /**
     * Завершить установку: закрыть overlay и отправить пакет.
     */
    private static void completeSetup() {
        closeOverlay();
        // A packet goes out only with both corners and a real id. For example, startFieldSetup()
        // followed by two clicks closes the overlay and sends nothing.
        if (cornerA != null && cornerB != null && selectedLumberjackId != -1) {
            PacketDistributor.sendToServer(
                new LumberjackSetFieldCornerC2S(selectedLumberjackId, cornerA.asLong(), cornerB.asLong())
            );
        }
        // State is reset whether or not a packet was sent, so the next setup starts again from
        // corner A.
        resetState();
    }

    /**
     * Закрыть overlay.
     */
    public static void closeOverlay() {
        if (currentOverlay != null) {
            // Close the screen first, then drop the reference, so it is closed only once.
            currentOverlay.onClose();
            currentOverlay = null;
        }
    }

    /**
     * Сбросить всё состояние.
     */
    public static void resetState() {
        cornerA = null;
        cornerB = null;
        setupStep = 0;
        selectedLumberjackId = -1;
        currentOverlay = null;
    }

    public static int getSetupStep() {
        return setupStep;
    }

    public static BlockPos getCornerA() {
        return cornerA;
    }

    public static BlockPos getCornerB() {
        return cornerB;
    }

    /**
     * This is false right after completion, because resetState sets the id back to -1.
     */
    public static boolean isActive() {
        return setupStep < 2 && selectedLumberjackId != -1;
    }

    public static int getSelectedLumberjackId() {
        return selectedLumberjackId;
    }
}
