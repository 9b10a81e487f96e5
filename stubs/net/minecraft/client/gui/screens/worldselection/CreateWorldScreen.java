// Stand-in for Minecraft's CreateWorldScreen: only what this mod calls; the game itself is not served here.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class CreateWorldScreen extends Screen {
    private final WorldCreationUiState uiState = new WorldCreationUiState();

    public CreateWorldScreen() {
        super(Component.translatable("selectWorld.create"));
    }

    public WorldCreationUiState getUiState() { return uiState; }
}
