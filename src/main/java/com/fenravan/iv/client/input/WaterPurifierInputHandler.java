/*
 * Lets the player bind a water purifier, identified by entity id, to a well crank or an
 * evaporation basin by looking at the block and pressing a key. startCrankSelection or
 * startBasinSelection store the id and show a prompt. On each client tick with no screen open,
 * onClientTick reads the SET_WELL_CRANK and SET_BASIN key clicks and routes them to a handler.
 * That handler checks the selection, the looked-at block and its type before sending
 * SetWaterPurifierTargetC2S. The handlers act whenever an id is stored and do not read the waiting
 * flags, which only the getters expose.
 */
package com.fenravan.iv.client.input;

import com.fenravan.iv.net.c2s.waterpurifier.SetWaterPurifierTargetC2S;
import com.fenravan.iv.registry.ModBlocks;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public class WaterPurifierInputHandler {

    /**
     * -1 means no purifier has been chosen; it is never reset here, so a later key press reuses
     * the last id.
     */
    private static int selectedWaterPurifierId = -1;
    /**
     * The start methods set at most one of the two waiting flags; each flag is cleared only after
     * its key sends a packet.
     */
    private static boolean waitingForCrankSelection = false;
    private static boolean waitingForBasinSelection = false;

    /**
     * Sets the id without touching the waiting flags or showing a prompt.
     */
    public static void setSelectedWaterPurifier(int entityId) {
        selectedWaterPurifierId = entityId;
    }

    public static void startCrankSelection(int entityId) {
        selectedWaterPurifierId = entityId;
        waitingForCrankSelection = true;
        waitingForBasinSelection = false;
        
        // The translated text serves as the format pattern, and the key's current display name
        // fills its placeholder, so rebinding the key changes the prompt.
        Minecraft.getInstance().player.displayClientMessage(
                net.minecraft.network.chat.Component.literal(
                        "§e" + String.format(Component.translatable("screen.intelligentvillagers.water_purifier.look_at_crank").getString(), 
                        ModKeyMappings.SET_WELL_CRANK.getKey().getDisplayName().getString())
                ),
                true
        );
    }

    public static void startBasinSelection(int entityId) {
        selectedWaterPurifierId = entityId;
        waitingForBasinSelection = true;
        waitingForCrankSelection = false;
        
        Minecraft.getInstance().player.displayClientMessage(
                net.minecraft.network.chat.Component.literal(
                        "§e" + String.format(Component.translatable("screen.intelligentvillagers.water_purifier.look_at_basin").getString(), 
                        ModKeyMappings.SET_BASIN.getKey().getDisplayName().getString())
                ),
                true
        );
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        if (mc.screen != null) return;

        // Both keys are checked on every tick, so clicks on both in the same tick run both
        // handlers.
        if (ModKeyMappings.SET_WELL_CRANK.consumeClick()) {
            handleCrankKeyPress(mc);
        }

        if (ModKeyMappings.SET_BASIN.consumeClick()) {
            handleBasinKeyPress(mc);
        }
    }

    private static void handleCrankKeyPress(Minecraft mc) {
        // Checks run in order: a stored purifier, then a block under the crosshair, then the block
        // type; the first failure shows a red message and nothing is sent.
        if (selectedWaterPurifierId < 0) {
            mc.player.displayClientMessage(
                    net.minecraft.network.chat.Component.literal("§c" + Component.translatable("screen.intelligentvillagers.water_purifier.no_purifier_selected").getString()),
                    true
            );
            return;
        }

        HitResult hit = mc.hitResult;
        if (hit == null || hit.getType() != HitResult.Type.BLOCK) {
            mc.player.displayClientMessage(
                    net.minecraft.network.chat.Component.literal("§c" + Component.translatable("screen.intelligentvillagers.water_purifier.look_at_crank_block").getString()),
                    true
            );
            return;
        }

        // The cast holds because the hit type was checked to be BLOCK above.
        BlockHitResult blockHit = (BlockHitResult) hit;
        BlockPos pos = blockHit.getBlockPos();

        BlockState state = mc.level.getBlockState(pos);
        if (!state.is(ModBlocks.WELL_CRANK.get())) {
            mc.player.displayClientMessage(
                    net.minecraft.network.chat.Component.literal("§c" + Component.translatable("screen.intelligentvillagers.water_purifier.not_a_crank").getString()),
                    true
            );
            return;
        }

        // Target type 0 marks the crank; the basin handler sends 1 for the same purifier.
        PacketDistributor.sendToServer(
                new SetWaterPurifierTargetC2S(selectedWaterPurifierId, pos, 0)
        );

        mc.player.displayClientMessage(
                net.minecraft.network.chat.Component.literal("§a" + Component.translatable("screen.intelligentvillagers.water_purifier.crank_set").getString()),
                true
        );
        
        // Cleared only after a successful send, so failed presses leave the flag set.
        waitingForCrankSelection = false;
    }

    /**
     * Mirrors handleCrankKeyPress, but checks for EVAPORATION_BASIN and sends target type 1.
     */
    private static void handleBasinKeyPress(Minecraft mc) {
        if (selectedWaterPurifierId < 0) {
            mc.player.displayClientMessage(
                    net.minecraft.network.chat.Component.literal("§c" + Component.translatable("screen.intelligentvillagers.water_purifier.no_purifier_selected").getString()),
                    true
            );
            return;
        }

        HitResult hit = mc.hitResult;
        if (hit == null || hit.getType() != HitResult.Type.BLOCK) {
            mc.player.displayClientMessage(
                    net.minecraft.network.chat.Component.literal("§c" + Component.translatable("screen.intelligentvillagers.water_purifier.look_at_basin_block").getString()),
                    true
            );
            return;
        }

        BlockHitResult blockHit = (BlockHitResult) hit;
        BlockPos pos = blockHit.getBlockPos();

        BlockState state = mc.level.getBlockState(pos);
        if (!state.is(ModBlocks.EVAPORATION_BASIN.get())) {
            mc.player.displayClientMessage(
                    net.minecraft.network.chat.Component.literal("§c" + Component.translatable("screen.intelligentvillagers.water_purifier.not_a_basin").getString()),
                    true
            );
            return;
        }

        PacketDistributor.sendToServer(
                new SetWaterPurifierTargetC2S(selectedWaterPurifierId, pos, 1)
        );

        mc.player.displayClientMessage(
                net.minecraft.network.chat.Component.literal("§a" + Component.translatable("screen.intelligentvillagers.water_purifier.basin_set").getString()),
                true
        );
        
        waitingForBasinSelection = false;
    }

    /**
     * Exposes whether a crank prompt is pending; the start methods set it and a successful crank
     * send clears it.
     */
    public static boolean isWaitingForCrankSelection() {
        return waitingForCrankSelection;
    }

    public static boolean isWaitingForBasinSelection() {
        return waitingForBasinSelection;
    }
}
