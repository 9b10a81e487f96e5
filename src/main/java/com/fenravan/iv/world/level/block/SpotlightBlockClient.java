package com.fenravan.iv.world.level.block;

import com.fenravan.iv.client.screen.SpotlightScreen;
import com.fenravan.iv.world.level.block.entity.SpotlightBlockEntity;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-side only helpers for SpotlightBlock.
 */
@OnlyIn(Dist.CLIENT)
public class SpotlightBlockClient {

    /** Opens the spotlight config screen on the client. */
    public static void openScreen(SpotlightBlockEntity spotlight) {
        // The class is marked client-only, so only client-side paths may call it. Otherwise the
        // server would try to load client classes.
        Minecraft.getInstance().setScreen(new SpotlightScreen(spotlight));
    }
}
