/*
 * Adds an auto-sorter panel to the worker screen, showing the sorter's on/off state and assigned
 * warehouse from the menu's enabled and wh fields, with buttons to toggle it and to assign the
 * warehouse the player is looking at. init() asks the server for a sync of this entity, and
 * handleSyncClient() writes synced values into the open screen's menu, which the next render
 * shows. Both buttons only send packets, so the displayed state changes only when
 * handleSyncClient() updates the menu.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.net.c2s.autosorter.AutoSorterAssignWarehouseC2S;
import com.fenravan.iv.net.c2s.autosorter.AutoSorterRequestSyncC2S;
import com.fenravan.iv.net.c2s.autosorter.AutoSorterToggleC2S;
import com.fenravan.iv.translation.UITranslationHelper;
import com.fenravan.iv.world.inventory.AutoSorterMenu;
import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.network.PacketDistributor;

public class AutoSorterScreen extends BaseWorkerScreen<AutoSorterMenu> {
    private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "textures/gui/warehouse.png");

    public AutoSorterScreen(AutoSorterMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override protected String getEntityTitle() { return "AutoSorter"; }
    /**
     * The menu's entity id, which also keys the sync request and every packet sent from this
     * screen.
     */
    @Override protected int getEntityId() { return menu.entityId; }

    @Override protected void init() {
        super.init();
        // Sent on every init, which also runs again when the window is resized, so the panel asks
        // for fresh data each time it is laid out.
        PacketDistributor.sendToServer(new AutoSorterRequestSyncC2S(menu.entityId));
    }

    @Override protected void renderWorkerUI(GuiGraphics g, int uiX, int uiY) {
        // Needs bars
        renderNeedsBars(g, uiX + 8, uiY + 18);

        // Status
        int statusCol = menu.enabled ? 0xFF00CC44 : 0xFFCC3333;
        // A 4 by 10 pixel square in the status colour, green when enabled and red when paused.
        g.fill(uiX+8, uiY+56, uiX+12, uiY+66, statusCol);
        String statusLabel = UITranslationHelper.getScreenText("screen.intelligentvillagers.autosorter.status");
        String statusText = menu.enabled ? UITranslationHelper.getScreenText("screen.intelligentvillagers.autosorter.active") : UITranslationHelper.getScreenText("screen.intelligentvillagers.autosorter.paused");
        g.drawString(font,  statusLabel + ": " + statusText, uiX+16, uiY+57, statusCol, false);

        // Warehouse
        boolean hasWarehouse = menu.wh != 0;
        g.drawString(font,  UITranslationHelper.getScreenText("screen.intelligentvillagers.autosorter.warehouse") + ":", uiX+8, uiY+72, 0xCCCCFF, false);
        // wh holds a packed block position; zero is treated as unassigned, and any other value is
        // decoded and shown as short coordinates.
        String whText = hasWarehouse ? BlockPos.of(menu.wh).toShortString() : UITranslationHelper.getScreenText("screen.intelligentvillagers.autosorter.not_assigned");
        g.drawString(font,  whText, uiX+12, uiY+84, hasWarehouse ? 0x00FF00 : 0xFF0000, false);

        // Toggle Button
        int btnY = uiY + 100; int btnW = 71;
        // The button positions are repeated as literals in mouseClicked(): both buttons are 71
        // wide, at uiX + 8 and uiX + 81, leaving a 2-pixel gap.
        int toggleCol = menu.enabled ? 0xFF00AA00 : 0xFFAA0000;
        String toggleText = menu.enabled ? UITranslationHelper.getScreenText("screen.intelligentvillagers.autosorter.pause") : UITranslationHelper.getScreenText("screen.intelligentvillagers.autosorter.start");
        drawColorBtn(g, uiX+8, btnY, btnW, 18, toggleText, toggleCol);

        // Assign Warehouse Button
        drawColorBtn(g, uiX+10+btnW, btnY, btnW, 18, UITranslationHelper.getScreenText("screen.intelligentvillagers.autosorter.assign_warehouse"), 0xFF555555);

        // Info
        g.drawString(font, UITranslationHelper.getScreenText("screen.intelligentvillagers.autosorter.description"), uiX+8, uiY+124, 0x666666, false);
    }

    @Override public boolean mouseClicked(double mx, double my, int button) {
        // Recomputes the panel origin as leftPos + 178, topPos + 8; this must match the origin
        // renderWorkerUI draws at, or the hit tests drift off the drawn buttons.
        int uiX = leftPos + 178; int uiY = topPos + 8;
        int btnY = uiY + 100; int x = (int)mx; int y = (int)my; int btnW = 71;

        // Toggle button
        if (x>=uiX+8 && x<=uiX+8+btnW && y>=btnY && y<=btnY+18) {
            PacketDistributor.sendToServer(new AutoSorterToggleC2S(menu.entityId));
            return true;
        }

        // Assign warehouse button
        if (x>=uiX+10+btnW && x<=uiX+10+2*btnW && y>=btnY && y<=btnY+18) {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player != null) {
                // Ray-casts up to 5 blocks along the player's view, ignoring fluids.
                HitResult hitResult = player.pick(5.0, 0.0f, false);
                if (hitResult instanceof BlockHitResult blockHit) {
                    BlockPos pos = blockHit.getBlockPos();
                    BlockEntity be = player.level().getBlockEntity(pos);
                    // A block counts only if the client's own world holds a warehouse block entity
                    // there; the success message appears as soon as the packet is sent, without
                    // waiting for the server.
                    if (be instanceof WarehouseBlockEntity) {
                        PacketDistributor.sendToServer(new AutoSorterAssignWarehouseC2S(pos, menu.entityId));
                        player.displayClientMessage(Component.translatable("screen.intelligentvillagers.auto_sorter.warehouse_assigned").withStyle(ChatFormatting.GREEN), false);
                    } else {
                        player.displayClientMessage(Component.translatable("screen.intelligentvillagers.auto_sorter.warehouse_not_found").withStyle(ChatFormatting.RED), false);
                    }
                } else {
                    // The ray hit nothing or hit a non-block, so the same not-found message is
                    // shown.
                    player.displayClientMessage(Component.translatable("screen.intelligentvillagers.auto_sorter.warehouse_not_found").withStyle(ChatFormatting.RED), false);
                }
            }
            // A click inside this button is consumed even when there is no player.
            return true;
        }

        // Clicks outside both buttons go to the base screen.
        return super.mouseClicked(mx, my, button);
    }

    public static void handleSyncClient(int id, boolean en, long wh) {
        // Values are applied only if the open screen is an auto sorter for the same entity;
        // otherwise they are dropped, and a screen opened later gets its data from its own request
        // in init().
        if (Minecraft.getInstance().screen instanceof AutoSorterScreen sc && sc.menu.entityId == id) {
            sc.menu.enabled = en; sc.menu.wh = wh;
        }
    }
}
