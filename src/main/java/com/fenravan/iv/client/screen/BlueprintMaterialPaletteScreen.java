/*
 * Lets the player pick wall, trim and foundation materials for a blueprint, then sends the choice
 * to the server and returns to the parent screen. The three selected ids and the active slot are
 * the only mutable state, and every accessor dispatches on the active slot to find the matching
 * list or id. Each slot switch or selection calls rebuildWidgets, which recreates every button so
 * the "> " marker and the option grid match the current slot. render draws the panel, preview and
 * summary first and then calls super.render so the buttons land on top.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.citizen.blueprint.BlueprintMaterialPalette;
import com.fenravan.iv.citizen.blueprint.BlueprintRegistry;
import com.fenravan.iv.net.c2s.RentalCitizenActionC2S;
import com.fenravan.iv.net.c2s.SelectBlueprintC2S;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class BlueprintMaterialPaletteScreen extends Screen {
    private static final int PANEL_W = 390;
    private static final int PANEL_H = 238;
    private static final int BG = 0xF0101018;
    private static final int PANEL = 0xFF202232;
    private static final int PANEL_DARK = 0xFF171925;
    private static final int BORDER = 0xFF6F7FA8;
    private static final int ACCENT = 0xFFE2B857;
    private static final int TEXT = 0xFFECECF4;
    private static final int MUTED = 0xFFAAAABC;
    private static final int SELECTED = 0xFF4D6B9B;

    private final Screen parent;
    private final int citizenId;
    private final String blueprintId;
    private final Component blueprintName;
    private final int level;
    private final boolean directRentalTownHall;
    private Slot activeSlot = Slot.WALL;
    /**
     * Starting ids for each slot; if one is not an id in its choice list, currentChoiceIndex
     * treats index 0 as the current choice for preview and cycling.
     */
    private String wallId = "oak";
    private String trimId = "oak";
    private String foundationId = "cobblestone";
    /**
     * Panel origin, computed in rebuildWidgets and read by render and the helpers, so it is only
     * valid once init has run.
     */
    private int left;
    private int top;

    public BlueprintMaterialPaletteScreen(Screen parent, int citizenId,
                                          BlueprintSelectorScreen.BlueprintEntry entry) {
        // The entry's id doubles as the fallback name, so without a registry translation key the
        // title shows the raw id; this path never uses the rental town hall packet.
        this(parent, citizenId, entry.blueprintId(), entry.blueprintId(), entry.level(), false);
    }

    public BlueprintMaterialPaletteScreen(Screen parent, int citizenId, String blueprintId,
                                          String blueprintName, int level, boolean directRentalTownHall) {
        super(Component.translatable("iv.ui.blueprint_material_palette.material_palette"));
        this.parent = parent;
        this.citizenId = citizenId;
        this.blueprintId = blueprintId;
        this.blueprintName = resolveBlueprintName(blueprintId, blueprintName);
        this.level = level;
        this.directRentalTownHall = directRentalTownHall;
    }

    @Override
    protected void init() {
        super.init();
        rebuildWidgets();
    }

    @Override
    protected void rebuildWidgets() {
        // Centres the panel, e.g. a 480 px wide screen gives left = (480 - 390) / 2 = 45; a screen
        // narrower than the panel gives a negative offset.
        left = (width - PANEL_W) / 2;
        top = (height - PANEL_H) / 2;
        clearWidgets();

        int groupY = top + 38;
        int groupW = 110;
        int groupGap = 8;
        // Three 110 px buttons with two 8 px gaps span 346 px, so they start at left + (390 - 346)
        // / 2 = left + 22.
        int groupStartX = left + (PANEL_W - (groupW * 3 + groupGap * 2)) / 2;
        addRenderableWidget(Button.builder(labelFor(Slot.WALL), b -> switchSlot(Slot.WALL))
                .bounds(groupStartX, groupY, groupW, 20).build());
        addRenderableWidget(Button.builder(labelFor(Slot.TRIM), b -> switchSlot(Slot.TRIM))
                .bounds(groupStartX + groupW + groupGap, groupY, groupW, 20).build());
        addRenderableWidget(Button.builder(labelFor(Slot.FOUNDATION), b -> switchSlot(Slot.FOUNDATION))
                .bounds(groupStartX + (groupW + groupGap) * 2, groupY, groupW, 20).build());

        int arrowY = top + 95;
        // The arrows sit at left + 64 and left + 298, outside the 76 px preview box centred at
        // left + 195.
        addRenderableWidget(Button.builder(Component.literal("<"), b -> cycle(-1))
                .bounds(left + 64, arrowY, 28, 24).build());
        addRenderableWidget(Button.builder(Component.literal(">"), b -> cycle(1))
                .bounds(left + PANEL_W - 92, arrowY, 28, 24).build());

        int optionY = top + 146;
        List<BlueprintMaterialPalette.MaterialChoice> choices = currentChoices();
        int columns = 4;
        int optionW = 86;
        int optionH = 18;
        int optionGap = 6;
        // Four 86 px columns with three 6 px gaps span 362 px, so the grid starts at left + 14;
        // e.g. choice 5 lands in column 1, row 1, at startX + 92, optionY + 22.
        int startX = left + (PANEL_W - (columns * optionW + (columns - 1) * optionGap)) / 2;
        for (int i = 0; i < choices.size(); i++) {
            BlueprintMaterialPalette.MaterialChoice choice = choices.get(i);
            int col = i % columns;
            int row = i / columns;
            int x = startX + col * (optionW + optionGap);
            int y = optionY + row * (optionH + 4);
            // The lambda captures this iteration's choice, so each button selects its own id.
            addRenderableWidget(Button.builder(choice.label(), b -> select(choice.id()))
                    .bounds(x, y, optionW, optionH).build());
        }

        // Going back sends nothing; the selections are dropped with this screen.
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.blueprint_material_palette.zurueck"), b -> {
            if (minecraft != null) minecraft.setScreen(parent);
        }).bounds(left + 14, top + PANEL_H - 28, 78, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.blueprint_material_palette.starten"), b -> startBuild())
                .bounds(left + PANEL_W - 92, top + PANEL_H - 28, 78, 20).build());
    }

    private Component labelFor(Slot slot) {
        String key = switch (slot) {
            case WALL      -> "iv.ui.blueprint_material_palette.slot.wall";
            case TRIM      -> "iv.ui.blueprint_material_palette.slot.trim";
            case FOUNDATION -> "iv.ui.blueprint_material_palette.slot.foundation";
        };
        Component label = Component.translatable(key);
        // Only the active slot's button gets the "> " prefix, which is why switchSlot has to
        // rebuild the widgets.
        return activeSlot == slot ? Component.literal("> ").append(label) : label;
    }

    private void switchSlot(Slot slot) {
        activeSlot = slot;
        rebuildWidgets();
    }

    private void cycle(int delta) {
        List<BlueprintMaterialPalette.MaterialChoice> choices = currentChoices();
        if (choices.isEmpty()) return;
        int index = currentChoiceIndex(choices);
        // floorMod wraps in both directions, e.g. index 0 with delta -1 over 5 choices gives 4,
        // and index 4 with delta +1 gives 0.
        int next = Math.floorMod(index + delta, choices.size());
        select(choices.get(next).id());
    }

    /**
     * Writes the id into whichever slot is active, then rebuilds so the option grid and labels
     * reflect it.
     */
    private void select(String id) {
        switch (activeSlot) {
            case WALL -> wallId = id;
            case TRIM -> trimId = id;
            case FOUNDATION -> foundationId = id;
        }
        rebuildWidgets();
    }

    private int currentChoiceIndex(List<BlueprintMaterialPalette.MaterialChoice> choices) {
        String id = currentId();
        for (int i = 0; i < choices.size(); i++) {
            if (choices.get(i).id().equals(id)) return i;
        }
        // An unknown id maps to 0, so cycling from it moves relative to the first entry, e.g. +1
        // selects index 1.
        return 0;
    }

    private String currentId() {
        return switch (activeSlot) {
            case WALL -> wallId;
            case TRIM -> trimId;
            case FOUNDATION -> foundationId;
        };
    }

    private List<BlueprintMaterialPalette.MaterialChoice> currentChoices() {
        return switch (activeSlot) {
            case WALL -> BlueprintMaterialPalette.WALL_CHOICES;
            case TRIM -> BlueprintMaterialPalette.TRIM_CHOICES;
            case FOUNDATION -> BlueprintMaterialPalette.FOUNDATION_CHOICES;
        };
    }

    private BlueprintMaterialPalette.MaterialChoice currentChoice() {
        List<BlueprintMaterialPalette.MaterialChoice> choices = currentChoices();
        // Assumes the active list has at least one entry, since the not-found case still indexes
        // position 0.
        return choices.get(currentChoiceIndex(choices));
    }

    private BlueprintMaterialPalette currentPalette() {
        // Rebuilt from the three ids on every call, so the summary and startBuild always see the
        // latest selections.
        return BlueprintMaterialPalette.of(wallId, trimId, foundationId);
    }

    private void startBuild() {
        BlueprintMaterialPalette palette = currentPalette();
        // A rental town hall sends a generic action whose string carries the encoded palette; any
        // other blueprint sends the id, level and the palette's three resolved ids.
        if (directRentalTownHall) {
            // Rental town hall: the encoded palette travels inside the action string.
            PacketDistributor.sendToServer(new RentalCitizenActionC2S(
                    citizenId, "build_townhall_here|" + palette.encode()));
        } else {
            PacketDistributor.sendToServer(new SelectBlueprintC2S(
                citizenId,
                blueprintId,
                level,
                palette.wallId(),
                palette.trimId(),
                palette.foundationId()
            ));
        }
        // The screen returns to the parent right after sending either packet, without waiting for
        // a server reply.
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draw order matters: full-screen dim, a rectangle 2 px larger on each side that leaves
        // the border visible, the panel body, then a 28 px header strip.
        graphics.fill(0, 0, width, height, BG);
        graphics.fill(left - 2, top - 2, left + PANEL_W + 2, top + PANEL_H + 2, BORDER);
        graphics.fill(left, top, left + PANEL_W, top + PANEL_H, PANEL);
        graphics.fill(left, top, left + PANEL_W, top + 28, PANEL_DARK);

        Component titleText = Component.translatable("iv.ui.blueprint_material_palette.title", blueprintName);
        // -24: Inset from panel edges so the title doesn't touch the border.
        drawCenteredFitted(graphics, titleText, left + PANEL_W / 2, top + 10, PANEL_W - 24, ACCENT, true);

        Component sub = Component.translatable("iv.ui.blueprint_material_palette.subtitle");
        // -24: Inset from panel edges so the subtitle doesn't touch the border.
        drawCenteredFitted(graphics, sub, left + PANEL_W / 2, top + 64, PANEL_W - 24, MUTED, false);

        renderPreview(graphics);
        renderCurrentSummary(graphics);

        // Called last so the buttons render above the custom panel drawing.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void renderPreview(GuiGraphics graphics) {
        BlueprintMaterialPalette.MaterialChoice choice = currentChoice();
        int cx = left + PANEL_W / 2;
        int previewY = top + 84;
        // The preview box is 76 px wide and tall around the centre, with a 1 px highlight line
        // just above it.
        graphics.fill(cx - 38, previewY - 8, cx + 38, previewY + 68, PANEL_DARK);
        graphics.fill(cx - 39, previewY - 9, cx + 39, previewY - 8, SELECTED);

        // The preview shows the item form of the choice's solid block.
        ItemStack stack = new ItemStack(choice.solid().asItem());
        graphics.pose().pushPose();
        // -24 centers the 3x scaled (48 px) icon; +100 brings it to front.
        graphics.pose().translate(cx - 24, previewY + 8, 100.0F);
        graphics.pose().scale(3.0F, 3.0F, 1.0F);
        graphics.renderItem(stack, 0, 0);
        graphics.pose().popPose();

        // Label limited to 72 px so it stays inside the preview box.
        drawCenteredFitted(graphics, choice.label(), cx, previewY + 54, 72, TEXT, true);
    }

    private void renderCurrentSummary(GuiGraphics graphics) {
        BlueprintMaterialPalette palette = currentPalette();
        Component wall = Component.translatable("iv.ui.blueprint_material_palette.summary.wall", palette.wallChoice().label());
        Component trim = Component.translatable("iv.ui.blueprint_material_palette.summary.trim", palette.trimChoice().label());
        Component foundation = Component.translatable("iv.ui.blueprint_material_palette.summary.foundation", palette.foundationChoice().label());

        // Three columns with side margins so long labels don't touch the panel edges.
        int gap = 6;
        // (390 - 32 - 12) / 3 = 115 px per column under integer division, giving centres at left +
        // 73, left + 194 and left + 315.
        int columnWidth = (PANEL_W - 32 - gap * 2) / 3;
        int startX = left + 16;
        drawCenteredFitted(graphics, wall, startX + columnWidth / 2, top + 79, columnWidth, TEXT, false);
        drawCenteredFitted(graphics, trim, startX + columnWidth + gap + columnWidth / 2, top + 79, columnWidth, TEXT, false);
        drawCenteredFitted(graphics, foundation, startX + (columnWidth + gap) * 2 + columnWidth / 2, top + 79, columnWidth, TEXT, false);
    }

    // Truncates the string with "..." to fit a horizontal budget instead of overflowing.
    private void drawCenteredFitted(GuiGraphics graphics, Component text, int centerX,
                                    int y, int maxWidth, int color, boolean shadow) {
        String visible = text.getString();
        // Only text wider than the budget is cut; the cut keeps room for "..." and never asks for
        // less than 1 px, so a tiny budget still yields "...".
        if (font.width(visible) > maxWidth) {
            String ellipsis = "...";
            visible = font.plainSubstrByWidth(visible,
                    Math.max(1, maxWidth - font.width(ellipsis))) + ellipsis;
        }
        // Re-measures the possibly shortened text so the centring uses its actual width.
        graphics.drawString(font, visible, centerX - font.width(visible) / 2, y, color, shadow);
    }

    private enum Slot {
        WALL, TRIM, FOUNDATION
    }

    private static Component resolveBlueprintName(String blueprintId, String fallbackName) {
        // A registry translation key wins; otherwise the given name is used unless it is null or
        // blank, falling back to the id, and a null id becomes an empty literal.
        String key = BlueprintRegistry.displayNameTranslationKey(blueprintId);
        if (key != null) return Component.translatable(key);
        String fallback = fallbackName == null || fallbackName.isBlank() ? blueprintId : fallbackName;
        return Component.literal(fallback == null ? "" : fallback);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
