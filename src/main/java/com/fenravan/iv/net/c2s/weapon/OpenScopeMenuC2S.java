/*
 * Opens the gun scope container screen for a player who asks while holding a gun in the main hand.
 * The request carries no data. The server checks the held item, then opens a menu through an
 * inline provider that supplies the title and builds the scope menu.
 */
package com.fenravan.iv.net.c2s.weapon;

import com.fenravan.iv.world.inventory.GunScopeMenu;
import com.fenravan.iv.world.item.weapon.GunItem;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record OpenScopeMenuC2S() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<OpenScopeMenuC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "open_scope_menu"));
    public static final StreamCodec<ByteBuf, OpenScopeMenuC2S> STREAM_CODEC =
            StreamCodec.unit(new OpenScopeMenuC2S());

    @Override
    public CustomPacketPayload.Type<OpenScopeMenuC2S> type() { return TYPE; }

    public static void handle(OpenScopeMenuC2S packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                ItemStack held = player.getMainHandItem();
                // Only the main hand is checked, and a request with no gun there is ignored
                // without feedback.
                if (!(held.getItem() instanceof GunItem)) return;

                // openMenu on the server player assigns the container id and tells the client to
                // open the matching screen, passing that id to createMenu below.
                player.openMenu(new MenuProvider() {
                    @Override
                    public Component getDisplayName() {
                        return Component.translatable("container.intelligentvillagers.scope");
                    }
                    @Override
                    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player p) {
                        return new GunScopeMenu(containerId, playerInventory);
                    }
                });
            }
        });
    }
}
