// Stand-in for Minecraft's FoodData: only what this mod calls; the game itself is not served here.
package net.minecraft.world.food;

public class FoodData {
}
