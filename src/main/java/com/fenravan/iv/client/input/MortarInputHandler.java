package com.fenravan.iv.client.input;

import com.fenravan.iv.net.c2s.weapon.MortarAdjustC2S;
import com.fenravan.iv.world.level.block.entity.military.MortarBlockEntity;
import com.fenravan.iv.world.level.block.military.MortarBlock;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-only scroll hook that turns mouse-wheel input over a mortar into pitch adjustments
 * instead of hotbar scrolling.
 */
@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public class MortarInputHandler {

    private static final float PITCH_STEP = 2.0f; // Degrees per scroll step

    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();

        if (mc.player == null || mc.level == null) return;
        // Returning early here leaves the event uncancelled, so scrolling inside screens behaves
        // normally.
        if (mc.screen != null) return; // Don't intercept when any screen is open

        // Check what the player is looking at
        HitResult hitResult = mc.hitResult;
        if (hitResult == null || hitResult.getType() != HitResult.Type.BLOCK) return;

        BlockHitResult blockHit = (BlockHitResult) hitResult;
        BlockPos pos = blockHit.getBlockPos();

        BlockState state = mc.level.getBlockState(pos);
        if (!(state.getBlock() instanceof MortarBlock)) return;

        BlockEntity be = mc.level.getBlockEntity(pos);
        // The block check alone is not enough; the block entity supplies the current target pitch
        // and yaw.
        if (!(be instanceof MortarBlockEntity mortar)) return;

        // Calculate new pitch based on scroll direction
        // Scroll up = higher pitch, Scroll down = lower pitch
        float delta = (float) event.getScrollDeltaY() * PITCH_STEP;

        float newPitch = mortar.getTargetPitch() + delta;
        // Pitch is clamped to 45..85 degrees, so at 84 one wheel notch up (+2) gives 85, not 86.
        newPitch = Math.max(45f, Math.min(85f, newPitch));

        // Send to server
        PacketDistributor.sendToServer(
                new MortarAdjustC2S(pos, mortar.getTargetYaw(), newPitch)
        );

        // Update local client data immediately for responsive feel
        mortar.setTargetPitch(newPitch);

        // Visual feedback
        String elevationName = newPitch > 70 ? "mortar.steep" : (newPitch > 55 ? "mortar.medium" : "mortar.flat");
        // The elevation label is steep above 70, medium above 55 and flat otherwise, so 70 itself
        // still reads as medium.
        mc.player.displayClientMessage(
                Component.translatable("message.intelligentvillagers.mortar.elevation",
                        String.format("%.0f", newPitch),
                        Component.translatable("message.intelligentvillagers." + elevationName).getString()),
                true
        );

        // Cancel the event so the player doesn't change hotbar selection
        event.setCanceled(true);
    }
}
