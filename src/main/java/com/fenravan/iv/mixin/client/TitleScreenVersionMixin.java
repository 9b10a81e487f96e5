/*
 * Empty mixin on TitleScreen; it adds no fields or methods.
 */
package com.fenravan.iv.mixin.client;

import net.minecraft.client.gui.screens.TitleScreen;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(TitleScreen.class)
public class TitleScreenVersionMixin {
}
