package com.fenravan.iv.client.minimap;

import com.fenravan.iv.client.input.ModKeyMappings;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;

/**
 * Handhabt Tastatur-Input im Spiel fuer die Minimap-Systeme:
 * An/Aus Toggle, grosse Karte oeffnen und Detail-Modus wechseln (Block &lt;-&gt; Chunk).
 *
 * Registriert als NeoForge Event-Subscriber (nur Client).
 */
@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public class MinimapInputHandler {

    /**
     * Verarbeitet Tastendruecke im Game als Client.
     * Nur auf dem Client, nicht auf dem Server aufgerufen.
     *
     * @param event Tastenevent von NeoForge
     */
    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        Minecraft mc = Minecraft.getInstance();

        // Nur im Spiel verarbeiten
        if (mc.player == null) return;

        // Minimap An/Aus Toggle
        if (ModKeyMappings.TOGGLE_MINIMAP.consumeClick()) {
            MinimapManager manager = MinimapManager.getInstance();
            manager.setEnabled(!manager.isEnabled());
            // Reads the state back after the toggle, so the message shows the new value.
            String status = manager.isEnabled()
                    ? Component.translatable("screen.intelligentvillagers.minimap.enabled").getString()
                    : Component.translatable("screen.intelligentvillagers.minimap.disabled").getString();
            mc.player.displayClientMessage(Component.literal(status), true);
        }

        // Grosse Karte oeffnen
        if (ModKeyMappings.OPEN_MAP.consumeClick()) {
            mc.setScreen(new MinimapScreen());
        }

        // Detail-Modus wechseln
        if (ModKeyMappings.TOGGLE_MAP_DETAIL.consumeClick()) {
            MinimapManager manager = MinimapManager.getInstance();
            // toggleMapDetail returns the new mode; anything other than BLOCK is reported as chunk
            // detail.
            MinimapManager.MapDetail detail = manager.toggleMapDetail();
            String key = detail == MinimapManager.MapDetail.BLOCK
                    ? "screen.intelligentvillagers.minimap.detail_block"
                    : "screen.intelligentvillagers.minimap.detail_chunk";
            mc.player.displayClientMessage(Component.translatable(key), true);
        }
    }
}
