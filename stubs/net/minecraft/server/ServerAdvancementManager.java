// Stand-in for Minecraft's ServerAdvancementManager: only what this mod calls; the game itself is not served here.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new HashMap<>();

    /**
     * Always null in this stub, since nothing fills the map; the game returns its loaded
     * advancement.
     */
    public AdvancementHolder get(ResourceLocation id) { return advancements.get(id); }
}
