// Stand-in for Minecraft's ArmorMaterial: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item;

public record ArmorMaterial (int enchantmentValue) {
}
