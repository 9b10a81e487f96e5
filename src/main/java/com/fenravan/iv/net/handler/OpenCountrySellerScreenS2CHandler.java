/*
 * On the client thread, opens a country seller screen built from the packet's first-time flag,
 * chunk limit and total price, replacing any screen already open.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.client.screen.CountrySellerScreen;
import com.fenravan.iv.net.s2c.OpenCountrySellerScreenS2C;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class OpenCountrySellerScreenS2CHandler {

    public static void handle(OpenCountrySellerScreenS2C packet, IPayloadContext context) {
        context.enqueueWork(() -> Minecraft.getInstance().setScreen(
                new CountrySellerScreen(packet.isFirstTime(), packet.maxChunks(), packet.totalPrice())));
    }
}
