// Stand-in for NeoForge's RegisterClientReloadListenersEvent: only what this mod calls; the game itself is not served here.
package net.neoforged.neoforge.client.event;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

public class RegisterClientReloadListenersEvent extends Event {
    /**
     * Ignored here; NeoForge adds the listener.
     */
    public void registerReloadListener(PreparableReloadListener reloadListener) {
    }
}
