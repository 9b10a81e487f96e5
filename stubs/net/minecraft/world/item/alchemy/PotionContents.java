// Stand-in for Minecraft's PotionContents: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item.alchemy;

import java.util.Optional;
import net.minecraft.core.Holder;

public record PotionContents (Optional<Holder<Potion>> potion) {
}
