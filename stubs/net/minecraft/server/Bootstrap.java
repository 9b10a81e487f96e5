// Stand-in for Minecraft's Bootstrap: loads the vanilla registries' content; the game itself is not served here.
package net.minecraft.server;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluids;

public final class Bootstrap {
    private static volatile boolean isBootstrapped;

    private Bootstrap() {}

    public static void bootStrap() {
        if (isBootstrapped) return;
        isBootstrapped = true;
        Fluids.EMPTY.getClass();
        Blocks.AIR.getClass();
        BlockEntityType.CHEST.getClass();
    }
}
