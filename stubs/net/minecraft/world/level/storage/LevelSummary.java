// Stand-in for Minecraft's LevelSummary: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.storage;

import java.nio.file.Path;
import net.minecraft.world.level.GameType;

public class LevelSummary {
    private final String levelId;
    private final String levelName;
    private final Path icon;
    private final GameType gameMode;
    private final boolean hasCommands;

    public LevelSummary(String levelId, String levelName, Path icon, GameType gameMode, boolean hasCommands) {
        this.levelId = levelId;
        this.levelName = levelName;
        this.icon = icon;
        this.gameMode = gameMode;
        this.hasCommands = hasCommands;
    }

    public String getLevelId() { return levelId; }

    public String getLevelName() { return levelName; }

    public Path getIcon() { return icon; }

    public GameType getGameMode() { return gameMode; }

    public boolean hasCommands() { return hasCommands; }
}
