// Stand-in for Minecraft's GameRenderer: only what this mod calls; the game itself is not served here.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() { return mainCamera; }

    /**
     * A shared empty instance here, not a loaded shader.
     */
    public static ShaderInstance getPositionColorShader() { return ShaderInstance.NONE; }

    public static ShaderInstance getPositionTexShader() { return ShaderInstance.NONE; }
}
