// Stand-in for Minecraft's WorldCreationUiState: only what this mod calls; the game itself is not served here.
package net.minecraft.client.gui.screens.worldselection;

public class WorldCreationUiState {
    private SelectedGameMode gameMode = SelectedGameMode.SURVIVAL;
    private boolean allowCommands;

    public SelectedGameMode getGameMode() { return gameMode; }

    public void setGameMode(SelectedGameMode gameMode) { this.gameMode = gameMode; }

    public boolean isAllowCommands() { return allowCommands; }

    public void setAllowCommands(boolean allowCommands) { this.allowCommands = allowCommands; }

    public enum SelectedGameMode {
        SURVIVAL, HARDCORE, CREATIVE, DEBUG
    }
}
