package com.fenravan.iv.world.item;

import com.fenravan.iv.client.renderer.CurrencyCheckRenderer;
import com.fenravan.iv.client.screen.CurrencyCheckScreen;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/**
 * Client-side helper for CurrencyCheckItem. Isolates all client-only code to prevent class loading
 * issues.
 */
@OnlyIn(Dist.CLIENT)
public class CurrencyCheckItemClient {

    /**
     * Open the currency check creation screen. Called from client-side only.
     */
    public static void openScreen() {
        Minecraft mc = Minecraft.getInstance();
        // Replaces whatever screen is currently open.
        mc.setScreen(new CurrencyCheckScreen());
    }

    /**
     * Initialize client-side item extensions (renderer).
     */
    public static void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // Supplies the custom item renderer; the renderer is a shared singleton.
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return CurrencyCheckRenderer.getInstance();
            }
        });
    }
}
