/*
 * Opens an OAuth authorize URL in the desktop browser from the client thread, using the command
 * built by CommunityOAuthLaunchCommand, then minimises the game window; any failure returns false
 * instead of throwing.
 */
package com.fenravan.iv.client.browser;

import java.util.List;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

public final class CommunityOAuthBrowser {
    private CommunityOAuthBrowser() {}

    public static boolean open(String platform, String raw) {
        try {
            Minecraft mc = Minecraft.getInstance();
            // Only the client's own thread may launch; calls from other threads get false.
            if (!mc.isSameThread()) return false;
            List<String> args = CommunityOAuthLaunchCommand.arguments(System.getProperty("os.name"), System.getenv("SystemRoot"), platform, raw);
            if (args.isEmpty()) return false;
            Process process = new ProcessBuilder(args)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
            process.getOutputStream().close();
            try { GLFW.glfwIconifyWindow(mc.getWindow().getWindow()); } catch (Throwable ignored) {}
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
