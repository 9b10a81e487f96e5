// Stand-in for Minecraft's FoodProperties: only what this mod calls; the game itself is not served here.
package net.minecraft.world.food;

public record FoodProperties (int nutrition, float saturation, boolean canAlwaysEat, float eatSeconds) {
}
