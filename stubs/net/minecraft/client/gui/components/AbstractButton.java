// Stand-in for Minecraft's AbstractButton: only what this mod calls; the game itself is not served here.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress();

    @Override
    public void onClick(double mouseX, double mouseY) {
        this.onPress();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!this.active || !this.visible || !this.isFocused()) return false;
        if (keyCode != 257 && keyCode != 32 && keyCode != 335) return false;
        // No click sound is played here, unlike Minecraft.
        this.onPress();
        return true;
    }
}
