/*
 * Exposes the lastScreen and options fields of OptionsSubScreen as getters; an OptionsSubScreen
 * cast to this interface returns the values it holds.
 */
package com.fenravan.iv.mixin.client;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(OptionsSubScreen.class)
public interface OptionsSubScreenAccessor {
    @Accessor("lastScreen")
    Screen intelligentvillagers$getLastScreen();

    @Accessor("options")
    Options intelligentvillagers$getOptions();
}
