// Stand-in for NeoForge's BrandingControl: only what this mod calls; the game itself is not served here.
package net.neoforged.neoforge.internal;

import java.util.List;
import java.util.function.BiConsumer;

import net.neoforged.fml.loading.FMLLoader;

public class BrandingControl {
    public static void forEachLine(boolean includeMC, boolean reverse, BiConsumer<Integer, String> lineConsumer) {
        List<String> lines = includeMC
                ? List.of("NeoForge " + FMLLoader.versionInfo().neoForgeVersion(), "Minecraft " + FMLLoader.versionInfo().mcVersion())
                : List.of("NeoForge " + FMLLoader.versionInfo().neoForgeVersion());
        List<String> ordered = reverse ? lines.reversed() : lines;
        for (int i = 0; i < ordered.size(); i++) {
            lineConsumer.accept(i, ordered.get(i));
        }
    }

    public static void forEachAboveCopyrightLine(BiConsumer<Integer, String> lineConsumer) {
    }
}
