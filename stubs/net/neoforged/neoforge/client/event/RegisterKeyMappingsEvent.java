// Stand-in for NeoForge's RegisterKeyMappingsEvent: only what this mod calls; the game itself is not served here.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    /**
     * Ignored here; NeoForge registers the key.
     */
    public void register(KeyMapping key) {
    }
}
