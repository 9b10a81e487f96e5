// Stand-in for Minecraft's IntegratedServer: only what this mod calls; the game itself is not served here.
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldPath) {
        super(worldPath);
    }
}
