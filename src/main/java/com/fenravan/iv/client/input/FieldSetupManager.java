/*
 * Client-side state machine for choosing a farmer's field. startFieldSetup clears both corners,
 * remembers the farmer id and opens a FieldSetupOverlay. registerCorner, fed by the field hotkey,
 * takes corner A and then a corner B that FarmPlotSelectionPolicy must accept. An accepted B makes
 * completeSetup send both corners to the server, close the overlay, report in chat and reset all
 * state. The state lives in static fields, so only one setup exists at a time.
 */
package com.fenravan.iv.client.input;

import com.fenravan.iv.client.farming.FarmPlotSelectionPolicy;
import com.fenravan.iv.client.screen.FieldSetupOverlay;
import com.fenravan.iv.net.c2s.farmer.FarmerSetFieldCornerC2S;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.neoforge.network.PacketDistributor;

@SuppressWarnings("null")
public class FieldSetupManager {

    private static BlockPos cornerA = null;
    private static BlockPos cornerB = null;
    /**
     * Step 2 is held only briefly, because completeSetup resets it to 0 right away.
     */
    private static int setupStep = 0; // 0 = waiting for corner A, 1 = waiting for corner B, 2 = complete
    private static FieldSetupOverlay currentOverlay = null;
    /**
     * -1 means no farmer: isActive is then false and completeSetup sends no packet.
     */
    private static int selectedFarmerId = -1;

    public static void startFieldSetup() {
        // With -1 the overlay still opens, but isActive stays false, so the field hotkey never
        // registers corners for it.
        startFieldSetup(-1);
    }

    public static void startFieldSetup(int farmerId) {
        cornerA = null;
        cornerB = null;
        setupStep = 0;
        selectedFarmerId = farmerId;
        showOverlay();
    }

    private static void showOverlay() {
        Minecraft mc = Minecraft.getInstance();
        // Without a level no overlay opens, though the corners and step have already been reset.
        if (mc.level != null) {
            currentOverlay = new FieldSetupOverlay(selectedFarmerId, mc.level);
            mc.setScreen(currentOverlay);
        }
    }

    public static void registerCorner(BlockPos pos) {
        if (setupStep == 0) {
            cornerA = pos.immutable();
            setupStep = 1;
            if (currentOverlay != null) currentOverlay.registerCorner(pos);
        } else if (setupStep == 1) {
            // A rejected corner B leaves the step at 1 and keeps corner A, so the next press tries
            // a new B. Calls made at step 2 fall through both branches and are ignored.
            FarmPlotSelectionPolicy.Result validation = FarmPlotSelectionPolicy.validate(cornerA, pos);
            if (!validation.valid()) {
                MutableComponent message = Component.translatableWithFallback(
                        "screen.intelligentvillagers.field_setup_overlay.invalid_furrow_plot",
                        "Field must be level, exactly 5 blocks wide and 3-32 blocks long.");
                if (currentOverlay != null) {
                    currentOverlay.rejectCorner(message);
                }
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null) {
                    mc.player.displayClientMessage(
                            message.copy().withStyle(ChatFormatting.RED),
                            false);
                }
                return;
            }
            cornerB = pos.immutable();
            setupStep = 2;
            if (currentOverlay != null) currentOverlay.registerCorner(pos);
            completeSetup();
        }
    }

    private static void completeSetup() {
        // Send packet to server
        if (cornerA != null && cornerB != null && selectedFarmerId != -1) {
            // Corners travel as packed longs via asLong; no packet is sent when no farmer was
            // chosen, yet the success message below still shows.
            PacketDistributor.sendToServer(new FarmerSetFieldCornerC2S(selectedFarmerId, cornerA.asLong(), cornerB.asLong()));
        }

        closeOverlay();

        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.displayClientMessage(Component.literal("§a" + String.format(Component.translatable("screen.intelligentvillagers.field.field_set").getString(), cornerA != null ? cornerA.toShortString() : "?", cornerB != null ? cornerB.toShortString() : "?")), false);
        }
        // The reset comes after the message because the message reads both corners.
        resetState();
    }

    public static void closeOverlay() {
        if (currentOverlay != null) {
            currentOverlay.onClose();
            currentOverlay = null;
        }
    }

    /**
     * Clears the overlay reference without closing the screen, so an open overlay needs
     * closeOverlay first.
     */
    public static void resetState() {
        cornerA = null;
        cornerB = null;
        setupStep = 0;
        selectedFarmerId = -1;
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

    public static boolean isActive() {
        return setupStep < 2 && selectedFarmerId != -1;
    }
}
