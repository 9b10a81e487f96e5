/*
 * Handles firearm input while a GunItem is in the main hand and no screen is open. Left clicks
 * become fire packets that carry the player's yaw and pitch, and the reload and scope-menu keys
 * send their own packets. Scrolling while aiming with a scope steps the zoom. Firing and reloading
 * also start local animations in GunAnimationTracker, which onClientTick advances every tick. Zoom
 * changes are written to the held stack, kept in clientZoomLevel and sent to the server.
 */
package com.fenravan.iv.client.input;

import com.fenravan.iv.client.renderer.weapon.GunAnimationTracker;
import com.fenravan.iv.net.c2s.weapon.GunFireC2S;
import com.fenravan.iv.net.c2s.weapon.GunReloadC2S;
import com.fenravan.iv.net.c2s.weapon.GunZoomC2S;
import com.fenravan.iv.net.c2s.weapon.OpenScopeMenuC2S;
import com.fenravan.iv.world.item.weapon.GunDataHelper;
import com.fenravan.iv.world.item.weapon.GunItem;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

@SuppressWarnings("null")
@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public class GunInputHandler {

    // Minimum interval between fire clicks
    private static long lastFireClick = 0;
    private static final long FIRE_COOLDOWN_MS = 50; // 50ms minimum between shots

    // Client-side zoom tracking
    private static float clientZoomLevel = 2.0F;

    /**
     * Tick handler to advance recoil/reload animations each client tick.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Animations do not advance while any screen is open, since the tracker is not ticked
        // then.
        if (mc.player == null || mc.screen != null) return;

        GunAnimationTracker.tick();
    }

    /**
     * Handle mouse input for gun fire (left-click while holding a firearm in the main hand).
     */
    @SubscribeEvent
    public static void onMouseClick(InputEvent.MouseButton.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.screen != null) return;

        // Left-click: fire
        if (event.getButton() == GLFW.GLFW_MOUSE_BUTTON_LEFT && event.getAction() == GLFW.GLFW_PRESS) {
            ItemStack mainHand = mc.player.getMainHandItem();
            if (mainHand.getItem() instanceof GunItem gun) {
                // A shot passes two gates: the 50 ms click window, then the item cooldown. A click
                // inside the window returns without cancelling, so vanilla left-click handling
                // still runs; after it the event is cancelled whether or not a shot was sent.
                // Clicks at 0 and 30 ms drop the second, while a click at 60 ms goes on to the
                // cooldown check.
                long now = System.currentTimeMillis();
                if (now - lastFireClick < FIRE_COOLDOWN_MS) {
                    return;
                }

                lastFireClick = now;

                if (!mc.player.getCooldowns().isOnCooldown(gun)) {
                    PacketDistributor.sendToServer(new GunFireC2S(
                            mc.player.getYRot(),
                            mc.player.getXRot()
                    ));
                    GunAnimationTracker.triggerRecoil(mainHand);
                }

                event.setCanceled(true);
            }
        }
    }

    /**
     * Handle key presses: reload and scope menu.
     */
    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.screen != null) return;

        ItemStack mainHand = mc.player.getMainHandItem();
        // Without a gun held the method returns before any consumeClick, so reload and scope
        // presses stay queued.
        if (!(mainHand.getItem() instanceof GunItem)) return;

        // Reload
        if (ModKeyMappings.GUN_RELOAD.consumeClick()) {
            // While the tracker reports a reload in progress, the key does nothing and no packet
            // is sent.
            if (!GunAnimationTracker.isReloading()) {
                PacketDistributor.sendToServer(new GunReloadC2S());
                GunAnimationTracker.triggerReload(mainHand);
            }
        }

        // Scope menu
        if (ModKeyMappings.GUN_SCOPE_MENU.consumeClick()) {
            PacketDistributor.sendToServer(new OpenScopeMenuC2S());
        }
    }

    /**
     * Scroll wheel to adjust zoom when aiming with a scoped gun.
     */
    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.screen != null) return;

        ItemStack mainHand = mc.player.getMainHandItem();
        if (!(mainHand.getItem() instanceof GunItem)) return;
        if (!GunDataHelper.isAiming(mainHand)) return;
        if (!GunDataHelper.hasScope(mainHand)) return;

        double scrollDelta = event.getScrollDeltaY();
        if (scrollDelta == 0) return;

        float currentZoom = GunDataHelper.getZoomLevel(mainHand);
        // Each scroll event moves exactly one step whatever the delta size, then the result is
        // clamped to 1 through 8. At zoom 8, scrolling up gives 9, clamped back to 8; nothing
        // changes and no packet is sent, but the event is still cancelled, so vanilla scroll
        // handling such as hotbar selection is skipped.
        float newZoom = currentZoom + (scrollDelta > 0 ? 1.0F : -1.0F);
        newZoom = Math.max(1.0F, Math.min(8.0F, newZoom));

        if (newZoom != currentZoom) {
            clientZoomLevel = newZoom;
            GunDataHelper.setZoomLevel(mainHand, newZoom);
            PacketDistributor.sendToServer(new GunZoomC2S(newZoom));
        }

        event.setCanceled(true);
    }

    /**
     * Returns the last zoom set by scrolling here, 2.0 until the first change, rather than reading
     * it back from the held stack.
     */
    public static float getClientZoomLevel() {
        return clientZoomLevel;
    }
}
