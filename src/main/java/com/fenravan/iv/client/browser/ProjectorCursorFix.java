package com.fenravan.iv.client.browser;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

/**
 * The in-game browser changes the mouse cursor (hand, text beam) while the pointer is over a
 * page; when a browser screen closes over such a spot the cursor would stay changed in the game.
 * This puts the default arrow back whenever a browser screen closes.
 */
public final class ProjectorCursorFix {
    private ProjectorCursorFix() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Closing event) -> {
            if (event.getScreen() instanceof McefHookManager.IBrowserOwner) {
                // Cursor handle 0 restores GLFW's default arrow. Only screens that are browser
                // owners trigger this.
                GLFW.glfwSetCursor(Minecraft.getInstance().getWindow().getWindow(), 0L);
            }
        });
    }
}
