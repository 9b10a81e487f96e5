// Stand-in for Minecraft's AdvancementHolder: only what this mod calls; the game itself is not served here.
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

public record AdvancementHolder(ResourceLocation id) {
}
