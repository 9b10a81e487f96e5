package com.fenravan.iv.client;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On the very first launch, caps an automatic or very large GUI scale at 3, the largest scale the
 * mod's menus are laid out for. A marker file records that this ran, so a scale the player picks
 * later is never changed.
 */
final class GuiScaleGuard {
    private static final Logger LOGGER = LoggerFactory.getLogger(GuiScaleGuard.class);
    private static final Path MARKER = Path.of("config", "intelligentvillagers", "gui_scale_initialized.flag");
    private static final int MAX_DEFAULT_SCALE = 3;

    private GuiScaleGuard() {}

    static void initializeDefaultIfNeeded() {
        // The marker is checked first, so the cap runs at most once; deleting the file makes it
        // run again.
        if (Files.exists(MARKER)) return;
        Minecraft mc = Minecraft.getInstance();
        // Returns without writing the marker, so an early call before the options exist is retried
        // on the next launch.
        if (mc == null || mc.options == null) return;
        try {
            int scale = mc.options.guiScale().get();
            // 0 is the automatic scale. A scale of 4 becomes 3; a scale of 2 is left as it is.
            if (scale == 0 || scale > MAX_DEFAULT_SCALE) {
                mc.options.guiScale().set(MAX_DEFAULT_SCALE);
                mc.options.save();
                mc.resizeDisplay();
                LOGGER.info("First launch: GUI scale set to {}", MAX_DEFAULT_SCALE);
            }
            // The marker is written even when the scale is not changed, so a large scale picked
            // later is never capped. If the settings step throws, no marker is written and the
            // check runs again next launch.
            Files.createDirectories(MARKER.getParent());
            Files.writeString(MARKER, "1");
        } catch (Exception e) {
            LOGGER.warn("Could not initialize the GUI scale: {}", e.toString());
        }
    }
}
