// Stand-in for NeoForge's ModelEvent: only what this mod calls; the game itself is not served here.
package net.neoforged.neoforge.client.event;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.model.geometry.IGeometryLoader;

public abstract class ModelEvent extends Event {
    public static class RegisterGeometryLoaders extends ModelEvent {
        /**
         * Ignored here; NeoForge registers the loader.
         */
        public void register(ResourceLocation key, IGeometryLoader<?> loader) {
        }
    }
}
