// Stand-in for Minecraft's LevelSettings: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level;

/**
 * Unlike Minecraft's, this holds no difficulty or game rules.
 */
public record LevelSettings(String levelName, GameType gameType, boolean hardcore, boolean allowCommands) {
}
