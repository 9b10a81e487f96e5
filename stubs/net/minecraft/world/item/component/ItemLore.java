// Stand-in for Minecraft's ItemLore: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines) {
}
