/*
 * Runs a client-side, hotkey-driven setup for one miner entity in one of two modes: assigning the
 * drill vehicle under the crosshair, or picking two blocks as the corners of a drill work area. A
 * start method first resets, then checks that the miner exists in the loaded level and records its
 * ID, the mode and that level. The matching hotkey handler then reads the crosshair hit, sends a
 * request packet to the server and clears all static state. Both handlers re-check the client
 * context first, and starting either mode cancels whatever was running before.
 */
package com.fenravan.iv.client.input;

import com.fenravan.iv.net.c2s.miner.MinerAssignDrillVehicleC2S;
import com.fenravan.iv.net.c2s.miner.MinerSetDrillWorkAreaC2S;
import com.fenravan.iv.world.entity.vehicle.DrillVehicleEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.network.PacketDistributor;

public final class MinerDrillSetupManager {
    /**
     * A null mode field means idle; isActive needs both a non-null mode and a non-negative miner
     * ID.
     */
    private enum Mode {
        ASSIGN_VEHICLE,
        SELECT_AREA
    }

    private static int selectedMinerId = -1;
    private static Mode mode;
    private static BlockPos cornerA;
    /**
     * Level captured at start and later compared by identity, so switching level or reconnecting
     * abandons the setup.
     */
    private static Level selectedLevel;

    private MinerDrillSetupManager() {}

    public static void startVehicleAssignment(int minerId) {
        if (begin(minerId, Mode.ASSIGN_VEHICLE)) {
            message("message.intelligentvillagers.miner.drill.setup.assign_prompt", ChatFormatting.GOLD,
                ModKeyMappings.ASSIGN_MINER_DRILL.getTranslatedKeyMessage());
        }
    }

    public static void startAreaSelection(int minerId) {
        if (begin(minerId, Mode.SELECT_AREA)) {
            message("message.intelligentvillagers.miner.drill.setup.area_prompt_a", ChatFormatting.GOLD,
                ModKeyMappings.SET_DRILL_WORK_AREA.getTranslatedKeyMessage());
        }
    }

    /**
     * Clears first, so even a rejected start cancels an earlier setup; returns false, and no
     * prompt is shown, when the ID is negative, no level is loaded or that level holds no entity
     * with this ID.
     */
    private static boolean begin(int minerId, Mode newMode) {
        resetState();
        Minecraft minecraft = Minecraft.getInstance();
        if (minerId < 0 || minecraft.level == null || minecraft.level.getEntity(minerId) == null) {
            return false;
        }
        selectedMinerId = minerId;
        mode = newMode;
        selectedLevel = minecraft.level;
        return true;
    }

    /**
     * False means the press is not for this manager; true means it was consumed, even when the
     * context check wiped the state or the player was not looking at a usable drill.
     */
    public static boolean handleVehicleAssignmentHotkey(Minecraft minecraft) {
        if (mode != Mode.ASSIGN_VEHICLE || selectedMinerId < 0) {
            return false;
        }
        if (!hasValidClientContext(minecraft)) {
            return true;
        }

        HitResult hit = minecraft.hitResult;
        // A miss keeps the mode armed for another try; a hit sends one assignment request and
        // resets, so further presses return false.
        if (hit instanceof EntityHitResult entityHit
                && entityHit.getEntity() instanceof DrillVehicleEntity drill
                && drill.isAlive()
                && !drill.isRemoved()) {
            PacketDistributor.sendToServer(new MinerAssignDrillVehicleC2S(selectedMinerId, drill.getId()));
            message("message.intelligentvillagers.miner.drill.setup.assign_requested", ChatFormatting.YELLOW);
            resetState();
            return true;
        }

        message("message.intelligentvillagers.miner.drill.setup.look_at_drill", ChatFormatting.RED);
        return true;
    }

    public static boolean handleAreaSelectionHotkey(Minecraft minecraft) {
        if (mode != Mode.SELECT_AREA || selectedMinerId < 0) {
            return false;
        }
        if (!hasValidClientContext(minecraft)) {
            return true;
        }

        HitResult hit = minecraft.hitResult;
        // Aiming at nothing still yields a BlockHitResult of type MISS, hence the explicit type
        // check; the selection stays armed.
        if (!(hit instanceof BlockHitResult blockHit) || blockHit.getType() != HitResult.Type.BLOCK) {
            message("message.intelligentvillagers.miner.drill.setup.look_at_block", ChatFormatting.RED);
            return true;
        }

        BlockPos selected = blockHit.getBlockPos().immutable();
        // The first accepted press stores corner A and prompts for B; the second sends A and the
        // newly aimed block, both packed with BlockPos.asLong, then resets. Aiming at the same
        // block twice sends it as both corners.
        if (cornerA == null) {
            cornerA = selected;
            message("message.intelligentvillagers.miner.drill.setup.corner_a_set", ChatFormatting.GREEN, selected.toShortString());
            message("message.intelligentvillagers.miner.drill.setup.area_prompt_b", ChatFormatting.GOLD,
                ModKeyMappings.SET_DRILL_WORK_AREA.getTranslatedKeyMessage());
            return true;
        }

        PacketDistributor.sendToServer(new MinerSetDrillWorkAreaC2S(selectedMinerId, cornerA.asLong(), selected.asLong()));
        message("message.intelligentvillagers.miner.drill.setup.area_requested", ChatFormatting.YELLOW,
            cornerA.toShortString(), selected.toShortString());
        resetState();
        return true;
    }

    public static void cancelSetup() {
        // The cancel message shows only when a setup was running; the reset happens regardless.
        if (isActive()) {
            message("message.intelligentvillagers.miner.drill.setup.cancelled", ChatFormatting.RED);
        }
        resetState();
    }

    public static void resetState() {
        selectedMinerId = -1;
        mode = null;
        cornerA = null;
        selectedLevel = null;
    }

    public static boolean isActive() {
        return selectedMinerId >= 0 && mode != null;
    }

    public static boolean isVehicleAssignmentActive() {
        return isActive() && mode == Mode.ASSIGN_VEHICLE;
    }

    public static boolean isAreaSelectionActive() {
        return isActive() && mode == Mode.SELECT_AREA;
    }

    public static int getSelectedMinerId() {
        return selectedMinerId;
    }

    public static BlockPos getCornerA() {
        return cornerA;
    }

    private static boolean hasValidClientContext(Minecraft minecraft) {
        if (minecraft == null
                || minecraft.player == null
                || minecraft.level == null
                || minecraft.level != selectedLevel
                || minecraft.level.getEntity(selectedMinerId) == null) {
            // Clearing here stops a setup from outliving its level or miner, so later presses fall
            // through as inactive.
            resetState();
            return false;
        }
        return true;
    }

    private static void message(String key, ChatFormatting color, Object... args) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            // The true flag puts the text on the action bar instead of chat; with no player the
            // message is dropped.
            minecraft.player.displayClientMessage(Component.translatable(key, args).withStyle(color), true);
        }
    }
}
