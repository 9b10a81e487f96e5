/*
 * After a GUI layer renders, draws the scope overlay and then the weapon station HUD with the same
 * partial tick, so the station HUD lands on top of the scope.
 */
package com.fenravan.iv.client.event;

import com.fenravan.iv.client.hud.ScopeOverlay;
import com.fenravan.iv.client.hud.WeaponStationHUD;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;

/**
 * Gun-related HUD rendering.
 */
@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public class GunHudHandler {

    /**
     * No layer or player check is made here, so each event goes straight through to both
     * renderers.
     */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiLayerEvent.Post event) {
        // Render scope overlay
        ScopeOverlay.render(event.getGuiGraphics(), event.getPartialTick().getGameTimeDeltaPartialTick(false));

        // Render Weapon Station HUD
        WeaponStationHUD.render(event.getGuiGraphics(), event.getPartialTick().getGameTimeDeltaPartialTick(false));
    }
}
