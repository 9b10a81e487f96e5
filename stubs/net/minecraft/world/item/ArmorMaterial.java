// Stand-in for Minecraft's ArmorMaterial: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item;

import java.util.Map;

public record ArmorMaterial(Map<ArmorItem.Type, Integer> defense, int enchantmentValue) {
    public int getDefense(ArmorItem.Type type) { return defense.getOrDefault(type, 0); }
}
