/*
 * Container screen for a placed weapon. A weapon type index from the menu, clamped to 0–4, picks
 * the title key, colour theme and pixel-art icon. The background shows HP and ammo bars, the
 * operator count or an autonomous label, an ammo slot frame and a backdrop for the inventory.
 * Types 0 and 3 also get an AAA toggle button. Its state lives in localAAA, is seeded from the
 * menu in init, is sent to the server in WeaponModeC2S and is copied into WeaponAAAClientState.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.vehicle.WeaponAAAClientState;
import com.fenravan.iv.net.c2s.WeaponModeC2S;
import com.fenravan.iv.world.inventory.WeaponMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class WeaponScreen extends AbstractContainerScreen<WeaponMenu> {

    /**
     * Indexed by the clamped weapon type, so its order must match the THEME_COLORS rows and the
     * cases in renderWeaponIcon.
     */
    private static final String[] WEAPON_NAMES = {
        "entity.intelligentvillagers.blaze_cannon",
        "entity.intelligentvillagers.ballista",
        "entity.intelligentvillagers.bunker",
        "entity.intelligentvillagers.crossbow_emplacement",
        "entity.intelligentvillagers.breeze_battery"
    };

    /**
     * Each row holds background, accent and bar/icon colours as opaque ARGB, with one row per
     * weapon type in WEAPON_NAMES order.
     */
    private static final int[][] THEME_COLORS = {
        { 0xFF2A3A1A, 0xFF5A7030, 0xFF8AAA40 },
        { 0xFF3A2A15, 0xFF7A5A25, 0xFFC09040 },
        { 0xFF303030, 0xFF606058, 0xFF909088 },
        { 0xFF1A2A1A, 0xFF406030, 0xFFB0A060 },
        { 0xFF1A2A3A, 0xFF3060A0, 0xFF60B0FF }
    };

    /**
     * Built only for types 0 and 3; for the other types it stays null.
     */
    private Button aaaButton;

    public WeaponScreen(WeaponMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 176;
        this.imageHeight = 166;
    }

    private boolean localAAA = false;

    @Override
    protected void init() {
        super.init();
        this.titleLabelX = (this.imageWidth - this.font.width(this.title)) / 2;
        // Seed local state from server BEFORE building the button so the label is correct from frame 1
        localAAA = menu.isAAAMode();
        // Per WEAPON_NAMES, indices 0 and 3 are the blaze cannon and the crossbow emplacement, the
        // only types that get the AAA toggle.
        int type = getWeaponType();
        if (type == 0 || type == 3) {
            // Flips local state before sending, so the label and client state update at once
            // without waiting for a server reply.
            aaaButton = Button.builder(aaaLabel(), b -> {
                localAAA = !localAAA;
                // Falls back to BlockPos.ZERO when the menu has no position; the entity id is sent
                // as well.
                BlockPos pos = menu.weaponPos != null ? menu.weaponPos : BlockPos.ZERO;
                PacketDistributor.sendToServer(new WeaponModeC2S(pos, menu.weaponEntityId, localAAA), new CustomPacketPayload[0]);
                b.setMessage(aaaLabel());
                WeaponAAAClientState.setActive(localAAA);
            }).bounds(leftPos + imageWidth - 58, topPos + 22, 50, 16).build();
            addRenderableWidget(aaaButton);
        }
    }

    private Component aaaLabel() {
        // §c and §7 are Minecraft formatting codes that colour the label red when on and gray when
        // off.
        return Component.literal(localAAA ? "§cAAA ON" : "§7AAA OFF");
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int type = getWeaponType();
        // Indexing is safe because getWeaponType clamps the type into 0–4.
        int bgColor = THEME_COLORS[type][0];
        int accentColor = THEME_COLORS[type][1];
        int barColor = THEME_COLORS[type][2];

        int x = leftPos;
        int y = topPos;

        // Main background
        g.fill(x, y, x + imageWidth, y + imageHeight, bgColor);

        // Border accent — top and bottom bars
        g.fill(x, y, x + imageWidth, y + 2, accentColor);
        // The top, bottom, left and right fills form a 2 px accent frame.
        g.fill(x, y + imageHeight - 2, x + imageWidth, y + imageHeight, accentColor);
        // Left and right bars
        g.fill(x, y, x + 2, y + imageHeight, accentColor);
        g.fill(x + imageWidth - 2, y, x + imageWidth, y + imageHeight, accentColor);

        // Title bar background
        g.fill(x + 2, y + 2, x + imageWidth - 2, y + 18, accentColor);

        // Simple weapon icon drawn with colored rectangles
        renderWeaponIcon(g, x + 10, y + 22, type);

        // HP bar (y+50), Ammo bar (y+70), Operators (y+88)
        int barX = x + 10;
        int barY = y + 50;
        int barW = 110;
        int barH = 10;

        // HP label + bar
        g.drawString(font, "HP", barX, barY - 9, 0xFFFFFFFF, false);
        g.fill(barX, barY, barX + barW, barY + barH, 0xFF1a1a1a);
        // A max HP of zero or less yields 0, which avoids division by zero and draws an empty bar.
        float hpFrac = menu.getMaxHP() > 0 ? (float) menu.getHP() / menu.getMaxHP() : 0;
        // Above half is green, above a quarter is yellow, otherwise red; for example, 30/100 = 0.3
        // gives yellow.
        int hpColor = hpFrac > 0.5f ? 0xFF40C040 : (hpFrac > 0.25f ? 0xFFC0C040 : 0xFFC04040);
        // The fill sits 1 px inside the dark track, and its width is (110 − 2) × fraction, so 50%
        // gives 54 px.
        g.fill(barX + 1, barY + 1, barX + 1 + (int)((barW - 2) * hpFrac), barY + barH - 1, hpColor);

        String hpText = menu.getHP() + "/" + menu.getMaxHP();
        g.drawString(font, hpText, barX + barW + 4, barY + 1, 0xFFCCCCCC, false);

        // Ammo label + bar
        barY += 20;
        g.drawString(font, Component.translatable("screen.intelligentvillagers.weapon.ammo"), barX, barY - 9, 0xFFFFFFFF, false);
        g.fill(barX, barY, barX + barW, barY + barH, 0xFF1a1a1a);
        // Same zero guard as HP; the ammo bar always uses the theme's bar colour rather than a
        // threshold colour.
        float ammoFrac = menu.getMaxAmmo() > 0 ? (float) menu.getAmmo() / menu.getMaxAmmo() : 0;
        g.fill(barX + 1, barY + 1, barX + 1 + (int)((barW - 2) * ammoFrac), barY + barH - 1, barColor);

        String ammoText = menu.getAmmo() + "/" + menu.getMaxAmmo();
        g.drawString(font, ammoText, barX + barW + 4, barY + 1, 0xFFCCCCCC, false);

        // Operator count
        if (menu.getMaxOperators() > 0) {
            barY += 18;
            String opText = Component.translatable("screen.intelligentvillagers.weapon.operators").getString() +
                ": " + menu.getOperatorCount() + "/" + menu.getMaxOperators();
            // Green once the crew is full or over, orange while short.
            int opColor = menu.getOperatorCount() >= menu.getMaxOperators() ? 0xFF40FF40 : 0xFFFF8040;
            g.drawString(font, opText, barX, barY, opColor, false);
        } else {
            barY += 18;
            g.drawString(font,
                Component.translatable("screen.intelligentvillagers.weapon.autonomous"),
                barX, barY, 0xFF60B0FF, false);
        }

        // Ammo slot area
        g.drawString(font, Component.translatable("screen.intelligentvillagers.weapon.load_ammo"),
            x + 60, y + 25, 0xFFCCCCCC, false);
        // An 18×18 grey outline around a 16×16 dark square frames the ammo slot area.
        g.fill(x + 79, y + 34, x + 97, y + 52, 0xFF404040);
        g.fill(x + 80, y + 35, x + 96, y + 51, 0xFF1a1a1a);

        // Player inventory area background
        g.fill(x + 6, y + 82, x + imageWidth - 6, y + imageHeight - 4, 0xFF252525);
    }

    /**
     * Draw a simple weapon icon using colored rectangles as pixel art.
     */
    private void renderWeaponIcon(GuiGraphics g, int x, int y, int type) {
        // Every icon is drawn in the theme's third colour, except the bunker window, which is
        // dark.
        int accent = THEME_COLORS[type][2];
        // No default case is needed because the type passed in is already clamped to 0–4.
        switch (type) {
            case 0: // Blaze Cannon — barrel + body on a base
                g.fill(x, y + 10, x + 40, y + 16, accent); // barrel
                g.fill(x + 10, y + 16, x + 30, y + 22, accent); // body
                g.fill(x + 5, y + 22, x + 15, y + 26, accent); // base left
                g.fill(x + 25, y + 22, x + 35, y + 26, accent); // base right
                break;
            case 1: // Ballista — horizontal bow + stand
                g.fill(x + 15, y + 8, x + 25, y + 26, accent); // stand
                g.fill(x, y + 8, x + 40, y + 12, accent); // bow arms
                g.fill(x + 18, y + 5, x + 22, y + 20, accent); // string line
                break;
            case 2: // Bunker — fortress block
                g.fill(x, y + 10, x + 40, y + 26, accent);
                g.fill(x + 14, y + 15, x + 26, y + 18, 0xFF1a1a1a); // window
                g.fill(x, y + 8, x + 40, y + 11, accent); // roof
                break;
            case 3: // Crossbow Emplacement — small cannon
                g.fill(x + 5, y + 18, x + 35, y + 24, accent); // barrel
                g.fill(x + 15, y + 8, x + 25, y + 18, accent); // turret
                g.fill(x + 8, y + 10, x + 15, y + 13, accent); // handle
                break;
            case 4: // Breeze Battery
                g.fill(x + 10, y + 16, x + 30, y + 26, accent); // base
                g.fill(x + 15, y + 8, x + 25, y + 16, accent); // column
                g.fill(x + 12, y + 4, x + 28, y + 8, accent); // cap
                break;
        }
    }

    private int getWeaponType() {
        int type = menu.getWeaponType();
        // Clamps out-of-range values, e.g. 7 → 4 and −1 → 0, so every array lookup by type stays
        // in bounds.
        return Math.max(0, Math.min(4, type));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Tooltips are drawn after super.render so they appear above slots and widgets.
        this.renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        int type = getWeaponType();
        // Coordinates here are relative to the panel. super is not called, so only this centred
        // weapon name is drawn, not the default title or inventory label.
        Component weaponTitle = Component.translatable(WEAPON_NAMES[type]);
        g.drawString(font, weaponTitle,
            (imageWidth - font.width(weaponTitle)) / 2, 6, 0xFFFFFFFF, false);
    }
}
